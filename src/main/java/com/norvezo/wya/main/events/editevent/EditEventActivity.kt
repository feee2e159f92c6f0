/*
 * Lets the user edit an existing event. It fills the create-event layout from the ViewEventModel
 * passed in the launching Intent, lets the user change the name, dates, time, place and
 * participants, and sends a CreateEventRequest through the CreateEvent presenter. onCreate reads
 * the extras, styles the one-day/multi-day toggle and calls setData. onClick opens pickers or
 * child screens, and their results come back through onActivityResult. The screen's state is the
 * isMultiDay flag, the latitude/longitude pair and two parallel member collections:
 * addedMemberList for display and membersList for the request ids. The presenter answers through
 * the CreateEvent.View callbacks, and event-bus notifications arrive only between onStart and
 * onStop.
 */
package com.norvezo.wya.main.events.editevent

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.tasks.Task
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.events.createevent.CreateEvent
import com.norvezo.wya.main.events.createevent.CreatePresenter
import com.norvezo.wya.main.events.createevent.addparticipants.AddParticipantsActivity
import com.norvezo.wya.model.CreateEventModel
import com.norvezo.wya.model.CreateEventRequest
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.ViewEventModel
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_create_event.*

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.Subscribe

/**
 * Acts both as the CreateEvent.View the presenter reports to and as the single click listener for
 * every control, dispatching by view id in onClick.
 */
class EditEventActivity : BaseActivity<CreateEvent.View, CreateEvent.Presenter>(), View.OnClickListener, CreateEvent.View {
    /**
     * Chooses which date fields are shown, filled by setData and read on submit: true means the
     * from/to pair, false means the single date field. It is set from the "multiday" extra in
     * onCreate and flipped by the two toggle buttons.
     */
    private var isMultiDay: Boolean = false

    private lateinit var df: SimpleDateFormat
    private lateinit var showDf: SimpleDateFormat
    private var TAG: String = "EditEvent: "
    /**
     * Request codes keep the place picker, participant picker and Play Services dialog results
     * apart in onActivityResult; only the first two are handled there.
     */
    private var PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
    private var ADD_PARTICIPANTS_REQ_CODE = 2
    private var PLAY_SERVICES_REQ_CODE = 3

    /**
     * Ids of the chosen participants, sent as the request's members. Kept in step with
     * addedMemberList, which holds the full FriendList entries used for avatars and passed to
     * AddParticipantsActivity.
     */
    private var membersList = ArrayList<String>()
    /**
     * Replaced in onCreate by the "dataModel" extra; only eventData[0] is ever read.
     */
    private var viewEventModel: ViewEventModel = ViewEventModel()
    /**
     * Coordinates sent with the request. They start from the event's stored values in setData and
     * are overwritten when a place is picked.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()

    /**
     * Defaults to a new CreatePresenter so getPresenter works even if setMPresenter is never
     * called.
     */
    private var mPresenter: CreateEvent.Presenter = CreatePresenter()
    private var addedMemberList: ArrayList<FriendList> = ArrayList()

    /**
     * Handles the validation.
     */
    private fun eventValid(): Boolean {

        // Checks run in order and stop at the first empty field, so only one field shows an error
        // per submit attempt. A field holding only spaces counts as filled because the text is not
        // trimmed.
        if (etEventName.text.toString() == "") {
            textInputEventName.error = getString(R.string.error_event_name)
            textInputEventName.isErrorEnabled = true
            return false
        }

        if (etLocation.text.toString() == "") {
            textInputLocation.error = getString(R.string.error_event_location)
            textInputLocation.isErrorEnabled = true
            return false
        }

        if (etEventDescription.text.toString() == "") {
            textInputDescription.error = getString(R.string.error_event_desc)
            textInputDescription.isErrorEnabled = true
            return false
        }

        return true
    }

