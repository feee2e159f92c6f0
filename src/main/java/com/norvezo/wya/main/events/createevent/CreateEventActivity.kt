/*
 * Collects the fields for a new event (name, place, description, one-day or multi-day dates, time
 * and participants), checks them and hands a CreateEventRequest to the presenter when the network
 * is available. Input comes from three sources: form fields, the Places autocomplete screen and
 * AddParticipantsActivity. Both screens report back through onActivityResult, which stores
 * coordinates and the participant list in fields that the create click later reads. isMultiDay is
 * set by the two mode buttons and decides which layout is visible, which date fields feed the
 * request and whether the "to" field opens a picker. Notification events arrive through the event
 * bus only between onStart and onStop, and each one opens a dialog on the UI thread.
 */
package com.norvezo.wya.main.events.createevent

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.tasks.Task
import com.squareup.picasso.Picasso
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.events.createevent.addparticipants.AddParticipantsActivity
import com.norvezo.wya.model.CreateEventModel
import com.norvezo.wya.model.CreateEventRequest
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.Subscribe

class CreateEventActivity : BaseActivity<CreateEvent.View, CreateEvent.Presenter>(), View.OnClickListener, CreateEvent.View {

    private var TAG = "CreateEvent: "
    /**
     * Request codes that tell apart the results arriving in onActivityResult; the Play services
     * code is only passed to the error dialog.
     */
    private var PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
    private var ADD_PARTICIPANTS_REQ_CODE = 2
    private var PLAY_SERVICES_REQ_CODE = 3

    /**
     * Assigned in onCreate, so it must not be read before that runs.
     */
    private lateinit var df:SimpleDateFormat

    /**
     * Starts false, so the screen first opens in one-day mode; changed only by the two mode
     * buttons in onClick.
     */
    private var isMultiDay = false
    /**
     * Holds only the _id values of the chosen participants, and this is the list placed in the
     * request; it is rebuilt from membersList after every participant result.
     */
    private lateinit var stMembersList: ArrayList<String>
    /**
     * Holds the full participant objects, used to draw avatars and handed back to
     * AddParticipantsActivity as "addedMembers" so the picker opens with the current selection.
     */
    private lateinit var membersList: ArrayList<FriendList>
    private var countParticipant: Int=0
    /**
     * Stays 0.0 until a place is picked; validation checks only the location text, so a request
     * can go out with these zeros if the text is somehow filled without a place result.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()


    private var mPresenter: CreateEvent.Presenter = CreatePresenter()


    override fun getMPresenter() = mPresenter

    /**
     * Checks the fields in a fixed order and marks only the first one that fails, so an empty name
     * hides an empty description until the name is fixed. Only the name is trimmed: "   " as a
     * name fails and the field is cleared, while "   " as a description passes.
     */
    private fun eventValid(): Boolean {
        var isValid = false

        val strEventName = findViewById<EditText>(R.id.etEventName).text.toString()
        val strEventLocation = findViewById<EditText>(R.id.etLocation).text.toString()
        val strEventDescription = findViewById<EditText>(R.id.etEventDescription).text.toString()

        if (strEventName.trim() == "") {
            findViewById<EditText>(R.id.etEventName).text.clear()
            findViewById<TextInputLayout>(R.id.textInputEventName).setError(getString(R.string.error_event_name))
            findViewById<TextInputLayout>(R.id.textInputEventName).setErrorEnabled(true)
        } else if (strEventLocation == "") {
            findViewById<TextInputLayout>(R.id.textInputLocation).setError(getString(R.string.error_event_location))
            findViewById<TextInputLayout>(R.id.textInputLocation).setErrorEnabled(true)
        } else if (strEventDescription == "") {
            findViewById<TextInputLayout>(R.id.textInputDescription).setError(getString(R.string.error_event_desc))
            findViewById<TextInputLayout>(R.id.textInputDescription).setErrorEnabled(true)
        } else {
            isValid = true
        }

        return isValid
    }

