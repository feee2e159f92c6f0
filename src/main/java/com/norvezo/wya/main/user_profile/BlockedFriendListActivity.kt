/*
 * Shows the blocked friends in a list and lets the user unblock one. On create it sets up the
 * toolbar and, if the device is online, asks the presenter for the list;
 * showUpdatedData(BlockedFriendListModel) then fills the RecyclerView or shows the empty label.
 * Confirming an unblock stores the member in removedMember, sends a BlockFriendRequest through the
 * presenter, and starts a background task that edits the chat service's "public" privacy list.
 * When the BlockFriendModel reply arrives, the stored member is removed from the adapter. While
 * the screen is started, it also handles family and invite notifications from the event bus.
 */
package com.norvezo.wya.main.user_profile

import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.google.android.gms.tasks.Task
import com.quickblox.chat.QBChatService
import com.quickblox.chat.listeners.QBPrivacyListListener
import com.quickblox.chat.model.QBPrivacyListItem
import com.norvezo.wya.R
import com.norvezo.wya.adapters.GroupMembersListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.model.BlockFriendModel
import com.norvezo.wya.model.BlockFriendRequest
import com.norvezo.wya.model.BlockedFriendListModel
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import kotlinx.android.synthetic.main.activity_blocked_friend_list.*

import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException

class BlockedFriendListActivity : BaseActivity<BlockedFriendList.View, BlockedFriendList.Presenter>(), View.OnClickListener, GroupMembersListAdapter.OnClickListener, BlockedFriendList.View {

  private val TAG = BlockedFriendListActivity::class.java.simpleName
  /**
   * Defaults to a new BlockedFriendListPresenter. setMPresenter can replace it, and getMPresenter
   * exposes it to the base class.
   */
  private var mPresenter: BlockedFriendList.Presenter = BlockedFriendListPresenter()
  /**
   * Assigned only in showUpdatedData when the loaded list is non-empty, so any code that reads it
   * must run after a non-empty list has been shown.
   */
  private lateinit var memberListAdapter: GroupMembersListAdapter

  /**
   * Replaced by the loaded model's members list. The unblock reply checks its size to decide
   * whether to show the empty label.
   */
  private var memberList =  ArrayList<GroupDetailModel.Member>()

  /**
   * Set in the confirmation dialog before the request goes out, so the reply handler knows which
   * row to drop. It stays null until the first confirmation.
   */
  private var removedMember : GroupDetailModel.Member? = null

