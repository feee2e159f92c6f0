/*
 * Runs the home screen: a map with one photo marker per tracked user, plus a list of observees and
 * a row of observers, switched by two tabs. On start, callHomeApi clears the markers, places the
 * signed-in user and asks the presenter for invites. showUpdatedData then rebuilds the lists and
 * adapters and requests location history, and showLocationData puts everyone on the map and asks
 * the socket for live points. A socket.io connection, opened in onResume and closed in onStop,
 * streams new points, observer counts and removals, and its listeners post UI work to the main
 * thread. EventBus events carry the device's own location, notification bundles and
 * location-settings results, while callingApi holds back socket points during a REST reload.
 */
package com.norvezo.wya.main.home

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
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
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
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
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.enum_.ChatType
import com.norvezo.wya.main.chat.ChatDialogsActivity
import com.norvezo.wya.main.chat.SelectFriendStartChatActivity
import com.norvezo.wya.main.chat.video.CallActivity
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.event_bus.AcceptInviteNotification
import com.norvezo.wya.main.event_bus.EventIntent
import com.norvezo.wya.main.event_bus.EventLocation
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.LocationPendingResult
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.event_bus.UnFriendNotification
import com.norvezo.wya.main.user_profile.UserProfileActivity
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
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.WebRtcSessionManager
import com.norvezo.wya.utils.chat.ChatHelper
import com.norvezo.wya.utils.widget.SegmentedTab
import com.norvezo.wya.utils.widget.utils.ImageUtils
import com.norvezo.wya.utils.widget.utils.Utils
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.Pair
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.ArrayList
import java.util.ConcurrentModificationException

/**
 * Acts as the MVP view and as its own listener for the WYA Now button, location-settings results,
 * observee row clicks and the adapter's timer callbacks. mPresenter is created with the field and
 * attached to mView, which is this fragment, in initViews2.
 */