    private fun parseDateToMMddyyyy(time: String): String? {
        val inputPattern = "MM-dd-yyyy"
        val outputPattern = "MM-dd-yyyy"
        val inputFormat = SimpleDateFormat(inputPattern)
        val outputFormat = SimpleDateFormat(outputPattern)

        var date: Date? = null
        var str: String? = null

        try {
            date = inputFormat.parse(time)
            str = outputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return str
    }

    /**
     * Sends every click on these views to onClick, which chooses the action by view id.
     */
    private fun setListeners() {
        findViewById<Button>(R.id.btnMultiDay).setOnClickListener(this)
        findViewById<Button>(R.id.btnOneDay).setOnClickListener(this)
        findViewById<EditText>(R.id.etLocation).setOnClickListener(this)
        findViewById<EditText>(R.id.etTo).setOnClickListener(this)
        findViewById<EditText>(R.id.etFrom).setOnClickListener(this)
        findViewById<EditText>(R.id.etTime).setOnClickListener(this)
        findViewById<EditText>(R.id.etEventDate).setOnClickListener(this)
        findViewById<Button>(R.id.tvCreateEvent).setOnClickListener(this)
    }

    /**
     * The member's name must be non-null and at least one character long, because the fallback
     * takes its first character. With no image URL, "anna" shows "A" over a generated background;
     * with a URL, Picasso loads it, hides the letter on success and falls back to the letter on
     * error.
     */
    private fun setProfilePicture(imageView: CircleImageView?, txtFirstLetter: TextView,
                                  member: FriendList) {
        imageView!!.visibility = View.VISIBLE

        if (member.userImage == null || member.userImage!!.length == 0) {
            val strName = member.name
            val strNameTxt = strName!!.substring(0, 1)
            txtFirstLetter.text = strNameTxt.toUpperCase()
            txtFirstLetter.visibility = View.VISIBLE
            Utility.setRandomBackgroundToImageContact60dp(imageView, member.name!!)
        } else {
            Picasso.with(this)
                .load(member.userImage)
                .into(imageView, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        if (member.userImage!!.length > 0) {
                            txtFirstLetter.visibility = View.GONE
                        }
                    }

                    override fun onError() {
                        Log.v("Picasso", "Could not load profile photo")
                        txtFirstLetter.visibility = View.VISIBLE
                        Utility.setRandomBackgroundToImageContact60dp(imageView, member.name!!)
                    }
                })
        }
    }

    /**
     * Shows the base toolbar in place of the home toolbar and hides its done and add-member
     * controls, so this screen shows only a back arrow and its title.
     */
    private fun setToolBar() {
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        findViewById<TextView>(R.id.tvToolabrTitle).text = resources.getString(R.string.title_event_create)
        // Context.getColor(int) exists only from API 23, so older devices go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(getColor(android.R.color.black))
        } else {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        }
        findViewById<RelativeLayout>(R.id.rlHomeToolbar).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlBaseToolbar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvDone).visibility = View.GONE
        findViewById<ImageView>(R.id.ivAddMember).visibility = View.GONE
    }

    /**
     * Handles results from the two screens started here; each result is matched by its request
     * code, and results with other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                /*
                get place attributes from place autocomplete
                 */
                val place = PlaceAutocomplete.getPlace(this, data!!)
                
                Log.e(TAG, "Place: " + place.address)
                // Fills the location text, clears any earlier location error and keeps the
                // coordinates that go into the request as strings.
                findViewById<EditText>(R.id.etLocation).setText(place.address)
                findViewById<TextInputLayout>(R.id.textInputLocation).setErrorEnabled(false)

                latitude = place.latLng.latitude
                longitude = place.latLng.longitude
                Utility.hideKeyboardFrom(this, findViewById<EditText>(R.id.etLocation))
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                val status = PlaceAutocomplete.getStatus(this, data)
                // TODO: Handle the error.
                Log.e(TAG, status.statusMessage)

            }
        } else if (requestCode == ADD_PARTICIPANTS_REQ_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The id list is cleared here and refilled from the merged member list below, so it
            // never keeps ids from an earlier pass.
            stMembersList.clear()
            membersList.addAll(data!!.extras!!.get("members") as ArrayList<FriendList>)

            // The returned members are appended to the existing ones, then passed through a
            // LinkedHashSet to drop repeats while keeping first-seen order. For example, [A, B]
            // plus [B, C] becomes [A, B, C], provided FriendList's equals and hashCode treat the
            // two B entries as equal.
            val tmpSet = LinkedHashSet(membersList)
            membersList.clear()
            membersList.addAll(tmpSet)

            // There are only three avatar slots, so at most the first three members are drawn;
            // later members are still included in the id list.
            if (countParticipant < 3) {
                if (membersList.size >= 1) {
                    setProfilePicture(findViewById<CircleImageView>(R.id.imgParticipantOne),
                            findViewById<TextView>(R.id.txtFirstLetterParticipantOne),
                            membersList[0])
                }
                if (membersList.size >= 2) {
                    setProfilePicture(findViewById<CircleImageView>(R.id.imgParticipantTwo),
                            findViewById<TextView>(R.id.txtFirstLetterParticipantTwo),
                            membersList[1])
                }
                if (membersList.size >= 3) {
                    setProfilePicture(findViewById<CircleImageView>(R.id.imgParticipantThree),
                            findViewById<TextView>(R.id.txtFirstLetterParticipantThree),
                            membersList[2])
                }
            }

            for (friendList in membersList) {
                Log.i(TAG, "membersList userImage:" + friendList.userImage)
                // Each member must have a non-null _id, or this line throws.
                stMembersList.add(friendList._id!!)
            }

        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The two mode buttons swap styles: the chosen button turns blue with white text and
            // the other turns gray with black text. The flag and the visible date layout change
            // with them.
            R.id.btnMultiDay -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    findViewById<Button>(R.id.btnOneDay).background = getDrawable(R.drawable.corner_radius_gray)
                    findViewById<Button>(R.id.btnOneDay).setTextColor(getColor(R.color.colorBlack))
                    findViewById<Button>(R.id.btnMultiDay).background = getDrawable(R.drawable.corner_radius_blue)
                    findViewById<Button>(R.id.btnMultiDay).setTextColor(getColor(R.color.colorWhite))
                } else {
                    findViewById<Button>(R.id.btnOneDay).background = ContextCompat.getDrawable(this, R.drawable.corner_radius_gray)
                    findViewById<Button>(R.id.btnOneDay).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                    findViewById<Button>(R.id.btnMultiDay).background = ContextCompat.getDrawable(this, R.drawable.corner_radius_blue)
                    findViewById<Button>(R.id.btnMultiDay).setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
                }
                isMultiDay = true
                findViewById<LinearLayout>(R.id.llMultiDay).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llOneDay).visibility = View.GONE
            }
            R.id.btnOneDay -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    findViewById<Button>(R.id.btnOneDay).background = getDrawable(R.drawable.corner_radius_blue)
                    findViewById<Button>(R.id.btnOneDay).setTextColor(getColor(R.color.colorWhite))
                    findViewById<Button>(R.id.btnMultiDay).background = getDrawable(R.drawable.corner_radius_gray)
                    findViewById<Button>(R.id.btnMultiDay).setTextColor(getColor(R.color.colorBlack))
                } else {
                    findViewById<Button>(R.id.btnOneDay).background = ContextCompat.getDrawable(this, R.drawable.corner_radius_blue)
                    findViewById<Button>(R.id.btnOneDay).setTextColor(ContextCompat.getColor(this, R.color.btnColor))
                    findViewById<Button>(R.id.btnMultiDay).background = ContextCompat.getDrawable(this, R.drawable.corner_radius_gray)
                    findViewById<Button>(R.id.btnMultiDay).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                }
                isMultiDay = false
                findViewById<LinearLayout>(R.id.llMultiDay).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llOneDay).visibility = View.VISIBLE
            }
            R.id.etTime -> {
                showTimePicker()
            }
            R.id.etEventDate -> {
                showDatePicker(findViewById<EditText>(R.id.etEventDate))
            }
            // In one-day mode the "to" field is kept equal to the "from" field; the picker result
            // itself is written only into etFrom.
            R.id.etFrom -> {
                showDatePicker(findViewById<EditText>(R.id.etFrom))
                if (!isMultiDay) {
                    findViewById<EditText>(R.id.etTo).setText(findViewById<EditText>(R.id.etFrom).text.toString())
                }
            }
            R.id.etTo -> {
                // In one-day mode the "to" field does nothing when tapped.
                if (isMultiDay) {
                    showDatePicker(findViewById<EditText>(R.id.etTo))
                }
            }
            R.id.etLocation -> {

                try {
                    val intent = PlaceAutocomplete.IntentBuilder(2)
                        .build(this)
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
                } catch (e: GooglePlayServicesRepairableException) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, e.connectionStatusCode, PLAY_SERVICES_REQ_CODE)?.show()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, e.errorCode, PLAY_SERVICES_REQ_CODE)?.show()
                }

            }
            R.id.tvCreateEvent -> {

                // Errors from an earlier attempt are cleared first, so only the field that fails
                // this time shows a message; the location error is cleared when a place is picked.
                findViewById<TextInputLayout>(R.id.textInputEventName).setErrorEnabled(false)
                findViewById<TextInputLayout>(R.id.textInputDescription).setErrorEnabled(false)

                if (!eventValid()) {
                    return
                }

                val strEventType: String?
                val strEventName: String?
                val strDescription: String?
                val strLocationLatitude:String?
                val strLocationLongitude:String?
                val strDateFrom: String?
                val strDateTo: String?
                val strEventTime: String?

                strEventType = if (isMultiDay) "multiple" else "single"
                strEventName = findViewById<EditText>(R.id.etEventName).text.toString()
                strDescription = findViewById<EditText>(R.id.etEventDescription).text.toString().trim()
                strLocationLatitude = latitude.toString()
                strLocationLongitude = longitude.toString()
                strDateFrom = findViewById<EditText>(if (isMultiDay) R.id.etFrom else R.id.etEventDate).text.toString()
                strDateTo = findViewById<EditText>(if (isMultiDay) R.id.etTo else R.id.etEventDate).text.toString()
                strEventTime = findViewById<EditText>(R.id.etTime).text.toString()

                val createEventRequest: CreateEventRequest

                createEventRequest = CreateEventRequest(strEventName, strDescription, strLocationLatitude,
                    strLocationLongitude, strDateFrom,
                    strDateTo, strEventTime, strEventType, stMembersList, "")

                // Without a network the request is dropped and only a snackbar appears; the form
                // keeps its values so the user can tap create again.
                if (Utility.isNetworkAvailable(this)) {
                    mPresenter.loadUpdatedData(this, createEventRequest)
                } else (
                    showSnackbar(getString(R.string.network_connection))
                )

            } else -> {

            }
        }
    }

    override fun onComplete(task: Task<*>) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event)

        // Both lists are created here, before any result can arrive, because onActivityResult and
        // the participant click use them.
        stMembersList = ArrayList<String>()
        membersList = ArrayList<FriendList>()

        setToolBar()
        setListeners()

        // isMultiDay is still false at this point, so this shows the one-day layout to match the
        // one-day button state.
        if (isMultiDay) {
            findViewById<LinearLayout>(R.id.llMultiDay).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llOneDay).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.llMultiDay).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llOneDay).visibility = View.VISIBLE
        }

        // Any change to the event date clears the error on the event name field.
        findViewById<EditText>(R.id.etEventDate).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<TextInputLayout>(R.id.textInputEventName).setErrorEnabled(false)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextInputLayout>(R.id.textInputEventName).setErrorEnabled(false)
            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextInputLayout>(R.id.textInputEventName).setErrorEnabled(false)
            }
        })

        // Opens the participant picker with the current members. The result comes back under
        // ADD_PARTICIPANTS_REQ_CODE and is merged in onActivityResult.
        findViewById<LinearLayout>(R.id.llAddParticipant).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@CreateEventActivity, AddParticipantsActivity::class.java)
                intent.putExtra("from", "create")
                intent.putExtra("addedMembers", membersList as Serializable)
                startActivityForResult(intent, ADD_PARTICIPANTS_REQ_CODE)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
        })

        // Fills all three date fields with today's date and the time field with the current time,
        // so a user who never opens a picker still sends valid values. The time uses the 12-hour
        // "hh:mm a" form, the same one showTimePicker writes.
        val c = Calendar.getInstance()
        df = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
        val formattedTime = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val date = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
        val strDate = df.format(c.time)
        findViewById<EditText>(R.id.etFrom).setText(date.format(c.time))
        findViewById<EditText>(R.id.etTo).setText(date.format(c.time))
        findViewById<EditText>(R.id.etEventDate).setText(date.format(c.time))
        findViewById<EditText>(R.id.etTime).setText(formattedTime.format(c.time))
    }

    /**
     * The event bus may call this off the main thread, so the dialog is opened through
     * runOnUiThread. The bundle is stored in the inherited bundleNotification field before the
     * dialog reads it.
     */
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")
        bundleNotification = familyRespondNotification.bundle
        val activity = this
        activity.runOnUiThread(Runnable {
            familyNotificationDialog(activity, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        })
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle
        val activity = this
        activity.runOnUiThread(Runnable {
            inviteNotificationDialog(activity, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        })
    }

    /**
     * Only the Up/Home button is handled; it goes back with the left-to-right animation, and any
     * other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> { // Respond to the action bar's Up/Home button
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Hides the soft keyboard that the location field could raise, each time the screen comes
        // back to the front, including on return from the autocomplete screen.
        Utility.hideKeyboardFrom(this, findViewById<EditText>(R.id.etLocation))
    }

    override fun onStart() {
        // Register and unregister are paired with onStart and onStop, so notifications reach this
        // screen only while it is visible.
        super.onStart()
        eventBus!!.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    @SuppressLint("WrongConstant")
    private fun showDatePicker(editText:EditText) {

        val mDay: Int
        val mMonth: Int
        val mYear: Int

        val calendar = Calendar.getInstance()
        mYear = calendar.get(Calendar.YEAR)
        mMonth = calendar.get(Calendar.MONTH)
        mDay = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            this,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker,
                    year: Int,
                    monthOfYear: Int,
                    dayOfMonth: Int
                ) {
                    val c = Calendar.getInstance()
                    c.set(Calendar.YEAR, year)
                    c.set(Calendar.MONTH, monthOfYear)
                    c.set(Calendar.DATE, dayOfMonth)

                    val sdf = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
                    editText.setText(sdf.format(c.time))
                }
            }, mYear, mMonth, mDay
        )
        // Sets the earliest selectable day to today (one second before now), so past days cannot
        // be chosen while today still can.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }

    @SuppressLint("WrongConstant")
    private fun showTimePicker() {

        // Get Current Time
        val c = Calendar.getInstance()
        val mHour = c.get(Calendar.HOUR_OF_DAY)
        val mMinute = c.get(Calendar.MINUTE)

        // Launch Time Picker Dialog
        val timePickerDialog = TimePickerDialog(
            this,
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(
                    view: TimePicker,
                    hourOfDay: Int,
                    minute: Int
                ) {
                    val datetime = Calendar.getInstance();
                    datetime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    datetime.set(Calendar.MINUTE, minute);

                    // The text uses the same "hh:mm a" pattern as onCreate, so hourOfDay 13 with
                    // minute 5 gives "01:05 PM".
                    findViewById<EditText>(R.id.etTime).setText(SimpleDateFormat("hh:mm a", Locale.getDefault()).format(datetime.time))
                }
            }, mHour, mMinute, false
        )
        timePickerDialog.show()
    }

    /**
     * The message must be non-null, or this throws before any snackbar is shown.
     */
    override fun error(message: String?) {
        showSnackbar(message!!)
    }

    override fun showMessage(msg: String) {
        showSnackbar(msg)
    }

    /**
     * Only logs the response; it does not change the screen.
     */
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * Called when creation succeeds: it shows the server's message and leaves the screen. The
     * message must be non-null.
     */
    override fun showUpdatedData(createEventModel: CreateEventModel) {
        val msg = createEventModel.message
        showSnackbar(msg!!)
        onBackPressed()
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }
}
