/*
 * Shows the user's invitees as a two-column grid of map cells, with an optional ads entry, above a
 * horizontal strip of friends. Loading runs as a chain: onCreate calls getAds, the ads result
 * triggers getInvitees, and the invitees result fills both lists and builds the grid adapter once
 * the grid has been laid out. While the screen is resumed, a socket.io connection asks for and
 * streams location points into the grid adapter. EventBus notifications and socket disconnect
 * events can remove or reload invitees. Both lists are activity state shared by these paths.
 */
package com.norvezo.wya.main.invite

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.gms.tasks.Task
import com.quickblox.users.model.QBUser
import com.norvezo.wya.R
import com.norvezo.wya.adapters.MapInviteFriendListAdapter
import com.norvezo.wya.adapters.MapInviteMapListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.enum_.ChatType
import com.norvezo.wya.main.chat.SelectFriendStartChatActivity
import com.norvezo.wya.main.event_bus.AcceptInviteNotification
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.event_bus.StartAdsTimer
import com.norvezo.wya.main.event_bus.StopAdsTimer
import com.norvezo.wya.model.AdsModel
import com.norvezo.wya.model.InvitesModel
import com.norvezo.wya.model.InvitesModel.AllInvites.Observee
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.SendInviteModel
import com.norvezo.wya.model.SendInviteRequest
import com.norvezo.wya.utils.CustomGridLayoutManager
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import kotlinx.android.synthetic.main.activity_invite.*
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

class InviteActivity : BaseActivity<Invite.View, Invite.Presenter>(), Invite.View {

    private val TAG = InviteActivity::class.java.simpleName

    /**
     * Assigned only in showUpdatedData(InvitesModel). It must be set before removeObservee touches
     * it, because reading an unassigned lateinit property throws.
     */
    private lateinit var mapGroupFriendListAdapter: MapInviteFriendListAdapter
    /**
     * Created inside the one-shot layout callback of getRecyclerViewHeight. Socket listeners check
     * for null or use ?. while it is still unset.
     */
    private var mapGroupMapListAdapter: MapInviteMapListAdapter? = null

    /**
     * Request code for the friend picker. onActivityResult also handles a literal 102 request that
     * carries an expired observee id.
     */
    private var SELECT_FRIEND_REQ_CODE: Int = 101

    /**
     * A mixed list: the ads ArrayList as a single element, followed by Observee items. Both the
     * grid adapter and getSpanSizeForMap read it. Among the shown paths, only the
     * AcceptInviteNotification handler clears it before a reload.
     */
    private var listObservees: ArrayList<Any> = ArrayList()
    /**
     * Feeds the friend strip. Index 0 is always the current user, built from preferences by
     * getObserveeSelf.
     */
    private val listObserveesWithSelf = ArrayList<InvitesModel.AllInvites.Observee>()
    /**
     * Replaced by each ads result and added to listObservees as one entry, never item by item.
     */
    private var ads = ArrayList<AdsModel.Ads>()

    /**
     * The grid height minus 16dp, handed to the grid adapter when it is built.
     */
    private var viewHeight = 0
    /**
     * The last latitude forwarded to the adapter. A save event with the same latitude is dropped.
     */
    private var oldLatitude: Double = 0.0

    private var simpleExoPlayerView: SimpleExoPlayerView? = null
    private var player: SimpleExoPlayer? = null
    private var rvMapGroupMapListLayoutParams: ConstraintLayout.LayoutParams? = null
    /**
     * Created when displayFragmentA gets isShow 0, then reused for the later show and hide calls.
     */
    private var fragment: Fragment? = null

    /**
     * Null until the first onResume. It is replaced by a new socket on every setSocketConnect.
     */
    private var mSocket: Socket?=null

    private var mPresenter: Invite.Presenter = InvitePresenter()

    protected fun getPresenter(): Invite.Presenter {
        return mPresenter
    }

    protected fun setPresenter(presenter: Invite.Presenter) {
        this.mPresenter = presenter
    }