    /**
     * Method to parse date
     */
    private fun parseDateToMMddyyyy(time: String): String? {

        // Parses and formats with the same pattern, so a valid value comes back in the same
        // MM-dd-yyyy shape. The result is null when parsing throws ParseException, and the callers
        // in onClick apply !! to it.
        val inputPattern =
            "MM-dd-yyyy"

        // Both formatters use a Locale built from the stored "country_code" preference, which
        // falls back to the device's country.
        val inputFormat = SimpleDateFormat(
            inputPattern,
            Locale(SharedPreferenceUtil.getString("country_code", Locale.getDefault().country))
        )

        val inputFormatter = SimpleDateFormat(
            inputPattern,
            Locale(SharedPreferenceUtil.getString("country_code", Locale.getDefault().country))
        )
        val date: Date?
        var str: String? = null

        try {
            date = inputFormat.parse(time)
            str = inputFormatter.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return str
    }

    /**
     * Method to set data
     * */
    private fun setData(viewEventModel: ViewEventModel) {

        // Every read goes through eventData!![0], so the model must carry at least one event entry
        // with non-null dates, coordinates and members, or this method throws.
        etEventName.setText(viewEventModel.eventData!![0].name)

        // The "Z" suffix is stripped before conversion. In multi-day mode both the from and to
        // fields are filled; otherwise only the single date field is filled, from fromDate.
        if (isMultiDay) {
            etFrom.setText(
                Utility.formatInputDateToOutputDate(
                    viewEventModel.eventData!![0].fromDate!!.replace(
                        "Z",
                        ""
                    ), "dd-MM-yyyy", "MM-dd-yyyy"
                )
            )
            etTo.setText(
                Utility.formatInputDateToOutputDate(
                    viewEventModel.eventData!![0].toDate!!.replace("Z", ""),
                    "dd-MM-yyyy", "MM-dd-yyyy"
                )
            )
        } else {
            etEventDate.setText(
                Utility.formatInputDateToOutputDate(
                    viewEventModel.eventData!![0].fromDate!!.replace("Z", ""),
                    "dd-MM-yyyy", "MM-dd-yyyy"
                )
            )
        }

        etEventDescription.setText(viewEventModel.eventData!![0].description)
        etTime.setText(viewEventModel.eventData!![0].time)
        // The location text comes from the "place" extra rather than the model, while the
        // coordinates below come from the model.
        etLocation.setText(intent.getStringExtra("place"))

        // Coordinates are stored as strings in the model and parsed here; a non-numeric value
        // throws NumberFormatException.
        latitude = viewEventModel.eventData!![0].lattitude!!.toDouble()
        longitude = viewEventModel.eventData!![0].longitude!!.toDouble()

        // Each member becomes a pre-checked FriendList so the participant picker shows the current
        // participants as selected. Its id also goes into membersList for the request.
        addedMemberList.clear()

        for(i in 0..viewEventModel.eventData!![0].members!!.size - 1) {
            Log.e("CheckedSize: ", "Data" + viewEventModel.eventData!![0].members!![i]._id!!)

            val friendList = FriendList()
            friendList._id = viewEventModel.eventData!![0].members!![i]._id!!
            friendList.isChecked = true
            friendList.name = viewEventModel.eventData!![0].members!![i].name!!
            friendList.userImage = viewEventModel.eventData!![0].members!![i].userImage

            addedMemberList.add(friendList)

            membersList.add(viewEventModel.eventData!![0].members!![i]._id!!)

        }

        // Only the first three members get an avatar slot. With two members, the third slot keeps
        // whatever the layout gives it.
        if(viewEventModel.eventData!![0].members!!.size >= 1) {
            setProfilePicture(
                imgParticipantOne,
                txtFirstLetterParticipantOne,
                viewEventModel.eventData!![0].members!![0]
            )

        }

        if(viewEventModel.eventData!![0].members!!.size >= 2) {
            setProfilePicture(
                imgParticipantTwo,
                txtFirstLetterParticipantTwo,
                viewEventModel.eventData!![0].members!![1]
            )

        }

        if(viewEventModel.eventData!![0].members!!.size >= 3) {
            setProfilePicture(
                imgParticipantThree,
                txtFirstLetterParticipantThree,
                viewEventModel.eventData!![0].members!![2]
            )
        }

        Log.e("SetData:IS", "Called")
    }

    /**
     * For setting click listeners.
     */
    private fun setListeners() {
        // Every click routes to onClick. This must run after setContentView, because the synthetic
        // view references need the inflated layout.
        btnMultiDay.setOnClickListener(this)
        btnOneDay.setOnClickListener(this)
        etLocation.setOnClickListener(this)
        etTo.setOnClickListener(this)
        etFrom.setOnClickListener(this)
        etTime.setOnClickListener(this)
        etEventDate.setOnClickListener(this)
        llAddParticipant.setOnClickListener(this)
        tvCreateEvent.setOnClickListener(this)
    }

    /**
     * To set the user profile image or first letter.
     */
    private fun setProfilePicture(
        imgProfile: CircleImageView,
        txtFirstLetter: TextView,
        member: FriendList
    ) {
        // Clears the previous image and letter first, because the same three slots are reused when
        // the participant list changes in onActivityResult.
        imgProfile.setImageDrawable(null)
        txtFirstLetter.visibility = View.GONE
        imgProfile.visibility = View.VISIBLE
        // Without an image, the first letter of the name is shown in upper case over a background
        // that Utility picks from the name; a name starting with "k" shows "K". The name must be
        // non-empty, since substring(0, 1) throws on an empty string.
        if (member.userImage == null || member.userImage!!.isEmpty())  {
            // To display user start alphabetical letter from his name if he does not have any profile image
            val txtToSet = member.name!!.substring(0, 1).toUpperCase()
            txtFirstLetter.text = txtToSet
            txtFirstLetter.visibility = View.VISIBLE

            // To set a background on the image based on the name.
            Utility.setRandomBackgroundToImageContact60dp(imgProfile, member.name!!)
        } else {
            // With an image, Picasso loads it asynchronously. If loading fails, the callback falls
            // back to the same letter-and-background display.
            Picasso.with(this)
                .load(member.userImage)
                .into(imgProfile, object : Callback {
                    override fun onSuccess() {
                        txtFirstLetter.visibility = View.GONE
                    }

                    override fun onError() {
                        txtFirstLetter.text = member.name!!.substring(0, 1).toUpperCase()
                        txtFirstLetter.visibility = View.VISIBLE
                        Utility.setRandomBackgroundToImageContact60dp(imgProfile, member.name!!)
                    }
                })
        }
    }

    /**
     * To set the user profile image or first letter.
     */
    private fun setProfilePicture(
        imgProfile: CircleImageView,
        txtFirstLetter: TextView,
        member: ViewEventModel.Data.MemberData
    ) {
        // Unlike the FriendList overload, this one does not reset the letter view first. A missing
        // image is replaced by a fixed default image address, and that address is written back
        // into the member object, so it stays in the model.
        imgProfile.visibility = View.VISIBLE
        if (member.userImage == null || member.userImage!!.isEmpty())  {
            member.userImage =
                "https://images.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027"
        }

        // The letter fallback appears only if loading the image, including the default one, fails.
        Picasso.with(this)
            .load(member.userImage)
            .into(imgProfile, object : Callback {
                override fun onSuccess() {
                    txtFirstLetter.visibility = View.GONE
                }

                override fun onError() {
                    txtFirstLetter.text = member.name!!.substring(0, 1).toUpperCase()
                    txtFirstLetter.visibility = View.VISIBLE
                    Utility.setRandomBackgroundToImageContact60dp(imgProfile, member.name!!)
                }
            })

    }

    /**
     * Sets the toolbar title.
     */
    private fun setToolBar() {
        // The screen reuses the create-event layout, so the home toolbar and its Done and
        // add-member controls are hidden and the title is switched to the edit title.
        setSupportActionBar(toolbar)
        val ab = supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = resources.getString(R.string.title_event_edit)
        // Context.getColor(int) needs API 23, so older devices go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(android.R.color.black))
        } else
            toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        tvDone.visibility = View.GONE
        ivAddMember.visibility = View.GONE
    }

