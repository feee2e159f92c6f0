/*
 * Lets the user pick friends from a paged, searchable friend list and, depending on the "from"
 * extra, either returns the picks to the launching screen, creates a group, or adds members to an
 * existing group. FriendListPresenter answers each request through showUpdatedData, which builds a
 * new adapter for page 1 and appends later pages. The scroll listener and the debounced search box
 * share currentPage, totalPages and mIsLoading to decide which page to ask for next. Checking a
 * row adds it to addedMemberList, which tvDone reads. In edit_group mode, a confirmed server add
 * is followed by a QuickBlox dialog update, a join, and a chat message naming the new members.
 */
package com.norvezo.wya.main.events.createevent.addparticipants

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.tasks.Task
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.request.QBDialogRequestBuilder
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.norvezo.wya.R
import com.norvezo.wya.adapters.FriendsParticipantsAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.friends.FriendListPresenter
import com.norvezo.wya.main.friends.FriendLists
import com.norvezo.wya.main.group.creategroup.CreateGroup
import com.norvezo.wya.main.group.creategroup.CreateGroupPresenter
import com.norvezo.wya.model.AddGroupMembersModel
import com.norvezo.wya.model.AddGroupMembersRequest
import com.norvezo.wya.model.CreateGroupModel
import com.norvezo.wya.model.CreateGroupRequest
import com.norvezo.wya.model.EditGroupModel
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.model.FriendListModel
import com.norvezo.wya.model.GroupListModel
import com.norvezo.wya.model.PreSignedURLModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.chat.ChatHelper
import com.norvezo.wya.utils.qb.QbDialogHolder
import com.norvezo.wya.utils.qb.QbUsersHolder

import kotlinx.android.synthetic.main.activity_add_participants.*

import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.SmackException

/**
 * Serves as the view for two presenters: the friend list presenter returned by getMPresenter, and
 * a group presenter that is attached only when tvDone is tapped in a group mode.
 */
