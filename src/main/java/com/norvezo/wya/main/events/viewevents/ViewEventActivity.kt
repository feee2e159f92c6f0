/*
 * Shows one event, fetched by id, as its name, dates, description, time, a map marker, a
 * reverse-geocoded address and up to three member avatars. onCreate reads the "eventId" extra and
 * asks for the map asynchronously. Each onResume shows a progress indicator and asks the presenter
 * to load the event, and the presenter answers through showUpdatedData, which stores the model and
 * fills the views in setData. The map and the data can arrive in either order, so both setData and
 * onMapReady place the marker. The stored eventData, eventPlace, eventId and viewEventModel feed
 * the edit and open-in-maps click handlers.
 */
package com.norvezo.wya.main.events.viewevents

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.events.editevent.EditEventActivity
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.ViewEventModel
import com.norvezo.wya.model.ViewEventModel.Data
import com.norvezo.wya.model.ViewEventModel.Data.MemberData
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_view_event.*
import org.greenrobot.eventbus.Subscribe
import java.io.IOException
import java.io.Serializable
import java.util.Locale

/**
 * Serves as the MVP view for ViewEvent, the click listener for tvDone and tvAddress, and the
 * callback for the asynchronous map.
 */
class ViewEventActivity : BaseActivity<ViewEvent.View, ViewEvent.Presenter>(), View.OnClickListener, OnMapReadyCallback, ViewEvent.View {

    private lateinit var mapView: MapView
    private var googleMap: GoogleMap? = null
    /**
     * True when the first event's fromDate differs from its toDate; setData and onClick both
     * recompute it.
     */
    private var isMultiDay: Boolean = false
    /**
     * Holds the latest loaded events, and only index 0 is ever read; it stays empty until the
     * first load, which onMapReady checks.
     */
    private var eventData: ArrayList<Data> = ArrayList()
    private var TAG = "ViewEvents"
    /**
     * Set from the intent in onCreate, then used for every load and passed on to the editor.
     */
    private var eventId = ""
    /**
     * Compared with the stored "user_id" to decide whether the Edit button appears.
     */
    private var eventCreatorId = ""
    /**
     * Holds the address text built in setData, which is shown and also handed to the editor.
     */
    private var eventPlace = ""
    /**
     * The latest full response, passed whole as a Serializable extra to EditEventActivity.
     */
    private var viewEventModel: ViewEventModel = ViewEventModel()

    private var mPresenter: ViewEvent.Presenter = ViewEventPresenter()

    override fun getMPresenter() = mPresenter