class HomeFragment : BaseFragment<Home.View, Home.Presenter>(), View.OnClickListener, ResultCallback<LocationSettingsResult>, HomeObserveeListAdapter.OnItemClickListener
        , Home.View, HomeObserveeListAdapter.TimerInterface {

    // Read from the "isRunForCall" argument in initWebRtcSessionManager. Only when it is true and
    // the session manager has a current session does onVideoCallReceived open CallActivity.
    private var isRunForCall: Boolean = false
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var webRtcSessionManager: WebRtcSessionManager? = null
    private val TAG = HomeFragment::class.java.simpleName
    private var mPresenter: Home.Presenter = HomePresenter()
    private var mView: Home.View = this
    // The observees shown in the list and matched by _id against socket and REST location data.
    // showUpdatedData swaps in the server's list object and then builds a new adapter over it.
    private var listObservees: ArrayList<InvitesModel.AllInvites.Observee> = ArrayList()
    // callHomeApi and showUpdatedData clear this list and put the signed-in user at index 0.
    // onEvent and showLocationData read index 0 as the self entry, and the observees follow it.
    private val listObserveesWithSelf: ArrayList<InvitesModel.AllInvites.Observee> = ArrayList()
    private var observeesAdapter: HomeObserveeListAdapter? = null
    private var observersAdapter: HomeObserverListAdapter? = null
    private var mGoogleMap: GoogleMap? = null
    // Pairs each map marker with the user id it stands for. Socket updates, removals,
    // self-location events and row clicks find markers by that id. It is cleared together with
    // mGoogleMap.clear(), so the pairs match what is on the map.
    private val mMarkerList: ArrayList<Pair<Marker, String>> = ArrayList()
    // Set just before the location-settings resolution dialog is started in onResult. While it is
    // set, later RESOLUTION_REQUIRED results do not start another dialog.
    private var isLocationDialogShowing: Boolean = false
    private var mSocket: Socket? = null
    private var selectedObservee: InvitesModel.AllInvites.Observee? = null
    // Request code passed by selectFriendToInvite and checked in onActivityResult to recognise the
    // friend picker's result.
    private var SELECT_FRIEND_REQ_CODE = 101
    // True from getInvitees until showLocationData, error or showMessage runs. While it is set,
    // succesSaveLocation and successGetLocation drop socket data, so streamed points are not
    // merged into lists that the REST reload is about to replace.
    private var callingApi = false

    // On connect the server is asked for current locations at once. The reply comes back through
    // successGetLocation.
    private val onConnect = Emitter.Listener {
        Log.e(TAG, "socket OnConnect")
        mSocket!!.emit("getLocation")
    }

    private val onConnectError = Emitter.Listener {
        Log.e(TAG, "Socket OnConnectError:${it[0]}")
    }

    // The disconnect payload is either a String reason or a JSONObject, and each is only logged.
    // An empty argument array is ignored.
    private val onDisconnect = Emitter.Listener {
        if (it.isNotEmpty()) {
            if (it[0] is String) {
                val error = it[0] as String
                Log.e(TAG, "Socket OnDisConnect:$error")
            } else {
                val error = it[0] as JSONObject
                Log.e(TAG, "Socket OnDisConnect:$error")
            }
        }
    }

    // Each payload's "data" object is one location point for one user. Points without "latitude"
    // are skipped, and the rest are merged on the main thread by addUpdatedLocationPoint. Nothing
    // is done while callingApi is true.
    private val succesSaveLocation = Emitter.Listener {
        Log.e(TAG, "socket successSaveLocation:")
        if (!callingApi) {
            if (it.isNotEmpty()) {
                val location = ((it[0] as JSONObject).getJSONObject("data"))
                if (location.has("latitude")) {
                    activity?.runOnUiThread { addUpdatedLocationPoint(location) }
                }
            }
        }
    }

    // Shows the server's observer count in tvNumber. It only writes when the label exists and data
    // has "observerCounts", and it falls back to "0" if the value cannot be read as a string.
    private val currentObservers = Emitter.Listener {
        Log.e(TAG, "socket currentObservers:$it")
        if (it.isNotEmpty()) {
            val obj = it[0] as JSONObject
            val data = (it[0] as JSONObject).getJSONObject("data")
            Log.e(TAG, "socket disconnectSocket:$obj")
            if (activity != null)
                activity!!.runOnUiThread {
                    if (view!!.findViewById<TextView>(R.id.tvNumber) != null && data.has("observerCounts")) {
                        val count = data.optString("observerCounts", "0")
                        view!!.findViewById<TextView>(R.id.tvNumber).text = count }
                }
        }
    }

    // The server reports that an observee stopped sharing. removeObservee and the camera refit are
    // posted in that order, so the bounds are computed from the marker list after that user's
    // marker is gone.
    private val disconnectSocket = Emitter.Listener {
        Log.e(TAG, "socket disconnectSocket:$it")
        if (it.isNotEmpty()) {
            val obj = it[0] as JSONObject
            val data = obj.getJSONObject("data")
            Log.e(TAG, "socket disconnectSocket:$obj")
            val id = data.getString("observeeId")
            activity?.runOnUiThread { removeObservee(id) }
            if (activity != null)
                activity!!.runOnUiThread { animateCameraToAll() }
        }
    }

    // Takes the call flag from the launch arguments, if any, and the shared session manager for
    // the activity. checkForBundleData calls this before onVideoCallReceived reads both.
    private fun initWebRtcSessionManager(arguments: Bundle?) {
        if (arguments != null) {
            this.isRunForCall = arguments.getBoolean("isRunForCall")
        }
        webRtcSessionManager = WebRtcSessionManager.getInstance(activity)
    }

    // Logs in to the QuickBlox chat from onAttach, but only when the chat helper is not already
    // logged in and a "qbId" is stored. It fetches that user, logs in with the password from
    // Constant, and on success subscribes the context to pushes. Errors at either step are only
    // logged, and Integer.parseInt throws if the stored id is not numeric.
    private fun loginAtQuickBlox(b: Context?) {
        val prefHelp = PrefrenceHelper(b!!)
        if (!ChatHelper.getInstance()!!.isLogged() && prefHelp.getValueString("qbId").length > 0) {
            QBUsers.getUser(Integer.parseInt(prefHelp.getValueString("qbId"))).performAsync(object : QBEntityCallback<QBUser> {
                override fun onError(errors: QBResponseException?) {
                    Log.i(TAG, "getUser onError:$errors")
                }

                override fun onSuccess(user: QBUser?, p1: Bundle?) {
                    Log.e(TAG, "getUser: onSuccess:$user")
                    user!!.password = Constant.userPassword
                    ChatHelper.getInstance()!!.login(user, object : QBEntityCallback<Void> {
                        override fun onSuccess(result: Void?, bundle: Bundle?) {
                            Log.i(TAG, "Login Success:")
                            SubscribeService.subscribeToPushes(b, true)
                        }

                        override fun onError(e: QBResponseException?) {
                            Log.i(TAG, "Login onError:$e")
                        }
                    })
                }
            })
        }
    }

    // Fits the camera to the bounds of all markers, padded by the _80sdp dimension, and returns
    // true. If there are no markers, or newLatLngBounds throws (for example before the map has a
    // size), it zooms to latLng at level 19 when one is given and returns false. With a single
    // marker the bounds shrink to that point.
    internal fun animateCameraToAll(latLng: LatLng? = null): Boolean {
        val builder = LatLngBounds.Builder()
        if (mMarkerList.size != 0) {
            for (f in mMarkerList) {
                builder.include(f.first.position)
            }
            val bounds = builder.build()
            try {
                mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Constant.getDimen(activity!!, R.dimen._80sdp).toInt()))
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                if (mGoogleMap != null) {
                    if (latLng != null)
                        mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19f))
                }
                return false
            }

        } else {
            if (mGoogleMap != null) {
                if (latLng != null)
                    mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19f))
            }
            return false
        }
    }

    // Merges one socket point into the observees. For a known user, matched on userId, it appends
    // the point to data, sets remainingTime (0 when missing) and moves that user's marker. For an
    // unknown user it builds a new Observee from userName, userImage and userId, adds it to
    // listObservees and places its marker. Coordinates are stored as strings and parsed back to
    // doubles for the marker.
    private fun addUpdatedLocationPoint(location: JSONObject) {
        try {
            var userFound = false
            for (b in listObservees) {
                // Check if new location is available for corresponding which are already an observee

                if (location.getString("userId") == b._id) {
                    userFound = true
//            add lat and long
                    val latLng = InvitesModel.AllInvites.Observee.LatLong()
                    latLng.latitude = location.getDouble("latitude").toString()
                    latLng.longitude = location.getDouble("longitude").toString()
                    // The history only grows here. setLocationOnMap reads the last element as the
                    // current position.
                    b.data.add(latLng)
                    b.remainingTime = location.optInt("remainingTime", 0)

//             update marker position
                    for (f in mMarkerList) {
                        if (location.getString("userId") == f.second) {
                            if (activity != null)
                                activity!!.runOnUiThread {
                                    f.first.position = LatLng(latLng.latitude!!.toDouble(), latLng.longitude!!.toDouble())
                                }
                        }
                    }
                }
            }

// If no observee is found for whom update is received
            if (!userFound) {
                val newEntry = InvitesModel.AllInvites.Observee()
                val latLng = InvitesModel.AllInvites.Observee.LatLong()
                latLng.latitude = location.getDouble("latitude").toString()
                latLng.longitude = location.getDouble("longitude").toString()
                newEntry.data.add(latLng)
                newEntry.remainingTime = location.optInt("remainingTime", 0)
                newEntry.name = location.optString("userName", "")
                newEntry.userImage = location.optString("userImage", "")
                newEntry._id = location.getString("userId")
                listObservees.add(newEntry)
                // With an adapter in place, the new row only needs a refresh. Otherwise an adapter
                // is created over listObservees, given this fragment as click listener, and
                // getLocation is emitted so the server sends the points of the other users.
                if (observeesAdapter != null) {
                    if (activity != null)
                        activity!!.runOnUiThread {
                            setLocationOnMap(newEntry)
                            observeesAdapter?.notifyDataSetChanged()
                            // A GONE map means the list tab is active (see changeTabState). In
                            // that case the list replaces the "no observee" text as soon as a row
                            // exists.
                            if (view!!.findViewById<MapView>(R.id.mapView).visibility == View.GONE) {
                                view!!.findViewById<RecyclerView>(R.id.rvObserveeList).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.txtNoObservee).visibility = View.GONE
                            }
                        }
                } else {
                    if (activity != null)
                        activity!!.runOnUiThread {
                            // This adapter is built without the TimerInterface argument, unlike
                            // the one created in showUpdatedData.
                            observeesAdapter = HomeObserveeListAdapter(activity as Context, listObservees, true)
                            view!!.findViewById<RecyclerView>(R.id.rvObserveeList).adapter = observeesAdapter
                            observeesAdapter!!.setItemClickListener(this)
                            mSocket!!.emit("getLocation")
                            if (view!!.findViewById<MapView>(R.id.mapView).visibility == View.GONE) {
                                view!!.findViewById<RecyclerView>(R.id.rvObserveeList).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.txtNoObservee).visibility = View.GONE
                            }
                        }
                }
            }
        } catch (e: ConcurrentModificationException) {
            e.printStackTrace()
        }
        // SOME TIMES CONCURRENT MODIFICATION EXCEPTION OCCURS

        if (activity != null)
            // Runs even when the loop above was cut short by the caught exception, so the list
            // shows whatever was merged before it stopped.
            activity!!.runOnUiThread { observeesAdapter?.notifyDataSetChanged() }
    }

    // callingApi is raised before the presenter call and lowered by showLocationData, error or
    // showMessage. With no network only a snackbar is shown and callingApi is left as it was.
    // isSilentUpdate is passed straight to the presenter.
    private fun getInvitees(isSilentUpdate: Boolean) {
        if (activity != null)
            if (Utility.isNetworkAvailable(activity as Context)) {
                callingApi = true
                mPresenter.loadUpdatedData(activity!!, isSilentUpdate)
            } else
                (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
    }

    // Turns a marker layout that was inflated but never attached into a bitmap. It measures the
    // layout with UNSPECIFIED specs to get its natural size, lays it out at that size, then draws
    // its background and content onto an ARGB_8888 canvas. Without the measure and layout steps
    // the view would have zero size and the bitmap could not be created.
    private fun getMarkerBitmapFromView(
            markerImageView: CircleImageView,
            customMarkerView: View
    ): Bitmap {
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

    // Builds the signed-in user's entry from stored preferences. It carries no location points, so
    // setLocationOnMap places it at the device's last known location instead.
    private fun getObserveeSelf(): InvitesModel.AllInvites.Observee {
        val prefrenceHelper = PrefrenceHelper(activity!!)
        val self = InvitesModel.AllInvites.Observee()
        self.qbId = prefrenceHelper.getValueString("qbId")
        self.userImage = prefrenceHelper.getValueString("user_image")
        self._id = prefrenceHelper.getValueString("user_id")
        self.name = prefrenceHelper.getValueString("name")
        return self
    }

    // Scans running services for one whose class name equals serviceClass.name.
    // startLocationService uses it to avoid a second start.
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun isPermissionsGranted(permission: String): Boolean {
        val result = ActivityCompat.checkSelfPermission(context!!, permission)
        return result == PackageManager.PERMISSION_GRANTED
    }

    // Used when the screen is opened from a chat notification (notificationType "chat"). The whole
    // arguments bundle is forwarded to ChatDialogsActivity.
    private fun navigateToChatDetail(arguments: Bundle?) {
        if (arguments != null && arguments.getString("notificationType", "") == "chat") {
            val intent = Intent(activity, ChatDialogsActivity::class.java)
            intent.putExtras(arguments)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        }
    }

    // Used for an "acceptFamily" notification. It opens the profile of the "userId" argument,
    // passed on as "_id", or "" when absent.
    private fun navigateToUserProfile(arguments: Bundle?) {
        if (arguments != null && arguments.getString("notificationType", "") == "acceptFamily") {
            val intent = Intent(activity, UserProfileActivity::class.java)
            intent.putExtra("_id", arguments.getString("userId", ""))
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        }
    }

    private fun onVideoCallReceived() {
        if (isRunForCall && webRtcSessionManager!!.getCurrentSession() != null) {
            val intent = Intent(context, CallActivity::class.java)
            intent.putExtra("conversation_reason", true)
            context!!.startActivity(intent)
        }
    }

    // Removes every entry with this id from listObservees and listObserveesWithSelf, using
    // iterator.remove so the loops stay valid while deleting, then takes the user's marker off the
    // map. An empty id skips the removals but still runs the empty-state check below.
    private fun removeObservee(observeeId: String) {
        if (observeeId.isNotEmpty()) {
            val iterator = listObservees.iterator()
            while (iterator.hasNext()) {
                val user = iterator.next()
                if (observeeId == user._id) {
                    iterator.remove()
                    if (activity != null)
                        activity!!.runOnUiThread { observeesAdapter!!.notifyDataSetChanged() }
                }
            }
            val iterator1 = listObserveesWithSelf.iterator()
            while (iterator1.hasNext()) {
                val user = iterator1.next()
                if (observeeId == user._id) {
                    user.name
                    iterator1.remove()
                    if (activity != null)
                        activity!!.runOnUiThread { observeesAdapter!!.notifyDataSetChanged() }
                }
            }
            // The socket listeners call this on the main thread, where the lists change and the
            // marker is taken off the map and out of mMarkerList at once.
            var marker: Pair<Marker, String>? = null
            for (s in mMarkerList) {
                if (s.second == observeeId) {
                    if (activity != null)
                        activity!!.runOnUiThread {
                            s.first.remove()
                            marker = s
                        }
                }
            }
            if (marker != null)
                mMarkerList.remove(marker!!)
        }

        // When no observees remain, tvNoData is shown, and txtNoObservee too if the list tab is
        // active (map GONE).
        if (listObservees.size == 0) {
            if (activity != null)
                activity!!.runOnUiThread {
                    view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    if (view!!.findViewById<MapView>(R.id.mapView).visibility == View.GONE) {
                        view!!.findViewById<TextView>(R.id.txtNoObservee).visibility = View.VISIBLE
                    }
                }
        }
    }

    // Asks for fine location with request code 34, which onRequestPermissionsResult handles. If
    // the user has declined before and a rationale should be shown, an explanation dialog comes
    // first instead of the system prompt. Nothing happens when the permission is already granted.
    private fun requestRunTimePermissions() {
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                val message = getString(R.string.permission_denied_location)
                showAlertDialogOnPermissionDenied(message, Manifest.permission.ACCESS_FINE_LOCATION, 34)
            } else
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 34)
    }

    // Opens the friend picker with ChatType.NONE. The chosen users come back in onActivityResult
    // under SELECT_FRIEND_REQ_CODE.
    private fun selectFriendToInvite() {
        val intent = Intent(activity, SelectFriendStartChatActivity::class.java)
        intent.putExtra("chatType", ChatType.NONE as Serializable)
        startActivityForResult(intent, SELECT_FRIEND_REQ_CODE)
    }

    // Sends an invite keyed by the chosen user's externalId. The presenter's answer arrives in
    // showUpdatedData(SendInviteModel). With no network only a snackbar is shown.
    private fun sendInvite(qbUser: QBUser) {
        if (Utility.isNetworkAvailable(activity as Context)) {
            val inviteRequest = SendInviteRequest(qbUser.externalId)
            Log.i(TAG, "sendInviteRequest:$inviteRequest")
            mPresenter.loadUpdatedData(activity!!, inviteRequest)
        } else
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
    }

    private fun setCustomFont() {
        CustomTypeface.setCustomTypeface(context!!, view!!.findViewById<TextView>(R.id.txtMyInvites), getString(R.string.san_francisco_medium))
    }

    private fun setListener() {
        view!!.findViewById<Button>(R.id.btnWYANow).setOnClickListener(this)
    }

    // Places one user's marker. Without a map it requests one asynchronously; the inner null check
    // lets only the first callback that arrives set up the map, disable the map toolbar, place
    // that callback's user and install the marker click handler. A user with history is placed at
    // the last point. Without history, and with location permission, the device's last known
    // location is used.
    private fun setLocationOnMap(b: InvitesModel.AllInvites.Observee) {
        if (mGoogleMap == null) {
            view!!.findViewById<MapView>(R.id.mapView).getMapAsync(OnMapReadyCallback { googleMap ->
                if (mGoogleMap == null) {
                    val mapSettings = googleMap.uiSettings
                    mapSettings.isMapToolbarEnabled = false
                    mGoogleMap = googleMap
                    if (b.data.size > 0) {
                        val latLong = b.data[b.data.size - 1]
                        val latLng = LatLng(latLong.latitude!!.toDouble(), latLong.longitude!!.toDouble())
                        showPictureAsMarker(latLng, b)
                    } else if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        val locationClient = LocationServices.getFusedLocationProviderClient(activity!!)
                        locationClient.lastLocation.addOnSuccessListener(activity!!, OnSuccessListener<Location> { location ->
                            Log.i(TAG, "got last known location lat:" + location)
                            if (location != null)
                                showPictureAsMarker(LatLng(location.latitude, location.longitude), b)
                        })
                    }
                    mGoogleMap!!.setOnMarkerClickListener { marker ->
                        val gmmIntentUri = Uri.parse("geo:" + marker.position.latitude + "," + marker.position.longitude + "?q=" + marker.position.latitude + "," + marker.position.longitude + "(" + marker.title + ")")
                        var mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        startActivity(mapIntent)

                        // Returning true consumes the click, so the map's default marker behaviour
                        // does not run as well.
                        true
                    }
                }
            })
        } else {
            // The map already exists, so the marker is placed directly. It uses the latest history
            // point, posted to the main thread, or else the last known location.
            var latLng = LatLng(0.0, 0.0)
            if (b.data.size > 0) {
                if (activity != null)
                    activity!!.runOnUiThread {
                        val latLong = b.data[b.data.size - 1]

                        latLng = LatLng(latLong.latitude!!.toDouble(), latLong.longitude!!.toDouble())
                        showPictureAsMarker(latLng, b)
                    }
            } else if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val locationClient = LocationServices.getFusedLocationProviderClient(activity!!)
                locationClient.lastLocation.addOnSuccessListener(activity!!, OnSuccessListener<Location> { location ->
                    Log.i(TAG, "got last known location lat:" + location)
                    if (location != null)
                        showPictureAsMarker(LatLng(location.latitude, location.longitude), b)
                })
            }
        }
    }

    // The auth token and API version travel in the connect query. Any earlier socket is closed
    // first and a new one made (forceNew), so listeners are not added twice. All listeners are
    // attached before connect(), so EVENT_CONNECT cannot be missed.
    private fun setSocketConnect() {
        // Sets up the live location socket on every resume and after showUpdatedData finds
        // observees.
        setSocketDisconnect()
        val opts = IO.Options()
        opts.forceNew = true
        val prefHelper = PrefrenceHelper(activity!!)
        opts.query = "x-auth-token=" + prefHelper.getValueString("access_token") + "&version=v2"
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
        mSocket!!.on("currentObservers", currentObservers)
        mSocket!!.on("closeInvites", closeInvites)
        if (!mSocket!!.connected()) {
            mSocket!!.connect()
        }
    }

    // The server closed an invite, and the observer's id is removed from the lists and map in the
    // same way as a disconnected observee.
    private val closeInvites = Emitter.Listener {
        val data = it[0] as JSONObject
        activity?.runOnUiThread { removeObservee(data.getString("observerId")) }
        Log.e(TAG, "Socket closeInvites:" + data.toString())
    }

    // The server's echo of getLocation is only logged.
    private val getLocation = Emitter.Listener {
        Log.e(TAG, "Location get emit listener:$it")
    }

    // The reply to getLocation is a JSONArray of points, handed to the adapter's addLocationPoints
    // on the main thread. Empty arrays are skipped, and so is everything while callingApi is true.
    private val successGetLocation = Emitter.Listener {
        if (!callingApi) {
            if (it.isNotEmpty()) {
                val array = it[0] as JSONArray
                Log.e(TAG, "Location get success emit listener:$array")
                if (array.length() > 0) activity?.runOnUiThread {
                    observeesAdapter?.addLocationPoints(array, activity)
                }
            }
        }
    }

    private val errGetLocation = Emitter.Listener {
        Log.e(TAG, "Location errGetLocation:" + (it[0] as JSONObject).toString())
    }

    // Disconnects and detaches the listeners. mSocket keeps pointing at the old socket until
    // setSocketConnect replaces it.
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
            mSocket!!.off("currentObservers", currentObservers)
        }
    }

    // Starts on the map tab: the map is shown and the list is INVISIBLE, so it keeps its layout
    // space. The container and the label of each tab both switch to the same tab.
    private fun setTabs() {
        view!!.findViewById<MapView>(R.id.mapView).visibility = View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.rvObserveeList).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.tabHome1).setOnClickListener {
            changeTabState(0)
        }
        view!!.findViewById<TextView>(R.id.tvTabHome1).setOnClickListener {
            changeTabState(0)
        }
        view!!.findViewById<LinearLayout>(R.id.tabHome2).setOnClickListener {
            changeTabState(1)
        }
        view!!.findViewById<TextView>(R.id.tvTabHome2).setOnClickListener {
            changeTabState(1)
        }
    }

    // Opens the family request dialog when the screen was launched from an "addFamily"
    // notification, passing the presenter so the dialog can send the reply.
    private fun showFamilyDialog(arguments: Bundle?) {
        if (arguments != null) {
            Log.i(TAG, "notificationType: " + arguments.getString("notificationType", ""))
            if (arguments.getString("notificationType", "") == "addFamily") {
                Log.i("showFamilyDialog", "notificationType")
                familyNotificationDialog(context!!, mPresenter as BaseMvpPresenterImpl<*>, arguments)
            }
        }
    }

    // Same as showFamilyDialog, but for a "sendInvite" notification and the invite dialog.
    private fun showInvitationDialog(arguments: Bundle?) {
        if (arguments != null) {
            Log.i(TAG, "notificationType: " + arguments.getString("notificationType", ""))
            if (arguments.getString("notificationType", "") == "sendInvite") {
                Log.i("showInvitationDialog", "notificationType")
                inviteNotificationDialog(context!!, mPresenter as BaseMvpPresenterImpl<*>, arguments)
            }
        }
    }

    // Inflates the marker layout, sets the name and loads userImage into the round image with
    // Glide. When the image is ready, the layout is snapshotted into a bitmap, the marker is added
    // and registered in mMarkerList, and the camera is refitted. On a load error it goes through
    // showPlaceHolder instead. The marker therefore appears only after the image request finishes.
    private fun showPictureAsMarker(
            c: LatLng?,
            b: InvitesModel.AllInvites.Observee
    ) {
        Log.i(TAG, "showPictureAsMarker:" + b.userImage)
        Log.e("MARKERRR_METHOD", "" + b.name + "    +    " + c!!.toString())
        val customMarkerView = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_custom_marker_home, null)
        val markerImageView = customMarkerView.findViewById(R.id.ivInvitee) as CircleImageView

        val txtFirstLetter = customMarkerView.findViewById(com.norvezo.wya.production.R.id.txtFirstLetter) as CircleImageView
        val txtName = customMarkerView.findViewById(com.norvezo.wya.production.R.id.tvUserName) as TextView
        txtName.text = b.name

        // An empty or missing image is replaced by a fixed default image address. The check below
        // is then false only when the activity is destroyed.
        if (b.userImage.isNullOrEmpty()) {
            b.userImage = "https://media.app-host.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027"
        }

        // Glide refuses to start a load for a destroyed activity, so in that case the placeholder
        // path is taken instead.
        if ((b.userImage!!.isNotEmpty()) && !activity!!.isDestroyed)
            Glide.with(this)
                    .load(b.userImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(object : RequestListener<String, GlideDrawable> {
                        override fun onException(e: java.lang.Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                            showPlaceHolder(b.name!!, markerImageView, c, txtFirstLetter, customMarkerView, b._id!!)
                            return false
                        }

                        override fun onResourceReady(
                                resource: GlideDrawable?,
                                model: String?,
                                target: Target<GlideDrawable>?,
                                isFromMemoryCache: Boolean,
                                isFirstResource: Boolean
                        ): Boolean {
                            Log.e("MARKERRR_GLIDE", "" + b.name + "    +    " + c.toString())
                            markerImageView.setImageDrawable(resource)
                            val marker = mGoogleMap!!.addMarker(
                                    MarkerOptions()
                                            .position(c)
                                            .title(b.name)
                                            .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(markerImageView, customMarkerView))
                                            )
                            )
                            mMarkerList.add(Pair(marker, b._id!!))
                            animateCameraToAll(c)
                            // Returning false lets Glide also set the drawable into
                            // markerImageView as usual.
                            return false
                        }
                    })
                    .dontTransform()
                    .into(markerImageView)
        else
            showPlaceHolder(b.name!!, markerImageView, c, txtFirstLetter, customMarkerView, b._id!!)
    }

    // Fallback marker: shows the first-letter view, loads the default image into it, puts a
    // rounded drawable in the photo slot, then adds the marker right away and refits the camera
    // around latLng. latLng must be non-null.
    private fun showPlaceHolder(name: String, markerImageView: CircleImageView, latLng: LatLng?, txtFirstLetter: CircleImageView, customMarkerView: View, id: String) {
        txtFirstLetter.visibility = View.VISIBLE
        Glide.with(context).load("https://media.app-host.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027").into(txtFirstLetter)
        markerImageView.setImageResource(R.drawable.tags_rounded_corners56dp)

        val marker = mGoogleMap!!.addMarker(
                MarkerOptions()
                        .position(latLng!!)
                        .title(name)
                        .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(markerImageView, customMarkerView))
                        )
        )
        mMarkerList.add(Pair(marker, id))
        animateCameraToAll(latLng)
    }

    // Starts BackgroundLocationService only if it is not already running. From Android O on it
    // must be started as a foreground service, and the service is then required to call
    // startForeground soon after.
    private fun startLocationService() {
        if (!isMyServiceRunning(BackgroundLocationService::class.java)) {
            val serviceIntent = Intent(activity!!.baseContext, BackgroundLocationService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                activity!!.startForegroundService(serviceIntent)
            else
                activity!!.startService(serviceIntent)
        }
    }

    // Sets up the toolbar only while the home tab is the last selected tab and no settings
    // fragment is present. The title is set and the title logo shown, while the toolbar items,
    // notification, search, add and invitation views and the profile hint are hidden.
    private fun updateToolBar() {
        if (activity != null) {
            (activity as MainActivity).supportActionBar!!.setHomeAsUpIndicator(null)
            if ((activity as MainActivity).lastSelectedTab == TabTypeEnum.TAB_HOME
                    && (activity as MainActivity).appFragmentManager?.getFragment(FragmentState.F_SETTINGS) == null) {
                activity?.findViewById<TextView>(R.id.txtToolbarTitle)?.text = resources.getString(R.string.lbl_home)
                activity?.findViewById<ImageView>(R.id.ivNotification)?.setImageResource(R.drawable.ic_notifications)
                activity?.findViewById<ImageView>(R.id.ivSearch)?.setImageResource(R.drawable.ic_search)
                activity?.findViewById<ImageView>(R.id.ivAdd)?.setImageResource(R.drawable.ic_add)
                activity?.findViewById<ImageView>(R.id.ivTittleWYANow)?.visibility = View.VISIBLE
                activity?.findViewById<RelativeLayout>(R.id.relToolbarItems)?.visibility = View.GONE
                activity?.findViewById<ImageView>(R.id.ivNotification)?.visibility = View.GONE
                activity?.findViewById<ImageView>(R.id.ivSearch)?.visibility = View.GONE
                activity?.findViewById<ImageView>(R.id.ivAdd)?.visibility = View.GONE
                activity?.findViewById<RelativeLayout>(R.id.rlInvitation)?.visibility = View.GONE
                activity?.findViewById<TextView>(R.id.tvUpdateProfile)?.visibility = View.GONE
            }
        }
    }

    // Hides the segmented tab for this screen, then applies the home toolbar state.
    override fun bindToolbarViews(
            title: TextView,
            view : TextView?,
            ivNotification: ImageView,
            ivSearch: ImageView,
            ivAdd: ImageView,
            relToolbarItem: RelativeLayout?,
            ivInvitation: CircleImageView?,
            tvUpdateProfile: TextView?
    ) {
        activity!!.findViewById<SegmentedTab>(com.norvezo.wya.production.R.id.segmentedTab).visibility = View.GONE
        updateToolBar()
    }

    // Runs each time a view is created. Because retainInstance keeps this fragment alive across
    // view rebuilds, it drops the old map and markers first, so setLocationOnMap fetches the map
    // of the new MapView. It then forwards the bundle to MapView.onCreate, sets a vertical layout
    // manager for observees and a horizontal one for observers, handles notification arguments, a
    // pending call and the permission request, and opens the map tab.
    override fun initViews2(bundle: Bundle?, view: View) {
        mPresenter.attachView(mView)
        mGoogleMap = null
        mMarkerList.clear()
        this.view!!.findViewById<MapView>(R.id.mapView).onCreate(bundle)
        setHasOptionsMenu(true)
        setListener()
        setCustomFont()
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
        this.view!!.findViewById<RecyclerView>(R.id.rvObserveeList).layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        this.view!!.findViewById<RecyclerView>(R.id.rvObserverList).layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.HORIZONTAL, false)
        checkForBundleData(arguments)
        onVideoCallReceived()
        requestRunTimePermissions()
        setTabs()
    }

    // Called from every onStart. It empties the map and the self list, places the signed-in user
    // from preferences, selects that user, and starts a non-silent invite reload.
    fun callHomeApi() {
        if (mGoogleMap != null) {
            mMarkerList.clear()
            mGoogleMap!!.clear()
        }
        listObserveesWithSelf.clear()
        listObserveesWithSelf.add(getObserveeSelf())
        setLocationOnMap(listObserveesWithSelf[0])
        selectedObservee = listObserveesWithSelf[0]
        getInvitees(false)
    }

    // Passes the given payload to the server as a "closeInvites" event, if a socket exists.
    override fun callSocket(data: JSONObject) {
        Log.e("TEST_SOCKET", "socket callSocket called " + data.toString())
        mSocket?.emit("closeInvites", data)
    }

    // Position 0 shows the map tab and any other value shows the list tab. The list is hidden with
    // INVISIBLE on the map tab, but the map is GONE on the list tab, and other methods use that
    // GONE state to tell that the list tab is active. On the list tab, the rows show if there are
    // observees, otherwise txtNoObservee does.
    fun changeTabState(position: Int) {
        if (position == 0) {
            view!!.findViewById<TextView>(R.id.tvTabHome1).setTextColor(ContextCompat.getColor(context!!, R.color.white))
            Utils.setDrawableBackground(activity as Context, R.drawable.tab_rounded_bg_selected_left, view!!.findViewById<LinearLayout>(R.id.tabHome1))
            view!!.findViewById<TextView>(R.id.tvTabHome2).setTextColor(ContextCompat.getColor(context!!, R.color.color_blue_accent))
            Utils.setDrawableBackground(activity as Context, R.drawable.tab_rounded_bg_unselected_right, view!!.findViewById<LinearLayout>(R.id.tabHome2))
            view!!.findViewById<ImageView>(R.id.imgTab1).setImageDrawable(ImageUtils.getDrawable(R.drawable.ic_map_white, activity as Context))
            view!!.findViewById<ImageView>(R.id.imgTab2).setImageDrawable(ImageUtils.getDrawable(R.drawable.ic_list, activity as Context))
            view!!.findViewById<MapView>(R.id.mapView).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(R.id.rvObserveeList).visibility = View.INVISIBLE
            view!!.findViewById<TextView>(R.id.txtNoObservee).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.tvTabHome1).setTextColor(ContextCompat.getColor(context!!, R.color.color_blue_accent))
            Utils.setDrawableBackground(activity as Context, R.drawable.tab_rounded_bg_unselected_left, view!!.findViewById<LinearLayout>(R.id.tabHome1))
            view!!.findViewById<TextView>(R.id.tvTabHome2).setTextColor(ContextCompat.getColor(context!!, R.color.white))
            Utils.setDrawableBackground(activity as Context, R.drawable.tab_rounded_bg_selected_right, view!!.findViewById<LinearLayout>(R.id.tabHome2))
            view!!.findViewById<ImageView>(R.id.imgTab1).setImageDrawable(ImageUtils.getDrawable(R.drawable.ic_map, activity as Context))
            view!!.findViewById<ImageView>(R.id.imgTab2).setImageDrawable(ImageUtils.getDrawable(R.drawable.ic_list_white, activity as Context))
            view!!.findViewById<RecyclerView>(R.id.rvObserveeList).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.txtNoObservee).visibility = View.GONE
            view!!.findViewById<MapView>(R.id.mapView).visibility = View.GONE
            if (listObservees.size > 0)
                view!!.findViewById<RecyclerView>(R.id.rvObserveeList).visibility = View.VISIBLE
            else
                view!!.findViewById<TextView>(R.id.txtNoObservee).visibility = View.VISIBLE
        }
    }

    // Handles the launch arguments. The session manager is set up first because
    // onVideoCallReceived, called next in initViews2, needs it. Each remaining step acts only on
    // its own notificationType value.
    fun checkForBundleData(arguments: Bundle?) {
        initWebRtcSessionManager(arguments)
        showInvitationDialog(arguments)
        navigateToChatDetail(arguments)
        navigateToUserProfile(arguments)
        showFamilyDialog(arguments)
    }

    // Ends the pending REST load, so socket updates are accepted again, and shows the error.
    override fun error(message: String?) {
        callingApi = false
        Toaster.shortToast(message)
    }

    // The picker returns its users under "qb_user_list". An invite is sent only when the list
    // holds more than one user, and it goes to the user at index 1.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_FRIEND_REQ_CODE) {
            if (data!!.getSerializableExtra("qb_user_list") != null) {
                val qbUserList = data.getSerializableExtra("qb_user_list") as ArrayList<QBUser>
                if (qbUserList.size > 1) {
                    val qbUser = qbUserList[1]
                    sendInvite(qbUser)
                }
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Chat login starts as soon as the fragment has a context, before any view exists.
        loginAtQuickBlox(context)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            com.norvezo.wya.production.R.id.btnWYANow -> {
                selectFriendToInvite()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps this instance across configuration changes; initViews2 resets the view-bound state
        // for each new view.
        retainInstance = true
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int = R.layout.fragment_home

    // Forwards the view's destruction to MapView, as the MapView lifecycle requires.
    override fun onDestroyView() {
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (view?.findViewById<MapView>(R.id.mapView) != null)
            view!!.findViewById<MapView>(R.id.mapView).onDestroy()
    }

    // The single EventBus handler, picking its action by the event's type. EventLocation is the
    // device's own fix: it updates the self row, then moves the marker whose id equals the stored
    // user_id and refits the camera, or creates that marker if none exists. It does nothing until
    // the observee adapter exists. The notification events store their bundle and show a dialog on
    // the main thread.
    @Subscribe
    fun onEvent(`object`: Any?) {
        Log.i(TAG, "onEvent")
        Log.i(TAG, `object`.toString())
        when {
            `object` is EventLocation -> {
                val location = `object`.location
                if (observeesAdapter != null && location != null) {
                    observeesAdapter!!.addCurrentLocationToSelfUser(location)
                    Log.e(TAG, "onEvent selfUser id:" + listObserveesWithSelf[0]._id + " selectedObservee id:" + selectedObservee!!._id)
                    var flag = false


                    val context = activity!!
                    val prefrencesHelper = PrefrenceHelper(context)
                    for (pair in mMarkerList) {
                        if (pair.second == prefrencesHelper.getValueString("user_id")) {
                            pair.first.position = LatLng(location.latitude, location.longitude)
                            flag = true
                        }
                    }
                    if (!flag) {
                        showPictureAsMarker(LatLng(location.latitude, location.longitude), listObserveesWithSelf[0])
                    } else {
                        animateCameraToAll(LatLng(location.latitude, location.longitude))
                    }
                }
            }
            `object` is SendInviteNotification -> {
                bundleNotification = `object`.bundle
                if (activity == null) {
                    return
                }
                activity!!.runOnUiThread(Runnable {
                    Log.i("Home onEvent", bundleNotification.toString())
                    inviteNotificationDialog(context!!, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
                })
            }
            `object` is FamilyRespondNotification -> {
                bundleNotification = `object`.bundle
                if (activity == null) {
                    return
                }
                activity!!.runOnUiThread(Runnable {
                    Log.i("Home onEvent", bundleNotification.toString())
                    familyNotificationDialog(context!!, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
                })
            }
            // Registers this fragment to receive the settings check in onResult. The
            // IllegalStateException that PendingResult throws when its result was already taken is
            // caught and only printed.
            `object` is LocationPendingResult -> try {
                `object`.result.setResultCallback(this)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            `object` is AcceptInviteNotification -> {
                bundleNotification = `object`.bundle
                Log.i(TAG, "onEvent bundleNotification" + bundleNotification)
                // Silent reload, so the newly accepted invite shows up.
                getInvitees(true)
            }
            `object` is UnFriendNotification -> {
                bundleNotification = `object`.bundle
                Log.i(TAG, "onEvent UnFriendNotification" + bundleNotification)
                // After an unfriend, the map and markers are cleared and a silent reload runs, but
                // only when a map exists.
                if (mGoogleMap != null) {
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            mMarkerList.clear()
                            mGoogleMap!!.clear()
                            getInvitees(true)
                        }
                    }
                }
            }
        }
    }

    // On showing again, brings back the activity's tab bar and reapplies the home toolbar state.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (activity as MainActivity).tabLayout?.visibility = View.VISIBLE
            updateToolBar()
        }
    }

    // Remembers the selected row, then opens the external map at that user's marker with the same
    // geo URI form as a marker click. If the user has no marker, nothing opens.
    override fun onItemClick(observee: InvitesModel.AllInvites.Observee?) {
        selectedObservee = observee

        for (s in mMarkerList) {
            if (observee?._id == s.second)
            {
                val move = Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + s.first.position.latitude + "," + s.first.position.longitude + "?q=" + s.first.position.latitude + "," + s.first.position.longitude + "(" + s.first.title + ")"))
                startActivity(move)
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        view!!.findViewById<MapView>(R.id.mapView).onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        if (view!!.findViewById<MapView>(R.id.mapView) != null) {
            view!!.findViewById<MapView>(R.id.mapView).onPause()
        }
        Log.i(TAG, "===onPause===")
    }

    // Hides the invitation, event and invite items and shows notifications, chat and settings.
    // Items that this menu lacks are skipped.
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        if (menu != null) {
            val menuItem = menu.findItem(R.id.action_invitation)
            if (menuItem != null)
                menuItem.isVisible = false
        }
        val eventItem = menu?.findItem(R.id.action_event)
        if (eventItem != null)
            eventItem.isVisible = false

        val eventItem2 = menu?.findItem(R.id.action_invite)
        if (eventItem2 != null)
            eventItem2.isVisible = false

        var notificationItem = menu?.findItem(R.id.action_notifications)
        if (notificationItem != null)
            notificationItem.isVisible = true

        var chatItem = menu?.findItem(R.id.action_chat)
        if (chatItem != null)
            chatItem.isVisible = true

        val inviteItem = menu?.findItem(R.id.action_invite)
        if (inviteItem != null)
            inviteItem.isVisible = false

        val settingsItem = menu?.findItem(R.id.action_settings)
        if (settingsItem != null)
            settingsItem.isVisible = true
    }

    // For request 34: if granted, the location service starts. If denied but a rationale is still
    // allowed, the explanation dialog asks again. If denied for good, a dialog points the user to
    // re-enable the permission.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            34 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startLocationService()
                else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    val message = getString(R.string.permission_denied_location)
                    showAlertDialogOnPermissionDenied(message, Manifest.permission.ACCESS_FINE_LOCATION, 34)
                } else {
                    val message = getString(R.string.permission_denied_location_re_enable)
                    showAlertDialogOnPermissionReEnable(message)
                }
            }
        }
    }

    // Handles the outcome of the location-settings check. SUCCESS posts an EventIntent with
    // isLocationUpdate set. RESOLUTION_REQUIRED starts the system dialog once, with request code
    // 1, so its result goes to the activity. SETTINGS_CHANGE_UNAVAILABLE is only logged.
    override fun onResult(locationSettingsResult: LocationSettingsResult) {
        val status = locationSettingsResult.status
        Log.i(TAG, "onResult")
        when (status.statusCode) {
            LocationSettingsStatusCodes.SUCCESS -> {
                Log.i(TAG, "All location settings are satisfied.")
                val event = EventIntent()
                event.isLocationUpdate = true
                eventBus!!.post(event)
            }
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" + "upgrade location settings ")

                try {
                    if (activity != null && !isLocationDialogShowing) {
                        isLocationDialogShowing = true
                        status.startResolutionForResult(activity!!, 1)
                    }
                } catch (e: IntentSender.SendIntentException) {
                    Log.i(TAG, "PendingIntent unable to execute request.")
                }

            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
        }
    }

    // MapView.onResume runs before super. The socket is reconnected on every resume and closed
    // again in onStop. Registration is checked first because EventBus throws when the same
    // subscriber registers twice.
    override fun onResume() {
        view!!.findViewById<MapView>(R.id.mapView).onResume()
        super.onResume()
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            startLocationService()
        setSocketConnect()
        Log.i(TAG, "===onResume===")

        if (!eventBus!!.isRegistered(this))
            eventBus!!.register(this)
    }


    // Reloads the screen on every start, before super, so markers and lists are rebuilt after each
    // return to the screen.
    override fun onStart() {
        callHomeApi()
        Log.i(TAG, "===onStart===")
        super.onStart()
    }

    // Undoes onResume's registration and socket, so no events or socket updates arrive while the
    // screen is stopped.
    override fun onStop() {
        eventBus!!.unregister(this)
        setSocketDisconnect()
        Log.i(TAG, "onStop event bus unregistered!")
        super.onStop()
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }


    // Replaces each matching observee's history and remaining time with the REST data. Then, on
    // the main thread, it places the self user and every observee, and emits getLocation for live
    // points. Finally it clears callingApi so socket updates are merged again. Markers are added
    // without clearing; showUpdatedData clears the map before it requests this data.
    override fun showLocationData(inviteLocationResponse: InviteLocationResponse) {
        if (inviteLocationResponse.location != null)
            for (location in inviteLocationResponse.location!!) {
                val userId = location.userId
                val remainingTime = location.remainingTime
                val arrayList = location.data
                for (observee in listObservees) {
                    if (observee?._id == userId) {
                        observee?.remainingTime = remainingTime!!
                        observee?.data = arrayList
                    }
                }
            }
        if (observeesAdapter != null) observeesAdapter?.notifyDataSetChanged()
        if (activity != null)
            activity!!.runOnUiThread {
                setLocationOnMap(listObserveesWithSelf[0])
                for (i in 0 until listObservees.size) {
                    setLocationOnMap(listObservees[i])
                }
                mSocket!!.emit("getLocation")
            }

        callingApi = false
    }

    override fun showMessage(msg: String) {
        callingApi = false
        Toaster.shortToast(msg)
    }

    // Applies a fresh invite load. The self list is rebuilt, and listObservees becomes the
    // server's list, which also triggers a socket reconnect when observees exist. The observer row
    // and count are refreshed, the map is cleared, and a new adapter with timer callbacks is
    // attached. The location request at the end finishes in showLocationData.
    override fun showUpdatedData(invitesModel: InvitesModel) {
        listObserveesWithSelf.clear()
        listObservees.clear()
        listObserveesWithSelf.add(getObserveeSelf())
        if (invitesModel.allInvites!!.observees != null && invitesModel.allInvites!!.observees!!.size > 0) {
            listObservees = invitesModel.allInvites!!.observees!!
            listObserveesWithSelf.addAll(listObservees)
            setSocketConnect()
        }
        // With no observers, the "no one is watching" card replaces the row and the count reads
        // "0".
        if (invitesModel.allInvites!!.observers != null && invitesModel.allInvites!!.observers!!.size > 0) {
            observersAdapter = HomeObserverListAdapter(activity as Context, invitesModel.allInvites!!.observers!!, true)
            view!!.findViewById<RecyclerView>(R.id.rvObserverList).adapter = observersAdapter
            view!!.findViewById<RecyclerView>(R.id.rvObserverList).visibility = View.VISIBLE

            view!!.findViewById<TextView>(R.id.tvNumber).text = invitesModel.allInvites!!.observers!!.size.toString()
            view!!.findViewById<CardView>(R.id.cvNoOneIsWatching).visibility = View.GONE
        } else {
            view!!.findViewById<CardView>(R.id.cvNoOneIsWatching).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(R.id.rvObserverList).visibility = View.INVISIBLE
            view!!.findViewById<TextView>(R.id.tvNumber).text = "0"
        }
        if (mGoogleMap != null) {
            mMarkerList.clear()
            mGoogleMap!!.clear()
        }
        observeesAdapter = HomeObserveeListAdapter(activity as Context, listObservees, true, this as HomeObserveeListAdapter.TimerInterface)
        view!!.findViewById<RecyclerView>(R.id.rvObserveeList).adapter = observeesAdapter
        observeesAdapter!!.setItemClickListener(this)
        mPresenter.loadLocationData(activity!!, false)
    }

    override fun showUpdatedData(sendInviteModel: SendInviteModel) {
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        // After an invite response, the lists are reloaded silently.
        getInvitees(true)
    }
}
