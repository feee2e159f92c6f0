/*
 * Shows a map with the signed-in user and the people whose location they watch, plus a horizontal
 * strip of the people watching them. onStart seeds a self entry from stored preferences, centres
 * the map on it and asks the presenter for invites. showUpdatedData then rebuilds both lists, sets
 * the adapters and opens a socket connection. Socket events feed location points into those lists
 * and redraw the selected person's marker. EventBus events from elsewhere trigger quiet refreshes
 * or redraws between onStart and onStop. The map, selectedObservee, the two observee lists and the
 * socket are shared by every path, and the MapView needs the lifecycle calls forwarded to it.
 */
package com.norvezo.wya.main.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.ImageView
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
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.messages.services.SubscribeService
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.norvezo.wya.R
import com.norvezo.wya.adapters.HomeObserveeListAdapter
import com.norvezo.wya.adapters.HomeObserverListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.enum_.ChatType
import com.norvezo.wya.main.chat.ChatDialogsActivity
import com.norvezo.wya.main.chat.SelectFriendStartChatActivity
import com.norvezo.wya.main.chat.video.CallActivity
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.event_bus.AcceptInviteNotification
import com.norvezo.wya.main.event_bus.EventIntent
import com.norvezo.wya.main.event_bus.EventLocation
import com.norvezo.wya.main.event_bus.LocationPendingResult
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.event_bus.UnFriendNotification
import com.norvezo.wya.model.InviteLocationResponse
import com.norvezo.wya.model.InvitesModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.SendInviteModel
import com.norvezo.wya.model.SendInviteRequest
import com.norvezo.wya.service.BackgroundLocationService
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.CustomTypeface
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.TabTypeEnum
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.WebRtcSessionManager
import com.norvezo.wya.utils.chat.ChatHelper
import com.norvezo.wya.utils.widget.SegmentedTab

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.home_fragment.*

import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the home screen's view for the presenter and as its own click listener, list item
 * listener and location-settings result callback, so all these inputs end in the same methods.
 */
