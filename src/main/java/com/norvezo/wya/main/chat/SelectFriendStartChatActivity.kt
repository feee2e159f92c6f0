/*
 * Lets the user pick one friend, for a private chat or an invite, or one group from a paged,
 * searchable list, and returns the choice to the calling activity. The "chatType" extra decides
 * which presenter call loads rows, the toolbar title, the button label and what the Done button
 * puts in the result. Loads start in onCreate, when the list is scrolled near its end, and 300 ms
 * after the search text changes. The presenter answers through showUpdatedData, or through error
 * or showMessage, which roll the page counter back. currentPage, totalPages and mIsLoading are
 * shared by all these paths to decide whether rows are replaced or appended.
 */
package com.norvezo.wya.main.chat

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.google.android.gms.tasks.Task
import com.quickblox.chat.QBChatService
import com.quickblox.users.model.QBUser
import com.norvezo.wya.R
import com.norvezo.wya.adapters.FriendStartChatAdapter
import com.norvezo.wya.adapters.GroupStartChatAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.enum_.ChatType
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.friends.FriendListPresenter
import com.norvezo.wya.main.friends.FriendLists
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.model.FriendListModel
import com.norvezo.wya.model.GroupListModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import java.io.Serializable
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_add_participants.*

import org.greenrobot.eventbus.Subscribe

/**
 * Serves as the view for FriendListPresenter and as the click handler for the Done button.
 * BaseActivity reaches the presenter through getMPresenter.
 */
class SelectFriendStartChatActivity : BaseActivity<FriendLists.View, FriendLists.Presenter>(), View.OnClickListener, FriendLists.View {

    private val LOG_TAG = "StartChatActivity"

    private var adapter: FriendStartChatAdapter? = null
    private var groupAdapter: GroupStartChatAdapter? = null
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Set while a page request is out, so the scroll listener starts no second page.
     * showUpdatedData, error and showMessage clear it.
     */
    private var mIsLoading: Boolean = false
    private val searchHandler = Handler()
    /**
     * Holds the last scheduled search load so the next keystroke can cancel it before it runs.
     */
    private var searchRunnable: Runnable? = null
    private var isScroll = false

    private var mPresenter = FriendListPresenter() as FriendLists.Presenter
    private var memberList = ArrayList<FriendList>()
    private var groupList = ArrayList<GroupListModel.Group>()
    private var chatType: ChatType? = null
    /**
     * Holds the page count from the last response; scroll paging stops once currentPage reaches
     * it. It starts at 1, so no scroll load happens before the first answer.
     */
    private var totalPages: Int = 1
    /**
     * Holds the 1-based page of the latest request. Page 1 rebuilds the list from scratch, and
     * higher pages append rows.
     */
    private var currentPage = 1
    /**
     * Holds the one friend picked in a private or invite list. A null or empty login means nothing
     * is picked.
     */
    private var qbUserFriend: QBUser = QBUser()
    /**
     * Holds the users returned to the caller. onCreate puts the signed-in chat user first, and
     * Done appends the picked friend for private and invite lists.
     */
    private val qbUserList: ArrayList<QBUser> = ArrayList()
    /**
     * Holds the group picked in a group list; Done will not finish while it is null.
     */
    private var selectedGroup: GroupListModel.Group?=null

    private fun setListener() {
        tvDone.setOnClickListener(this)

    }


    /**
     * Reads chatType, so onCreate must set it before calling this. NONE labels the button Invite,
     * and every other type labels it Start.
     */
    private fun setToolbar() {

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)

        tvDone.visibility = View.VISIBLE
        setToolbarTitle()
        if (chatType == ChatType.NONE) {
            tvDone.text = getString(R.string.invite)
        } else {
            tvDone.text = getString(R.string.start)
        }

        ivNotification.visibility = View.GONE

