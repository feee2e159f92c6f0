/*
 * Shows the user's notifications as a paged RecyclerView list, and lets them open, delete or
 * answer a notification. onCreate asks the presenter for page 1 and installs a scroll listener
 * that asks for the next page once the last row is reached. The presenter answers through
 * showUpdatedData, showMessage or error, and these clear the loading state. The scroll listener,
 * the delete dialog and these callbacks share mIsLoading, isDeleting, currentPage and totalPages.
 * Family-response and invite events arrive from the event bus between onStart and onStop and are
 * shown as dialogs.
 */
package com.norvezo.wya.main.notifications

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.norvezo.wya.R
import com.norvezo.wya.adapters.NotificationsAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.model.DeleteNotificationModel
import com.norvezo.wya.model.DeleteNotificationRequest
import com.norvezo.wya.model.NotificationModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import kotlinx.android.synthetic.main.activity_notifications.*

import org.greenrobot.eventbus.Subscribe

class NotificationsActivity : BaseActivity<Notification.View, Notification.Presenter>(), View.OnClickListener,
        NotificationsAdapter.OnClickListener, Notification.View {

    override fun onClick(view: View?) {
        // The when has no branches, so clicks routed here do nothing.
        when (view?.id) {
        }
    }

    /**
     * Assigned only when page 1 comes back with items; appending later pages and deleting both use
     * this instance.
     */
    private lateinit var notificationsAdapter: NotificationsAdapter
    /**
     * Replaced by page 1's list, which is also handed to the adapter; a delete removes rows from
     * this list and then notifies the adapter.
     */
    private var notificationList: ArrayList<NotificationModel.Notifications> = ArrayList()
    private var mPresenter: Notification.Presenter = NotificationPresenter()
    override fun getMPresenter() = mPresenter

    lateinit var layoutManager: LinearLayoutManager
    /**
     * True while a page or delete request is out; the scroll listener sends nothing while it is
     * set, so only one such request runs at a time.
     */
    private var mIsLoading = false
    private var isScroll = false
    /**
     * totalPages comes from each page response; currentPage is the last page asked for, raised
     * before the request and lowered again by error.
     */
    private var totalPages = 1
    private var currentPage = 1
    /**
     * Id of the notification whose delete is pending, used to find the rows to drop when the
     * answer arrives.
     */
    private var deletedId = ""
    /**
     * Tells error that the failed request was a delete, so currentPage is left unchanged.
     */
    private var isDeleting = false

    /**
     * The status is not used; only the id goes into a fresh bundleNotification for the timer
     * dialog.
     */
    override fun onRespondInviteNotification(status: String?, _id: String?) {
        bundleNotification = Bundle()
        bundleNotification!!.putString("_id", _id)
        showTimerDialog(this, mPresenter, bundleNotification)
    }

    override fun onNotificationItemClick(data: NotificationModel.Notifications) {
        openNotificationRelatedScreen(data)
    }

    override fun onNotificationDeleteClick(data: NotificationModel.Notifications) {
        dialogConfirmDeleteNotification(data._id)
    }

    /**
     * Yes with a network marks a delete as in flight and sends it; the answer reaches
     * showUpdatedData(DeleteNotificationModel) or error. Without a network only a snackbar is
     * shown and no state changes.
     */
    private fun dialogConfirmDeleteNotification(_id: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.delete_notification))
        builder.setTitle(getString(R.string.app_name))
        builder.setPositiveButton(getString(R.string.lbl_yes)) { dialog, which ->
            if (Utility.isNetworkAvailable(this@NotificationsActivity)) {
                ProgressUtil.show(this@NotificationsActivity, R.string.deleting)
                isDeleting = true
                // Setting mIsLoading here also stops scroll paging until the delete is answered.
                mIsLoading = true
                deletedId = _id!!
                val deleteNotificationRequest = DeleteNotificationRequest(_id)
                mPresenter.loadUpdatedData(
                        this@NotificationsActivity,
                        deleteNotificationRequest
                )
            } else {
                showSnackbar(getString(R.string.network_connection))
            }
        }
        builder.setNegativeButton(
                getString(R.string.btn_cancel)
        ) { dialog, which ->
            dialog.dismiss()

        }

        builder.create().show()
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        setToolbar()

        layoutManager = LinearLayoutManager(this@NotificationsActivity)
        rvNotifications.layoutManager = layoutManager
        rvNotifications.itemAnimator = DefaultItemAnimator()
        // Without a network no page is requested, and with totalPages and currentPage both 1 the
        // scroll listener never asks for more, so the list stays empty.
        if (!Utility.isNetworkAvailable(this@NotificationsActivity)) {
            showSnackbar(getString(R.string.network_connection))
        } else {
            ProgressUtil.show(this@NotificationsActivity, R.string.loading)
            mIsLoading = true
            mPresenter.loadUpdatedData(this, currentPage.toString())
        }
        //pagination
        rvNotifications.addOnScrollListener(
                object : RecyclerView.OnScrollListener() {

                    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                    }

                    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)


                        // Loads more when the last row is on screen. For example, with 10 rows,
                        // the first visible at position 4 and 6 on screen, 6 + 4 = 10 >= 10, so
                        // page currentPage + 1 is requested if totalPages is larger.
                        val visibleItemCount = layoutManager.childCount
                        val totalItemCount = layoutManager.itemCount
                        val pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()


                        if (!mIsLoading) {
                            if (totalPages > currentPage) {
                                //here we load more items
                                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                    // findFirstVisibleItemPosition gives -1 when no row is shown,
                                    // which this check excludes.
                                    if (pastVisiblesItems >= 0) {
                                        // Raised before the request so that error can step it back
                                        // if the page fails.
                                        currentPage += 1
                                        isScroll = true
                                        mIsLoading = true
                                        mPresenter.loadUpdatedData(
                                                this@NotificationsActivity,
                                                currentPage.toString()
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
        )

    }

    /**
     * Builds an intent to MainActivity with extras chosen by the notification's type, plus
     * bundleNotification and the whole notification as JSON. An invite that is not Pending, or an
     * inactive addFamily, returns without opening anything.
     */
    private fun openNotificationRelatedScreen(modelData: NotificationModel.Notifications) {
        val intent = Intent(this@NotificationsActivity, MainActivity::class.java)

        bundleNotification = Bundle()
        // pending invites only
        if (modelData.type.equals("sendInvite")) {
            // The id and image are stored before the status check, so bundleNotification is
            // replaced even when the method then returns early.
            bundleNotification!!.putString("_id", modelData.sendInvite!!._id)
            bundleNotification!!.putString("userImage", modelData.sendInvite.image)
            if (modelData.sendInvite.status != "Pending") {
                return
            }
        }

        bundleNotification!!.putString("notificationType", modelData.type)
        // For the comment-related types only the postId of the matching sub-object is added; the
        // safe call leaves it null when that object is missing.
        if (modelData.type.equals("comment")) {
            intent.putExtra("postId", modelData.comment?.postId)
        } else if (modelData.type.equals("likeRepliedComment")) {
            intent.putExtra("postId", modelData.likeRepliedComment?.postId)
        } else if (modelData.type.equals("repliedComment")) {
            intent.putExtra("postId", modelData.repliedComment?.postId)
        } else if (modelData.type.equals("commentLike")) {
            intent.putExtra("postId", modelData.commentLike?.postId)
        } else if (modelData.type.equals("addFamily")) {
            if (!modelData.addFamily!!.isActive!!) {
                return
            }
            intent.putExtra("userImage", modelData.addFamily.image)
            intent.putExtra("userId", modelData.addFamily.id)
            intent.putExtra("name", modelData.addFamily.name)
        } else if (modelData.type.equals("acceptFamily")) {
            intent.putExtra("userId", modelData.acceptFamily?.id)
        }

        // A separate if, not part of the chain above, so it is applied after the type-specific
        // extras.
        if (modelData.type.equals("group")) {
            bundleNotification!!.putBoolean("isAdmin", false)
        }
        // Bundle keys are merged into the intent's extras, so MainActivity reads both through the
        // same extras.
        intent.putExtras(bundleNotification)
        val gson = Gson()
        // Gson serializes the full notification, sub-objects included, for the receiving screen.
        intent.putExtra("notificationData", gson.toJson(modelData))
        startActivity(intent)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    override fun error(message: String?) {
        // This undoes the advance made by the scroll listener, so the same page is retried on the
        // next scroll. For example, a failed page 3 leaves currentPage at 2. The floor of 1 covers
        // a failed first load. A failed delete or invite answer loads no page.
        if (mIsLoading && !isDeleting) {
            currentPage--
            if (currentPage < 1)
                currentPage = 1
        }
        // Cleared on every failure so that paging and deleting can go on.
        mIsLoading = false
        isDeleting = false
        ProgressUtil.dismiss()
    }

    override fun showMessage(msg: String) {
        // Any message shown here is handled as a failure first, so it also clears the loading
        // state and may step currentPage back.
        error(msg)
        showSnackbar(msg)
    }

    override fun showUpdatedData(notificationModel: NotificationModel) {
        // Updated on every page response, including empty ones.
        totalPages = notificationModel.pagination!!.totalPages!!
        if (notificationModel.notifications != null && notificationModel.notifications.isNotEmpty()) {
            // Page 1 builds a new adapter over the new list and wires its clicks; later pages are
            // appended to the existing adapter.
            if (currentPage == 1) {
                notificationList = notificationModel.notifications
                notificationsAdapter = NotificationsAdapter(this@NotificationsActivity, notificationList)
                rvNotifications.adapter = notificationsAdapter
                notificationsAdapter.setonClickListener(this)
                rvNotifications.visibility = View.VISIBLE
                tvNoDataNotifications.visibility = View.GONE
            } else {
                notificationsAdapter.addItems(notificationModel.notifications)
                notificationsAdapter.notifyDataSetChanged()
            }
        } else if (currentPage == 1) {
            // A null or empty list on page 1 shows the no-data view in place of the list.
            rvNotifications.visibility = View.GONE
            tvNoDataNotifications.visibility = View.VISIBLE
        }
        mIsLoading = false
        ProgressUtil.dismiss()
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        // The invite answer is only logged; the list is left unchanged.
        Log.i("NotificationsActivity", "respondInviteModel:${respondInviteModel.toString()}")
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        // The family answer is shown as a toast, with no change to the list.
        Toaster.shortToast(resOnlyMessage.message)

    }


    override fun showUpdatedData(deleteNotificationModel: DeleteNotificationModel) {
        // The delete set mIsLoading; paging goes on once it is answered.
        mIsLoading = false
        isDeleting = false
        ProgressUtil.dismiss()

        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // inside its for loop throws ConcurrentModificationException. Every row with the id is
        // removed, duplicates included.
        val itemsToRemove = ArrayList<NotificationModel.Notifications>()
        for (notificationModel in notificationList) {
            if (notificationModel._id == deletedId) {
                itemsToRemove.add(notificationModel)
            }
        }

        for (itemToRemove in itemsToRemove) {
            notificationList.remove(itemToRemove)
        }


        notificationsAdapter.notifyDataSetChanged()

        // If the last row was deleted, the no-data view replaces the list.
        if (notificationList.size == 0) {
            rvNotifications.visibility = View.GONE
            tvNoDataNotifications.visibility = View.VISIBLE
        }

    }

    /**
     * Task results are ignored by this screen.
     */
    override fun onComplete(task: Task<*>) {

    }

    /**
     * Uses the base toolbar with a back arrow and the notifications title, and hides the home
     * toolbar, Done and add-member views.
     */
    private fun setToolbar() {
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = resources.getString(R.string.title_notifications)
        tvDone.visibility = View.GONE
        toolbar.setTitleTextColor(ContextCompat.getColor(this@NotificationsActivity, android.R.color.black))
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        ivAddMember.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop, so events reach this screen only while it is
        // started; the two calls must stay paired.
        eventBus!!.register(this@NotificationsActivity)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this@NotificationsActivity)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home goes back with the reverse slide animation; any other item returns false and is
        // left to the default handling.
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }
        }
        return false
    }

    //     Family Respond
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        // greenrobot EventBus calls a plain @Subscribe method on the posting thread, so the dialog
        // is posted to the UI thread after the event's bundle replaces bundleNotification.
        Log.i("familyRespondEvent", "onEvent")
        bundleNotification = familyRespondNotification.bundle
        runOnUiThread {
            familyNotificationDialog(this@NotificationsActivity, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

    //         Send Invite
    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i("NotifActivity", "onEvent")
        // Same handling as the family event, but the invite dialog is shown.
        bundleNotification = inviteNotification.bundle
        runOnUiThread {
            inviteNotificationDialog(this@NotificationsActivity, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

}