class HomeFragmentOld : BaseFragment<Home.View, Home.Presenter>()
        , View.OnClickListener, ResultCallback<LocationSettingsResult>, HomeObserveeListAdapter.OnItemClickListener
        , Home.View {


    override fun getLayoutId(): Int = R.layout.home_fragment

    private val TAG = HomeFragmentOld::class.java.simpleName
    // Created with the fragment and attached to mView in initViews2 before any load, so results
    // come back through the Home.View overrides below.
    private var mPresenter: Home.Presenter = HomePresenter()

    // Stays null until a getMapAsync callback stores it; setLocationOnMap uses null to choose
    // between fetching the map and redrawing on it directly.
    private var mGoogleMap: GoogleMap? = null
    // Observees from the last server response, without the current user. It is the same list
    // object the response holds, so points appended here are seen through the adapter's list too.
    private var listObservees = ArrayList<InvitesModel.AllInvites.Observee>()
    private var observeesAdapter: HomeObserveeListAdapter? = null
    private var observersAdapter: HomeObserverListAdapter? = null
    // Passes the fragment to the presenter through the view interface it implements.
    private var mView = this as Home.View
    // The entry whose location is on the map. onStart sets it to self and onItemClick changes it.
    // Socket and EventLocation handlers compare it by _id and dereference it with !!.
    private var selectedObservee: InvitesModel.AllInvites.Observee? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    // Backs the observee adapter. Each rebuild in onStart and showUpdatedData puts the current
    // user at index 0, then the observees.
    private val listObserveesWithSelf = ArrayList<InvitesModel.AllInvites.Observee>()
    // Set before the resolution dialog starts, so later LocationPendingResult events do not open a
    // second dialog.
    private var isLocationDialogShowing = false
    // Replaced by each setSocketConnect call after the previous socket is torn down.
    private var mSocket: Socket? = null

    // Read from the arguments in initWebRtcSessionManager and checked by onVideoCallReceived.
    private var isRunForCall = false
    private var webRtcSessionManager: WebRtcSessionManager? = null
    // Request code for the friend picker; onActivityResult only handles results carrying this
    // code.
    private var SELECT_FRIEND_REQ_CODE = 101

    // retainInstance keeps this instance across configuration changes, so fields such as the lists
    // and the socket survive while the view is rebuilt.
    override fun onCreate(savedInstanceState: Bundle?) {
        retainInstance = true
        super.onCreate(savedInstanceState)
    }

    // Sets up a freshly created view. mapView.onCreate must run before any getMapAsync call.
    // mGoogleMap is reset here because a retained instance would otherwise still hold the map of
    // the previous MapView.
    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        mPresenter.attachView(mView)
        mapView.onCreate(savedInstanceState)
        mGoogleMap = null
        setHasOptionsMenu(true)
        setListener()
        setCustomFont()

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        rvObserveeList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rvObserverList.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

        // read whether the screen was started for a video call
        initWebRtcSessionManager()
        // check if activity started to show video call screen
        onVideoCallReceived()

        // check for any data from user Invitation
        showInvitationDialog()
        // Opens the chat screen straight away when the arguments came from a chat notification.
        navigateToChatDetail()

        // Starts the service before asking for permission; onRequestPermissionsResult starts it
        // again once fine location is granted.
        startLocationService()
        requestRunTimePermissions()
    }

    // From Android O, a service started while the app may be in the background has to be started
    // with startForegroundService, and it must then call startForeground itself soon after.
    private fun startLocationService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(Intent(activity.baseContext, BackgroundLocationService::class.java))
        } else {
            activity.startService(Intent(activity.baseContext, BackgroundLocationService::class.java))
        }
    }

    // getBoolean returns false when the key is missing, so without a flag in the arguments the
    // fragment does not take the call path.
    private fun initWebRtcSessionManager() {
        val bundle = arguments
        if (bundle != null) {
            isRunForCall = bundle.getBoolean("isRunForCall")
        }
        webRtcSessionManager = WebRtcSessionManager.getInstance(activity)
    }

    private fun isPermissionsGranted(permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    // Compares against an empty default, so a missing notificationType never matches. The whole
    // argument bundle is passed on as the chat screen's extras.
    private fun navigateToChatDetail() {
        var bundle = arguments
        if (bundle != null) {
            if (bundle.getString("notificationType", "") == "chat") {
                val intent = Intent(activity, ChatDialogsActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
                activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
        }
    }

    private fun showInvitationDialog() {

        var bundle = arguments
        if (bundle != null) {
            Log.i(TAG, "notificationType: "+bundle.getString("notificationType", ""))
            if (bundle.getString("notificationType", "") == "sendInvite") {
            }
        }
    }

    // Opens CallActivity only when the fragment was started for a call and the session manager
    // still has a current session, passing conversation_reason as true.
    private fun onVideoCallReceived() {
        if (isRunForCall) {
            if (webRtcSessionManager!!.currentSession != null) {
                val intent = Intent(context, CallActivity::class.java)
                intent.putExtra("conversation_reason", true)
                context.startActivity(intent)
            }
        }
    }

    // Ignores the views it is handed: it hides the segmented tab and lets updateToolBar find the
    // toolbar views through the activity.
    override fun bindToolbarViews(txtToolBarTitle: TextView, txtToolBarSubtitle: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, relToolbarItems: RelativeLayout?, circalImage: CircleImageView?, txtFirstLater: TextView?) {
        activity.findViewById<SegmentedTab>(R.id.segmentedTab).visibility = View.GONE
        updateToolBar()
    }

    // Touches the shared toolbar only when home is the last selected tab and no settings fragment
    // is open, so another screen's toolbar is not overwritten. Icons are set before their views
    // are hidden, leaving the title and the WYA Now image as the visible items.
    private fun updateToolBar() {
        if (null != activity) {
            (activity as MainActivity).supportActionBar!!.setHomeAsUpIndicator(null)
            if ((activity as MainActivity).getLastSelectedTab() === TabTypeEnum.TAB_HOME) {
                if ((activity as MainActivity).getAppFragmentManager()?.getFragment(FragmentState.F_SETTINGS) == null) {
                    activity?.findViewById<TextView>(R.id.txtToolbarTitle)?.let {
                        it.text = resources.getString(R.string.lbl_home)
                    }
                    activity?.findViewById<ImageView>(R.id.ivNotification)?.let {
                        it.setImageResource(R.drawable.ic_notifications)
                    }
                    activity?.findViewById<ImageView>(R.id.ivSearch)?.let {
                        it.setImageResource(R.drawable.ic_search)
                    }
                    activity?.findViewById<ImageView>(R.id.ivAdd)?.let {
                        it.setImageResource(R.drawable.ic_add)
                    }
                    activity?.findViewById<ImageView>(R.id.ivTittleWYANow)?.let {
                        it.visibility = View.VISIBLE
                    }
                    activity?.findViewById<RelativeLayout>(R.id.relToolbarItems)?.let {
                        it.visibility = View.GONE
                    }

                    activity?.findViewById<ImageView>(R.id.ivNotification)?.let {
                        it.visibility = View.GONE
                    }
                    activity?.findViewById<ImageView>(R.id.ivSearch)?.let {
                        it.visibility = View.GONE
                    }
                    activity?.findViewById<ImageView>(R.id.ivAdd)?.let {
                        it.visibility = View.GONE
                    }
                    activity?.findViewById<RelativeLayout>(R.id.rlInvitation)?.let {
                        it.visibility = View.GONE
                    }

                    activity?.findViewById<TextView>(R.id.tvUpdateProfile)?.let {
                        it.visibility = View.GONE
                    }
                }
            }
        }
    }

    // Another tab may have changed the tab layout and toolbar while this one was hidden, so both
    // are restored when it shows again.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (activity as MainActivity).getTabLayout()?.visibility = View.VISIBLE
            updateToolBar()
        }
    }

    // Home shows notifications, chat and settings and hides the invitation, event and invite
    // items.
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        menu?.findItem(R.id.action_invitation)?.isVisible = false
        menu?.findItem(R.id.action_event)?.isVisible = false
        menu?.findItem(R.id.action_invite)?.isVisible = false
        menu?.findItem(R.id.action_notifications)?.isVisible = true
        menu?.findItem(R.id.action_chat)?.isVisible = true
        menu?.findItem(R.id.action_invite)?.isVisible = false
        menu?.findItem(R.id.action_settings)?.isVisible = true
    }

    // withoutLoading goes to the presenter unchanged: it is false for the onStart load and true
    // for refreshes caused by events and socket removals. Nothing happens when the fragment is
    // detached. When offline, a snackbar is shown instead of a load.
    private fun getInvitees(withoutLoading: Boolean) {
        if (activity != null) {
            if (Utility.isNetworkAvailable(activity)) {
                mPresenter.loadUpdatedData(activity, withoutLoading)
            } else {
                (activity as BaseActivity<*, *>).showSnackbar(this.getString(R.string.network_connection))
            }
        }
    }

    // Starts the chat login as soon as a context exists, before the view is created.
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        loginAtQuickBlox(context)
    }

    // Skips the login when ChatHelper reports a session or no qbId is stored. Otherwise it fetches
    // the user record for the stored id, gives it the shared password constant, logs in, and then
    // subscribes this device to pushes. qbId is stored as text and parsed with toInt, so a
    // non-numeric value throws here. Failures of either step are only logged.
    private fun loginAtQuickBlox(context: Context?) {
        val helper=PrefrenceHelper(context!!)



        val chatInstance = ChatHelper.getInstance()!!
        if (!chatInstance.isLogged && helper.getValueString("qbId").length > 0) {
            QBUsers.getUser(helper.getValueString("qbId").toInt()).performAsync(object : QBEntityCallback<QBUser> {
                override fun onSuccess(user: QBUser, args: Bundle) {
                    Log.e(TAG, "getUser: onSuccess:" + user.toString())
                    user.password = Constant.userPassword
                    ChatHelper.getInstance()!!.login(user, object : QBEntityCallback<Void> {
                        override fun onSuccess(aVoid: Void?, bundle: Bundle?) {
                            Log.i(TAG, "Login Success:")
                            SubscribeService.subscribeToPushes(context, true)

                        }

                        override fun onError(e: QBResponseException?) {
                            Log.i(TAG, "Login onError:" + e)

                        }
                    })
                }

                override fun onError(e: QBResponseException) {
                    Log.i(TAG, "getUser onError:" + e.toString())
                }
            })
        }
    }

    private fun setListener() {
        btnWYANow.setOnClickListener(this)
    }

    // The picker's result comes back in onActivityResult under SELECT_FRIEND_REQ_CODE.
    private fun selectFriendToInvite() {
        val intent = Intent(activity, SelectFriendStartChatActivity::class.java)
        intent.putExtra("chatType", ChatType.NONE)
        startActivityForResult(intent, SELECT_FRIEND_REQ_CODE)
    }

    // The chosen user's externalId becomes the invite target, and the presenter's request overload
    // sends it. The reply arrives through showUpdatedData(SendInviteModel).
    private fun sendInvite(qbUser: QBUser) {
        if (Utility.isNetworkAvailable(activity)) {
            val request = SendInviteRequest(qbUser.externalId)
            Log.i(TAG, "sendInviteRequest:" + request.toString())
            mPresenter.loadUpdatedData(activity, request)
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(this.getString(R.string.network_connection))
        }
    }



    private fun setCustomFont() {
        CustomTypeface.setCustomTypeface(context, txtMyInvites as View, getString(R.string.san_francisco_medium))
    }

    // btnWYANow is the only view given this listener, so v is not null here.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnWYANow -> {
                selectFriendToInvite()
            }
        }
    }

    override fun error(message: String?) {
    }

    // Rebuilds the lists from a server response. The socket is connected only when there is at
    // least one observee. The observer strip or the "no one is watching" card is shown, and the
    // map is centred on the current user at index 0. A new adapter is created each time. The final
    // emit relies on mSocket having been set by this call or by onResume.
    override fun showUpdatedData(invitesModel: InvitesModel) {
        listObserveesWithSelf.clear()
        listObserveesWithSelf.add(getObserveeSelf())
        // A fresh list, so an empty response leaves no observees from the earlier response.
        listObservees = ArrayList()

        if (invitesModel.allInvites!!.observees != null) {
            if (invitesModel.allInvites!!.observees!!.size > 0) {
                listObservees = invitesModel.allInvites!!.observees!!
                listObserveesWithSelf.addAll(listObservees)
                setSocketConnect()
            }
        }

        if (invitesModel.allInvites!!.observers != null && invitesModel.allInvites!!.observers!!.size > 0) {
            observersAdapter = HomeObserverListAdapter(activity, invitesModel.allInvites!!.observers!!, true)
            rvObserverList.adapter = observersAdapter


            rvObserverList.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the layout space of the hidden view.
            cvNoOneIsWatching.visibility = View.INVISIBLE
        } else {
            cvNoOneIsWatching.visibility = View.VISIBLE
            rvObserverList.visibility = View.INVISIBLE
        }

        // Centres on the current user after each refresh, while selectedObservee keeps whatever it
        // held before.
        setLocationOnMap(listObserveesWithSelf[0])
        observeesAdapter = HomeObserveeListAdapter(activity, listObserveesWithSelf, true)
        rvObserveeList.adapter = observeesAdapter
        observeesAdapter!!.setItemClickListener(this)

        mSocket!!.emit("getLocation")
    }

    // The adapter reports the tapped entry; a null entry would throw at the !!.
    override fun onItemClick(observee: InvitesModel.AllInvites.Observee?) {
        selectedObservee = observee
        setLocationOnMap(observee!!)
    }

    private fun setLocationOnMap(selectedObservee: InvitesModel.AllInvites.Observee) {
        if (mGoogleMap == null) {
            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    if (mGoogleMap == null) {
                        googleMap.uiSettings.isMapToolbarEnabled = false
                        this@HomeFragmentOld.mGoogleMap = googleMap
                        if (selectedObservee.data.size > 0) {
                            var latLng =  selectedObservee.data[selectedObservee.data.size - 1]
                            val point = LatLng(latLng.latitude!!.toDouble(), latLng.longitude!!.toDouble())
                            mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 19f))
                            showPictureAsMarker(point, selectedObservee)
                        } else {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
                                fusedLocationClient.lastLocation
                                        .addOnSuccessListener(activity, OnSuccessListener<Location> { location ->
                                            Log.i(TAG, "got last known location lat:" + location)
                                            if (location != null) {
                                                mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(com.google.android.gms.maps.model.LatLng(location!!.latitude, location.longitude), 19f))
                                                showPictureAsMarker(com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude), selectedObservee)
                                            }
                                        })
                            }
                        }
                        // Registered once, when the map is first stored. A marker at 12.5, 77.1
                        // titled A opens "geo:12.5,77.1?q=12.5,77.1(A)" in a map app. Returning
                        // true consumes the click, so the map's default marker handling does not
                        // run.
                        mGoogleMap!!.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                            override fun onMarkerClick(marker: Marker): Boolean {
                                val gmmIntentUri = Uri.parse("geo:" + marker.position.latitude + "," + marker.position.longitude + "?q=" + marker.position.latitude + "," + marker.position.longitude + "(" + marker.title + ")")
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                startActivity(mapIntent)
                                return true
                            }

                        })
                    }
                }
            })
        } else {
            var lastKnownLatLng=LatLng(0.0,0.0)
            // Removes earlier markers so that only the selected person is shown.
            mGoogleMap!!.clear()
            if (selectedObservee.data.size > 0) {
                var latlng = selectedObservee.data[selectedObservee.data.size - 1]
                val point = LatLng(latlng.latitude!!.toDouble(), latlng.longitude!!.toDouble())
                mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 19f))
                showPictureAsMarker(point, selectedObservee)
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
                    fusedLocationClient.lastLocation
                            .addOnSuccessListener(activity, OnSuccessListener<Location> { location ->
                                Log.i(TAG, "got last known location lat:" + location)
                                if (location != null) {
                                    mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(com.google.android.gms.maps.model.LatLng(location!!.latitude, location.longitude), 19f))
                                    showPictureAsMarker(com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude), selectedObservee)
                                }
                            })
                }
            }
        }
    }

    // Inflates a new marker layout without a parent on each call. A placeholder is drawn when the
    // image URL is empty or the activity is already destroyed. Otherwise Glide loads the image
    // into the round view, tied to the fragment's lifecycle, and the marker is added
    // asynchronously in onResourceReady; a load error falls back to the placeholder. A null
    // userImage or name throws at the !!.
    private fun showPictureAsMarker(lastKnownLocation: LatLng, observee: InvitesModel.AllInvites.Observee) {
        Log.i(TAG, "showPictureAsMarker:" + observee.userImage)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val views: View
        views = inflater.inflate(R.layout.view_custom_marker_home, null)
        val markerImageView = views.findViewById(R.id.ivInvitee) as CircleImageView
        val txtFirstLetter = views.findViewById(R.id.txtFirstLetter) as TextView


        if (observee.userImage!!.length != 0) {
            if (activity.isDestroyed)
                showPlaceHolder(observee.name!!, markerImageView, lastKnownLocation, txtFirstLetter, views)
            else {
                Glide.with(this).load(observee.userImage).diskCacheStrategy(DiskCacheStrategy.ALL).listener(object : RequestListener<String, GlideDrawable> {
                    override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                        showPlaceHolder(observee.name!!, markerImageView, lastKnownLocation, txtFirstLetter, views)
                        return false
                    }

                    // The drawable is set by hand before the view is turned into a bitmap.
                    // Returning false still lets Glide place it into the target.
                    override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {

                        markerImageView.setImageDrawable(resource)
                        mGoogleMap!!
                                .addMarker(MarkerOptions().position(lastKnownLocation)
                                        .title(observee.name)
                                        .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(markerImageView, views))))
                        return false
                    }
                }).dontTransform().into(markerImageView)
            }
        } else {
            showPlaceHolder(observee.name!!, markerImageView, lastKnownLocation, txtFirstLetter, views)
        }
    }

    // The background colour is chosen from the name, and the letter is its first character
    // upper-cased, so "maria" shows "M". An empty name leaves the letter text as the layout has
    // it. The marker is then added with the name as its title.
    private fun showPlaceHolder(s: String, markerImageView: CircleImageView, lastKnownLocation: LatLng, txtFirstLetter: TextView, views: View) {
        Utility.setRandomBackgroundToImageContact56dp(markerImageView, s)
        txtFirstLetter.visibility = View.VISIBLE
        if (s.length > 0)
            txtFirstLetter.text = s.substring(0, 1).toUpperCase()
        markerImageView.setImageResource(R.drawable.tags_rounded_corners56dp)
        mGoogleMap!!
                .addMarker(MarkerOptions().position(lastKnownLocation)
                        .title(s)
                        .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(markerImageView, views))))
    }

    // Measuring with UNSPECIFIED lets the unattached view take its wrap-content size, and layout
    // places it at the origin. The bitmap is created at that measured size in ARGB_8888, then the
    // background and the view are drawn onto it. The view's measured size decides the marker's
    // size on the map.
    private fun getMarkerBitmapFromView(markerImageView: CircleImageView, customMarkerView: View): Bitmap {
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        customMarkerView.layout(0, 0, customMarkerView.measuredWidth, customMarkerView.measuredHeight)
        customMarkerView.buildDrawingCache()
        val returnedBitmap = Bitmap.createBitmap(customMarkerView.measuredWidth, customMarkerView.measuredHeight,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = customMarkerView.background
        drawable?.draw(canvas)
        customMarkerView.draw(canvas)
        return returnedBitmap
    }

    // Each resume rebuilds the socket. setSocketConnect tears down the previous one first, so only
    // one socket carries these listeners.
    override fun onResume() {
        mapView.onResume()
        super.onResume()
        setSocketConnect()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    // The synthetic mapView may already be null here, hence the check before forwarding.
    override fun onDestroyView() {
        if (mapView != null) mapView.onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mapView != null) mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    // Resets the list to the current user alone and shows them on the map as the selected entry.
    // It then loads invitees with the loading indicator. The isRegistered check avoids registering
    // this subscriber twice, which EventBus rejects with an exception.
    override fun onStart() {
        listObserveesWithSelf.clear()
        listObserveesWithSelf.add(getObserveeSelf())
        setLocationOnMap(listObserveesWithSelf[0])
        selectedObservee=listObserveesWithSelf[0]
        getInvitees(false)


        if (!getEventBus()!!.isRegistered(this)) {
            getEventBus()!!.register(this)
        }
        super.onStart()
    }

    // Builds a new object from stored preferences on every call. Two self entries therefore differ
    // by identity but share _id, which is why the handlers compare _id.
    private fun getObserveeSelf(): InvitesModel.AllInvites.Observee {
        val helper = PrefrenceHelper(activity)
        val observee = InvitesModel.AllInvites.Observee()
        observee.qbId = helper.getValueString("qbId")
        observee.userImage = helper.getValueString("user_image")
        observee._id = helper.getValueString("user_id")
        observee.name = helper.getValueString("name")
        return observee
    }

    // Pairs with the registration in onStart, so events are not received while the fragment is
    // stopped.
    override fun onStop() {
        getEventBus()!!.unregister(this)
        Log.i(TAG, "onStop event bus unregistered!")
        super.onStop()
    }


    // Receives every posted object and filters by type. EventLocation appends the device's own
    // position to the self entry through the adapter. If the current user is selected, it also
    // redraws their marker; this needs an adapter, which exists only after the first
    // showUpdatedData. SendInviteNotification and LocationPendingResult return early. Accept and
    // unfriend notifications fall through to a quiet refresh, and other types are ignored.
    @Subscribe
    fun onEvent(obj: Any) {

        Log.i(TAG, "onEvent")
        if (obj is EventLocation) {
            val location = obj.location
            if (observeesAdapter != null && location!=null) {
                observeesAdapter!!.addCurrentLocationToSelfUser(location)
                Log.e(TAG, "onEvent selfUser id:" + listObserveesWithSelf[0]._id + " selectedObservee id:" + selectedObservee!!._id)
                if (listObserveesWithSelf[0]._id == selectedObservee!!._id) {
                    mGoogleMap!!.clear()
                    val latLng = LatLng(location!!.latitude, location.longitude)
                    showPictureAsMarker(latLng, listObserveesWithSelf[0])
                    mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location!!.latitude, location.longitude), 19f))

                }
            }
        } else {
            if (obj is SendInviteNotification) {
                bundleNotification = obj.bundle
                activity.runOnUiThread {
                }
                return
            } else if (obj is LocationPendingResult) {
                try {
                        // setResultCallback throws IllegalStateException when the result was
                        // already consumed; that case is caught and printed.
                        obj.result.setResultCallback(this)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
                return
            } else if (obj is AcceptInviteNotification) {
                bundleNotification = obj.bundle
                Log.i(TAG, "onEvent bundleNotification" + bundleNotification)
            } else if(obj is UnFriendNotification){
                bundleNotification = obj.bundle
                Log.i(TAG, "onEvent UnFriendNotification" + bundleNotification)
                // EventBus delivers on the poster's thread by default, so clearing the map is
                // posted to the UI thread.
                if (null!=mGoogleMap&& null != activity) {
                    activity.runOnUiThread {
                        mGoogleMap!!.clear()
                    }
                }
            } else {
                return
            }

            getInvitees(true)
        }
    }

    // SUCCESS posts an EventIntent asking for location updates. RESOLUTION_REQUIRED shows the
    // system settings dialog once, with request code 1, and its result goes to the activity.
    // SETTINGS_CHANGE_UNAVAILABLE is only logged.
    override fun onResult(locationSettingsResult: LocationSettingsResult) {
        val status = locationSettingsResult.status
        Log.i(TAG, "onResult")
        when (status.statusCode) {
            LocationSettingsStatusCodes.SUCCESS -> {
                Log.i(TAG, "All location settings are satisfied.")
                val siteEventIntent = EventIntent()
                siteEventIntent.locationUpdate = true
                getEventBus()!!.post(siteEventIntent)
            }
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->

                try {
                    Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" + "upgrade location settings ")
                    if(activity!=null&&!isLocationDialogShowing) {
                        isLocationDialogShowing = true
                    status.startResolutionForResult(activity, 1)
                    }
                } catch (e: IntentSender.SendIntentException) {
                    Log.i(TAG, "PendingIntent unable to execute request.")
                }

            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
        }

    }

    // Disconnects and removes each listener by the same object references used in
    // setSocketConnect, so the old socket stops calling into this fragment. Does nothing before
    // the first connect.
    private fun setSocketDisconnect() {
        Log.e(TAG, "setSocketDisconnect")
        if (mSocket != null) {
            mSocket?.disconnect()

            mSocket?.off(Socket.EVENT_CONNECT, onConnect)
            mSocket?.off(Socket.EVENT_DISCONNECT, onDisconnect)
            mSocket?.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
            mSocket?.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)

            mSocket?.off("succesSaveLocation", succesSaveLocation)
            mSocket?.off("getLocation", getLocation)
            mSocket?.off("successGetLocation", successGetLocation)
            mSocket?.off("errGetLocation", errGetLocation)
            mSocket?.off("disconnectSocket", disconnectSocket)
        }
    }

    // The token and version go in the connect query, so token T gives "x-auth-token=T&version=v2".
    // The listener fields are fixed objects, which lets setSocketDisconnect remove exactly what
    // was added here.
    private fun setSocketConnect() {
        setSocketDisconnect()
        val opts = IO.Options()
        opts.query = "x-auth-token=" + PrefrenceHelper(activity).getValueString("access_token") + "&version=v2"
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

        if (!mSocket!!.connected()) {
            mSocket!!.connect()
        }
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
    }

    override fun showMessage(msg: String) {
    }

    // Refreshes quietly after an invite response.
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        getInvitees(true)
    }

    override fun showUpdatedData(sendInviteModel: SendInviteModel) {
    }

    override fun showLocationData(inviteLocationResponse: InviteLocationResponse) {
    }

    // Asks the server for current locations right after connecting. showUpdatedData emits the same
    // event for a socket that is already connected.
    private val onConnect = Emitter.Listener {
        Log.e(TAG, "socket OnConnect")
        mSocket!!.emit("getLocation")
    }

    // The first argument may be a String; anything else is cast to JSONObject before logging. An
    // empty argument list is skipped.
    private val onDisconnect = Emitter.Listener {
        if (it.isNotEmpty()) {
            if (it[0] is String) {
                val response = it[0] as String
                Log.e(TAG, "Socket OnDisConnect:" + response)
            } else {
                val jObject = it[0] as JSONObject
                Log.e(TAG, "Socket OnDisConnect:" + jObject)
            }
        }
    }
    private val onConnectError = Emitter.Listener {
        Log.e(TAG, "Socket OnConnectError:" + it[0])
    }

    private val getLocation = Emitter.Listener {
        Log.e(TAG, "Location get emit listener:" + it)
    }

    // Appends a point to each observee whose _id matches userId, converting the doubles to the
    // strings the model stores, so latitude 12.5 becomes "12.5". Because these objects are shared
    // with the adapter's list, the point becomes their newest one for setLocationOnMap.
    private fun addUpdatedLocationPoint(jsonObject: JSONObject) {
        listObservees.forEach { observee ->
            var userId = jsonObject.getString("userId")
            if (userId == observee._id) {
                var latlng = InvitesModel.AllInvites.Observee.LatLong()
                latlng.latitude = jsonObject.getDouble("latitude").toString()
                latlng.longitude = jsonObject.getDouble("longitude").toString()
                observee.data.add(latlng)
            }
        }
    }


    /**
     * Passes the received location points of the observees to the list adapter
     * */
    private val successGetLocation = Emitter.Listener {
        // Runs on the socket thread. The first argument is cast to JSONArray, empty arrays are
        // skipped, and points arrive only once an adapter exists.
        if (it.isNotEmpty()) {
            val jsonArray = it[0] as JSONArray
            Log.e(TAG, "Location get success emit listener:" + jsonArray.toString())
            if (jsonArray.length() > 0) {
                if (observeesAdapter != null)
                    observeesAdapter!!.addLocationPoints(jsonArray, activity)
            }
        }
    }

    private val errGetLocation = Emitter.Listener {
        Log.e(TAG, "Location errGetLocation:" + (it[0] as JSONObject).toString())
    }

    /**
     * Removes the observee whose id is received with the disconnect event
     */
    private val disconnectSocket = Emitter.Listener {
        Log.e(TAG, "socket disconnectSocket:" + it)
        if (it.isNotEmpty()) {
            // Expects {"data":{"observeeId":...}}; a missing key throws JSONException inside the
            // listener.
            val jsonObjectResponse = it[0] as JSONObject
            val jsonObject = jsonObjectResponse.getJSONObject("data")
            Log.e(TAG, "socket disconnectSocket:" + jsonObjectResponse.toString())
            val observeeId = jsonObject.getString("observeeId")
            activity?.runOnUiThread { removeObservee(observeeId) }
        }
    }

    // Removes the id from both lists through iterators, so removing while looping does not throw,
    // and then notifies the adapter. For [A, B] and id B, listObservees becomes [A] and the self
    // list [self, A]. When the removed person was selected, the invitees are reloaded. The
    // empty-list check runs even for an empty id and shows tvNoData. Callers run this on the UI
    // thread, where runOnUiThread executes at once.
    private fun removeObservee(observeeId: String) {


        if (observeeId.length > 0) {
            val observeeIterator = listObservees.iterator()
            while (observeeIterator.hasNext()) {
                val observee = observeeIterator.next()
                if (observeeId == observee._id) {
                    observeeIterator.remove()
                    if (null != activity) {
                        activity.runOnUiThread { observeesAdapter!!.notifyDataSetChanged() }
                    }
                    if (selectedObservee!!._id == observeeId) {
                        getInvitees(true)
                    }
                }
            }

            val withSelfIterator = listObserveesWithSelf.iterator()
            while (withSelfIterator.hasNext()) {
                val observee = withSelfIterator.next()
                if (observeeId == observee._id) {
                    var name=observee.name
                    withSelfIterator.remove()
                    if (null != activity) {
                        activity.runOnUiThread { observeesAdapter!!.notifyDataSetChanged() }
                    }
                }
            }
        }

        if (listObservees.size == 0) {
            if (null != activity) {
                activity.runOnUiThread { view.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE }
            }
        }
    }

    // Handles a saved-location push shaped {"data":{"latitude","longitude","userId"}}; payloads
    // without latitude are ignored. On the UI thread, the point is first added to the matching
    // entries of listObservees. When the selected person matches userId, their latitude and
    // longitude fields are updated.
    private val succesSaveLocation = Emitter.Listener {
        Log.e(TAG, "socket successSaveLocation:")
        if (it.isNotEmpty()) {
            val jsonObjectResponse = it[0] as JSONObject
            val jsonObject = jsonObjectResponse.getJSONObject("data")
            if (jsonObject.has("latitude")) {
            val latitude = jsonObject.getDouble("latitude")
            val longitude = jsonObject.getDouble("longitude")
            val userId = jsonObject.getString("userId")
            activity?.runOnUiThread {
            addUpdatedLocationPoint(jsonObject)
            Log.e(TAG, "successSave coming userId:$userId selectedObservee id :${selectedObservee!!._id}")
            if (selectedObservee!!._id== userId) {
                selectedObservee!!.latitude=latitude.toString()
                selectedObservee!!.longitude=longitude.toString()
                // The self entry is a separate object outside listObservees and misses the
                // addUpdatedLocationPoint step, so it gets the point here. An entry that is in
                // listObservees is skipped, so the point is not added twice.
                if (listObservees.none { it === selectedObservee })
                    selectedObservee!!.data.add(InvitesModel.AllInvites.Observee.LatLong(longitude.toString(),latitude.toString()))
                // The list changes and the redraw run on the UI thread because this listener runs
                // on the socket thread.
                activity?.runOnUiThread {
                    setLocationOnMap(selectedObservee!!)
                }
            }
            }
            }
        }
    }

    // -1 is RESULT_OK. Index 1 of the returned list is invited, so [x, y] invites y; a list with
    // fewer than two users sends nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == -1 && requestCode == SELECT_FRIEND_REQ_CODE) {
            if (data!!.getSerializableExtra("qb_user_list") != null) {
                val qbUserList = data.getSerializableExtra("qb_user_list") as ArrayList<QBUser>
                if(qbUserList.size>1) {
                    sendInvite(qbUserList.get(1))
                }
            }
        }
    }

    // Request code 34 is matched in onRequestPermissionsResult. If the user refused before, the
    // rationale dialog is shown instead of the system prompt.
    private fun requestRunTimePermissions() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                var msg = getString(R.string.permission_denied_location)
                showAlertDialogOnPermissionDenied(msg, Manifest.permission.ACCESS_FINE_LOCATION, 34)
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        34)
            }
        }
    }

    // A grant starts the location service. A refusal that still allows a rationale shows the
    // denied dialog again. A refusal that no longer allows one, as after the user chose not to be
    // asked again, shows the message about re-enabling the permission.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            34 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationService()
                } else {

                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        var msg = getString(R.string.permission_denied_location)
                        showAlertDialogOnPermissionDenied(msg, Manifest.permission.ACCESS_FINE_LOCATION, 34)
                    } else {
                        var msg = getString(R.string.permission_denied_location_re_enable)

                        showAlertDialogOnPermissionReEnable(msg)
                    }

                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }
}
