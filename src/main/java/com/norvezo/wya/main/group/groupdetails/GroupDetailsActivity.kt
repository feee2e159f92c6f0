/*
 * Runs the screen that shows one group: on every resume it asks the presenter for the group's
 * details, then fills the toolbar title, the group image and the member list from the reply. The
 * user can delete or leave the group, edit it, add members or remove a member, and each server
 * request goes through the presenter, whose results come back through the showUpdatedData
 * overloads. Changes to membership are also applied to the QuickBlox group chat dialog, and a
 * notice message is posted there. The is_admin extra decides which actions are offered and how a
 * leave result is handled. Event bus registration runs from onStart to onStop, and in that window
 * notification events open dialogs on this screen.
 */
package com.norvezo.wya.main.group.groupdetails

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.Task
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.request.QBDialogRequestBuilder
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.R
import com.norvezo.wya.adapters.GroupMembersListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.events.createevent.addparticipants.AddParticipantsActivity
import com.norvezo.wya.main.group.creategroup.CreateGroupActivity
import com.norvezo.wya.main.user_profile.UserProfileActivity
import com.norvezo.wya.model.DeleteGroupModel
import com.norvezo.wya.model.DeleteGroupRequest
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.LeaveGroupModel
import com.norvezo.wya.model.LeaveGroupRequest
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.chat.ChatHelper
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_group_details.*
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.SmackException

