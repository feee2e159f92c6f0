/*
 * Shows the signed-in user's QuickBlox chat dialogs and opens, creates or refreshes them. On start
 * it makes sure a chat identity exists: with a stored qbId it logs in and loads dialogs, otherwise
 * it first asks the presenter for the QuickBlox details. Loaded dialogs go into the QbDialogHolder
 * singleton, and every refresh rebuilds the ChatListAdapter from that holder. Results from
 * SelectFriendStartChatActivity either reuse a cached dialog or create one through ChatHelper.
 * Message listeners are attached on each load and removed in onDestroy, while the event bus is
 * registered only between onStart and onStop.
 */
package com.norvezo.wya.main.chat

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.Task
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBIncomingMessagesManager
import com.quickblox.chat.QBSystemMessagesManager
import com.quickblox.chat.exception.QBChatException
import com.quickblox.chat.listeners.QBChatDialogMessageListener
import com.quickblox.chat.listeners.QBSystemMessageListener
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.messages.services.SubscribeService
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.enum_.ChatType
import com.norvezo.wya.main.core.SettingsActivity
import com.norvezo.wya.main.event_bus.EventIntent
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.LocationPendingResult
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.notifications.NotificationsActivity
import com.norvezo.wya.model.GetUserStatusModel
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.QuickBloxDetailModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.UpdateDialogIdModel
import com.norvezo.wya.model.UpdateDialogIdRequest
import com.norvezo.wya.service.CallService
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.ErrorUtils
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.chat.ChatHelper
import com.norvezo.wya.utils.qb.QbChatDialogMessageListenerImp
import com.norvezo.wya.utils.qb.QbDialogHolder
import com.norvezo.wya.utils.qb.QbUsersHolder
import com.norvezo.wya.utils.qb.callback.QbEntityCallbackImpl

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_chat_dialogs.*

import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.SmackException

/**
 * Besides its own Chat.View role for presenter results, the activity is the location-settings
 * callback (onResult), the search item's expand listener and the DialogsManager callback target,
 * whose three callbacks all just rebuild the adapter.
 */
class ChatDialogsActivity : BaseActivity<Chat.View, Chat.Presenter>(), MenuItem.OnActionExpandListener, ResultCallback<LocationSettingsResult>, Chat.View, DialogsManager.ManagingDialogsCallbacks {

    private val TAG = ChatDialogsActivity::class.java.simpleName
    /**
     * Request code used for every ChatDetailActivity launch; onActivityResult reloads the dialog
     * whose id comes back in the "dialogId" extra.
     */
    private val REQUEST_DIALOG_ID_FOR_UPDATE = 165
    private var oldChatList: ArrayList<QBChatDialog>? = null
    /**
     * Defaults to a new ChatPresenter; setPresenter or setMPresenter can swap it, and every call
     * site reads it through getPresenter().
     */
    private var mPresenter: Chat.Presenter = ChatPresenter()
    var mView: Chat.View = this
    var chatListAdapter: ChatListAdapter? = null
    /**
     * Request code for SelectFriendStartChatActivity, launched from both the floating button and
     * the add_friend_chat menu item.
     */
    private var ADD_FRIEND_REQ_CODE = 101
    /**
     * Listener and manager fields are built once in onCreate so that onDestroy removes the same
     * instances that registerQbChatListeners added.
     */
    private var systemMessagesListener: ChatDialogsActivity.SystemMessagesListener? = null
    private var dialogsManager: DialogsManager? = null
    private var allDialogsMessagesListener: QBChatDialogMessageListener? = null
    private var incomingMessagesManager: QBIncomingMessagesManager? = null
    private var systemMessagesManager: QBSystemMessagesManager? = null
    /**
     * Set to true when an asynchronous result or load begins, and set back to false in each
     * success and error callback of that work.
     */
    private var isProcessingResultInProgress: Boolean = false
    /**
     * Set just before the resolution dialog starts; cleared when request code 1 returns to
     * onActivityResult or when starting the intent fails.
     */
    private var isLocationDialogShowing: Boolean = false

