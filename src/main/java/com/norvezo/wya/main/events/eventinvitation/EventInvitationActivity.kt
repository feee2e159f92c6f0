/*
 * Shows a paged list of event invitations and lets the user accept or reject each one. onCreate
 * sets up the toolbar and the list, then getEventInvitations asks the presenter for page 1 in
 * pages of 10 and attaches a scroll listener that asks for later pages through doPagination. The
 * presenter answers through showUpdatedData with a page, showUpdatedRespondData with an accept or
 * reject result, or showMessage with a failure. currentPage, totalPages and mIsLoading are shared
 * between these callbacks and the scroll path. Accept and reject store the tapped event so the
 * respond callback can remove that item from the list.
 */
package com.norvezo.wya.main.events.eventinvitation

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.adapters.EventInvitationListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.model.EventInvitationModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondEventModel
import com.norvezo.wya.model.RespondEventRequest
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_event_invitation.*
import org.greenrobot.eventbus.Subscribe

class EventInvitationActivity : BaseActivity<EventInvitation.View, EventInvitation.Presenter>(),
        EventInvitationListAdapter.OnRespond, EventInvitation.View {

    private lateinit var eventInvitationListAdapter: EventInvitationListAdapter
    private var isScroll = false
    /**
     * True while a page request is outstanding; it stops doPagination from sending duplicate
     * requests while scroll callbacks keep arriving.
     */
    private var mIsLoading = false
    private var TAG = "EventInvitationAct"
    private var eventInvitationList: ArrayList<EventInvitationModel.Event> = ArrayList()
    /**
     * Starts at 1, so scrolling requests nothing until the first response sets the real page
     * count.
     */
    private var totalPages: Int = 1
    /**
     * One-based number of the page most recently requested.
     */
    private var currentPage: Int = 1
    lateinit var layoutManager: LinearLayoutManager
    var mView: EventInvitation.View = this
    private var mPresenter: EventInvitation.Presenter = EventInvitationPresenter()
    override fun getMPresenter() = mPresenter
    /**
     * Holds the event of the latest accept or reject tap; a second tap before the reply replaces
     * it.
     */
    var eventInvitationModel: EventInvitationModel.Event = EventInvitationModel.Event()

    override fun showMessage(msg: String) {
        // A failed page request gives back its page number so the same page can be asked for again.
        if (mIsLoading) {
            // The check keeps the page number from going below 1.
            if (currentPage > 1) currentPage--
            mIsLoading = false
            ProgressUtil.dismiss()
        }
        showSnackbar(msg)
    }


    override fun error(message: String?) {

    }


    /**
     * Loads the next page once the last row is on screen. Example: 10 rows loaded, 4 visible
     * starting at position 6, so 4 + 6 = 10 >= 10 and page 2 is requested if totalPages is above
     * 1.
     */
    private fun doPagination() {
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        if (!mIsLoading && totalPages > currentPage) {
            // The check on firstVisibleItemPosition rules out -1, which the layout manager returns
            // when no row is visible.
            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    && firstVisibleItemPosition >= 0) {
                // The page number goes up before the request is sent, and mIsLoading stays true
                // until showUpdatedData or showMessage clears it.
                currentPage++
                isScroll = true
                mIsLoading = true
                mPresenter.loadUpdatedData(this, currentPage, 10)
            }
        }
    }


    private fun getEventInvitations() {
        if (Utility.isNetworkAvailable(this@EventInvitationActivity)) {
            // The progress dialog is shown only for this first load; showUpdatedData or
            // showMessage dismisses it.
            ProgressUtil.show(this@EventInvitationActivity, R.string.loading)
            mIsLoading = true
            mPresenter.loadUpdatedData(this@EventInvitationActivity, currentPage, 10)
        } else {
            showSnackbar(getString(R.string.network_connection))
        }


        // The listener is attached even when offline; scrolling then requests nothing, because
        // totalPages is still 1.
        rvEventInvitation.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // onScrolled fires for every scroll step, so doPagination relies on mIsLoading to send
            // only one request at a time.
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                doPagination()
            }
        })

    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    override fun onComplete(task: Task<*>) {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_invitation)

        setToolBar()
        // The layout manager must be set before getEventInvitations, because the scroll path reads
        // it.
        layoutManager = LinearLayoutManager(this@EventInvitationActivity)
        rvEventInvitation.layoutManager = layoutManager
        rvEventInvitation!!.itemAnimator = DefaultItemAnimator()
        rvEventInvitation!!.addItemDecoration(DividerItemDecoration(this@EventInvitationActivity, DividerItemDecoration.VERTICAL))

        getEventInvitations()


    }


    /**
     * The layout holds two toolbars; this shows the one with the back arrow and hides the home
     * header, the done label and the add-member icon.
     */
    private fun setToolBar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = resources.getString(R.string.lbl_event_invitations)
        // Context.getColor(int) exists only from API 23, so older versions use Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(android.R.color.black))
        } else {
            @Suppress("DEPRECATION")
            toolbar.setTitleTextColor(resources.getColor(android.R.color.black))
        }

        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        tvDone.visibility = View.GONE
        ivAddMember.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop means notifications reach this screen
        // only while it is visible.
        eventBus!!.register(this@EventInvitationActivity)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this@EventInvitationActivity)
    }

    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")
        bundleNotification = familyRespondNotification.bundle
        runOnUiThread {
            familyNotificationDialog(this@EventInvitationActivity, this@EventInvitationActivity.mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle
        runOnUiThread {
            inviteNotificationDialog(this@EventInvitationActivity, this@EventInvitationActivity.mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item!!.itemId) {
            android.R.id.home -> {
                Log.e(TAG, "BACK PRESSED!!")
                onBackPressed()
                // Applied after onBackPressed so the closing screen slides out to the right.
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Log.e(TAG, "onBackPressed")
    }

    override fun onAccept(eventInvitation: EventInvitationModel.Event?) {
        eventInvitationModel = eventInvitation!!
        // "1" marks an accept; onReject sends "-1" for the same request type.
        val respondEventRequest = RespondEventRequest(eventInvitation._id, "1")
        mPresenter.loadUpdatedRespondData(this@EventInvitationActivity, respondEventRequest)
    }

    override fun showUpdatedRespondData(respondEventModel: RespondEventModel) {
        showSnackbar(respondEventModel.message!!)
        // The adapter was built over this same list object on page 1, so removing the stored event
        // and notifying redraws the list without it.
        eventInvitationList.remove(eventInvitationModel)
        eventInvitationListAdapter.notifyDataSetChanged()

        // Switches to the no-data text when the last invitation has been answered.
        if (eventInvitationListAdapter.getItemCount() == 0) {
            rvEventInvitation.visibility = View.GONE
            tvNoDataEventInvitation.visibility = View.VISIBLE
        } else {
            rvEventInvitation.visibility = View.VISIBLE
            tvNoDataEventInvitation.visibility = View.GONE
        }
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }


    override fun onReject(eventInvitation: EventInvitationModel.Event?) {
        eventInvitationModel = eventInvitation!!
        val respondEventRequest = RespondEventRequest(eventInvitation._id, "-1")
        mPresenter.loadUpdatedRespondData(this@EventInvitationActivity, respondEventRequest)
    }

    override fun showUpdatedData(eventInvitationModel: EventInvitationModel) {
        // Every page response refreshes totalPages, which is what doPagination checks before
        // asking for more.
        totalPages = eventInvitationModel.pagination!!.totalPages!!

        Log.i(TAG, "eventInvitationModel:" + eventInvitationModel.toString())
        // Stores the event count from the response in preferences under "eventCount".
        SharedPreferenceUtil.putValue("eventCount", eventInvitationModel.eventCount)
        if (eventInvitationModel.events != null && eventInvitationModel.events.size > 0) {
            // Page 1 creates the adapter and attaches this activity as its respond listener. Later
            // pages append to the existing adapter.
            if (currentPage == 1) {
                eventInvitationList = eventInvitationModel.events
                eventInvitationListAdapter = EventInvitationListAdapter(this@EventInvitationActivity, eventInvitationList)
                rvEventInvitation.adapter = eventInvitationListAdapter
                eventInvitationListAdapter.setOnRespond(this@EventInvitationActivity)
                rvEventInvitation.visibility = View.VISIBLE
                tvNoDataEventInvitation.visibility = View.GONE

            } else {
                eventInvitationListAdapter.addItems(eventInvitationModel.events)
                eventInvitationListAdapter.notifyDataSetChanged()

            }

        } else if (currentPage == 1) {
            rvEventInvitation.visibility = View.GONE
            tvNoDataEventInvitation.visibility = View.VISIBLE
        }

        // Clearing the flag after any response lets the next scroll ask for the following page.
        mIsLoading = false
        ProgressUtil.dismiss()
    }
}