    /**
     * Show the datePickerDialog.
     */
    @SuppressLint("WrongConstant")
    private fun showDatePicker(editText: EditText) {
        // The dialog opens on today's date.
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        // Calendar months are zero-based and are passed back unchanged to Calendar.set, so month
        // index 0 with day 5 is written as text starting "01-05-". That is the MM-dd-yyyy form
        // parseDateToMMddyyyy reads on submit.
        val dpd = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
                val selected = Calendar.getInstance()
                selected.set(selectedYear, selectedMonth, selectedDay)
                editText.setText(SimpleDateFormat("MM-dd-yyyy").format(selected.time))
            },
            year, month, day
        )
        dpd.datePicker.minDate = System.currentTimeMillis() - 1000  //  Set minimum date, Here it will enable new Dates including today's date
        dpd.show()
    }

    /**
     * Show the timePickerDialog.
     */
    @SuppressLint("WrongConstant")
    private fun showTimePicker() {
        // The dialog opens on the current hour and minute, in 12-hour mode because is24HourView is
        // passed as false.
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        // Launch Time Picker Dialog
        val mTimePicker = TimePickerDialog(
            this,
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(
                    tp: TimePicker,
                    hourOfDay: Int,
                    minute: Int
                ) {
                    val datetime = Calendar.getInstance()
                    datetime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    datetime.set(Calendar.MINUTE, minute)

                    // The same "hh:mm a" pattern as the create screen, so hourOfDay 13 with
                    // minute 5 gives "01:05 PM".
                    etTime.setText(SimpleDateFormat("hh:mm a", Locale.getDefault()).format(datetime.time))
                }
            }, hour, minute, false
        )
        mTimePicker.show()
    }

    /**
     * setPresenter and getPresenter wrap mPresenter. getMPresenter and setMPresenter expose the
     * same object under the BaseMvpPresenter type.
     */
    protected fun setPresenter(mPresenter: CreateEvent.Presenter) {
        this.mPresenter = mPresenter
    }

    protected fun getPresenter(): CreateEvent.Presenter {
        return mPresenter
    }


    /**
     * Called by the presenter on failure; the message must not be null.
     */
    override fun error(message: String?) {
        showSnackbar(message!!)
    }

    override fun getMPresenter(): BaseMvpPresenter<*> {
        return getPresenter()
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    /**
     * Handles the results of the location picker and the participant selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Place picker: on success, the address fills the location field, clears its error and
        // replaces the coordinates. On RESULT_ERROR only the status is logged, and a cancelled
        // picker changes nothing.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val place = PlaceAutocomplete.getPlace(this, data!!)
                Log.e(TAG, "Place: " + place.address)
                etLocation.setText(place.address)
                textInputLocation.isErrorEnabled = false
                latitude = place.latLng.latitude
                longitude = place.latLng.longitude
                Utility.hideKeyboardFrom(this, etLocation)
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                val status = PlaceAutocomplete.getStatus(this, data)
                Log.e(TAG, status.statusMessage)

            }
        }

        // Participant result: the returned list replaces both member collections, so removing
        // someone in the picker drops them from the request. The model's member list is also
        // emptied, since the returned FriendList entries now describe the participants.
        if(requestCode == ADD_PARTICIPANTS_REQ_CODE && resultCode == Activity.RESULT_OK && data != null) {
            viewEventModel.eventData!![0].members!!.clear()
            addedMemberList.clear()

            // The "members" extra must be a serialized ArrayList of FriendList; any other type
            // fails the cast.
            addedMemberList = data!!.getSerializableExtra("members") as ArrayList<FriendList>

            Log.e("AddedList: ", "Size: " + addedMemberList.size)

            membersList.clear()
            // membersList is rebuilt from scratch so its ids match addedMemberList one to one.
            for(i in 0..addedMemberList.size - 1) {
                membersList.add(addedMemberList[i]._id!!)
            }

            // Unlike setData, this code hides empty slots, so shrinking from three participants to
            // one hides the second and third avatars.
            if (addedMemberList.size >= 1) {
                setProfilePicture(imgParticipantOne, txtFirstLetterParticipantOne, addedMemberList[0])
            } else {
                imgParticipantOne.visibility = View.GONE
            }

            if(addedMemberList.size >= 2) {
                setProfilePicture(imgParticipantTwo, txtFirstLetterParticipantTwo, addedMemberList[1])
            } else {
                imgParticipantTwo.visibility = View.GONE
            }

            if(addedMemberList.size >= 3) {
                setProfilePicture(imgParticipantThree, txtFirstLetterParticipantThree, addedMemberList[2])
            } else {
                imgParticipantThree.visibility = View.GONE
            }

        }
    }

    /**
     * Handles the click events.
     */
    override fun onClick(v: View?) {
        // Dispatch is by view id, so each listener registered in setListeners needs a matching
        // branch here. A null view matches no branch.
        when (v?.id) {

            // Multi-day highlights this button, greys the other, shows the from/to row and hides
            // the single date. Dates already entered stay in their fields.
            btnMultiDay.id -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnOneDay.background = getDrawable(R.drawable.corner_radius_gray)
                    btnOneDay.setTextColor(getColor(R.color.colorBlack))

                    btnMultiDay.background = getDrawable(R.drawable.corner_radius_blue)
                    btnMultiDay.setTextColor(getColor(R.color.colorWhite))
                } else {
                    btnOneDay.background =
                        ContextCompat.getDrawable(this@EditEventActivity, R.drawable.corner_radius_gray)
                    btnOneDay.setTextColor(
                        ContextCompat.getColor(
                            this@EditEventActivity,
                            R.color.colorBlack
                        )
                    )

                    btnMultiDay.background =
                        ContextCompat.getDrawable(
                            this@EditEventActivity,
                            R.drawable.corner_radius_blue
                        )
                    btnMultiDay.setTextColor(
                        ContextCompat.getColor(
                            this@EditEventActivity,
                            R.color.colorWhite
                        )
                    )
                }

                isMultiDay = true
                llMultiDay.visibility = View.VISIBLE
                llOneDay.visibility = View.GONE
            }

            // Mirrors the multi-day branch. On pre-M devices, the selected text colour is btnColor
            // instead of colorWhite.
            btnOneDay.id -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnOneDay.background = getDrawable(R.drawable.corner_radius_blue)
                    btnOneDay.setTextColor(getColor(R.color.colorWhite))

                    btnMultiDay.background = getDrawable(R.drawable.corner_radius_gray)
                    btnMultiDay.setTextColor(getColor(R.color.colorBlack))
                } else {
                    btnOneDay.background =
                        ContextCompat.getDrawable(
                            this@EditEventActivity,
                            R.drawable.corner_radius_blue
                        )
                    btnOneDay.setTextColor(
                        ContextCompat.getColor(
                            this@EditEventActivity,
                            R.color.btnColor
                        )
                    )

                    btnMultiDay.background =
                        ContextCompat.getDrawable(this@EditEventActivity, R.drawable.corner_radius_gray)
                    btnMultiDay.setTextColor(
                        ContextCompat.getColor(
                            this@EditEventActivity,
                            R.color.colorBlack
                        )
                    )

                }
                isMultiDay = false
                llMultiDay.visibility = View.GONE
                llOneDay.visibility = View.VISIBLE
            }

            etLocation.id -> {


                // The picker's result returns to onActivityResult under
                // PLACE_AUTOCOMPLETE_REQUEST_CODE. getErrorDialog can return null, hence the safe
                // calls below.
                try {
                    val intent =
                        PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(
                            this
                        )
                    // If Play Services is missing or needs repair, its error dialog is shown instead.
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
                } catch (e: GooglePlayServicesRepairableException) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, e.connectionStatusCode, PLAY_SERVICES_REQ_CODE)?.show()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, e.errorCode, PLAY_SERVICES_REQ_CODE)?.show()
                }
            }

            etFrom.id -> {
                showDatePicker(etFrom)
                if (!isMultiDay) {
                    etTo.setText(etFrom.text.toString())
                }


            }

            // The to date can only be picked in multi-day mode; otherwise clicks on etTo do
            // nothing.
            etTo.id -> {
                if (isMultiDay) {
                    showDatePicker(etTo)
                }

            }

            etEventDate.id -> showDatePicker(etEventDate)

            etTime.id -> showTimePicker()

            // Passes the current FriendList entries so the picker can show who is already chosen.
            // The selection comes back to onActivityResult under ADD_PARTICIPANTS_REQ_CODE.
            llAddParticipant.id -> {
                val intent = Intent(this@EditEventActivity, AddParticipantsActivity::class.java)
                intent.putExtra("from", "edit")
                Log.e("CheckedSize: ", "Is: " + membersList.size.toString())
                intent.putExtra("addedMembers", addedMemberList as Serializable)
                startActivityForResult(intent, ADD_PARTICIPANTS_REQ_CODE)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }

            tvCreateEvent.id -> {
                // Submit: after validation, the dates are taken from whichever fields isMultiDay
                // selects. A one-day event sends the same date as start and end, with type
                // "single".
                if (eventValid()) {
                    val eventType: String
                    val startDate: String
                    val endDate: String
                    if (isMultiDay) {
                        startDate = parseDateToMMddyyyy(etFrom.text.toString())!!
                        endDate = parseDateToMMddyyyy(etTo.text.toString())!!
                        eventType = "multiple"
                    } else {
                        startDate = parseDateToMMddyyyy(etEventDate.text.toString())!!
                        eventType = "single"
                        endDate = startDate
                    }

                    val eventName = etEventName.text.toString()
                    // Only the description is trimmed; the name is sent as typed.
                    val eventDesc = etEventDescription.text.toString().trim()
                    // The coordinates go into the request as decimal strings, in the location and
                    // longitude positions.
                    val eventLocation = latitude.toString()
                    val eventLong = longitude.toString()
                    val eventTime = etTime.text.toString()
                    val members = membersList
                    // The "eventId" extra identifies which event the edit applies to.
                    val eventGuid = intent.getStringExtra("eventId")



                    // Arguments are positional, so their order must match CreateEventRequest's
                    // constructor.
                    val requestEditEvent = CreateEventRequest(
                        eventName,
                        eventDesc,
                        eventLocation,
                        eventLong,
                        startDate,
                        endDate,
                        eventTime,
                        eventType,
                        members,
                        eventGuid
                    )

                    Log.i(TAG, "requestEditEvent:" + requestEditEvent.toString())

                    // Without a network, only a snackbar is shown and nothing is sent. With a
                    // network, the presenter replies through showUpdatedData or error.
                    if (Utility.isNetworkAvailable(this@EditEventActivity)) {
                        getPresenter().loadEditData(this@EditEventActivity, requestEditEvent)
                    } else {
                        val message = getString(R.string.network_connection)
                        showSnackbar(message)
                    }

                }


            }


        }
    }

    override fun onComplete(task: Task<*>) {
    }

    /**
     * Order matters: the layout is set before the toolbar and listeners touch its views, and the
     * extras are read before setData, which depends on both isMultiDay and viewEventModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event)
        setToolBar()
        setListeners()

        // A missing "dataModel" extra fails the cast, and missing extras make the !! throw. A
        // missing "multiday" key alone reads as false.
        viewEventModel = intent.getSerializableExtra("dataModel") as ViewEventModel
        isMultiDay = intent.extras!!.getBoolean("multiday")
        df = SimpleDateFormat("MM-dd-yyyy")
        showDf = SimpleDateFormat("dd-MM-yyyy")


        // Applies the same toggle styling as the onClick branches, without a click, so the screen
        // opens in the event's saved mode.
        if (isMultiDay) {
            llMultiDay.visibility = View.VISIBLE
            llOneDay.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btnOneDay.background = getDrawable(R.drawable.corner_radius_gray)
                btnOneDay.setTextColor(getColor(R.color.colorBlack))

                btnMultiDay.background = getDrawable(R.drawable.corner_radius_blue)
                btnMultiDay.setTextColor(getColor(R.color.colorWhite))
            } else {
                btnOneDay.background =
                    ContextCompat.getDrawable(this@EditEventActivity, R.drawable.corner_radius_gray)
                btnOneDay.setTextColor(
                    ContextCompat.getColor(
                        this@EditEventActivity,
                        R.color.colorBlack
                    )
                )

                btnMultiDay.background =
                    ContextCompat.getDrawable(this@EditEventActivity, R.drawable.corner_radius_blue)
                btnMultiDay.setTextColor(
                    ContextCompat.getColor(
                        this@EditEventActivity,
                        R.color.colorWhite
                    )
                )
            }

            isMultiDay = true
        } else {
            llMultiDay.visibility = View.GONE
            llOneDay.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btnOneDay.background = getDrawable(R.drawable.corner_radius_blue)
                btnOneDay.setTextColor(getColor(R.color.colorWhite))

                btnMultiDay.background = getDrawable(R.drawable.corner_radius_gray)
                btnMultiDay.setTextColor(getColor(R.color.colorBlack))
            } else {
                btnOneDay.background =
                    ContextCompat.getDrawable(this@EditEventActivity, R.drawable.corner_radius_blue)
                btnOneDay.setTextColor(
                    ContextCompat.getColor(
                        this@EditEventActivity,
                        R.color.btnColor
                    )
                )

                btnMultiDay.background =
                    ContextCompat.getDrawable(this@EditEventActivity, R.drawable.corner_radius_gray)
                btnMultiDay.setTextColor(
                    ContextCompat.getColor(
                        this@EditEventActivity,
                        R.color.colorBlack
                    )
                )
            }
            isMultiDay = false
        }

        // setData runs once the mode is known, so it fills either the from/to pair or the single
        // date field.
        setData(viewEventModel)

        etEventDate.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                textInputEventName.isErrorEnabled = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                textInputEventName.isErrorEnabled = false
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                textInputEventName.isErrorEnabled = false
            }
        })
    }

    /**
     * Handles the menu back button click event.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the toolbar's home button is handled. It goes back with the reverse of the slide
        // animation used when opening the participant picker.
        when (item!!.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Hides the keyboard each time the screen comes back to the front, for example after the
        // place picker closes.
        Utility.hideKeyboardFrom(this@EditEventActivity, etLocation)
    }

    /**
     * For registering the eventbus.
     */
    public override fun onStart() {
        // Registration here and removal in onStop are paired, so notification dialogs appear only
        // while the screen is visible.
        super.onStart()
        eventBus!!.register(this)
    }

    /**
     * For unregistering the eventBus.
     */
    public override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    /**
     * Event bus subscriber.
     */
    //to receive event
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        // The bundle is kept in bundleNotification, then the dialog is built on the UI thread,
        // because EventBus delivers on the posting thread by default.
        Log.i("familyRespondEvent", "onEvent")
        bundleNotification = familyRespondNotification.getBundle()
        runOnUiThread {
            familyNotificationDialog(
                this@EditEventActivity,
                getPresenter() as BaseMvpPresenterImpl<*>,
                bundleNotification
            )
        }
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.getBundle()
        runOnUiThread {
            inviteNotificationDialog(
                this@EditEventActivity,
                getPresenter() as BaseMvpPresenterImpl<*>,
                bundleNotification
            )
        }
    }

    /**
     * Throws ClassCastException unless the given presenter is a CreateEvent.Presenter.
     */
    fun setMPresenter(mPresenter: BaseMvpPresenter<*>) {
        this.setPresenter(mPresenter as CreateEvent.Presenter)
    }

    /**
     * Shows the message of the family response.
     */
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * To display the messages.
     */
    override fun showMessage(msg: String) {
        showSnackbar(msg)
    }

    /**
     * Shows the server's message, then closes the screen as if Back were pressed.
     */
    override fun showUpdatedData(createEventModel: CreateEventModel) {
        val message = createEventModel?.message

        showSnackbar(message!!)
        onBackPressed()
    }

    /**
     * On this screen, the invite response is only logged.
     */
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }
}