    /**
     * The layout must be set before anything else because the synthetic view properties used below
     * read from it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_dialogs)

        setToolbar()

        // Clearing focus keeps the inline search field from starting focused when the screen
        // opens.
        edtSearch.clearFocus()

        val layoutManager = LinearLayoutManager(this)
        rvChatList.layoutManager = layoutManager
        oldChatList = ArrayList<QBChatDialog>()
        // These must exist before any loadDialogsFromQb call, since registerQbChatListeners and
        // createDialog dereference dialogsManager with !!.
        allDialogsMessagesListener = AllDialogsMessageListener()
        systemMessagesListener = SystemMessagesListener()
        dialogsManager = DialogsManager()

        // The adapter is seeded with whatever the holder already caches, so earlier dialogs show
        // before the network load finishes.
        bindAdapter()

        var mPrefrenceHelper = PrefrenceHelper(this)

        fabStartChat.setOnClickListener {
            val newIntent = Intent(this@ChatDialogsActivity, SelectFriendStartChatActivity::class.java)
            Log.i(TAG, ",ChatType.PRIVATE:" + ChatType.PRIVATE)
            // The screen is always opened as PRIVATE; onActivityResult decides between group and
            // private handling by whether a "groupId" extra comes back.
            newIntent.putExtra("chatType", ChatType.PRIVATE as Serializable)
            startActivityForResult(newIntent, ADD_FRIEND_REQ_CODE)
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        }
        if (Utility.isNetworkAvailable(this)) {
            // A non-empty stored qbId means the QuickBlox identity is already known, so the chat
            // list can be loaded straight away.
            if (mPrefrenceHelper.getValueString("qbId").length > 0) {
                getChatList()
            } else {
                // The presenter's answer arrives in showUpdatedData(QuickBloxDetailModel), which
                // saves the ids and then continues to getChatList.
                getPresenter().loadUpdatedData(this)
            }
        } else {
            // Retry takes the same stored-id check as the branch above.
            ErrorUtils.showSnackbar(findViewById(R.id.llChat), R.string.network_connection,
                    R.string.dlg_retry, View.OnClickListener {
                if (mPrefrenceHelper.getValueString("qbId").length > 0) {
                    getChatList()
                } else {
                    getPresenter().loadUpdatedData(this@ChatDialogsActivity)
                }
            })
        }

    }

    protected fun setPresenter(mPresenter: Chat.Presenter) {
        this.mPresenter = mPresenter
    }

    protected fun getPresenter(): Chat.Presenter {
        return mPresenter
    }

    /**
     * supportActionBar!! depends on the R.id.toolbar view being in the layout. The home toolbar,
     * the add-member icon and linToolbar are hidden so that only the base toolbar with its back
     * arrow and title is visible.
     */
    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.chat))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.setText(resources.getString(R.string.lbl_chats))
        tvDone.visibility = View.GONE
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        findViewById<RelativeLayout>(R.id.rlHomeToolbar).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlBaseToolbar).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivAddMember).visibility = View.GONE
        linToolbar.visibility = View.GONE
    }


    override fun onComplete(task: Task<*>) {
        TODO("not implemented")
    }

    /**
     * SUCCESS posts an EventIntent with isLocationUpdate set so subscribers can start location
     * updates. RESOLUTION_REQUIRED opens the system dialog, whose answer returns to
     * onActivityResult with request code 1. SETTINGS_CHANGE_UNAVAILABLE and any other status are
     * only logged.
     */
    override fun onResult(locationSettingsResult: LocationSettingsResult) {
        val status = locationSettingsResult.status
        Log.i(TAG, "onResult")
        when (status.statusCode) {
            LocationSettingsStatusCodes.SUCCESS -> {
                Log.i(TAG, "All location settings are satisfied.")
                val intent = EventIntent()
                intent.isLocationUpdate = true
                eventBus!!.post(intent)
            }
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" + "upgrade location settings ")

                try {
                    // Only one resolution dialog is shown at a time
                    if (!isLocationDialogShowing) {
                        isLocationDialogShowing = true
                        // Request code 1 must match the check at the top of onActivityResult,
                        // which clears isLocationDialogShowing.
                        status.startResolutionForResult(this, 1)
                    }
                } catch (e: IntentSender.SendIntentException) {
                    isLocationDialogShowing = false
                    Log.i(TAG, "PendingIntent unable to execute request.")
                }

            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
        }
    }

    /**
     * The holder's values are copied into a new ArrayList, so the adapter works on its own list.
     * It is replaced through updateList whenever the holder changes.
     */
    private fun bindAdapter() {
        val chatList = ArrayList(QbDialogHolder.getInstance()!!.dialogs.values)
        chatListAdapter = ChatListAdapter(chatList, object : ChatListAdapter.OnItemListener {
            override fun onItemLongClick(actionModeCallbacks: ActionMode.Callback) {
                startSupportActionMode(actionModeCallbacks)
            }

            override fun onItemChecked(selectedDialog: QBChatDialog, position: Int) {

                // The dialog's users are fetched before navigation because ChatDetailActivity
                // receives them as "qb_user_list". If the fetch fails, only a log line is written
                // and no screen opens.
                ChatHelper.getInstance()!!.getUsersFromDialog(selectedDialog, object : QBEntityCallback<java.util.ArrayList<QBUser>> {
                    override fun onSuccess(qbUsers: java.util.ArrayList<QBUser>, bundle: Bundle) {
                        Log.e(TAG, "getUsersFromDialog onSuccess")
                        val newIntent = Intent(this@ChatDialogsActivity, ChatDetailActivity::class.java)
                        newIntent.putExtra("dialogId", selectedDialog as Serializable)
                        newIntent.putExtra("qb_user_list", qbUsers as Serializable)
                        startActivityForResult(newIntent, REQUEST_DIALOG_ID_FOR_UPDATE)
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                    }

                    override fun onError(e: QBResponseException) {
                        Log.e(TAG, "getUsersFromDialog onError" + e.printStackTrace())
                    }

                })

            }

            override fun onDialogsUpdated(mChatList: ArrayList<QBChatDialog>) {
                // Returns early when the layout has no tvNoData view, so the visibility calls
                // below never run on null.
                if (findViewById<TextView>(R.id.tvNoData) == null) {
                    return
                }

                // For example, a filtered list with 0 dialogs shows the empty label, and a list
                // with 3 hides it.
                if (mChatList.size > 0) {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                }
            }

            override fun onDialogDeleted() {
                // Rebuilds from the holder's chatDialogs map, while the other refresh paths in
                // this class read its dialogs map.
                chatListAdapter!!.updateList(ArrayList(QbDialogHolder.getInstance()!!.chatDialogs.values))
            }

        })

        rvChatList.adapter = chatListAdapter
    }

    /**
     * Callers show the progress dialog before calling this. On success a system message about the
     * new dialog goes out through DialogsManager. A group dialog then has its id saved on the
     * server and is joined, and the progress is dismissed in the join callbacks. A private dialog
     * opens ChatDetailActivity right away. On error the progress is dismissed and the message is
     * shown.
     */
    private fun createDialog(selectedUsers: java.util.ArrayList<QBUser>, chatType: ChatType, group: GroupDetailModel.Group?) {
        ChatHelper.getInstance()!!.createDialogWithSelectedUsers(selectedUsers, chatType, group, object : QBEntityCallback<QBChatDialog> {
            override fun onSuccess(dialog: QBChatDialog, args: Bundle) {
                isProcessingResultInProgress = false
                // Uses the systemMessagesManager captured by the last registerQbChatListeners
                // call.
                dialogsManager!!.sendSystemMessageAboutCreatingDialog(systemMessagesManager, dialog)

                if (chatType == ChatType.GROUP) {
                    // Sends the new QuickBlox dialog id together with the group's _id; a null
                    // group sends a null _id.
                    updateDialogIdToGroup(dialog.dialogId, group?._id)
                    joinGroupAndSendMessage(dialog, selectedUsers)
                }else{
                    var newIntent = Intent(this@ChatDialogsActivity, ChatDetailActivity::class.java)
                    newIntent.putExtra("dialogId", dialog as Serializable)
                    startActivityForResult(newIntent, REQUEST_DIALOG_ID_FOR_UPDATE)
                    ProgressUtil.dismiss()
                }

            }

            override fun onError(e: QBResponseException) {

                isProcessingResultInProgress = false
                ProgressUtil.dismiss()
                showShortSnackBar(e.message.toString())
            }
        })
    }

    /**
     * The presenter's reply arrives in showUpdatedData(UpdateDialogIdModel), which takes no action
     * on it.
     */
    private fun updateDialogIdToGroup(dialogId: String, _id: String?) {
        val request = UpdateDialogIdRequest(dialogId, _id)
        getPresenter().loadUpdatedData(this, request)
    }

    /**
     * Request code 1 is the location resolution, and its flag is cleared whatever the result. Only
     * RESULT_OK with data is handled further: ADD_FRIEND_REQ_CODE branches on "groupId", and
     * REQUEST_DIALOG_ID_FOR_UPDATE refetches the returned dialog. Anything else, such as backing
     * out of ChatDetailActivity with RESULT_CANCELED, only rebuilds the adapter from the holder.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult:")
        if (requestCode == 1) {
            isLocationDialogShowing = false
        }
        if (resultCode == RESULT_OK && data != null) {
            isProcessingResultInProgress = true

            if (requestCode == ADD_FRIEND_REQ_CODE) {
                // A returned "groupId" means a group was picked; without it the data is read as a
                // private user list.
                if (data!!.getStringExtra("groupId") != null) {
                    onGroupChatStart(data)
                } else {
                    onPrivateChatStart(data)
                }
            } else if (requestCode == REQUEST_DIALOG_ID_FOR_UPDATE) {
                val dialogId = data.getStringExtra("dialogId")
                loadUpdatedDialog(dialogId)
            }


        } else {
            updateDialogsAdapter()
        }

    }

    /**
     * First looks for the group's QuickBlox dialog in the holder, passing "" when no "qbDialogId"
     * came back. A cached dialog opens directly. Otherwise the group details are requested by _id,
     * and showUpdatedData(GroupDetailModel) creates the dialog. Offline, only a snackbar is shown.
     */
    private fun onGroupChatStart(data: Intent?) {
        val _id = data?.getStringExtra("groupId")
        val qbDialogId = data?.getStringExtra("qbDialogId")
        val dialog = QbDialogHolder.getInstance()!!.getChatDialogById(qbDialogId ?: "")
        if (dialog != null) {

            isProcessingResultInProgress = false
            var newIntent = Intent(this@ChatDialogsActivity, ChatDetailActivity::class.java)
            newIntent.putExtra("dialogId", dialog as Serializable)
            startActivityForResult(newIntent, REQUEST_DIALOG_ID_FOR_UPDATE)


        } else {
            if (Utility.isNetworkAvailable(this)) {
                ProgressUtil.show(this, R.string.create_chat)
                // The progress shown above is dismissed later in createDialog's error path or in
                // joinGroupAndSendMessage's callbacks.
                getPresenter().loadUpdatedData(this, _id!!)
            } else {
                val message = getString(R.string.network_connection)
                showSnackbar(message)
            }


        }


    }

    /**
     * Builds the announcement from the full name of the user matching the dialog's userId,
     * followed by each selected user's full name. For example, owner "Ann" with selected "Bo" and
     * "Cy" gives "Ann, Bo, Cy", which is formatted into R.string.member_added. The dialog is bound
     * to the chat service with initForChat before joining. After a successful join the message is
     * sent and the detail screen opens.
     */
    private fun joinGroupAndSendMessage(chatDialog: QBChatDialog?, selectedUsers: java.util.ArrayList<QBUser>) {

        var msg = QbUsersHolder.getInstance()!!.getUserById(chatDialog?.userId!!)!!.fullName
        for (i in selectedUsers) {
            msg += ", " + i.fullName
        }

        val message = getString(R.string.member_added, msg);
        chatDialog!!.initForChat(QBChatService.getInstance())

        ChatHelper.getInstance()!!.join(chatDialog, object : QBEntityCallback<Void?> {
            override fun onSuccess(result: Void?, bundle: Bundle?) {
                sendChatMessage(message, chatDialog)
                edtSearch.setText("")

                val newIntent = Intent(this@ChatDialogsActivity, ChatDetailActivity::class.java)
                newIntent.putExtra("dialogId", chatDialog as Serializable)
                startActivityForResult(newIntent, REQUEST_DIALOG_ID_FOR_UPDATE)
                ProgressUtil.dismiss()
            }

            override fun onError(e: QBResponseException) {
                // Both the inline progress bar and the progress dialog are hidden so the screen
                // does not stay blocked after a failed join.
                progressBar.visibility = View.GONE
                ProgressUtil.dismiss()
                showShortSnackBar(e.message.toString())
                Log.i(TAG, "Error: Group joined chat message:" + e.toString())
            }
        })
    }

    /**
     * The message is saved to history and is markable. Its dateSent is in seconds:
     * 1,700,000,000,123 ms from the clock becomes 1,700,000,000. A NotConnectedException is only
     * logged, so the message is dropped without a retry.
     */
    private fun sendChatMessage(text: String, qbChatDialog: QBChatDialog?) {

        val chatMessage = QBChatMessage()
        chatMessage.body = text
        chatMessage.setProperty("save_to_history", "1")
        chatMessage.dateSent = System.currentTimeMillis() / 1000
        chatMessage.setProperty("notification_type", "2")
        chatMessage.setMarkable(true)
        try {
            qbChatDialog!!.sendMessage(chatMessage)
        } catch (e: SmackException.NotConnectedException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Works on a copy so the caller's list keeps the current user. Only a selection with exactly
     * one other user can match. For example, [me, Bob] becomes [Bob] and is checked in the holder,
     * while [Bob, Carol] returns false. Without a current user the result is false. The removal
     * relies on QBUser equality with ChatHelper's current user.
     */
    private fun isPrivateDialogExist(allSelectedUsers: ArrayList<QBUser>): Boolean {
        var isExist = false
        if (ChatHelper.getInstance()!!.currentUser != null) {
            val selectedUsers = ArrayList<QBUser>()
            selectedUsers.addAll(allSelectedUsers)
            selectedUsers.remove(ChatHelper.getInstance()!!.currentUser)
            if (selectedUsers.size == 1) {
                isExist = QbDialogHolder.getInstance()!!.hasPrivateDialogWithUser(selectedUsers!![0])
            }
        }

        return isExist
    }

    /**
     * Does nothing when no "qb_user_list" extra came back.
     */
    private fun onPrivateChatStart(data: Intent?) {
        if (data!!.getSerializableExtra("qb_user_list") != null) {
            val selectedUsers = data.getSerializableExtra("qb_user_list") as ArrayList<QBUser>

            if (isPrivateDialogExist(selectedUsers)) {

                // Here the caller's list is changed in place so that index 0 is the single other
                // user found by isPrivateDialogExist.
                selectedUsers.remove(ChatHelper.getInstance()!!.currentUser)

                val existingPrivateDialog = QbDialogHolder.getInstance()!!.getPrivateDialogWithUser(selectedUsers!![0])

                isProcessingResultInProgress = false
                val newIntent = Intent(this, ChatDetailActivity::class.java)
                newIntent.putExtra("dialogId", existingPrivateDialog as Serializable)
                startActivityForResult(newIntent, REQUEST_DIALOG_ID_FOR_UPDATE)

            } else {
                // With no matching dialog, the full returned list is passed to createDialog, which
                // dismisses this progress in its callbacks.
                ProgressUtil.show(this, R.string.create_chat)
                createDialog(selectedUsers, ChatType.PRIVATE, null)
            }
        }
    }

    /**
     * When the chat is already logged in, dialogs load silently if the holder already has some,
     * and otherwise with the spinner. Every load clears the holder first. When logged out, the
     * user is fetched by the stored numeric qbId and logged in, and then the same load runs. A
     * login error still subscribes to pushes and loads dialogs. A getUser error offers a retry
     * when offline or when the message contains the bad-timestamp text; other errors only hide the
     * spinner.
     */
    private fun getChatList() {
        val mPrefrenceHelper = PrefrenceHelper(this)
        Log.e(TAG, "getChatList isLogged:" + ChatHelper.getInstance()!!.isLogged())

        if (ChatHelper.getInstance()!!.isLogged()) {
            if (QbDialogHolder.getInstance()!!.dialogs.isNotEmpty()) {
                loadDialogsFromQb(true, true, QBRequestGetBuilder())

            } else {
                loadDialogsFromQb(false, true, QBRequestGetBuilder())
            }
        } else {
            if (mPrefrenceHelper.getValueString("qbId").length > 0) {
                // The stored qbId must be numeric, because toInt throws NumberFormatException
                // otherwise.
                QBUsers.getUser(mPrefrenceHelper.getValueString("qbId").toInt()).performAsync(object : QBEntityCallback<QBUser> {
                    override fun onSuccess(user: QBUser, params: Bundle) {

                        Log.e(TAG, "getUser: onSuccess:" + user.toString())
                        // Login uses this fetched user with its password set from
                        // Constant.userPassword.
                        user.password = Constant.userPassword
                        ChatHelper.getInstance()!!.login(user, object : QBEntityCallback<Void> {
                            override fun onSuccess(result: Void?, bundle: Bundle?) {
                                // Push subscription is requested after login on both the success
                                // and the error path.
                                SubscribeService.subscribeToPushes(this@ChatDialogsActivity, true)

                                if (QbDialogHolder.getInstance()!!.dialogs.isNotEmpty()) {

                                    loadDialogsFromQb(true, true, QBRequestGetBuilder())
                                } else {
                                    loadDialogsFromQb(false, true, QBRequestGetBuilder())
                                }

                            }

                            override fun onError(error: QBResponseException?) {
                                Log.e(TAG, "Login onError" + error!!.printStackTrace())
                                SubscribeService.subscribeToPushes(this@ChatDialogsActivity, true)

                                if (QbDialogHolder.getInstance()!!.dialogs.isNotEmpty()) {
                                    loadDialogsFromQb(true, true, QBRequestGetBuilder())

                                } else {
                                    loadDialogsFromQb(false, true, QBRequestGetBuilder())
                                }
                                if (findViewById<ProgressBar>(R.id.pbChatDialogs) != null) {
                                    findViewById<ProgressBar>(R.id.pbChatDialogs).visibility = View.GONE
                                }
                            }
                        })
                    }

                    override fun onError(errors: QBResponseException) {
                        Log.i(TAG, "getUser onError:" + errors.toString())
                        if (findViewById<ProgressBar>(R.id.pbChatDialogs) != null) {
                            findViewById<ProgressBar>(R.id.pbChatDialogs).visibility = View.GONE
                        }
                        if (!Utility.isNetworkAvailable(this@ChatDialogsActivity)) {
                            ErrorUtils.showSnackbar(findViewById(R.id.llChat), R.string.network_connection,
                                    R.string.dlg_retry, View.OnClickListener {
                                getChatList()
                            })
                        } else if (errors.message!!.contains(getString(R.string.bad_timestamp))) {
                            ErrorUtils.showSnackbar(findViewById(R.id.llChat), R.string.please_check_device_date_time,
                                    R.string.dlg_retry, View.OnClickListener {
                                findViewById<ProgressBar>(R.id.pbChatDialogs).visibility = View.VISIBLE
                                getChatList()
                            })
                        }
                    }
                })

            }
        }


    }

    /**
     * First, a pending "chat" notification is handled, and the message listeners are registered
     * again for the current chat service managers. The spinner shows only when silentUpdate is
     * false. On success, clearDialogHolder empties the holder before the fetched dialogs are
     * added, so dialogs missing from the response disappear from the list. The adapter is then
     * rebuilt.
     */
    private fun loadDialogsFromQb(silentUpdate: Boolean, clearDialogHolder: Boolean, requestBuilder: QBRequestGetBuilder) {
        navigateToChatDetail()

        registerQbChatListeners()

        isProcessingResultInProgress = true

        if (!silentUpdate) {
            if (findViewById<ProgressBar>(R.id.pbChatDialogs) != null) {
                findViewById<ProgressBar>(R.id.pbChatDialogs).visibility = View.VISIBLE
            }
        }

        ChatHelper.getInstance()!!.getDialogs(requestBuilder, object : QBEntityCallback<java.util.ArrayList<QBChatDialog>> {
            override fun onSuccess(dialogs: java.util.ArrayList<QBChatDialog>, bundle: Bundle) {
                isProcessingResultInProgress = false
                if (findViewById<ProgressBar>(R.id.pbChatDialogs) != null) {
                    findViewById<ProgressBar>(R.id.pbChatDialogs).visibility = View.GONE
                }
                if (clearDialogHolder) {
                    QbDialogHolder.getInstance()!!.clear()
                }

                QbDialogHolder.getInstance()!!.addDialogs(dialogs)
                updateDialogsAdapter()
            }

            override fun onError(e: QBResponseException) {
                isProcessingResultInProgress = false
                if (findViewById<ProgressBar>(R.id.pbChatDialogs) != null) {
                    findViewById<ProgressBar>(R.id.pbChatDialogs).visibility = View.GONE
                }

                // On 422 the chat session is logged out and the list is loaded again
                if (e.httpStatusCode == 422) {
                    QBChatService.getInstance().logout(object : QBEntityCallback<Void> {
                        override fun onSuccess(result: Void?, bundle: Bundle?) {
                            getChatList()
                        }

                        override fun onError(error: QBResponseException?) {
                            showShortSnackBar(error?.message.toString())
                        }

                    })

                }
            }
        })
    }

    /**
     * A full reload with no spinner that replaces the holder's contents.
     */
    private fun updateDialogsList() {
        loadDialogsFromQb(true, true, QBRequestGetBuilder())
    }

    /**
     * EventBus throws if a subscriber registers twice, so registration happens only when it is not
     * already in place.
     */
    override fun onStart() {
        Log.i(TAG, "onStart is event bus registered:" + eventBus!!.isRegistered(this))
        if (!eventBus!!.isRegistered(this)) {
            eventBus!!.register(this)
            Log.i(TAG, "onStart event bus registered!!")
        }
        super.onStart()
    }

    /**
     * Unregistering here means invite and location events posted while the screen is stopped are
     * not delivered to it.
     */
    override fun onStop() {
        eventBus!!.unregister(this)
        Log.i(TAG, "onStop event bus unregistered!")
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The chat service outlives this screen, so the listeners registerQbChatListeners added go with it.
        incomingMessagesManager?.removeDialogMessageListrener(allDialogsMessagesListener)
        systemMessagesManager?.removeSystemMessageListener(systemMessagesListener)
    }

    /**
     * One subscriber receives every posted object and dispatches on its type; other types are
     * ignored. The invite and family-response dialogs are shown through runOnUiThread because the
     * event may arrive on the posting thread. Each stores its bundle in bundleNotification first.
     */
    @Subscribe
    fun onEvent(`object`: Any) {
        Log.i(TAG, "onEvent")

        if (`object` is SendInviteNotification) {

            bundleNotification = `object`.bundle
            runOnUiThread(Runnable {
                inviteNotificationDialog(this, getPresenter() as BaseMvpPresenterImpl<*>, bundleNotification)
            })

        } else if (`object` is LocationPendingResult) {
            Log.i(TAG, "onEvent LocationPendingResult")
            try {
                // Makes this activity the callback, so the settings check ends in onResult.
                // setResultCallback can throw IllegalStateException, which is only printed.
                `object`.result.setResultCallback(this)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        } else if (`object` is FamilyRespondNotification) {
            bundleNotification = `object`.bundle
            runOnUiThread(Runnable {
                familyNotificationDialog(this, getPresenter() as BaseMvpPresenterImpl<*>, bundleNotification)
            })
        }

    }

    /**
     * The managers come from the QBChatService singleton. If either one is null, no listener is
     * added to it, and the field keeps that null value for onDestroy. The stored listener
     * instances are preferred so that onDestroy can remove them. The activity is also added as
     * DialogsManager's callback listener on each call.
     */
    private fun registerQbChatListeners() {
        incomingMessagesManager = QBChatService.getInstance().incomingMessagesManager
        systemMessagesManager = QBChatService.getInstance().systemMessagesManager
        Log.i(TAG, "registerQbChatListeners systemMessagesManager:" + systemMessagesManager)

        if (incomingMessagesManager != null) {
            incomingMessagesManager!!.addDialogMessageListener(
                    if (allDialogsMessagesListener != null)
                        allDialogsMessagesListener!!
                    else
                        AllDialogsMessageListener())
        }


        if (systemMessagesManager != null) {
            systemMessagesManager!!.addSystemMessageListener(
                    if (systemMessagesListener != null)
                        systemMessagesListener
                    else
                        SystemMessagesListener())
        }

        dialogsManager!!.addManagingDialogsCallbackListener(this)
    }

    /**
     * Fetches one dialog by id and adds it to the holder before the list is rebuilt; an error only
     * clears the processing flag.
     */
    private fun loadUpdatedDialog(dialogId: String) {
        ChatHelper.getInstance()!!.getDialogById(dialogId, object : QbEntityCallbackImpl<QBChatDialog>() {
            override fun onSuccess(result: QBChatDialog, bundle: Bundle) {
                isProcessingResultInProgress = false

                QbDialogHolder.getInstance()!!.addDialog(result)
                updateDialogsAdapter()
            }

            override fun onError(e: QBResponseException) {

                isProcessingResultInProgress = false
            }
        })
    }

    /**
     * The adapter always gets a fresh copy of the holder's dialogs map values, so the holder is
     * the single source for the list.
     */
    private fun updateDialogsAdapter() {
        Log.i(TAG, "updateDialogsAdapter mChatListFiltered:" + chatListAdapter!!.getMChatListFiltered().toString())
        Log.i(TAG, "updateDialogsAdapter mChatList:" + chatListAdapter!!.getMChatList().toString())
        val dialogs = ArrayList(QbDialogHolder.getInstance()!!.dialogs.values)
        Log.i(TAG, "updateDialogsAdapter mChatListFiltered:" + dialogs)
        chatListAdapter!!.updateList(dialogs)

    }

    private fun navigateToChatDetail() {
        // Runs only when the launching intent carries notificationType "chat". Removing that extra
        // before navigating keeps later loads from opening the same dialog again.
        if (intent.extras != null && intent.extras!!.getString("notificationType", "") == "chat") {
            val dialogHolder = QbDialogHolder.getInstance()
            val dialog: QBChatDialog? = dialogHolder!!.getChatDialogById(intent.extras!!.getString("dialog_id") ?: "")
            intent.removeExtra("notificationType")

            // A cached dialog is used if present; otherwise it is fetched by "dialog_id", and the
            // detail screen opens once the fetch succeeds.
            if (dialog != null) {
                val newIntent = Intent(this, ChatDetailActivity::class.java)
                newIntent.putExtra("dialogId", dialog as Serializable)
                startActivityForResult(newIntent, REQUEST_DIALOG_ID_FOR_UPDATE)
            } else {
                ChatHelper.getInstance()!!.getDialogById(intent.extras!!.getString("dialog_id"),
                        object : QbEntityCallbackImpl<QBChatDialog>() {
                            override fun onSuccess(result: QBChatDialog, bundle: Bundle) {
                                val newIntent = Intent(this@ChatDialogsActivity, ChatDetailActivity::class.java)
                                newIntent.putExtra("dialogId", result as Serializable)
                                startActivityForResult(newIntent, REQUEST_DIALOG_ID_FOR_UPDATE)
                            }


                        })
            }


        }
    }


    /**
     * Reads the stored qbId and qbLogin, so showUpdatedData saves them before calling this.
     * createPendingResult routes CallService's reply to onActivityResult with request code 1002.
     */
    private fun startLoginService() {
        val qbUser = QBUser()
        val mPrefrenceHelper = PrefrenceHelper(this)
        qbUser.id = mPrefrenceHelper.getValueString("qbId").toInt()
        qbUser.login = mPrefrenceHelper.getValueString("qbLogin")
        qbUser.password = Constant.userPassword
        CallService.start(this, qbUser, createPendingResult(1002, Intent(this, CallService::class.java), 0))
    }

    /**
     * Two inputs drive the same adapter filter: the SearchView in the chat_menu item and the
     * inline edtSearch field. The SearchView listeners return false, so SearchView keeps its
     * default handling. The inline field also applies the filter when the keyboard's search action
     * is pressed.
     */
    private fun initSearchView(menu: Menu?) {
        menuInflater.inflate(R.menu.chat_menu, menu)
        val searchItem = menu!!.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        val editText = searchView.findViewById<EditText>(android.support.v7.appcompat.R.id.search_src_text)
        editText.setTextColor(ContextCompat.getColor(this, R.color.black))
        editText.setHintTextColor(ContextCompat.getColor(this, R.color.grey_text))
        searchView.setQueryHint(getString(R.string.hint_search_chat))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                chatListAdapter!!.filter.filter(query)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                Utility.hideKeyboard(this@ChatDialogsActivity)
                return false
            }
        })
        searchItem.setOnActionExpandListener(this)
        edtSearch.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                chatListAdapter!!.filter.filter(s.toString())

            }

        })

        edtSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search IME action is consumed, which applies the current text once more
                // and hides the keyboard; other actions return false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    chatListAdapter!!.filter.filter(edtSearch.text.toString())
                    Utility.hideKeyboard(this@ChatDialogsActivity)
                    return true
                }
                return false
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Clearing first keeps repeated menu creation from inflating chat_menu items a second
        // time.
        menu.clear()
        initSearchView(menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    /**
     * Returning true lets the search item expand; the collapse handler also returns true so it can
     * close again.
     */
    override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
        return true
    }


    /**
     * The cast throws ClassCastException if the presenter is not a Chat.Presenter.
     */
    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        setPresenter(presenter as Chat.Presenter)
    }

    override fun showMessage(msg: String) {
        Log.i(TAG, msg)
    }

    override fun error(message: String?) {

    }

    override fun getSnackbarAnchorView(): View? {
        TODO("not implemented")
    }

    override fun getMPresenter(): BaseMvpPresenter<*> {
        return getPresenter()
    }


    /**
     * Saves the QuickBlox login and id first, because getUserByLogin, startLoginService and
     * getChatList read them from preferences. A null qbId means only the login is known, so the
     * user is looked up by login to get the id. Otherwise the call service starts and the chat
     * list loads.
     */
    override fun showUpdatedData(quickBloxDetailModel: QuickBloxDetailModel) {
        val mPrefrenceHelper = PrefrenceHelper(this)
        Log.i(TAG, "quickBloxDetailModel:" + quickBloxDetailModel.toString())
        mPrefrenceHelper?.setValueString("qbLogin", quickBloxDetailModel.qbDetail!!.qbLogin)
        mPrefrenceHelper?.setValueString("qbId", quickBloxDetailModel.qbDetail!!.qbId)

        if (quickBloxDetailModel.qbDetail!!.qbId == null) {
            getUserByLogin(quickBloxDetailModel.qbDetail!!.qbLogin!!)
        } else {
            startLoginService()
            getChatList()
        }
    }

    /**
     * Members of every returned group are turned into QBUsers with a numeric qbId, name and email.
     * group ends up as the last group in the list; with an empty list it stays a blank Group() and
     * no users are added. createDialog is called with GROUP either way.
     */
    override fun showUpdatedData(groupDetailModel: GroupDetailModel) {

        var selectedUsers = ArrayList<QBUser>()
        var group = GroupDetailModel.Group()
        for (groupItem in groupDetailModel.groups!!) {
            group = groupItem
            for (member in group.members!!) {
                var user = QBUser()
                user.id = member.qbId!!.toInt()
                user.fullName = member.name
                user.login = member.email
                selectedUsers.add(user)
            }
        }
        createDialog(selectedUsers, ChatType.GROUP, group)
    }

    /**
     * On success the found login and id are stored, so the getChatList call that follows finds a
     * non-empty qbId and logs in. On error the spinner is hidden and the message is shown.
     */
    private fun getUserByLogin(qbLogin: String) {
        QBUsers.getUserByLogin(qbLogin).performAsync(object : QBEntityCallback<QBUser> {
            override fun onSuccess(qBUser: QBUser?, bundle: Bundle?) {
                val mPrefrenceHelper = PrefrenceHelper(this@ChatDialogsActivity)
                Log.i(TAG, "getUserByLogin response:" + qBUser)

                mPrefrenceHelper?.setValueString("qbLogin", qBUser!!.login)
                mPrefrenceHelper?.setValueString("qbId", qBUser!!.id.toString())
                getChatList()

            }

            override fun onError(error: QBResponseException?) {
                findViewById<ProgressBar>(R.id.pbChatDialogs).visibility = View.GONE
                showShortSnackBar(error!!.message!!)
            }
        })
    }

    override fun showUpdatedData(updateDialogIdModel: UpdateDialogIdModel) {

    }

    override fun showUpdatedData(getUserStatusModel: GetUserStatusModel) {

    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The back arrow reverses the screen animation. add_friend_chat opens the same picker as
        // the floating button. Settings and notifications open as plain screens, and any other
        // item returns false.
        val id = item!!.itemId
        when (id) {
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }

            R.id.add_friend_chat -> {
                val newIntent = Intent(this@ChatDialogsActivity, SelectFriendStartChatActivity::class.java)
                Log.i(TAG, ",ChatType.PRIVATE:" + ChatType.PRIVATE)
                newIntent.putExtra("chatType", ChatType.PRIVATE as Serializable)
                startActivityForResult(newIntent, ADD_FRIEND_REQ_CODE)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                return true
            }

            R.id.action_settings -> {
                startActivity(Intent(this@ChatDialogsActivity, SettingsActivity::class.java))
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                return true
            }
            R.id.action_notifications -> {
                startActivity(Intent(this@ChatDialogsActivity, NotificationsActivity::class.java))
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                return true
            }

            else -> return false
        }

    }

    /**
     * Messages whose senderId differs from the current user's id are passed to DialogsManager; the
     * user's own messages are skipped.
     */
    private inner class AllDialogsMessageListener : QbChatDialogMessageListenerImp() {

        override fun processMessage(dialogId: String, qbChatMessage: QBChatMessage, senderId: Int?) {
            Log.i(TAG, "processMessage:" + qbChatMessage.toString())
            if (senderId != ChatHelper.getCurrentUser().id) {
                dialogsManager!!.onGlobalMessageReceived(dialogId, qbChatMessage)
                Log.i(TAG, "onGlobalMessageReceived mChatListFiltered:" + chatListAdapter!!.getMChatListFiltered().toString())
            }
        }
    }

    /**
     * System messages go to DialogsManager, which calls back into onDialogUpdated,
     * onNewDialogLoaded or onDialogCreated here; system message errors are ignored.
     */
    private inner class SystemMessagesListener : QBSystemMessageListener {

        override fun processMessage(qbChatMessage: QBChatMessage) {
            dialogsManager!!.onSystemMessageReceived(qbChatMessage)
        }

        override fun processError(e: QBChatException, qbChatMessage: QBChatMessage) {

        }
    }

    /**
     * Each DialogsManager callback ignores its argument and simply rebuilds the adapter from the
     * holder.
     */
    override fun onDialogUpdated(chatDialog: String) {
        updateDialogsAdapter()
    }

    override fun onNewDialogLoaded(chatDialog: QBChatDialog) {
        updateDialogsAdapter()
    }

    override fun onDialogCreated(chatDialog: QBChatDialog) {
        updateDialogsAdapter()
    }


}