    override fun onComplete(task: Task<Any>) {
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * Replaces the stored model, and the `!!` throws if eventData is null. An empty list only
     * dismisses the progress indicator, so the views keep whatever they showed before.
     */
    override fun showUpdatedData(viewEventModel: ViewEventModel) {
        this.viewEventModel = viewEventModel

        eventData = viewEventModel.eventData!!
        if (eventData.size > 0) {
            setData(eventData)
        } else {
            ProgressUtil.dismiss()
        }
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showMessage(msg: String) {
        showSnackbar(msg)
        Log.e("ErrorMessage: ", "Is:" + msg)
    }

    @SuppressLint("SetTextI18n")
    private fun setData(eventData: ArrayList<Data>) {
        // Removes the previous marker so that reloading on every resume does not stack markers;
        // while the map is not ready, googleMap is null and this does nothing.
        googleMap?.clear()

        tvViewEventName.text = eventData[0].name

        // checking fromDate and endDate are same or not
        isMultiDay = !eventData[0].fromDate.equals(eventData[0].toDate)

        // if fromDate and endDate are not same then passing fromDate and endDate
        // otherwise only passing fromDate
        tvDate.text = (
                if (isMultiDay) {
                    "${Utility.formatInputDateToOutputDate(eventData[0].fromDate!!.replace("Z", ""), "dd-MM-yyyy", "MM-dd-yyyy")}" +
                            " to ${Utility.formatInputDateToOutputDate(eventData[0].toDate!!.replace("Z", ""), "dd-MM-yyyy", "MM-dd-yyyy")}"
                } else {
                    (Utility.formatInputDateToOutputDate(eventData[0].fromDate!!.replace("Z", ""), "dd-MM-yyyy", "MM-dd-yyyy"))
                }
                )

        tvViewEventDescription.text = eventData[0].description
        // Lets a long description scroll inside its TextView.
        tvViewEventDescription.movementMethod = ScrollingMovementMethod()
        tvTime.text = eventData[0].time

        // Requires creatorDetail and its _id to be present, or the `!!` throws.
        eventCreatorId = eventData[0].creatorDetail!!._id!!

        // Latitude and longitude are strings, so a non-numeric value throws NumberFormatException
        // here.
        googleMap?.addMarker(MarkerOptions().position(LatLng(eventData[0].lattitude!!.toDouble(), eventData[0].longitude!!.toDouble())))

        val cameraPosition = CameraPosition.Builder()
                .target(LatLng(eventData[0].lattitude!!.toDouble(), eventData[0].longitude!!.toDouble())).zoom(17f).build()
        googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // Only the event's creator sees the button, and it is relabelled "Edit".
        if (PrefrenceHelper(this@ViewEventActivity).getValueString("user_id") == eventCreatorId) {
            tvDone.text = "Edit"
            tvDone.visibility = View.VISIBLE
        } else {
            tvDone.visibility = View.GONE
        }

        // Asks for at most one result; an empty result or an IOException is replaced by a blank
        // Address, so addresses[0] always exists and its missing parts read as null.
        val gcd = Geocoder(this, Locale.getDefault())
        val addresses: List<Address> = try {
            gcd.getFromLocation(eventData[0].lattitude!!.toDouble(), eventData[0].longitude!!.toDouble(), 1).ifEmpty { listOf(Address(Locale.getDefault())) }
        } catch (e: IOException) {
            Log.e(TAG, "Geocoder: ${e.message}")
            listOf(Address(Locale.getDefault()))
        }
        Log.i(TAG, "addresses:"+addresses.toString())
        // picking the address parts of the first geocoder result
        val sublocality: String? = if (addresses[0].thoroughfare.isNullOrEmpty()) {
            null
        } else {
            addresses[0].thoroughfare
        }
        val address: String? = if (addresses[0].featureName.isNullOrEmpty()) {
            null
        } else {
            addresses[0].featureName
        }
        val city: String? = if (addresses[0].locality.isNullOrEmpty()) {
            null
        } else {
            addresses[0].locality
        }
        val state : String? = if (addresses[0].adminArea.isNullOrEmpty()) { null } else { addresses[0].adminArea }
        val country: String? = if (addresses[0].countryName.isNullOrEmpty()) {
            null
        } else {
            addresses[0].countryName
        }


        // Builds "feature, thoroughfare, city, state, country" and skips missing parts. For
        // example, only city X and state Y give "X, Y, ", which removeSuffix trims to "X, Y"; if
        // every part is missing, the result is an empty string.
        val buffer = StringBuffer()
        if (!address.isNullOrEmpty()) {
            buffer.append("$address, ")
        }
        if (!sublocality.isNullOrEmpty()) {
            buffer.append("$sublocality, ")
        }
        if (!city.isNullOrEmpty()) {
            buffer.append("$city, ")
        }
        if (!state.isNullOrEmpty()) {
            buffer.append("$state, ")
        }
        if (!country.isNullOrEmpty()) {
            buffer.append(country)
        }
        eventPlace = buffer.toString().removeSuffix(", ")
        tvAddress.text = eventPlace

        // An empty member list shows the "no members" label, and the avatar slots are hidden
        // below.
        if (eventData[0].members!!.isEmpty()) {
            txtNoMember.visibility = View.VISIBLE
        } else {
            txtNoMember.visibility = View.GONE
        }

        addEventMembers(eventData[0].members!!)
        // The progress indicator is dismissed only after all views are filled.
        ProgressUtil.dismiss()
    }

    private fun setListeners() {
        tvDone.setOnClickListener(this)
        tvAddress.setOnClickListener(this)
    }

    /**
     * Fills three fixed avatar slots in order and hides any slot without a member; members beyond
     * three appear as a count, so five members give three avatars and "+2".
     */
    private fun addEventMembers(members: ArrayList<MemberData>) {

        if (members.size >= 1) {
            setProfilePicture(imgParticipantOneV, txtFirstLetterParticipantOneV, members[0])
        } else {
            imgParticipantOneV.visibility = View.GONE
        }
        if (members.size >= 2) {
            setProfilePicture(imgParticipantTwoV, txtFirstLetterParticipantTwoV, members[1])
        } else {
            imgParticipantTwoV.visibility = View.GONE
        }
        if (members.size >= 3) {
            setProfilePicture(imgParticipantThreeV, txtFirstLetterParticipantThreeV, members[2])
        } else {
           imgParticipantThreeV.visibility = View.GONE
        }

        if (members.size > 3) {
            llAddParticipantV.visibility = View.VISIBLE
            txtPlusParticipant.text = "+${members.size - 3}"
        } else {
            llAddParticipantV.visibility = View.GONE
        }

    }

    /**
     * With no image URL, shows the uppercased first letter of the name on a background that
     * Utility picks from the name, so the name must be non-empty. With a URL, Picasso loads the
     * image, hides the letter on success and falls back to the letter on error.
     */
    private fun setProfilePicture(imageView: CircleImageView?, textView: TextView, member: MemberData) {
        imageView!!.visibility = View.VISIBLE
        if (member.userImage.isNullOrEmpty()) {
            textView.text = member.name!!.substring(0, 1).toUpperCase()
            textView.visibility = View.VISIBLE
            Utility.setRandomBackgroundToImageContact60dp(imageView, member.name!!)
        } else {
            Picasso.with(this).load(member.userImage).into(imageView, object : Callback {
                override fun onSuccess() {
                    textView.visibility = View.GONE
                }

                override fun onError() {
                    // falls back to the member's initial on a coloured background
                    textView.text = member.name!!.substring(0, 1).toUpperCase()
                    textView.visibility = View.VISIBLE
                    Utility.setRandomBackgroundToImageContact60dp(imageView, member.name!!)
                }
            })
        }
    }

    /**
     * Shows the base toolbar with a back arrow, and hides the home toolbar and the add-member
     * icon.
     */
    private fun setToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = resources.getString(R.string.title_event_view)

        // Context.getColor exists only from API 23, so older versions use Resources.getColor.
        if (Build.VERSION.SDK_INT >= 23) {
            toolbar.setTitleTextColor(getColor(android.R.color.black))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.black))
        }

        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        ivAddMember.visibility = View.GONE
    }

    /**
     * A null message is ignored, and any other message is shown and logged.
     */
    override fun error(message: String?) {
        if (message != null) {
            showSnackbar(message)
            Log.e("ErrorMessage: ", "Is:$message")
        }
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    /**
     * Ids are resolved through the production R class.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            com.norvezo.wya.production.R.id.tvDone -> {
                // Recomputed so the editor receives the current single-day or multi-day flag; this
                // reads eventData[0], so it needs a completed load.
                isMultiDay = !(eventData[0].fromDate).equals(eventData[0].toDate)
                val intent = Intent(this, EditEventActivity::class.java)
                intent.putExtra("multiday", isMultiDay)
                intent.putExtra("place", eventPlace)
                intent.putExtra("eventId", eventId)
                intent.putExtra("dataModel", viewEventModel as Serializable)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
            com.norvezo.wya.production.R.id.tvAddress -> {
                try {
                    // Builds "geo:lat,lng?q=lat,lng(name)" so an external map app drops a labelled
                    // pin. If no app handles it, a snackbar says so; any other exception is only
                    // logged.
                    val uri =
                        Uri.parse("geo:" + eventData[0].lattitude!! + "," + eventData[0].longitude!!.toDouble() + "?q=" + eventData[0].lattitude!! + "," + eventData[0].longitude!! + "(${eventData[0].name})")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    showSnackbar(resources.getString(R.string.msg_map_not_found))
                } catch (e: Exception) {
                    Log.e(TAG, "Exception: ${e.message}")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setToolbar and setListeners touch its views.
        setContentView(R.layout.activity_view_event)
        setToolbar()
        setListeners()

        mapView = findViewById(com.norvezo.wya.production.R.id.mapView)
        // MapView needs its onCreate, with the saved state, before getMapAsync is called.
        mapView.onCreate(savedInstanceState)

        MapsInitializer.initialize(this@ViewEventActivity)
        mapView.getMapAsync(this@ViewEventActivity)

        // Read here so that onResume, which runs after onCreate, has the id to load.
        eventId = intent.getStringExtra("eventId")
    }

    /**
     * Turns off the location button, zoom controls and scrolling, which leaves the map as a fixed
     * preview.
     */
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        googleMap!!.uiSettings.isMyLocationButtonEnabled = false//for enable mylocation icon off
        googleMap!!.uiSettings.isZoomControlsEnabled = false//for enable zoom control in map off
        googleMap!!.uiSettings.isScrollGesturesEnabled = false
        // Data that arrived before the map was ready gets its marker now.
        if (eventData.size > 0) {
            val position = LatLng(eventData[0].lattitude!!.toDouble(), eventData[0].longitude!!.toDouble())
            googleMap!!.addMarker(MarkerOptions().position(position))
            googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 17f))
        }

    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so the subscribers below receive
        // events only while the activity is started.
        eventBus!!.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    /**
     * Reloads on every resume, so returning from the editor shows fresh data. The progress
     * indicator shown here is dismissed either in setData or in the empty branch of
     * showUpdatedData.
     */
    override fun onResume() {
        mapView.onResume()
        ProgressUtil.show(this, R.string.loading)
        mPresenter.loadUpdatedData(this, eventId)
        super.onResume()
    }

    /**
     * The up arrow closes the screen with the reverse slide animation; other items return false so
     * default handling applies.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
            }
            else -> return false
        }
        return true
    }

    /**
     * MapView must receive each lifecycle call from its host, as here and in onResume, onDestroy
     * and onLowMemory.
     */
    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * Stores the bundle in the inherited bundleNotification and builds the invite dialog on the
     * main thread, whatever thread EventBus delivered on.
     */
    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle
        runOnUiThread {
            inviteNotificationDialog(this, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

    /**
     * Handles family-response notifications the same way, with the family dialog.
     */
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")
        bundleNotification = familyRespondNotification.bundle
        runOnUiThread {
            familyNotificationDialog(this, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

}