/*group details*/
class GroupDetailsActivity : BaseActivity<GroupDetails.View, GroupDetails.Presenter>(), View.OnClickListener,
    GroupMembersListAdapter.OnClickListener, GroupDetails.View {

    /**
     * REMOVE has two uses: the confirmation dialog uses it to delete the whole group, and the
     * QuickBlox update uses it to drop another member. LEAVE is always the current user leaving.
     */
    enum class GroupActionType { LEAVE, REMOVE }

    /**
     * Read once from the intent. It sets the bottom label, the edit and add icons, the adapter's
     * admin flag, and the branch taken in showUpdatedData(LeaveGroupModel).
     */
    private var isAdmin: Boolean = false
    /**
     * Assigned only in showUpdatedData(GroupDetailModel), and only when the reply holds at least
     * one group.
     */
    private lateinit var memberListAdapter: GroupMembersListAdapter
    private var groupName: String = ""
    private var groupId: String = ""
    /**
     * Stays empty until a group details load succeeds. QuickBlox updates and the add-members
     * screen use whatever value the last load set.
     */
    private var dialogId: String = ""
    private var groupImage: String = ""
    /**
     * Rebuilt from the member list on each load and handed to AddParticipantsActivity.
     */
    private var addedMemberList: ArrayList<FriendList> = ArrayList()
    private var memberList: ArrayList<GroupDetailModel.Member> = ArrayList()
    private var removedMemberId: String = ""

    private var mPresenter: GroupDetails.Presenter = GroupDetailsPresenter()

    override fun getMPresenter() = mPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_details)

        // This must be read before setToolbar runs, because setToolbar uses it to decide whether
        // the add-member icon is shown.
        isAdmin = intent.getBooleanExtra("is_admin", false)
        groupId = intent.getStringExtra("group_id")
        groupName = intent.getStringExtra("group_name")

        setToolbar()
        setListeners()

        // The label text set here is compared again in onClick to pick delete or leave, so these
        // strings also drive which action runs.
        if (isAdmin) {
            tvDeleteGroup.text = resources.getString(R.string.lbl_delete_group)
            ivEdit.visibility = View.VISIBLE
        } else {
            tvDeleteGroup.text = resources.getString(R.string.lbl_leave_group)
            ivEdit.visibility = View.GONE
        }
    }

    /**
     * Nothing is sent until the user taps Yes. Cancel only closes the dialog.
     */
    private fun dialogLeaveAndDeleteGroup(actionType: GroupActionType) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(getString(if (actionType == GroupActionType.REMOVE) R.string.delete_group else R.string.leave_group))
        builder.setTitle(getString(R.string.app_name))
        builder.setPositiveButton(getString(R.string.lbl_yes), { dialog, which ->
            if (actionType == GroupActionType.REMOVE) {
                requestDeleteGroup()
            } else {
                requestLeaveGroup()
            }
        })

        builder.setNegativeButton(getString(R.string.btn_cancel), { dialog, which ->
            dialog.dismiss()
        })
        builder.create().show()
    }

    /**
     * Called from onResume, and again after an admin removes a member. The progress indicator
     * shows until the reply reaches showUpdatedData. When offline, only a snackbar appears and the
     * screen keeps its old data.
     */
    private fun getGroupDetails() {
        if (Utility.isNetworkAvailable(this)) {
            ProgressUtil.show(this, R.string.loading)
            mPresenter.loadUpdatedData(this@GroupDetailsActivity, groupId)
        } else {
            (this as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    /**
     * The message is sent only when joining succeeds. The then callback runs after either success
     * or error, so a follow-up step always runs. The default callback does nothing.
     */
    private fun joinGroupAndSendMessage(qbGroupChatDialog: QBChatDialog?, message: String, then: () -> Unit = {}) {
        val chatHelper = ChatHelper.getInstance()
        chatHelper!!.join(qbGroupChatDialog!!, object : QBEntityCallback<Void> {
            override fun onSuccess(tmp: Void?, bundle: Bundle?) {
                sendChatMessage(message, qbGroupChatDialog)
                then()
            }

            override fun onError(e: QBResponseException) {
                e.printStackTrace()

                if (progressBar != null) {
                    progressBar.visibility = View.GONE
                }
                showSnackbar(getString(R.string.connection_error))
                then()
            }
        })
    }

    /**
     * Does nothing when the member has no qbId. Otherwise the qbId is parsed as an Int. REMOVE
     * uses removeUsers and LEAVE pulls the id from occupants_ids. For LEAVE the order is join,
     * send the left notice, then update. For REMOVE it is update first, then join and send the
     * removed notice when the update succeeds.
     */
    private fun leaveOrRemoveGroupFromQuickBlox(member: GroupDetailModel.Member, actionType: GroupActionType) {
        Log.i("GroupDetailAct", "member for remove:" + member.toString())
        val requestBuilder: QBDialogRequestBuilder = QBDialogRequestBuilder()
        if (member.qbId != null) {
            if (actionType == GroupActionType.REMOVE) {
                requestBuilder.removeUsers(Integer.parseInt(member.qbId!!))
            } else {
                requestBuilder.pull("occupants_ids", Integer.parseInt(member.qbId!!))
            }
            // Built only from the dialogId of the last load. An empty id is used if no load has
            // finished yet.
            val dialog = QBChatDialog(dialogId)
            Log.i("GroupDetailAct", "requestBuilder:" + requestBuilder.toString())
            // The update is wrapped in a lambda so it can either be passed to
            // joinGroupAndSendMessage as its follow-up or be called directly.
            val update = { QBRestChatService.updateGroupChatDialog(dialog, requestBuilder).performAsync(object : QBEntityCallback<QBChatDialog> {
                override fun onSuccess(dialog: QBChatDialog?, args: Bundle?) {
                    Log.e("GroupDetailAct", "Member removed from QB:" + dialog)
                    // The notice is sent only after the join succeeds, because it goes out through
                    // the group dialog. One who leaves sends it before leaving, while still a member.
                    if (actionType == GroupActionType.REMOVE) joinGroupAndSendMessage(dialog, getString(R.string.member_removed, member.name))
                }

                override fun onError(error: QBResponseException?) {
                    Log.e("GroupDetailAct", "Member removed from QB error:" + error)
                }
            }) }
            // For LEAVE the update still runs if the join fails, because joinGroupAndSendMessage
            // calls then in both callbacks. In that case no left notice is sent.
            if (actionType == GroupActionType.LEAVE) joinGroupAndSendMessage(dialog, getString(R.string.member_left, member.name), update) else update()
        }
    }

    /**
     * Only the server delete is requested here; the QuickBlox dialog is not changed. The result
     * arrives in showUpdatedData(DeleteGroupModel).
     */
    private fun requestDeleteGroup() {
        val request: DeleteGroupRequest = DeleteGroupRequest(groupId)
        if (Utility.isNetworkAvailable(this)) {
            ProgressUtil.show(this@GroupDetailsActivity, R.string.loading)
            mPresenter.deleteGroup(this@GroupDetailsActivity, request)
        } else {
            (this as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    /**
     * The server leave request and the QuickBlox leave start one after the other without waiting
     * for each other, so neither depends on the other's result.
     */
    private fun requestLeaveGroup() {
        val request: LeaveGroupRequest = LeaveGroupRequest(groupId, PrefrenceHelper(this).getValueString("user_id"))
        if (Utility.isNetworkAvailable(this)) {
            ProgressUtil.show(this@GroupDetailsActivity, R.string.loading)
            mPresenter.leaveGroup(this@GroupDetailsActivity, request)

            // The current user's qbId and name come from stored preferences, and a Member is built
            // from them so the shared QuickBlox path can be reused.
            val prefHelper = PrefrenceHelper(this)
            val member = GroupDetailModel.Member()
            member.qbId = prefHelper.getValueString("qbId")
            member.name = prefHelper.getValueString("name")
            leaveOrRemoveGroupFromQuickBlox(member, GroupActionType.LEAVE)
        } else {
            (this as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    /**
     * Builds the notice sent into the group chat. dateSent is in whole seconds, so 12345678 ms
     * becomes 12345. Only a not-connected error is caught and shown; any other exception is passed
     * on to the caller.
     */
    private fun sendChatMessage(text: String, dialog: QBChatDialog?) {
        val chatMessage = QBChatMessage()
        chatMessage.body = text
        chatMessage.setProperty("save_to_history", "1") // Save a message to history
        chatMessage.dateSent = System.currentTimeMillis() / 1000
        chatMessage.isMarkable = true
        chatMessage.setProperty("notification_type", "2")

        try {
            dialog!!.sendMessage(chatMessage)
        } catch (e: SmackException.NotConnectedException) {
            showSnackbar(getString(R.string.cant_send_a_message_you_are_not_connected_to_chat))
        }
    }

    private fun setListeners() {
        rlBottom.setOnClickListener(this)
        ivEdit.setOnClickListener(this)
        ivAddMember.setOnClickListener(this)
    }

    /**
     * The add-member icon is first made visible, and the admin check that follows sets its final
     * state, so only admins see it.
     */
    private fun setToolbar() {
        setSupportActionBar(toolbar)
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = groupName
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        tvDone.visibility = View.GONE
        ivAddMember.visibility = View.VISIBLE
        if (isAdmin) {
            ivAddMember.visibility = View.VISIBLE
        } else {
            ivAddMember.visibility = View.GONE
        }
    }

    /**
     * The toolbar back arrow closes the screen with a slide-out animation. Any other menu item is
     * reported as not handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }
            else -> return false
        }
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    /**
     * The bottom bar opens the confirmation dialog: the delete label maps to REMOVE (delete the
     * group) and any other label to LEAVE. Edit and add each build an intent, and an activity
     * starts only when one was built.
     */
    override fun onClick(view: View?) {
        view?.let {
            var intent: Intent? = null
            when (view.getId()) {
                R.id.rlBottom -> {
                    dialogLeaveAndDeleteGroup(if (tvDeleteGroup.text ==
                            resources.getString(R.string.lbl_delete_group)) GroupActionType.REMOVE else GroupActionType.LEAVE)
                }
                R.id.ivEdit -> {
                    intent = Intent(this, CreateGroupActivity::class.java)
                    intent.putExtra("isEdit", true)
                    intent.putExtra("gid", groupId)
                    intent.putExtra("name", groupName)
                    intent.putExtra("image", groupImage)
                }
                R.id.ivAddMember -> {
                    intent = Intent(this@GroupDetailsActivity, AddParticipantsActivity::class.java)
                    intent.putExtra("from", "edit_group")
                    intent.putExtra("gid", groupId)
                    intent.putExtra("dialogId", dialogId)
                    // The current members are passed so the participant screen can tell existing
                    // members from new ones.
                    intent.putExtra("addedMembers", addedMemberList as Serializable)
                }
            }

            intent?.let {
                startActivity(intent)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
        }
    }

    /**
     * Opens the profile of the tapped member by their _id.
     */
    override fun onGroupMemberItemClick(_id: String) {
        val intent: Intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("_id", _id)
        startActivity(intent)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    /**
     * Used when an admin removes another member. The member's _id must not be null. The server
     * removal and the QuickBlox removal run together. Because the user is an admin, the reply
     * triggers a reload of the group.
     */
    override fun onRemoveClick(data: GroupDetailModel.Member) {
        val request: LeaveGroupRequest = LeaveGroupRequest(groupId, data._id)

        removedMemberId = data._id!!
        if (Utility.isNetworkAvailable(this)) {
            ProgressUtil.show(this@GroupDetailsActivity, R.string.loading)
            mPresenter.leaveGroup(this@GroupDetailsActivity, request)
            leaveOrRemoveGroupFromQuickBlox(data, GroupActionType.REMOVE)
        } else {
            (this as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    override fun onComplete(p0: Task<*>) {

    }

    override fun onUnBlockFriend(data: GroupDetailModel.Member) {
    }

    /***** Shows the invite notification dialog on this screen when an invite notification event arrives
     */
    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i("GroupDetailAct", "onEvent")
        // The bundle is kept in the inherited field. The dialog is run through runOnUiThread, so
        // it is shown on the main thread even when the event arrives on another thread.
        bundleNotification = inviteNotification.bundle
        runOnUiThread((Runnable {
            inviteNotificationDialog(
                this@GroupDetailsActivity,
                mPresenter as BaseMvpPresenterImpl<*>,
                bundleNotification
            )
        }))
    }

    /***** Shows the family respond notification dialog on this screen when a family respond event arrives
     */
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")
        // Same handling as the invite event, but the family respond dialog is shown.
        bundleNotification = familyRespondNotification.bundle
        runOnUiThread((Runnable {
            familyNotificationDialog(
                this@GroupDetailsActivity,
                mPresenter as BaseMvpPresenterImpl<*>,
                bundleNotification
            )
        }))

    }

    override fun onResume() {
        super.onResume()

        // A reload on every resume means edits or additions made on the edit or add-member screens
        // show up when the user returns.
        getGroupDetails()
    }

    override fun onStart() {
        super.onStart()
        // Registration in onStart and unregistration in onStop mean events are only delivered
        // while the screen is started.
        eventBus!!.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("GroupDetailsActivity", "respondInviteModel:"+respondInviteModel.toString())
    }

    /**
     * The 1000 ms delay keeps the server's message on screen for a moment before the screen
     * closes.
     */
    override fun showUpdatedData(deleteGroupModel: DeleteGroupModel) {
        showSnackbar(deleteGroupModel.message!!)

        Handler().postDelayed(Runnable {
            onBackPressed()
        }, 1000)
    }

    /**
     * For an admin this is the result of removing a member, so the message is shown and the list
     * is reloaded. For anyone else it is their own leave, so the screen closes after 1000 ms
     * without a message.
     */
    override fun showUpdatedData(leaveGroupModel: LeaveGroupModel) {
        if (isAdmin) {
            showSnackbar(leaveGroupModel.message!!)
            getGroupDetails()
        } else {
            Handler().postDelayed(Runnable {
                onBackPressed()
            }, 1000)
        }
    }

    override fun showUpdatedData(groupDetailModel: GroupDetailModel) {
        // Only the first group in the reply is used. An empty list leaves the screen unchanged,
        // including dialogId.
        if (groupDetailModel.groups!!.size > 0) {
            groupName = groupDetailModel.groups!!.get(0).name!!
            tvToolabrTitle.text = groupName
            dialogId = groupDetailModel.groups!!.get(0).dialogId
            // A null or empty image URL, or a failed load, falls back to the default image with
            // padding and FIT_CENTER. A successful load removes the padding and fills the view.
            if (groupDetailModel.groups!!.get(0).image != null) {
                if ((groupDetailModel.groups!!.get(0).image)!!.length != 0) {
                    groupImage = groupDetailModel.groups!!.get(0).image!!
                    Picasso.with(this).load(groupDetailModel.groups!!.get(0).image)
                        .into(ivGroupImage, object : Callback {
                            override fun onSuccess() {
                                ivGroupImage.setPadding(0, 0, 0, 0)
                                ivGroupImage.alpha = 1.0f
                                ivGroupImage.scaleType = ImageView.ScaleType.FIT_XY
                            }

                            override fun onError() {
                                ivGroupImage.setImageResource(R.drawable.signup_default_image)
                                ivGroupImage.setPadding(25, 45, 25, 45)
                                ivGroupImage.scaleType = ImageView.ScaleType.FIT_CENTER
                            }
                        })
                } else {
                    ivGroupImage.setImageResource(R.drawable.signup_default_image)
                    ivGroupImage.setPadding(25, 45, 25, 45)
                    ivGroupImage.scaleType = ImageView.ScaleType.FIT_CENTER
                }
            } else {
                ivGroupImage.setImageResource(R.drawable.signup_default_image)
                ivGroupImage.setPadding(25, 45, 25, 45)
                ivGroupImage.scaleType = ImageView.ScaleType.FIT_CENTER
            }

            // The old list is cleared and then replaced by the reply's list, and a new adapter is
            // built on each load. The adapter gets isAdmin so it can offer removal.
            memberList.clear()
            memberList = groupDetailModel.groups!!.get(0).members!!
            memberListAdapter = GroupMembersListAdapter(this@GroupDetailsActivity, memberList, isAdmin, true)
            rvGroupMembers.layoutManager = LinearLayoutManager(this@GroupDetailsActivity)
            rvGroupMembers.adapter = memberListAdapter
            memberListAdapter.seClickListener(this@GroupDetailsActivity)

            //This list is useful only when edit group is done and added new members need to serialized, so previous and
            //newly added will be checked
            addedMemberList.clear()
            // Each member becomes one checked entry, so three members give entries 0 to 2. Any
            // member with a null _id or name makes this loop throw.
            for (data in 0..memberList.size - 1) {
                val friendList = FriendList()
                friendList._id = memberList.get(data)._id!!
                friendList.isChecked = true
                friendList.name = memberList.get(data).name!!
                friendList.userImage = memberList.get(data).userImage
                addedMemberList.add(friendList) //adding members into this list
            }
        }
    }

    /**
     * Shows the family response message as a short toast.
     */
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * Routes presenter messages to the snackbar.
     */
    override fun showMessage(msg: String) {
        showSnackbar(msg)
    }

    override fun error(message: String?) {

    }
}