    /**
     * Bridges the base class's untyped presenter accessor to the typed Invite presenter.
     */
    override fun getMPresenter(): BaseMvpPresenter<*> {
        return this.getPresenter()
    }

    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        // Passing a presenter that is not an Invite.Presenter throws ClassCastException here.
        this.setPresenter(presenter as Invite.Presenter)
    }

    fun dpToPx(dp: Int): Int {
        // Uses the system display density and truncates the result. For example, 16dp at density
        // 2.75 gives 44.0, which becomes 44px.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        // Layout managers and the toolbar are set up before the load chain starts, so that
        // adapters arriving later have managers to attach to.
        initView()
        setToolBar()
        getAds()
    }

    override fun onStart() {
        super.onStart()
        // The guard avoids registering twice. EventBus throws if the same subscriber is registered
        // again.
        if (!eventBus!!.isRegistered(this)) {
            eventBus!!.register(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh socket is opened on every resume, and the ads timer is started again.
        setSocketConnect()
        eventBus!!.post(StartAdsTimer())
    }

    override fun onPause() {
        super.onPause()
        // Closing the socket on pause means location updates only arrive while this screen is in
        // the foreground.
        setSocketDisconnect()
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }


    override fun onBackPressed() {
        super.onBackPressed()
        Log.i(TAG, "onBackPressed")
        // Posted as sticky, so a subscriber that registers later still receives the stop request.
        eventBus!!.postSticky(StopAdsTimer())
    }

    /**
     * First step of the load chain. When offline, only a snackbar is shown and nothing loads.
     */
    private fun getAds() {
        if (Utility.isNetworkAvailable(this)) {
            getPresenter().loadUpdatedData(this)
        } else {
            showSnackbar(getString(R.string.network_connection))
        }
    }

    private fun getInvitees(isSilentUpdate: Boolean) {
        if (Utility.isNetworkAvailable(this))
            // isSilentUpdate is passed to the presenter. The AcceptInviteNotification path passes
            // true, and the ads result passes false.
            getPresenter().loadUpdatedData(this, isSilentUpdate)
        else
            showSnackbar(getString(R.string.network_connection))
    }

    private fun sendInvite(qbUser: QBUser) {
        if (Utility.isNetworkAvailable(this)) {
            // The invite is keyed by the QuickBlox user's externalId.
            val sendInviteRequest = SendInviteRequest(qbUser.externalId)
            Log.i(TAG, "sendInviteRequest:" + sendInviteRequest.toString())
            getPresenter().loadUpdatedData(this, sendInviteRequest)
        } else
            showSnackbar(getString(R.string.network_connection))

    }

    override fun showUpdatedData(sendInviteModel: SendInviteModel) {
    }

    /**
     * Rebuilds the lists from the server result. For example, with ads and two observees,
     * listObservees becomes [ads, o1, o2] and the strip becomes [self, o1, o2]. A null allInvites
     * throws on the !! access.
     */
    override fun showUpdatedData(invitesModel: InvitesModel) {
        listObserveesWithSelf.clear()
        listObserveesWithSelf.add(getObserveeSelf())
        // The ads entry goes first, so the grid shows it ahead of the invitees.
        if (invitesModel.allInvites!!.observees != null && invitesModel.allInvites!!.observees!!.size > 0) {
            if (ads.size > 0) {
                listObservees.add(ads)
            }
            for (observee in invitesModel.allInvites!!.observees!!) {
                listObservees.add(observee!!)
            }
            listObserveesWithSelf.addAll(invitesModel.allInvites!!.observees!!)
            // Adapter creation waits for a layout pass, because the cells are sized from the
            // grid's measured height.
            getRecyclerViewHeight()
            // Reconnects the socket, tearing down the old connection and its listeners first.
            setSocketConnect()
            tvNoData.visibility = View.GONE
        } else {
            // With no invitees, the grid is still built when ads exist. Otherwise the no-data
            // label is shown.
            if (ads.size > 0) {
                listObservees.add(ads)
                getRecyclerViewHeight()
            } else
                tvNoData.visibility = View.VISIBLE

        }

        mapGroupFriendListAdapter = MapInviteFriendListAdapter(this, listObserveesWithSelf, false)
        rvMapGroupFriendList.adapter = mapGroupFriendListAdapter
        // Asks the server for current locations. The replies are handled by successGetLocation.
        mSocket!!.emit("getLocation")
    }

    private fun getObserveeSelf(): InvitesModel.AllInvites.Observee {
        // Reads the user's id, QuickBlox id, name and image from the preference keys written
        // elsewhere.
        val pref = PrefrenceHelper(this)
        return InvitesModel.AllInvites.Observee().apply {
            this.qbId = pref.getValueString("qbId")
            this.userImage = pref.getValueString("user_image")
            this._id = pref.getValueString("user_id")
            this.name = pref.getValueString("name")
        }
    }

    override fun showUpdatedData(adsModel: AdsModel) {
        // A null ads list throws here. Otherwise the chain continues with a non-silent invitee
        // load.
        ads = adsModel.ads!!
        getInvitees(false)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun error(message: String?) {
    }

    override fun showMessage(msg: String) {
        showSnackbar(msg)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                eventBus!!.post(StopAdsTimer())
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }
            else -> return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results returned with RESULT_OK are handled. A cancelled picker or screen changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FRIEND_REQ_CODE) {
                if (data!!.getSerializableExtra("qb_user_list") != null) {
                    var selectedUsersList: ArrayList<QBUser> =
                        data.getSerializableExtra("qb_user_list") as ArrayList<QBUser>
                    // Only the element at index 1 is invited, so the list needs at least two
                    // entries. For example, with three users returned, only the second one gets an
                    // invite.
                    if (selectedUsersList.size > 1) {
                        sendInvite(selectedUsersList[1])
                    }
                }
            } else if (requestCode == 102) {
                if (data != null) {
                    // The 102 result names one observee whose invite expired. That observee is
                    // removed from both lists.
                    val observeeId = data.getStringExtra("expiredObserveeId")
                    removeObservee(observeeId)
                }
            }
        }
    }

    private fun setToolBar() {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        tvToolabrTitle.text = getString(R.string.title_invite)
        tvToolabrTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white))
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.btnColor))
        // Swaps to the base toolbar, and turns the add-member icon into the entry point for
        // inviting a friend.
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        ivAddMember.visibility = View.VISIBLE
        ivAddMember.setImageResource(R.drawable.ic_add_friends_w)
        ivAddMember.setOnClickListener(View.OnClickListener {
            selectFriendToInvite()
        })

    }

    private fun initView() {
        // The friend strip scrolls horizontally.
        rvMapGroupFriendList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The grid has two columns with scrolling turned off, so every cell must fit inside the
        // grid's own height.
        val gridLayoutManager = CustomGridLayoutManager(this, 2)
        gridLayoutManager.setScrollEnabled(false)
        rvMapGroupMapList.layoutManager = gridLayoutManager
        simpleExoPlayerView = findViewById(R.id.videoViewAds) as SimpleExoPlayerView?
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The span is computed on each layout from the current size of listObservees, so
                // it changes as invitees come and go.
                return getSpanSizeForMap(position)
            }
        })

    }

    // Two-column grid: a span of 2 fills a whole row, the pattern repeats every 5 items
    private fun getSpanSizeForMap(position: Int): Int {
        var gridCell = 1
        // Only the position within its block of 5 matters. For example, item 9 gives 4 and takes a
        // full row.
        val position = position % 5
        when (listObservees.size) {
            // With at most two entries, each entry takes a whole row.
            0, 1 -> gridCell = 2
            2 -> gridCell = 2
            // With three entries, positions 0 and 1 share a row and position 2 fills the next row.
            3
            -> if (position == 0 || position == 1) {
                gridCell = 1
            } else if (position == 2) {
                gridCell = 2
            }
            // With four entries, every cell is half width, giving two rows of two.
            4
            -> gridCell = 1
            // From five entries up, each block lays out as two half-width rows followed by one
            // full-width row.
            5
            -> if (position == 0 || position == 1) {
                gridCell = 1
            } else if (position == 2 || position == 3) {
                gridCell = 1
            } else if (position == 4) {
                gridCell = 2
            }
            else -> if (position == 0 || position == 1) {
                gridCell = 1
            } else if (position == 2 || position == 3) {
                gridCell = 1
            } else if (position == 4) {
                gridCell = 2
            }
        }
        return gridCell
    }

    private fun getRecyclerViewHeight() {
        // If the observer is no longer alive, no listener is added and the grid adapter is never
        // built for this load.
        val vto = rvMapGroupMapList.viewTreeObserver
        if (vto.isAlive) {
            // The anonymous object is both the layout listener and the grid adapter's click
            // listener, so video callbacks reach this activity.
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener, MapInviteMapListAdapter.OnClickListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes the setup run once, not on every later
                    // layout.
                    rvMapGroupMapList.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    viewHeight =
                        rvMapGroupMapList.height - dpToPx(16)
                    mapGroupMapListAdapter = MapInviteMapListAdapter(this@InviteActivity, listObservees, viewHeight)
                    mapGroupMapListAdapter!!.setOnclickListener(this)
                    rvMapGroupMapList.adapter = mapGroupMapListAdapter
                    rvMapGroupMapList.visibility = View.VISIBLE
                }

                override fun onVideoFullScreen(url: Uri, isShow: Int, currentPosition: Long) {
                    displayFragmentA(url, isShow, currentPosition)

                }

                override fun onVideoClose() {
                    // Puts back the saved grid layout params if there are any. It then resets the
                    // app bar to wrap its content on the UI thread.
                    rvMapGroupMapListLayoutParams?.let { rvMapGroupMapList.setLayoutParams(it) }
                    runOnUiThread { val params = appBarLayout.getLayoutParams()
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        appBarLayout.setLayoutParams(params) }

                }
            })
        }
    }

    private fun displayFragmentA(url: Uri, isShow: Int, currentPosition: Long) {
        val ft = supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("url_", url.toString())
        // isShow 0 creates the fragment and adds it to flInvite under tag "A". isShow 1 seeks to
        // the given position and shows it. Any other value hides it and makes the container
        // invisible. The show and hide branches rely on an earlier call with 0 having set
        // fragment.
        if (isShow == 0)
            fragment = Fragment.instantiate(this, FullScreenVideoFragment::class.java.canonicalName, bundle)
        if (isShow == 0)
            ft.add(R.id.flInvite, fragment, "A")
        else if (isShow == 1) {
            flInvite.visibility = View.VISIBLE
            (fragment as FullScreenVideoFragment).setCurrentVideoPosition(currentPosition)
            ft.show(fragment)
        } else {
            ft.hide(fragment)
            flInvite.visibility = View.INVISIBLE
        }
        ft.commit()
    }

    /**
     * Socket listeners post this call to the UI thread. Adapter refreshes and view changes are
     * also wrapped in runOnUiThread. An id is removed from both the grid list and the friend strip.
     */
    private fun removeObservee(observeeId: String) {
        // An empty id skips both removals, but the empty-list check below still runs.
        if (observeeId.isNotEmpty()) {
            val iterator = listObservees.iterator()
            // Removing through the iterator lets items be dropped while looping without a
            // ConcurrentModificationException.
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item is Observee) {
                    if (observeeId.equals(item._id)) {
                        iterator.remove()
                        runOnUiThread({
                            mapGroupMapListAdapter!!.notifyDataSetChanged()
                        })
                    }
                }
            }
            val iteratornew = listObserveesWithSelf.iterator()
            while (iteratornew.hasNext()) {
                val item = iteratornew.next()
                if (item is Observee) {
                    if (observeeId.equals(item._id)) {
                        // The name is taken before removal so the snackbar can still show it.
                        val name = item.name
                        iteratornew.remove()
                        runOnUiThread({
                            mapGroupFriendListAdapter.notifyDataSetChanged()
                            showSnackbar(getString(R.string.invite_time_expired, name))
                        })
                    }
                }
            }
        }
        // Because the ads entry counts toward the size, the no-data label only appears once ads
        // are gone too.
        if (listObservees.size == 0) {
            runOnUiThread({
                tvNoData.visibility = View.VISIBLE
            })
        }
    }

    private fun selectFriendToInvite() {
        val intent = Intent(this, SelectFriendStartChatActivity::class.java)
        // Opens the picker in a mode with no chat type. The chosen users come back through
        // onActivityResult under SELECT_FRIEND_REQ_CODE.
        intent.putExtra("chatType", ChatType.NONE)
        startActivityForResult(intent, SELECT_FRIEND_REQ_CODE)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

    }

    private fun setSocketConnect() {
        // The previous socket is disconnected and its listeners removed first, so handlers are not
        // attached twice.
        setSocketDisconnect()
        val opts = IO.Options()
        // forceNew creates a new connection manager instead of reusing a cached one. The query
        // passes the stored access token and an API version to the server.
        opts.forceNew = true
        opts.query = "x-auth-token=" +
                PrefrenceHelper(this).getValueString("access_token") + "&version=" + "v2"
        mSocket = IO.socket(com.norvezo.wya.api.APIConstant.SOCKET_URL,opts )
        mSocket!!.on(Socket.EVENT_CONNECT, onConnect)
        mSocket!!.on(Socket.EVENT_DISCONNECT, onDisconnect)
        mSocket!!.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
        mSocket!!.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
        mSocket!!.on("succesSaveLocation", succesSaveLocation)
        mSocket!!.on("getLocation", getLocation)
        mSocket!!.on("successGetLocation", successGetLocation)
        mSocket!!.on("errGetLocation", errGetLocation)
        mSocket!!.on("disconnectSocket", disconnectSocket)

        // A newly created socket is not yet connected, so this normally starts the connection.
        if(!mSocket!!.connected())
        mSocket!!.connect()
    }

    private fun setSocketDisconnect() {
        Log.e(TAG, "setSocketDisconnect")
        if (mSocket != null) {
            // The socket is disconnected before its listeners are detached. The reference is kept
            // and later replaced by the next connect.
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

    private val disconnectSocket = Emitter.Listener { args ->
        Log.e(TAG, "socket disconnectSocket:" + args)
        if(args.size>0) {
            // Expects a JSON object whose data.observeeId names the invitee to drop. A missing key
            // throws JSONException on this callback thread.
            val data = args[0] as JSONObject
            val jsonObject = data.getJSONObject("data")
            Log.e(TAG, "socket disconnectSocket:" + data.toString())
            val observeeId = jsonObject.getString("observeeId")
            runOnUiThread { removeObservee(observeeId) }
        }
    }

    private val getLocation = Emitter.Listener {
        // Only logs. The actual location data arrives through successGetLocation.
        args -> Log.e(TAG,"Location get emit listener:"+args)
    }

    /**
     * Only non-empty arrays are forwarded. The points and the adapter refresh are posted to the UI
     * thread because socket callbacks do not run on it.
     */
    private val successGetLocation = Emitter.Listener { args ->
        if(args.isNotEmpty()) {
            val jsonArray = args[0] as JSONArray
            Log.e(TAG, "Location get success emit listener:" + jsonArray.toString())
            // Arrays that arrive before the grid adapter exists are dropped, not queued.
            if (mapGroupMapListAdapter != null && jsonArray.length() > 0) {
                runOnUiThread({
                    mapGroupMapListAdapter!!.addLocationPoints(jsonArray)
                    mapGroupMapListAdapter!!.notifyDataSetChanged()
                })
            }
        }
    }

    /**
     * Reads args[0] without a size check, so it assumes the server always sends an error payload.
     */
    private val errGetLocation = Emitter.Listener { args -> Log.e(TAG,"Location errGetLocation:"+(args[0] as JSONObject).toString())}

    private val succesSaveLocation = Emitter.Listener { args ->
        Log.e(TAG, "socket successSaveLocation:")
        if (args.size > 0) {
            val jsonObject = args[0] as JSONObject
            Log.e(TAG, "socket successSaveLocation:" + jsonObject.toString())
            val jsonObj = jsonObject.getJSONObject("data")
            // Only payloads with a latitude are used. For example, two updates at latitude 12.5
            // forward only the first, even if the longitude changed. Because oldLatitude starts at
            // 0.0, a first point at exactly 0.0 is also skipped.
            if (jsonObj.has("latitude")) {
                val latitude = jsonObj.getDouble("latitude")
                if (latitude != oldLatitude) {
                    oldLatitude = latitude
                    runOnUiThread { mapGroupMapListAdapter?.addUpdatedLocationPoint(jsonObj) }
                }

            }
        }
    }

    private val onConnect = Emitter.Listener {
        Log.e(TAG, "socket OnConnect")
        // Requests locations on every connect, including the new socket opened on each resume.
        mSocket!!.emit("getLocation")
    }

    private val onDisconnect = Emitter.Listener {
        // The disconnect payload may be a plain reason string or a JSON object, and both are only
        // logged.
        if (it.isNotEmpty()) {
            if (it[0] is String) {
                val data = it[0] as String
                Log.e(TAG, "Socket OnDisConnect:" + data)
            } else {
                val data = it[0] as JSONObject
                Log.e(TAG, "Socket OnDisConnect:" + data)
            }
        }
    }

    /**
     * Shared by connect errors and timeouts, and only logs the first argument.
     */
    private val onConnectError = Emitter.Listener { args -> Log.e(TAG, "Socket OnConnectError:" + args[0]) }

    @Subscribe
    fun onEvent(obj: Any) {
        Log.i(TAG, "onEvent")
        if (obj is SendInviteNotification) {
            bundleNotification = obj.bundle
            runOnUiThread {

                inviteNotificationDialog(
                    this@InviteActivity, getPresenter() as BaseMvpPresenterImpl<*>,
                    bundleNotification
                )
            }
        } else if (obj is AcceptInviteNotification) {
            // An accepted invite stops the ads timer, empties the grid list and reloads invitees
            // silently. showUpdatedData then re-adds the ads entry and the observees.
            eventBus!!.post(StopAdsTimer())
            bundleNotification = obj.bundle
            Log.i(TAG, "onEvent bundleNotification" + bundleNotification)
            runOnUiThread {
                listObservees.clear()
                mapGroupMapListAdapter?.notifyDataSetChanged()
                getInvitees(true)
            }
        } else if (obj is FamilyRespondNotification) {
            bundleNotification = obj.bundle
            runOnUiThread {

                familyNotificationDialog(
                    this@InviteActivity, getPresenter() as BaseMvpPresenterImpl<*>,
                    bundleNotification
                )
            }
        }
    }

    override fun onComplete(task: Task<*>) {
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

}