  override fun onComplete(task: Task<*>) {

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_blocked_friend_list)
    setToolbar()
    getBlockedFriendList()
  }

  /**
   * When offline, only a snackbar appears and the presenter is not called. The list then stays
   * empty and the empty label stays hidden.
   */
  private fun getBlockedFriendList() {
    if (Utility.isNetworkAvailable(this)) {
      getPresenter().loadUpdatedData(this)
    } else {
      showSnackbar(getString(R.string.network_connection))
    }
  }

  /**
   * Needs memberListAdapter to be assigned already, so it is called only right after the adapter
   * is built.
   */
  private fun setListener() {
    memberListAdapter.seClickListener(this)
  }

  /**
   * Hides the home toolbar and shows the base one, with the Done and add-member controls hidden.
   * Its !! calls need the synthetic views, so it must run after setContentView.
   */
  private fun setToolbar() {
    setSupportActionBar(toolbar)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    toolbar!!.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
    tvDone!!.visibility = View.GONE
    tvToolabrTitle.text = getString(R.string.blocked_friends)
    toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
    rlHomeToolbar!!.visibility = View.GONE
    rlBaseToolbar!!.visibility = View.VISIBLE
    ivAddMember.visibility = View.GONE
  }

  protected fun setPresenter(mPresenter: BlockedFriendList.Presenter) {
    this.mPresenter = mPresenter
  }

  override fun getMPresenter(): BaseMvpPresenter<*> {
    return getPresenter()
  }

  /**
   * The cast throws ClassCastException if the given presenter is not a
   * BlockedFriendList.Presenter.
   */
  fun setMPresenter(presenter: BaseMvpPresenter<*>) {
    setPresenter(presenter as BlockedFriendList.Presenter)
  }

  protected fun getPresenter(): BlockedFriendList.Presenter {
    return mPresenter
  }

  override fun getSnackbarAnchorView(): android.view.View? {
    return null
  }

  override fun onClick(v: android.view.View?) {

  }

  override fun onGroupMemberItemClick(_id: String) {

  }

  /**
   * The home arrow hides the keyboard, finishes with a slide-out animation and consumes the event.
   * Other items return false and are left to the framework.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        Utility.hideKeyboardFrom(this, tvNoGroupMembers)
        finish()
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
        return true
      }
      else -> return false
    }
  }

  override fun onRemoveClick(data: GroupDetailModel.Member) {
  }

  /**
   * An unblock always goes through the confirmation dialog first and never acts directly.
   */
  override fun onUnBlockFriend(data: GroupDetailModel.Member) {
    dialogConfirmBlockFriend(data)
  }

  /**
   * Registering here and unregistering in onStop means bus events reach this screen only while it
   * is started. EventBus throws if the same subscriber is registered twice without unregistering.
   */
  override fun onStart() {
    super.onStart()
    eventBus!!.register(this)
  }

  override fun onStop() {
    super.onStop()
    eventBus!!.unregister(this)
  }


  /**
   * With the default posting thread mode, this runs on the poster's thread, so the dialog is moved
   * to the UI thread. The presenter must extend BaseMvpPresenterImpl for the cast to succeed.
   */
  @Subscribe
  fun onEvent(familyRespondNotification: FamilyRespondNotification) {
    Log.i("familyRespondEvent", "onEvent")
    bundleNotification = familyRespondNotification.bundle
    runOnUiThread {
      familyNotificationDialog(this@BlockedFriendListActivity, getPresenter() as BaseMvpPresenterImpl<*>, bundleNotification)
    }
  }


  @Subscribe
  fun onEvent(inviteNotification: SendInviteNotification) {
    Log.i(TAG, "onEvent")
    bundleNotification = inviteNotification.bundle
    runOnUiThread { inviteNotificationDialog(this@BlockedFriendListActivity, getPresenter() as BaseMvpPresenterImpl<*>, bundleNotification) }
  }

  override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
    Toaster.shortToast(resOnlyMessage.message)
  }

  override fun showMessage(msg: String) {

  }

  override fun error(message: String?) {

  }

  /**
   * For example, three members build a fresh adapter over memberList, attach the listener and set
   * a new layout manager. Zero members only make tvNoGroupMembers visible. members!! throws if the
   * model has no list.
   */
  override fun showUpdatedData(blockedFriendListModel: BlockedFriendListModel) {
    memberList.clear()
    memberList = blockedFriendListModel.members!!
    if (memberList.size>0) {
      memberListAdapter = GroupMembersListAdapter(this, memberList,true,false)
      setListener()
      rvGroupMembers.layoutManager = LinearLayoutManager(this)
      rvGroupMembers.adapter = memberListAdapter
    } else {
      tvNoGroupMembers.visibility = View.VISIBLE
    }
  }

  override fun showUpdatedData(respondInviteModel: RespondInviteModel) {

  }

  /**
   * The reply's message must be non-null because of the !!. If a member was recorded, it is
   * removed from the adapter, the empty label appears once memberList is empty, and the whole list
   * is refreshed.
   */
  override fun showUpdatedData(blockFriendModel: BlockFriendModel) {
    showShortSnackBar(blockFriendModel.message!!)
    if (removedMember != null) {
      memberListAdapter.removeItem(removedMember!!)
      if (memberList.size == 0 && tvNoGroupMembers != null) {
        tvNoGroupMembers.visibility = View.VISIBLE
      }
      memberListAdapter.notifyDataSetChanged()
    }
  }

  /**
   * Runs the privacy-list edit off the main thread because the Smack calls block on network round
   * trips.
   */
  private inner class AsyncBlockQuickBlox : AsyncTask<String, Void, String>() {

    override fun onPreExecute() {

    }

    override fun doInBackground(vararg params: String): String {
      return executeInBackground(*params)
    }

    protected fun executeInBackground(vararg params: String): String {
      // params[0] is the member's qbId given to execute. Calling execute with no argument would
      // throw ArrayIndexOutOfBoundsException here.
      Log.e(TAG, "unblock qbId:" + params[0])
      blockFromQuickBlox(params[0])
      return "Executed"
    }

    override fun onPostExecute(result: String) {
      handleResult(result)
    }

    protected fun handleResult(result: String) {

    }
  }

  /**
   * Yes while online records the member, sends the server request with member._id, and starts the
   * chat-side edit with member.qbId. The two run independently and neither waits for the other.
   * Yes while offline only shows a snackbar and records nothing.
   */
  private fun dialogConfirmBlockFriend(member: GroupDetailModel.Member) {
    // Use the Builder class for convenient dialog construction
    val builder = AlertDialog.Builder(this)
    builder.setMessage(getString(R.string.confirmation_block_friend, getString(R.string.unblock), member.name))
        .setTitle(getString(R.string.app_name))
        .setPositiveButton(getString(R.string.lbl_yes)) { dialog, id ->
          if (Utility.isNetworkAvailable(this)) {
            removedMember = member
            val blockFriendRequest = BlockFriendRequest(member._id, "false")
            Log.i(TAG, "BlockFriendRequest:" + blockFriendRequest.toString())
            getPresenter().loadUpdatedData(this, blockFriendRequest)

            AsyncBlockQuickBlox().execute(member.qbId)
          } else {
            showSnackbar(getString(R.string.network_connection))
          }
        }
        .setNegativeButton(getString(R.string.btn_cancel)) { dialog, id ->
          // User cancelled the dialog
          dialog.dismiss()
        }
    // Create the AlertDialog object and show it
    builder.create().show()
  }

  /**
   * Declines the active and default privacy lists, loads the list named "public", allows the
   * entries matching qbId and clears their mutual block, then saves it as active and default.
   * Does nothing when no privacyListsManager is available.
   */
  private fun blockFromQuickBlox(qbId: String?) {
    val qbChatService = QBChatService.getInstance()
    val privacyListsManager = qbChatService.privacyListsManager
    Log.e(TAG, "privacyListsManager:$privacyListsManager")
    if (privacyListsManager != null) {
      // This listener only logs. It is added before the edits and removed afterwards, so it
      // observes callbacks only during this call.
      val privacyListListener = object : QBPrivacyListListener {
        override fun updatedPrivacyList(listName: String?) {
          Log.i(TAG, "Privacy listName:" + listName)
        }

        override fun setPrivacyList(listName: String?, listItem: List<QBPrivacyListItem>?) {
          Log.i(TAG, "Privacy listName:" + listName + " listItem:" + listItem)
        }
      }
      privacyListsManager.addPrivacyListListener(privacyListListener)
      // Declining first leaves no active or default list while "public" is edited. Failures here
      // are only logged, and the edit below still runs.
      try {
        privacyListsManager.declineActiveList()
        privacyListsManager.declineDefaultList()
      } catch (e: SmackException) {
        Log.e(TAG, "SmackException:" + e.printStackTrace())
      } catch (e: XMPPException) {
        Log.e(TAG, "XMPPException:" + e.printStackTrace())
      }

      try {
        val privacyList = privacyListsManager.getPrivacyList("public")
        Log.e(TAG, "privacy list:" + privacyList.items.toString())
        privacyList.setActiveList(true)
        // i tracks the position so an edited item is written back in place. For example, a match
        // at index 2 replaces items[2]. Matching uses contains, so qbId "12" also matches an entry
        // whose value contains "123". qbId must be non-null because of the !!.
        var i = 0
        for (qbPrivacyListItem in privacyList.items) {
          Log.i(TAG, "qbPrivacyListItem.valueForType:" + qbPrivacyListItem.valueForType + " qbId:" + qbId)
          Log.i(TAG, "isMutualBlock:" + qbPrivacyListItem.isMutualBlock)
          if (qbPrivacyListItem.valueForType.contains(qbId!!)) {
            qbPrivacyListItem.setMutualBlock(false)
            qbPrivacyListItem.setAllow(true)
            privacyList.items[i] = qbPrivacyListItem
            Log.i(TAG, "isMutualBlock:" + qbPrivacyListItem.isMutualBlock)
          }
          i++
        }
        // setActiveList and setDefaultList only mark the local object. setPrivacyList is the call
        // that sends the edited list to the server.
        privacyList.setDefaultList(true)
        Log.e(TAG, "prepared privacy list :" + privacyList.items.toString())
        privacyListsManager.setPrivacyList(privacyList)
      } catch (e: SmackException.NotConnectedException) {
        Log.e(TAG, "NotConnectedException:" + e.printStackTrace())
      } catch (e: XMPPException.XMPPErrorException) {
        Log.e(TAG, "XMPPErrorException:" + e.printStackTrace())
      } catch (e: SmackException.NoResponseException) {
        Log.e(TAG, "NoResponseException:" + e.printStackTrace())
      }
      // Reached after either success or one of the three caught exceptions, so the listener does
      // not stay attached in those cases.
      privacyListsManager.removePrivacyListListener(privacyListListener)

    }

  }

}
