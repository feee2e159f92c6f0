/*
 * Shows one tracked person's position on a Google map and keeps it current over a Socket.IO
 * connection. The person arrives serialized in the launching intent; onCreate sets the toolbar and
 * creates the map, and each onResume opens a fresh socket that is torn down on pause or on back.
 * Socket listeners run off the UI thread: succesSaveLocation stores new coordinates and posts
 * setLocation to the UI thread, successGetLocation replaces the stored point history, and
 * disconnectSocket returns the expired observee id with RESULT_OK. Markers are built by inflating
 * a custom view, filling it with the user's photo through Glide or a letter placeholder, and
 * drawing the view into a bitmap. Event bus posts are received between onStart and onStop and open
 * dialogs on the UI thread.
 */
package com.norvezo.wya.main.invite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.AcceptInviteNotification
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.model.AdsModel
import com.norvezo.wya.model.InvitesModel
import com.norvezo.wya.model.Location
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.SendInviteModel
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the Invite.View callbacks; several are left empty, and only messages, family
 * responses and a log of respond results reach the user.
 */
class InviteDetailActivity : BaseActivity<Invite.View, Invite.Presenter>(), Invite.View {
    override fun onComplete(task: Task<*>) {}

    override fun error(message: String?) {}

    override fun showMessage(msg: String) {
        showSnackbar(msg)
    }

    override fun showUpdatedData(sendInviteModel: SendInviteModel) {}

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showUpdatedData(invitesModel: InvitesModel) {}

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showUpdatedData(adsModel: AdsModel) {}

    private val TAG = InviteDetailActivity::class.java.simpleName
    /**
     * Replaced in onCreate by the intent extra; map drawing reads this object and the socket
     * listeners change it from the socket thread.
     */
    private var observee: InvitesModel.AllInvites.Observee = InvitesModel.AllInvites.Observee()
    private var mSocket: Socket? = null
    private var points: ArrayList<LatLng>? = null
    private var line: Polyline? = null
    /**
     * Created eagerly and returned through getMPresenter; onEvent casts it to
     * BaseMvpPresenterImpl, so that cast throws if the presenter type changes to one outside that
     * class.
     */
    private var mPresenter: Invite.Presenter = InvitePresenter()
    override fun getMPresenter() = mPresenter