        // Context.getColor(int) exists from API 23; older versions go through ContextCompat.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(android.R.color.black))
        } else {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        }

        // Shows the plain toolbar of the shared layout in place of the home toolbar.
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE

    }

    /**
     * Leaves the title unchanged when chatType is null.
     */
    private fun setToolbarTitle() {
        if (chatType == ChatType.PRIVATE) {
            tvToolabrTitle.text = resources.getString(R.string.title_select_friend)
        } else if (chatType == ChatType.GROUP) {
            tvToolabrTitle.text = resources.getString(R.string.title_select_group)
        } else if (chatType == ChatType.NONE) {
            tvToolabrTitle.text = resources.getString(R.string.title_invite_friend)
        }
    }

    protected fun setPresenter(presenter: FriendLists.Presenter) {
        mPresenter = presenter
    }

    protected fun getPresenter(): FriendLists.Presenter {
        return mPresenter
    }

    /**
     * Undoes the page step of a failed request so the next scroll asks for the same page again.
     * For example, a failed request for page 3 leaves currentPage at 2. The floor of 1 keeps a
     * failed first load from reaching 0.
     */
    override fun error(message: String?) {
        mIsLoading = false
        currentPage--
        if (currentPage < 1)
            currentPage = 1
        ProgressUtil.dismiss()
    }

    override fun getMPresenter(): BaseMvpPresenter<*> {
        return getPresenter()
    }

    override fun getSnackbarAnchorView(): View? {
        return null

    }

    /**
     * Going back still reports RESULT_OK, with empty "members" and "data" lists and no
     * "qb_user_list", so the caller has to tell this apart from a choice.
     */
    override fun onBackPressed() {
        intent.putStringArrayListExtra("members", ArrayList())
            .putStringArrayListExtra("data", ArrayList())
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    /**
     * Each branch finishes only when a choice exists; otherwise it shows a snackbar and the screen
     * stays open.
     */
    override fun onClick(view: View?) {
        view ?: return
        when (view.id) {
            com.norvezo.wya.production.R.id.tvDone -> {
                Utility.hideKeyboardFrom(this, etSearch)
                if (chatType == ChatType.PRIVATE) {
                    if (qbUserFriend.login != null && qbUserFriend.login.isNotEmpty()) {
                        // qbUserList now holds the signed-in user followed by the friend, as in
                        // [me, friend].
                        qbUserList.add(qbUserFriend)
                        Log.i("SelectFriend:", "qbUserList:" + qbUserList)
                        intent.putExtra("qb_user_list", qbUserList as Serializable)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)


                    } else {
                        showSnackbar(getString(R.string.select_at_least_one_friend_to_chat))
                    }

                } else if (chatType == ChatType.GROUP) {
                   if (selectedGroup!=null){
                       // For groups the list holds only the signed-in user, and the chosen group
                       // travels as groupId and qbDialogId.
                       intent.putExtra("qb_user_list", qbUserList as Serializable)
                       intent.putExtra("groupId",selectedGroup!!._id)
                       intent.putExtra("qbDialogId",selectedGroup!!.dialogId)
                       setResult(Activity.RESULT_OK, intent)
                       finish()
                       overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)


                   }
                    else {
                        showSnackbar(getString(R.string.select_at_least_one_group_to_chat))
                    }

                } else if (chatType == ChatType.NONE) {

                    if (qbUserFriend.login != null && qbUserFriend.login.isNotEmpty()) {
                        qbUserList.add(qbUserFriend)
                        intent.putExtra("qb_user_list", qbUserList as Serializable)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                    } else {
                        showSnackbar(getString(R.string.select_at_least_one_friend_to_invite))
                    }
                }

            }
        }
    }

    override fun onComplete(task: Task<*>) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_participants)
        // The launching intent must carry a ChatType under "chatType", because a missing extra
        // makes this non-null cast throw.
        chatType = intent.getSerializableExtra("chatType") as ChatType
        setToolbar()
        setListener()
        // Added here before any selection, so the signed-in user is the first entry of every list
        // that Done returns.
        qbUserList.add(QBChatService.getInstance().user)
        val context: Context = this
        layoutManager = LinearLayoutManager(context)
        rvEventParticipants.layoutManager = layoutManager
        rvEventParticipants.itemAnimator = DefaultItemAnimator()
        if (Utility.isNetworkAvailable(context)) {
            ProgressUtil.show(this, R.string.loading)
            mIsLoading = true
            // NONE loads friends the same way as PRIVATE, and any other type loads groups. The
            // first load sends an empty query.
            if (chatType == ChatType.PRIVATE || chatType == ChatType.NONE) {
                getPresenter().loadUpdatedData(this, "", currentPage)
            } else {
                getPresenter().loadUpdatedGroups(this, "", currentPage)

            }
        } else {
            showSnackbar(getString(R.string.network_connection))
        }
        rvEventParticipants.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // For example, with 10 rows visible starting at position 10 of 20 loaded, 10 + 10 >=
            // 20, so a request for the next page goes out, still filtered by the current search
            // text.
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // Load the next page once the end of the list is reached
                if (!mIsLoading && totalPages > currentPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                    currentPage++
                    isScroll = true
                    mIsLoading = true
                    ProgressUtil.show(this@SelectFriendStartChatActivity, R.string.loading)
                    if (chatType == ChatType.PRIVATE || chatType == ChatType.NONE) {
                        getPresenter().loadUpdatedData(this@SelectFriendStartChatActivity, etSearch.text.toString(), currentPage)

                    } else {
                        getPresenter().loadUpdatedGroups(this@SelectFriendStartChatActivity, etSearch.text.toString(), currentPage)

                    }

                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the small spinner at once; showUpdatedData or showMessage hides it when
                // the answer arrives.
                pbAddParticipants.visibility = View.VISIBLE
                // Each text change replaces the pending load, which runs 300 ms after the last
                // one and reads the query as it is then.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                val runnable = Runnable {
                    // A new query always restarts at page 1, so a non-empty answer rebuilds the
                    // list instead of appending to it.
                    currentPage = 1
                    mIsLoading = true
                    if (chatType == ChatType.PRIVATE || chatType == ChatType.NONE) {
                        getPresenter().loadUpdatedData(this@SelectFriendStartChatActivity, etSearch.text.toString(), currentPage)

                    } else {
                        getPresenter().loadUpdatedGroups(this@SelectFriendStartChatActivity, etSearch.text.toString(), currentPage)

                    }
                }
                searchRunnable = runnable
                searchHandler.postDelayed(runnable, 300)

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")
        // Kept in the base class field and handed to the dialog, which receives this screen's
        // presenter to send the user's response.
        bundleNotification = familyRespondNotification.bundle

        // Shows the dialog on the UI thread, whatever thread posted the event.
        runOnUiThread { familyNotificationDialog(this, getPresenter() as BaseMvpPresenterImpl<*>, bundleNotification) }
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i("SelectFriendChatAct", "onEvent")
        bundleNotification = inviteNotification.bundle

        // Works like the family handler, but for invite notifications.
        runOnUiThread { inviteNotificationDialog(this, getPresenter() as BaseMvpPresenterImpl<*>, bundleNotification) }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home arrow finishes without setResult, so the caller gets the default canceled
        // result, unlike the back button.
        when (item!!.itemId) {
            android.R.id.home -> {
                Utility.hideKeyboardFrom(this, etSearch)
                finish()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }
            else -> return false
        }
    }

    override fun onStart() {
        super.onStart()
        // Events reach the onEvent handlers only between onStart and onStop.
        eventBus!!.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        setPresenter(presenter as FriendLists.Presenter)
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)

    }

    /**
     * Handled like error: the page step is undone, and both the progress dialog and the small
     * spinner are hidden.
     */
    override fun showMessage(msg: String) {
        mIsLoading = false
        currentPage--
        if (currentPage < 1)
            currentPage = 1
        ProgressUtil.dismiss()
        pbAddParticipants.visibility = View.GONE
    }

    /**
     * Page 1 builds a new adapter over the returned list. Later pages append to the existing
     * adapter, which therefore must already have been created by a non-empty first page.
     */
    override fun showUpdatedData(friendListModel: FriendListModel) {
        // Both pagination and totalPages must be present in the response; if either is missing,
        // this line throws.
        totalPages = friendListModel.pagination!!.totalPages!!
        tvNoParticipants.visibility = View.GONE
        pbAddParticipants.visibility = View.GONE

        if (friendListModel.friends != null && friendListModel.friends!!.size > 0) {
            Log.e("SelectFriendStartChat", "Inside list" + friendListModel.friends!!.size + " etSearch:" + etSearch.toString().length)
            if (currentPage == 1) {
                memberList = friendListModel.friends!!
                adapter = FriendStartChatAdapter(memberList, object : FriendStartChatAdapter.OnItemCheckListener {
                    override fun onItemChecked(friend: FriendList?, isChecked: Boolean, position: Int) {

                        // Keeps single selection: every row is unchecked before the tapped row
                        // takes isChecked, so at most one row shows as checked.
                        for (list in memberList) {
                            list.isChecked = false
                        }
                        memberList[position].isChecked = isChecked
                        rvEventParticipants.adapter!!.notifyDataSetChanged()

                        // qbUserFriend is one shared instance, overwritten on every tap.
                        // Unchecking a row clears it, so no friend counts as chosen.
                        if (!isChecked) {
                            qbUserFriend = QBUser()
                            return
                        }
                        qbUserFriend.login = friend!!.qbLogin
                        // qbId is converted with toInt, so a null qbId leaves the user's id null.
                        qbUserFriend.id = friend.qbId?.toInt()
                        qbUserFriend.customData=friend.userImage
                        qbUserFriend.fullName=friend.name
                        qbUserFriend.externalId=friend._id

                    }
                })

                rvEventParticipants.adapter = adapter
                adapter!!.notifyDataSetChanged()
            } else {
                adapter!!.addItemsWithoutClear(friendListModel.friends!!)
                adapter!!.notifyDataSetChanged()
            }
        } else {
            Log.e("SelectFriendStartChat", "outside list" + friendListModel.friends?.size + " etSearch:" + etSearch.toString().length)

            if (etSearch.toString().isNotEmpty() && friendListModel.friends?.isEmpty() == true) {

                tvNoParticipants.text = getString(R.string.lbl_no_friend)
                tvNoParticipants.visibility = View.VISIBLE
                adapter?.addItems(friendListModel.friends!!)
                adapter?.notifyDataSetChanged()
            }
        }
        // Cleared on every answer, empty or not, so scrolling can request the next page again.
        mIsLoading = false
        ProgressUtil.dismiss()
    }

    override fun showUpdatedData(groupListModel: GroupListModel) {
        // Bounds the scroll listener's paging for groups, as the friend list does for friends.
        totalPages = groupListModel.pagination?.totalPages ?: 1
        tvNoParticipants.visibility = View.GONE
        pbAddParticipants.visibility = View.GONE

        if (groupListModel.groups != null && groupListModel.groups!!.size > 0) {
            if (currentPage == 1) {
                groupList = groupListModel.groups!!
                groupAdapter = GroupStartChatAdapter(groupList, object : GroupStartChatAdapter.OnItemCheckListener {
                    override fun onItemChecked(group: GroupListModel.Group?, isChecked: Boolean, position: Int) {

                        // Applies the same single-selection rule as the friend list, and the
                        // tapped group is stored for Done.
                        for (list in groupList) {
                            list.isChecked = false
                        }
                        groupList[position].isChecked = isChecked
                        rvEventParticipants.adapter!!.notifyDataSetChanged()
                        selectedGroup=group

                    }

                    override fun onItemChecked(friend: FriendList?, isChecked: Boolean, position: Int) {

                    }
                })

                // No notifyDataSetChanged call follows because the adapter is freshly attached and
                // draws its rows on its own.
                rvEventParticipants.adapter = groupAdapter
            } else {
                // Appends the new groups to the existing adapter, which must already exist from a
                // non-empty first page.
                groupAdapter!!.addItemsWithoutClear(groupListModel.groups!!)
                groupAdapter!!.notifyDataSetChanged()
            }
        } else {
            if (etSearch.toString().isNotEmpty() && groupListModel.groups?.isEmpty() == true) {

                tvNoParticipants.text = getString(R.string.lbl_no_groups_for_chat)
                tvNoParticipants.visibility = View.VISIBLE
                groupAdapter?.addItems(groupListModel.groups!!)
                groupAdapter?.notifyDataSetChanged()
            }
        }
        // Cleared on every group answer so scrolling can request the next page.
        mIsLoading = false
        ProgressUtil.dismiss()
    }

    /**
     * Invite responses are only logged, and nothing on screen changes.
     */
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("SelectFriendStartChat", "respondInviteModel:$respondInviteModel")

    }
}