class AddParticipantsActivity : BaseActivity<FriendLists.View, FriendLists.Presenter>(), View.OnClickListener, FriendLists.View,
        CreateGroup.View {

    /**
     * Overrides a Task completion callback with an empty body, so completed tasks have no effect
     * here.
     */
    override fun onComplete(p0: Task<*>) {
    }

    /**
     * Joins the dialog through ChatHelper and sends the message only after the join succeeds. If
     * the join fails, progressBar is hidden, a connection error is shown and nothing is sent. Both
     * the dialog and ChatHelper's instance must be non-null, or the !! throws.
     */
    private fun joinGroupAndSendMessage(chatDialog: QBChatDialog?, messageText: String) {
        ChatHelper.getInstance()!!.join(chatDialog!!, object : QBEntityCallback<Void?> {
            override fun onError(e: QBResponseException) {
                // This is the progressBar view, not the pbAddParticipants spinner that the friend
                // list loads use.
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
                val alertMessage = getString(R.string.connection_error)
                showSnackbar(alertMessage)
            }

            override fun onSuccess(result: Void?, bundle: Bundle?) {
                sendChatMessage(messageText, chatDialog)
            }
        })
    }

    /**
     * Builds a markable message that carries the given text, the save_to_history and
     * notification_type properties, and a send time in seconds, then sends it over the already
     * joined dialog.
     */
    private fun sendChatMessage(text: String, qBChatDialog: QBChatDialog?) {
        val chatMessage = QBChatMessage()
        chatMessage.body = text
        chatMessage.setProperty("save_to_history", "1")
        // Integer division truncates to whole seconds, so 5,999 ms becomes 5.
        chatMessage.setDateSent(System.currentTimeMillis() / 1000)
        chatMessage.setProperty("notification_type", "2")
        chatMessage.isMarkable = true


        // Only NotConnectedException is caught, and it is logged and shown as a snackbar. A null
        // dialog throws from the !! instead.
        try {
            qBChatDialog!!.sendMessage(chatMessage)
        } catch (e: SmackException.NotConnectedException) {
            Log.w(TAG, e)
            val alertMessage = getString(R.string.cant_send_a_message_you_are_not_connected_to_chat)
            showSnackbar(alertMessage)
        }
    }

    /**
     * Rebuilt for every non-empty page-1 result and reused to append later pages. It stays null
     * until the first non-empty page 1 arrives.
     */
    var adapter: FriendsParticipantsAdapter? = null
    private var isScroll: Boolean = false
    private val TAG = "AddParticipants: "

    /**
     * Keeps the scroll listener from requesting another page while one is in flight. It is cleared
     * by showUpdatedData, error and showMessage.
     */
    private var mIsLoading: Boolean = false
    /**
     * Bound to the looper of the thread that constructs the activity. It delays search loads so
     * that only the last keystroke triggers one.
     */
    private val searchHandler = Handler()
    /**
     * The last scheduled search load, kept so the next keystroke can cancel it.
     */
    private var searchRunnable: Runnable? = null
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Elapsed-realtime stamp of the last accepted tvDone tap, used to drop taps that come within
     * 1000 ms of it.
     */
    private var mLastClickTime: Long = 0

    private var mPresenter: FriendLists.Presenter = FriendListPresenter()

    override fun getMPresenter() = mPresenter
    /**
     * Attached to this activity only when tvDone starts a group creation or a member add. Its
     * results come back through the CreateGroup.View overloads of showUpdatedData.
     */
    private val mCreateGroupPresenter: CreateGroup.Presenter = CreateGroupPresenter()
    private val mCreateGroupView: CreateGroup.View = this

    /**
     * Friends checked in this session, in the order they were checked. Unchecking removes the
     * first entry equal to the friend. tvDone reads this list, and in edit_group so does
     * updateGroupAtQuickBlox, to find names.
     */
    var addedMemberList: ArrayList<FriendList> = ArrayList()
    /**
     * Rebuilt from the _id values in addedMemberList on each tvDone tap in a group mode.
     */
    private var memberIdList: ArrayList<String> = ArrayList()

    /**
     * QuickBlox ids of the members being added in edit_group. It is filled on tvDone and read once
     * the server confirms the add.
     */
    var memberQbList: ArrayList<String> = ArrayList()

    /**
     * Members passed in through "addedMembers". They are handed to every adapter, and in
     * edit_group they are filtered out of each fetched page.
     */
    private var checkedIds: ArrayList<FriendList> = ArrayList()
    private var memberList: ArrayList<FriendList> = ArrayList()
    /**
     * Taken from each response's pagination. Scrolling loads another page only while this exceeds
     * currentPage.
     */
    private var totalPages = 1
    private var currentPage = 1
    /**
     * Mode taken from the "from" extra. It is empty when the intent has no extras, and an
     * unmatched value follows the generic return paths in onBackPressed and onClick.
     */
    private var isFrom = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_participants)
        setToolbar()
        setListeners()
        layoutManager = LinearLayoutManager(this)
        rvEventParticipants.layoutManager = layoutManager
        rvEventParticipants.itemAnimator = DefaultItemAnimator()
        // Only edit, edit_group and create preload checkedIds from "addedMembers". create_group
        // and invite_wya start with nothing checked.
        if (intent.extras != null) {
            isFrom = intent.getStringExtra("from")
            if (isFrom == "edit") {
                checkedIds.addAll(intent.extras.get("addedMembers")
                                as ArrayList<FriendList>)
            } else if (isFrom == "create_group") {
                // These labels replace the Done text that setToolbar has just set.
                tvDone.text = resources.getString(R.string.lbl_create)
            } else if (isFrom == "edit_group" || isFrom == "create") {
                checkedIds.addAll(intent.extras.get("addedMembers")
                        as ArrayList<FriendList>)
                tvDone.text = resources.getString(R.string.done)
            } else if (isFrom == "invite_wya") {
                tvDone.text = resources.getString(R.string.done)
            }
        }
        // Without a network, no first page is requested. The list then stays empty until a search
        // keystroke schedules a load, which does not check the network.
        if (Utility.isNetworkAvailable(this)) {
            ProgressUtil.show(this, R.string.loading)
            mIsLoading = true
            // Load Friend list
            mPresenter.loadUpdatedData(this, "", currentPage)
        } else {
            val alertMessage = getString(R.string.network_connection)
            showSnackbar(alertMessage)
        }

        rvEventParticipants.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                if (!mIsLoading) {
                    if (totalPages > currentPage) {
                        // Loads the next page once the last item is visible. For example, with 10
                        // items, first visible position 6 and 4 children, 6 + 4 >= 10 requests
                        // currentPage + 1. The second check excludes the -1 position returned when
                        // nothing is laid out.
                        if ((visibleItemCount + firstVisibleItemPosition)
                                >= totalItemCount && firstVisibleItemPosition >= 0) {
                            // currentPage is raised before the request is made, so error and
                            // showMessage step it back if the load fails.
                            currentPage++
                            isScroll = true
                            mIsLoading = true
                            // Passes the current search text so that appended pages match the
                            // filtered first page.
                            mPresenter.loadUpdatedData(this@AddParticipantsActivity,
                                    etSearch.text.toString(), currentPage)
                        }
                    }
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Shows the inline spinner at once. It is hidden by whichever of showUpdatedData,
                // error or showMessage answers the load.
                val progressBar = findViewById<ProgressBar>(R.id.pbAddParticipants)
                progressBar.visibility = View.VISIBLE
                // Each keystroke replaces the pending load, which runs 300 ms after the last one
                // and resets to page 1. Page 1 rebuilds the adapter in showUpdatedData.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                val runnable = Runnable {
                    currentPage = 1
                    // Setting the flag stops the scroll listener from requesting a further page
                    // while the new search is loading.
                    mIsLoading = true
                    mPresenter.loadUpdatedData(this@AddParticipantsActivity,
                            etSearch.text.toString(), currentPage)
                }
                searchRunnable = runnable
                searchHandler.postDelayed(runnable, 300)
            }
        })
    }


    /**
     * create_group returns RESULT_CANCELED and edit_group uses the default back behaviour. Every
     * other mode returns RESULT_OK with the members it was given as "members" and an empty "data"
     * list in the launching intent.
     */
    override fun onBackPressed() {
        // The keyboard is hidden first, in every mode.
        Utility.hideKeyboardFrom(this, etSearch)
        if (isFrom == "create_group") {
            setResult(RESULT_CANCELED, Intent())
            finish()
            return
        } else if (isFrom == "edit_group") {
            super.onBackPressed()
            return
        }
        intent.putExtra("members", checkedIds)
                .putStringArrayListExtra("data", ArrayList())
        setResult(RESULT_OK, intent)
        finish()
        // The slide transition applies only to the generic path, not to the two early returns
        // above.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    private fun setListeners() {
        tvDone.setOnClickListener(this)
    }

    /**
     * Switches the screen to the base toolbar: the home toolbar and ivAddMember are hidden, and
     * tvDone is shown with the Done label. onCreate runs this before reading the extras, so mode
     * labels can replace that text.
     */
    private fun setToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = resources.getString(R.string.title_event_participants)
        tvDone.visibility = View.VISIBLE
        tvDone.text = getString(R.string.done)
        toolbar.setTitleTextColor(ContextCompat.getColor(this,
                android.R.color.black))
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        ivAddMember.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // Up navigation reuses onBackPressed, so it sets the same mode-specific result as the
            // back key.
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
            }
            else -> return false
        }
        return true
    }

    override fun getSnackbarAnchorView(): View? = null

    override fun onStart() {
        super.onStart()
        eventBus!!.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    override fun onClick(view: View?) {
        view?.let {
            when (view.id) {

                // The id is compared against the production R class's tvDone.
                com.norvezo.wya.production.R.id.tvDone -> {
                    // A tap less than 1000 ms after the last accepted one is dropped. For example,
                    // a tap at 5,400 ms after one at 5,000 ms returns here. The stamp is updated
                    // only when a tap is accepted.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()

                    // create_group sends the picked ids together with the group name and image
                    // from the intent, and an empty pick list is still sent. The answer arrives in
                    // showUpdatedData(CreateGroupModel).
                    if (isFrom == "create_group") {
                        memberIdList.clear()
                        for (i in 0 until addedMemberList.size) {
                            memberIdList.add(addedMemberList[i]._id!!)
                        }
                        mCreateGroupPresenter.attachView(mCreateGroupView)
                        val createGroupRequest = CreateGroupRequest(intent.getStringExtra("group_name"),
                                intent.getStringExtra("group_image"), memberIdList)
                        mCreateGroupPresenter.loadUpdatedData(this, createGroupRequest)
                        return
                    }
                    // edit_group collects server ids and QuickBlox ids side by side. The QuickBlox
                    // ids are kept in memberQbList for the dialog update that runs after the
                    // server confirms. A picked friend with a null _id or qbId throws at the !!.
                    if (isFrom == "edit_group") {
                        memberIdList.clear()
                        memberQbList.clear()
                        for (i in 0 until addedMemberList.size) {
                            memberIdList.add(addedMemberList[i]._id!!)
                            memberQbList.add(addedMemberList[i].qbId!!)
                        }
                        // No request is sent when nothing is checked; a snackbar asks the user to
                        // select a friend instead.
                        if (memberIdList.size > 0) {
                            mCreateGroupPresenter.attachView(mCreateGroupView)
                            val addGroupMembersRequest = AddGroupMembersRequest(memberIdList, intent.getStringExtra("gid"))
                            mCreateGroupPresenter.loadUpdatedData(this, addGroupMembersRequest)
                        } else {
                            val alertMessage = resources.getString(R.string.select_atleast_one_friend_to_add)
                            showSnackbar(alertMessage)
                        }

                        return
                    }
                    // All other modes return addedMemberList as "members" in the launching intent.
                    // Back, by contrast, returns checkedIds.
                    Log.e("AddedList: ", "Size: " + addedMemberList.size)
                    intent.putExtra("members", addedMemberList)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                }
                else -> {
                }
            }
        }
    }

    /**
     * A failed load undoes the page increment made before the request, clamped at 1. A failed
     * page-3 request leaves currentPage at 2, and a failed page 1 stays at 1. The message is shown
     * only in edit_group.
     */
    override fun error(message: String?) {
        val progressBar = findViewById<ProgressBar>(R.id.pbAddParticipants)
        progressBar.visibility = View.GONE
        mIsLoading = false
        currentPage--
        if (currentPage < 1) {
            currentPage = 1
        }
        ProgressUtil.dismiss()
        if (isFrom == "edit_group") {
            showSnackbar(message!!)
        }
    }

    /**
     * Performs the same rollback and cleanup as error, but for a non-null message.
     */
    override fun showMessage(msg: String) {
        val progressBar = findViewById<ProgressBar>(R.id.pbAddParticipants)
        progressBar.visibility = View.GONE
        mIsLoading = false
        currentPage--
        if (currentPage < 1) {
            currentPage = 1
        }
        ProgressUtil.dismiss()
        if (isFrom == "edit_group") {
            showSnackbar(msg)
        }
    }

    override fun showUpdatedData(friendListModel: FriendListModel) {
        val progressBar = findViewById<ProgressBar>(R.id.pbAddParticipants)
        progressBar.visibility = View.GONE
        val tvNoParticipants = findViewById<TextView>(R.id.tvNoParticipants)
        tvNoParticipants.visibility = View.GONE
        // Both pagination and totalPages must be non-null, or the !! throws before the list is
        // handled.
        totalPages = friendListModel.pagination?.totalPages!!
        friendListModel.friends?.let {
            if (it.size > 0) {
                // Page 1, whether a first load or a new search, replaces memberList and builds a
                // new adapter, which drops any pages loaded before it.
                if (currentPage == 1) {
                    memberList = it
                    // In edit_group, people already in the group (checkedIds) are hidden. contains
                    // and remove rely on FriendList equality. Matches are collected first and
                    // removed afterwards, so the list is never changed while it is being iterated.
                    if (isFrom == "edit_group") {
                        val elementsToRemove = mutableListOf<FriendList>()
                        for (item in checkedIds) {
                            if (memberList.contains(item)) {
                                elementsToRemove.add(item)
                            }
                        }
                        for (item in elementsToRemove) {
                            memberList.remove(item)
                        }
                    }
                    adapter = FriendsParticipantsAdapter(memberList,
                            object : FriendsParticipantsAdapter.OnItemCheckListener {
                                // A check appends the friend, and an uncheck removes the first
                                // equal entry from addedMemberList.
                                override fun onItemChecked(friend: FriendList?, checked: Boolean, position: Int) {
                                    if (checked) {
                                        addedMemberList.add(friend!!)
                                    } else {
                                        friend?.let { addedMemberList.remove(it) }
                                    }
                                }
                            }, checkedIds!!)

                    rvEventParticipants.adapter = adapter
                } else {
                    // Later pages get the same edit_group filtering, applied to the fetched list
                    // itself before it is appended at currentPage.
                    if (isFrom == "edit_group") {
                        val elementsToRemove = mutableListOf<FriendList>()
                        for (item in checkedIds) {
                            if (it.contains(item)) {
                                elementsToRemove.add(item)
                            }
                        }
                        for (item in elementsToRemove) {
                            it.remove(item)
                        }
                    }
                    adapter!!.addItems(it, currentPage)
                    adapter!!.notifyDataSetChanged()
                }
            } else {
                // An empty page changes the list only when search text is present: the
                // no-participants label is shown and the empty list is passed to addItems. With no
                // search text, an empty page leaves the list and the hidden label as they are.
                val search = etSearch.text.toString()
                if (search.isNotEmpty()) {
                    val progressBar = findViewById<TextView>(R.id.tvNoParticipants)
                    progressBar.visibility = View.VISIBLE
                    adapter?.addItems(it, currentPage)
                    adapter?.notifyDataSetChanged()
                }
            }
        }

        // Runs for every response that passes the pagination check, including one whose friends
        // list is null, so loading always ends here.
        mIsLoading = false
        ProgressUtil.dismiss()
    }

    override fun showUpdatedData(groupListModel: GroupListModel) {

    }

    override fun showUpdatedData(createGroupModel: CreateGroupModel) {


        // tvDone is disabled so that no second create request can be sent before the activity
        // finishes.
        tvDone.isClickable = false
        tvDone.isEnabled = false
        showSnackbar(createGroupModel.message!!)
        val intent = Intent()
        // The result carries only a "result" flag of "true", not the member list.
        intent.putExtra("result", "true")
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun showUpdatedData(editGroupModel: EditGroupModel) {
        // The QuickBlox update runs only when the launching intent supplied a "dialogId".
        if (intent.getStringExtra("dialogId") != null) {
            val dialogId = intent.getStringExtra("dialogId")!!
            updateGroupAtQuickBlox(memberQbList, dialogId)
        }

    }

    override fun showUpdatedData(addGroupMembersModel: AddGroupMembersModel) {
        // The QuickBlox update is asynchronous. The activity then leaves through onBackPressed,
        // which in edit_group falls back to the default back behaviour.
        if (intent.getStringExtra("dialogId") != null) {
            val dialogId = intent.getStringExtra("dialogId")!!
            updateGroupAtQuickBlox(memberQbList, dialogId)
        }
        showSnackbar(addGroupMembersModel.message!!)
        onBackPressed()
    }

    override fun showUpdatedData(preSignedURLModel: PreSignedURLModel) {

    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:${respondInviteModel.toString()}")
    }

    /**
     * Each qbId must parse as an Int; a user not cached in QbUsersHolder is named from the picked
     * friends. Names are joined with a leading space each, so users X and Y give " X Y".
     */
    private fun updateGroupAtQuickBlox(memberQbIdList: ArrayList<String>, dialogId: String) {
        // Adds every new member to a single update request and builds the names for the chat
        // notice in the same pass.
        val requestBuilder = QBDialogRequestBuilder()
        var strUsersName: String = ""
        for (item in memberQbIdList) {
            requestBuilder.addUsers(item.toInt())
            // If a user is not cached, the fallback looks the id up in addedMemberList. first
            // throws if no picked friend has that qbId.
            strUsersName = "$strUsersName ${QbUsersHolder.getInstance()!!.getUserById(item.toInt())?.fullName ?: addedMemberList.first { it.qbId == item }.name}"
        }
        // A dialog not cached in QbDialogHolder is addressed by its id alone.
        val chatDialog = QbDialogHolder.getInstance()!!.getChatDialogById(dialogId) ?: QBChatDialog(dialogId)
        Log.i("GroupDetailAct", "chatDialog:$chatDialog")
        if (chatDialog != null) {
            Log.i("GroupDetailAct", "chatDialog:${chatDialog.toString()} requestBuilder:${requestBuilder.toString()}")
            // On success, the returned dialog is joined and the member_added text, filled with the
            // names, is sent. On error the failure is only logged, and the user sees nothing.
            QBRestChatService.updateGroupChatDialog(chatDialog, requestBuilder).performAsync(object : QBEntityCallback<QBChatDialog> {
                override fun onSuccess(qBChatDialog: QBChatDialog?, bundle: Bundle?) {
                    Log.e("GroupDetailAct", "Member removed from QB:$qBChatDialog")
                    val optionalMsgTxt = "${getString(R.string.member_added, strUsersName)}".toString()
                    joinGroupAndSendMessage(qBChatDialog, optionalMsgTxt)
                }

                override fun onError(exception: QBResponseException?) {
                    Log.e("GroupDetailAct", "Member removed from QB error:$exception")
                }

            })
        }
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle
        runOnUiThread(object : Runnable {
            override fun run() {
                inviteNotificationDialog(this@AddParticipantsActivity, mPresenter as BaseMvpPresenterImpl<*>,
                        bundleNotification)
            }
        })
    }

    /**
     * Follows the same pattern for family responses, storing the bundle and then showing
     * familyNotificationDialog on the UI thread.
     */
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")
        bundleNotification = familyRespondNotification.bundle
        runOnUiThread(object: Runnable {
            override fun run() {
                familyNotificationDialog(this@AddParticipantsActivity, mPresenter as BaseMvpPresenterImpl<*>,
                        bundleNotification)
            }
        })
    }


}