    override fun getSnackbarAnchorView(): View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_detail)
        initView()
        // The extra "inviteItem" must be a Serializable Observee; if it is missing, or of another
        // type, the cast on the next line throws.
        val objct = intent.getSerializableExtra("inviteItem")
        observee = objct as InvitesModel.AllInvites.Observee
        // setLocation runs while mGoogleMap is still null, so it takes its first-time path and
        // creates the map fragment.
        setToolBar(observee.name)
        setLocation()
    }

    /**
     * Socket.IO calls listeners on its own thread; mSocket is non-null here because
     * setSocketConnect assigns it before connect(). On connect the client emits getLocation with
     * no payload.
     */
    private val onConnect = Emitter.Listener {
        Log.e(TAG, "socket OnConnect")
        mSocket!!.emit("getLocation")
    }

    /**
     * Registered for both connect error and connect timeout; args[0] is read without a size check.
     */
    private val onConnectError = Emitter.Listener { args ->
        Log.e(TAG, "Socket OnConnectError:" + args[0])
    }

    private val onDisconnect = Emitter.Listener { args ->
        if (args.isNotEmpty()) {
            // Assumes the first disconnect argument is a String.
            val sessionID = args[0] as String

            Log.e(TAG, "Socket OnDisConnect:" + sessionID)
        }

    }


    // A new position was saved: update the observee's last known location and redraw the marker
    private val succesSaveLocation = Emitter.Listener { args ->
        if (args.isNotEmpty()) {
            val data = args[0] as JSONObject

            Log.e(TAG, "socket successSaveLocation:" + data.toString())
            // Expected payload is {"data": {"latitude", "longitude", "userId"}}; a missing key
            // makes getJSONObject, getDouble or getString throw JSONException on the socket
            // thread.
            val locationObj = data.getJSONObject("data")

            val latitude = locationObj.getDouble("latitude")
            val longitude = locationObj.getDouble("longitude")
            val userId = locationObj.getString("userId")
            Log.e(TAG, "longitude: $longitude latitude: $latitude")
            // Only the observee's own updates change stored state, with coordinates kept as
            // strings, e.g. latitude 12.5 stored as "12.5" and parsed back in setLocation.
            // setLocation is still posted below for other users' updates.
            if (observee._id==userId) {
                observee.latitude=latitude.toString()
                observee.longitude=longitude.toString()
                // LatLong takes longitude first, then latitude.
                observee.data.add(InvitesModel.AllInvites.Observee.LatLong(longitude.toString(), latitude.toString()))
            }
            // Map calls must run on the UI thread, so the redraw is posted; once mGoogleMap is
            // set, setLocation clears the map and redraws the marker.
            runOnUiThread { setLocation() }
        }
    }

    private val getLocation = Emitter.Listener { args ->
        Log.e(TAG, "Location get emit listener:" + args)
    }

    private val successGetLocation = Emitter.Listener { args ->
        if (args.isNotEmpty()) {
            // Payload is a JSONArray of invite records, each with "_id" and a "data" array of
            // points.
            val data = args[0] as JSONArray

            Log.e(TAG, "Location get success emit listener:" + data.toString())
            addLocationPoints(data)
        }
    }

    // The server ended the tracking: report the expired observee back to the caller and close
    private val disconnectSocket = Emitter.Listener { args ->
        Log.e(TAG, "socket disconnectSocket:" + args)
        // Only a non-empty payload closes the screen; the id is read from data.observeeId.
        if (args.isNotEmpty()) {
            val dataObj = args[0] as JSONObject
            val dataItem = dataObj.getJSONObject("data")
            val expiredObserevee = dataItem.getString("observeeId")
            Log.e(TAG, "socket disconnectSocket:" + dataObj.toString())
            // The extra is written into the launching intent itself, which is then returned as the
            // result, so the caller gets the original inviteItem together with expiredObserveeId.
            intent.putExtra("expiredObserveeId", expiredObserevee)
            // Listeners are removed before finish so they stop firing for the finishing activity.
            setSocketDisconnect()
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
        }
    }

    private val errGetLocation = Emitter.Listener { args ->
        Log.e(TAG, "Location errGetLocation:" + args)
    }

    override fun onResume() {
        super.onResume()
        // Each resume builds a new Socket and replaces mSocket. That socket is disconnected on
        // pause, by back navigation or by the server's disconnectSocket event.
        setSocketConnect()
    }

    override fun onPause() {
        super.onPause()
        setSocketDisconnect()
    }

    /**
     * Scans every invite record and replaces observee.data with the parsed points of the record
     * whose _id equals observee.inviteId; with no match data is unchanged, and with several
     * matches the last wins. Runs on the socket thread and does not redraw. Example:
     * [{_id:"a",...},{_id:"b",...}] with inviteId "b" keeps only b's points.
     */
    private fun addLocationPoints(arrLocationPoint: JSONArray) {
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic List type so Gson builds LatLong
        // elements rather than raw maps.
        val type = object : TypeToken<List<InvitesModel.AllInvites.Observee.LatLong>>() {

        }.type
        for (i in 0..arrLocationPoint.length() - 1) {
            val mObject = arrLocationPoint.getJSONObject(i)
            val data = mObject.getString("_id")
            if (data == observee.inviteId) {
                observee.data = gson.fromJson(mObject.getJSONArray("data").toString(), type)
            }
        }


    }

    /**
     * Turns an inflated view that was never attached into a bitmap: measure(0,0) passes
     * UNSPECIFIED specs so the view takes its wrap-content size, then layout places it at that
     * size, and both background and content are drawn into an ARGB_8888 bitmap of the same
     * dimensions.
     */
    private fun getMarkerBitmapFromView(customMarkerView: View): Bitmap {

        // Without it the view will have a dimension of 0,0 and the bitmap will be null
        customMarkerView.measure(0, 0)
        customMarkerView.layout(0, 0, customMarkerView.measuredWidth, customMarkerView.measuredHeight)
        customMarkerView.buildDrawingCache()
        val returnedBitmap = Bitmap.createBitmap(customMarkerView.measuredWidth, customMarkerView.measuredHeight,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        // The background drawable is painted first so the view's own content lands on top of it.
        val drawable = customMarkerView.background
        if (null != drawable)
            drawable.draw(canvas)
        customMarkerView.draw(canvas)
        return returnedBitmap

    }

    /**
     * Paired with onStop so onEvent gets bus posts only while the activity is started; eventBus is
     * not declared in this class and is expected to be non-null here.
     */
    override fun onStart() {
        super.onStart()
        eventBus!!.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    private fun initView() {
        points = ArrayList()
    }


    private fun moveToBounds(polyline: Polyline) {
        //camera animation
        val padding = 160// offset from edges of the map in pixels

        val builder = LatLngBounds.Builder()

        for (pt in 0..polyline.points.size - 1) {
            builder.include(polyline.points[pt])
        }

        val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding)
        mGoogleMap!!.animateCamera(cu)
    }

    private fun redrawLine() {
        val options = PolylineOptions().width(7f).color(ContextCompat.getColor(this, R.color.selected_day_background)).geodesic(true)
        if (observee.data.size > 0) {
            for (i in 0 until observee.data.size) {
                val it = observee.data[i]
                val point = LatLng(it.latitude!!.toDouble(),
                        it.longitude!!.toDouble())
                options.add(point)
            }
            line = mGoogleMap!!.addPolyline(options)
            moveToBounds(line!!)
        }


    }

    private var mGoogleMap: GoogleMap? = null
    /**
     * Two paths keyed on mGoogleMap: the first call adds a MapFragment into mainLayout and, once
     * the map is ready, centers at zoom 19 on the last stored point and draws the marker; later
     * calls clear the map and redraw the marker at observee.latitude/longitude, appending that
     * point to observee.data.
     */
    private fun setLocation() {
        val fragment = MapFragment.newInstance()
        if (mGoogleMap == null) {
            fragmentManager.beginTransaction().add(findViewById<FrameLayout>(R.id.mainLayout).id, fragment).commit()
            fragment.getMapAsync(OnMapReadyCallback { googleMap ->
                if (mGoogleMap == null) {
                    val settings = googleMap.uiSettings
                    settings.isMapToolbarEnabled = false
                    mGoogleMap = googleMap
                    // Without history the camera opens on 0,0 and the marker is placed there.
                    var coord: LatLng? = LatLng(0.toDouble(), 0.toDouble())
                    if (observee.data.size > 0) {
                        val dataItem=observee.data[observee.data.size - 1]
                        coord = LatLng(dataItem.latitude!!.toDouble(),dataItem.longitude!!.toDouble() )
                    }
                    mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(coord, 19f))
                    showPictureAsMarker(coord!!)

                }
            })
        } else {
            mGoogleMap!!.clear()
            val location = Location(observee.qbId!!.toInt(), "", observee.longitude?.toDouble(), observee.latitude?.toDouble())
            // A missing or exactly 0.0 latitude skips drawing, leaving the map cleared with no
            // marker.
            if (location.lat != null && location.lat != 0.0) {
                val coord = LatLng(location.lat!!, location.lng!!)

                mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(coord, 19f))
                showPictureAsMarker(coord)
                    observee.data.add(InvitesModel.AllInvites.Observee.LatLong(coord.longitude.toString(), coord.latitude.toString()))

            }
        }


    }

    /**
     * The toolbar up arrow acts as back: onBackPressed disconnects and finishes with
     * RESULT_CANCELED, then the slide-out animation is applied.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }
            else -> return false
        }

    }

    /**
     * forceNew opens a separate connection on each call instead of reusing a shared manager; the
     * access token goes in the query string with version=v2. Listeners are attached before
     * connect() so the connect event is not missed.
     */
    private fun setSocketConnect() {
        val opts = IO.Options()
        opts.forceNew = true
        opts.query = "x-auth-token=" + PrefrenceHelper(this).getValueString("access_token") + "&version=v2"
        mSocket = IO.socket(com.norvezo.wya.api.APIConstant.SOCKET_URL, opts)
        mSocket!!.on(Socket.EVENT_CONNECT, onConnect)
        mSocket!!.on(Socket.EVENT_DISCONNECT, onDisconnect)
        mSocket!!.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
        mSocket!!.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
        mSocket!!.on("succesSaveLocation", succesSaveLocation)
        mSocket!!.on("getLocation", getLocation)
        mSocket!!.on("successGetLocation", successGetLocation)
        mSocket!!.on("errGetLocation", errGetLocation)
        mSocket!!.on("disconnectSocket", disconnectSocket)
        mSocket!!.connect()
    }

    /**
     * Removes the same listener instances that setSocketConnect attached, since they are stored
     * fields; the null check covers a back press before any resume, and a second call disconnects
     * the same socket again.
     */
    private fun setSocketDisconnect() {
        Log.e(TAG, "setSocketDisconnect")
        if (mSocket != null) {
            mSocket!!.disconnect()
            mSocket!!.off(Socket.EVENT_CONNECT, onConnect)
            mSocket!!.off(Socket.EVENT_DISCONNECT, onDisconnect)
            mSocket!!.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
            mSocket!!.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
            mSocket!!.off("succesSaveLocation", succesSaveLocation)
            mSocket!!.off("getLocation", getLocation)
            mSocket!!.off("successGetLocation", successGetLocation)
            mSocket!!.off("errGetLocation", errGetLocation)
            mSocket!!.off("disconnectSocket", disconnectSocket)
        }
    }

    /**
     * Sets the activity's toolbar: hides the home toolbar layout, shows the base one, and uses
     * white title text on btnColor; a null name leaves the title empty.
     */
    private fun setToolBar(name: String?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<TextView>(R.id.tvToolabrTitle).setText(name)
        findViewById<TextView>(R.id.tvToolabrTitle).setTextColor(ContextCompat.getColor(this, android.R.color.white))
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ContextCompat.getColor(this, android.R.color.white))
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.btnColor))
        findViewById<RelativeLayout>(R.id.rlHomeToolbar).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlBaseToolbar).visibility = View.VISIBLE
    }

    /**
     * Disconnects, then returns RESULT_CANCELED with an empty intent, unlike the server-initiated
     * close, which returns RESULT_OK with the expired id.
     */
    override fun onBackPressed() {
        setSocketDisconnect()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * EventBus delivers on the posting thread by default, so dialogs are posted to the UI thread;
     * AcceptInviteNotification only stores the bundle. bundleNotification and the dialog helpers
     * are not declared in this class.
     */
    @Subscribe
    fun onEvent(`object`: Any) {
        Log.i(TAG, "onEvent")
        if (`object` is SendInviteNotification) {
            bundleNotification = `object`.bundle
            runOnUiThread { inviteNotificationDialog(this@InviteDetailActivity, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification) }

        } else if (`object` is AcceptInviteNotification) {
            bundleNotification = `object`.bundle
            Log.i(TAG, "onEvent bundleNotification" + bundleNotification)
        } else if (`object` is FamilyRespondNotification) {
            bundleNotification = `object`.bundle
            runOnUiThread { familyNotificationDialog(this@InviteDetailActivity, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification) }
        }
    }


    /**
     * With a photo URL the marker is added only after Glide finishes, in onResourceReady, or as a
     * letter placeholder in onException; with an empty URL the placeholder marker is added at
     * once. isDestroyed is checked because Glide.with rejects a destroyed activity. userImage must
     * be non-null.
     */
    private fun showPictureAsMarker(c:LatLng) {
        Log.i("MapAdapter", "showPictureAsMarker:" + observee.userImage)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customMarkerView = inflater.inflate(R.layout.view_custom_marker, null)
        val markerImageView = customMarkerView.findViewById<View>(R.id.ivInvitee) as CircleImageView

        val liUserNamePlaceHolder = customMarkerView.findViewById<View>(com.norvezo.wya.production.R.id.txtFirstLetter) as TextView
        if (observee.userImage!!.isNotEmpty() && !isDestroyed) {
            Glide.with(this@InviteDetailActivity)
                    .load(observee.userImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(object : RequestListener<String, GlideDrawable> {

                        override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {

                            markerImageView.setImageDrawable(resource)
                            mGoogleMap!!.addMarker(MarkerOptions().position(c).icon(BitmapDescriptorFactory
                                    .fromBitmap(getMarkerBitmapFromView(customMarkerView))))
                            // Returning false lets Glide also set the drawable on markerImageView
                            // through into().
                            return false
                        }

                        override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                            showPlaceHolder(observee.name!!, markerImageView,c,liUserNamePlaceHolder,customMarkerView)
                            return false
                        }

                    }).dontTransform().into(markerImageView)
        } else {
            showPlaceHolder(observee.name!!, markerImageView,c,liUserNamePlaceHolder,customMarkerView)

        }
    }

    /**
     * Colors the circle from the name through the Utility helper, shows the uppercase first letter
     * (e.g. "maria" gives "M"; an empty name shows none), then draws the view to a bitmap and adds
     * the marker at latLng.
     */
    private fun showPlaceHolder(name: String, markerImageView: CircleImageView,latLng: LatLng,txtFirstLetter:TextView,customMarkerView:View) {
        Utility.setRandomBackgroundToImageContact56dp(markerImageView, name)
        txtFirstLetter.visibility = TextView.VISIBLE
        if (name.length>0){
            txtFirstLetter.setText(name.substring(0,1).toUpperCase())
        }
        markerImageView.setImageResource(R.drawable.tags_rounded_corners56dp)
        mGoogleMap!!.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory
                .fromBitmap(getMarkerBitmapFromView(customMarkerView))))
    }

}
