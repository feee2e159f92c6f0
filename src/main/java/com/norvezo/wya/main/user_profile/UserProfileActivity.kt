/*
 * Shows another user's profile, or the settings fragment when the intent's "_id" equals the stored
 * "user_id". For another user, onCreate asks the presenter for the profile, and the presenter
 * answers through showUpdatedData(GetProfileModel). setDetail then stores profileModel and
 * familyStatus, which later clicks and dialogs read. Block and unfriend each go through a confirm
 * dialog to the presenter; their showUpdatedData callbacks disable the buttons and close the
 * screen after two seconds. A block also rewrites the QuickBlox "public" privacy list on a
 * background AsyncTask. The event bus subscription lasts only from onStart to onStop.
 */
package com.norvezo.wya.main.user_profile

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.Task
import com.quickblox.chat.QBChatService
import com.quickblox.chat.listeners.QBPrivacyListListener
import com.quickblox.chat.model.QBPrivacyList
import com.quickblox.chat.model.QBPrivacyListItem
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.settings.SettingsFragment
import com.norvezo.wya.model.AddToFamilyModel
import com.norvezo.wya.model.BlockFriendModel
import com.norvezo.wya.model.BlockFriendRequest
import com.norvezo.wya.model.GetProfileModel
import com.norvezo.wya.model.LeftFromFamilyRequest
import com.norvezo.wya.model.ResAddToFamily
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.UnFriendModel
import com.norvezo.wya.model.UnFriendRequest
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import kotlinx.android.synthetic.main.activity_user_profile.*
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException

/**
 * Acts as the view half of the UserProfile contract, the click handler for the block and unfriend
 * buttons, and the receiver of event-bus notifications.
 */
class UserProfileActivity : BaseActivity<UserProfile.View, UserProfile.Presenter>(), View.OnClickListener, UserProfile.View {

    private val TAG = UserProfileActivity::class.java.simpleName
    /**
     * A default presenter is created here, and setPresenter can replace it. Every getPresenter()
     * call returns whichever instance is current.
     */
    private var mPresenter: UserProfile.Presenter = UserProfilePresenter()
    /**
     * This flag is computed in onCreate before setToolbar runs, and it picks the settings path or
     * the profile path.
     */
    private var isLoggedInUser = false
    /**
     * This stays null until setDetail runs. The confirm dialogs and blockFromQuickBlox dereference
     * it with !!, so they rely on a profile having been loaded.
     */
    private var profileModel: GetProfileModel? = null
    /**
     * The -1 matches no branch in the btnFamily click handler, so family clicks do nothing until
     * setDetail copies the server status.
     */
    private var familyStatus = -1
    /**
     * This holds the intent's "_id". leaveFromFamily sends it as the LeftFromFamilyRequest id.
     */
    private var userId = ""

    override fun getMPresenter(): BaseMvpPresenter<*> {
        return getPresenter()
    }

    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        setPresenter(presenter as UserProfile.Presenter)
    }

    override fun showMessage(msg: String) {}

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {}

    override fun showUpdatedData(getProfileModel: GetProfileModel) {
        setDetail(getProfileModel)
    }

    /**
     * After a successful unfriend, both action buttons stop taking clicks so no second request is
     * sent while the snackbar shows. The activity finishes 2000 ms later.
     */
    override fun showUpdatedData(unFriendModel: UnFriendModel) {
        btnUnFriend.isClickable = false
        btnBlock.isClickable = false
        showShortSnackBar(unFriendModel.message!!)
        Handler().postDelayed({
            finish()
        }, 2000)
    }

    /**
     * After a successful block, the chat-side block runs on an AsyncTask. The finish 2000 ms later
     * does not wait for that task to complete.
     */
    override fun showUpdatedData(blockFriendModel: BlockFriendModel) {
        disableBlockButton()
        btnUnFriend.isClickable = false
        showShortSnackBar(blockFriendModel.message!!)
        asyncBlockQuickBlox().execute()
        Handler().postDelayed({
            finish()
        }, 2000)
    }

    /**
     * With a network but no "_id" extra, no request is sent and no message is shown. Only the
     * offline case shows a snackbar.
     */
    private fun getProfile() {
        if (Utility.isNetworkAvailable(this)) {
            if (intent.hasExtra("_id")) {
                getPresenter().loadProfileData(this, intent.getStringExtra("_id"))
            }
        }else{
            showShortSnackBar(getString(R.string.network_connection))
        }
    }

    /**
     * This runs on the AsyncTask's worker thread because each privacy-list call waits on the chat
     * server. If the chat service has no privacy-list manager, nothing happens. Otherwise it
     * attaches a logging listener, reads the old "public" list, declines the active and default
     * lists, writes a new "public" list with a block item for the viewed user, makes it the
     * default, and detaches the listener.
     */
    private fun blockFromQuickBlox() {
        Log.i(TAG, "Blocking...")
        val qbChatService = QBChatService.getInstance()
        val privacyListsManager = qbChatService.privacyListsManager
        if (privacyListsManager != null) {

            val privacyListListener = object : QBPrivacyListListener {
                override fun updatedPrivacyList(s: String?) {
                    Log.i(TAG, "Privacy listName:$s")
                }

                override fun setPrivacyList(s: String?, list: List<QBPrivacyListItem>?) {
                    Log.i(TAG, "Privacy listName:$s listItem:$list")
                }
            }
            // If the listener cannot be added, the error is printed and the block still goes
            // ahead.
            try {
                privacyListsManager.addPrivacyListListener(privacyListListener)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This stays null when reading the old list fails. In that case the new list holds
            // only the block item.
            var publicItems: List<QBPrivacyListItem>? = null
            try {
                // The existing "public" list is logged and its items are kept for the list built
                // below.
                val qbPrivacyList = privacyListsManager.getPrivacyList("public")
                Log.e(TAG, "privacy list:" + qbPrivacyList.items.toString())
                publicItems = qbPrivacyList.items
            } catch (e: SmackException.NotConnectedException) {
                e.printStackTrace()
            } catch (e: XMPPException.XMPPErrorException) {
                e.printStackTrace()
            } catch (e: SmackException.NoResponseException) {
                e.printStackTrace()
            }

            try {
                // A failure in either decline is only logged, and the new list is still written.
                privacyListsManager.declineActiveList()
                privacyListsManager.declineDefaultList()
            } catch (e: SmackException) {
                Log.e(TAG, "SmackException:" + e.printStackTrace())
            } catch (e: XMPPException) {
                Log.e(TAG, "XMPPException:" + e.printStackTrace())
            }

            val list = QBPrivacyList()
            list.name = "public"
            list.isActiveList = true


            // The new "public" list keeps the earlier items, except an earlier one for the viewed
            // user's qbId, and adds one for that qbId.
            val listItems = ArrayList<QBPrivacyListItem>()
            // Filtering out the viewed user's old item avoids duplicates. For example, old items
            // for ids A and B, blocking B, give a list of A plus one fresh B item.
            publicItems?.let { items -> listItems.addAll(items.filter { it.valueForType != profileModel!!.user!!.qbId }) }
            val item = QBPrivacyListItem()
            item.type = QBPrivacyListItem.Type.USER_ID
            item.setValueForType(profileModel!!.user!!.qbId)

            Log.e(TAG, "isMutualBlock:" + item.isMutualBlock)

            // A mutual block stops messages in both directions for this qbId.
            item.isMutualBlock = true
            Log.e(TAG, "isMutualBlock:" + item.isMutualBlock)

            listItems.add(item)
            list.items = listItems

            try {
                // Creating and enabling 'public' Privacy List
                privacyListsManager.setPrivacyList(list)

                // Set 'public' list as default privacy list
                privacyListsManager.setPrivacyListAsDefault("public")
            } catch (e: SmackException.NotConnectedException) {
                Log.e(TAG, "NotConnectedException:" + e.printStackTrace())
            } catch (e: XMPPException.XMPPErrorException) {
                Log.e(TAG, "XMPPErrorException:" + e.printStackTrace())
            } catch (e: SmackException.NoResponseException) {
                Log.e(TAG, "NoResponseException:" + e.printStackTrace())
            }
            // The set calls above catch their exceptions, so the listener is removed even when
            // saving the list fails in those ways.
            privacyListsManager.removePrivacyListListener(privacyListListener)

        }
    }

    private fun disableBlockButton() {
        btnBlock.background = ContextCompat.getDrawable(this, R.drawable.corner_radius_gray)
        btnBlock.isClickable = false
        btnBlock.setTextColor(ContextCompat.getColor(this, R.color.red_negative_progress))
        btnBlock.text = getString(R.string.blocked)
        btnBlock.visibility = View.VISIBLE
    }

    /**
     * This fills the form from the server profile and keeps the model for later actions. Its user,
     * isOwner, familyStatus and isBlockedByLoggedInUser must be non-null, or the !! throws.
     */
    private fun setDetail(profileModel: GetProfileModel) {
        this.profileModel = profileModel
        edtName.text = profileModel.user!!.name
        edtEmail.text = profileModel.user!!.email
        edtPhone.text = profileModel.user!!.phoneNumber
        tvToolabrTitle.text = profileModel.user!!.name

        // Only when isOwner is true is the leave row shown. If the family name is null or empty,
        // the label falls back to the user's name, so a user named N gives "Leave from N Family".
        if (profileModel.user!!.isOwner!!) {
            if (profileModel.user!!.familyName == null || profileModel.user!!.familyName!!.isEmpty()) {
                tvFamilyOwner.text = "Leave from " + profileModel.user!!.name + " Family"
            } else {
                tvFamilyOwner.text = "Leave from " + profileModel.user!!.familyName
            }
            rlAdddedToFamily.visibility = View.VISIBLE
        } else {
            rlAdddedToFamily.visibility = View.GONE
        }

        // The status is copied before the label is chosen because the btnFamily click handler
        // branches on this field. 0, 1 and 2 map to send, sent and remove labels; any other value
        // leaves the button text unchanged.
        familyStatus = profileModel.user!!.familyStatus!!
        when (profileModel.user!!.familyStatus) {
            0 -> {
                btnFamily.text = getString(R.string.lbl_send_request)
            }
            1 -> {
                btnFamily.text = getString(R.string.lbl_request_sent)
            }
            2 -> {
                btnFamily.text = getString(R.string.lbl_remove)
                tvFamilyLbl.text = getString(R.string.lbl_remove_from_family)
            }
        }



        setProfilePicture(profileModel.user!!.userImage, profileModel.user!!.name)

        // An existing block shows the greyed "blocked" button. Otherwise the normal block button
        // is made visible.
        if (profileModel.user!!.isBlockedByLoggedInUser!!) {
            disableBlockButton()
        } else {
            btnBlock.visibility = View.VISIBLE
        }
    }

    private fun setListener() {
        btnBlock.setOnClickListener(this)
        btnUnFriend.setOnClickListener(this)
    }

    private fun dialogConfirmUnFriend() {
        val builder = AlertDialog.Builder(this)
        // The string resource is formatted with the action word and the friend's name.
        builder.setMessage(getString(R.string.confirmation_un_friend, getString(R.string.un_friend), profileModel!!.user!!.name))
        builder.setTitle(getString(R.string.app_name))
        builder.setPositiveButton(getString(R.string.lbl_yes)) { dialog, which ->
            val unFriendRequest = UnFriendRequest(profileModel!!.user!!._id)
            Log.i(TAG, "unFriendRequest:" + unFriendRequest.toString())
            getPresenter().loadUpdatedData(this, unFriendRequest)
        }
        builder.setNegativeButton(getString(R.string.btn_cancel)) { dialog, which -> dialog.dismiss() }
        builder.create().show()
    }

    private fun dialogConfirmBlockFriend() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.confirmation_block_friend, getString(R.string.block_), profileModel!!.user!!.name))
        builder.setTitle(getString(R.string.app_name))
        builder.setPositiveButton(getString(R.string.lbl_yes)) { dialog, which ->

            val blockFriendRequest = BlockFriendRequest(profileModel!!.user!!._id, "true")
            Log.i(TAG, "blockFriendRequest:" + blockFriendRequest.toString())
            getPresenter().loadUpdatedData(this, blockFriendRequest)
        }
        builder.setNegativeButton(getString(R.string.btn_cancel)) { dialog, which -> dialog.dismiss() }
        builder.create().show()
    }


    /**
     * Clicks on btnFamily branch on familyStatus. Status 0 sends an add request, 2 sends a delete
     * request, and 1 (request already sent) does nothing. The ids come through safe calls, so a
     * missing profile gives a null id rather than a crash.
     */
    private fun onSwitchChangeEvent() {
        btnFamily!!.setOnClickListener {
            when (familyStatus) {
                0 -> {
                    getPresenter().AddUserToFamily(this,AddToFamilyModel(profileModel?.user?._id))
                }
                1 -> {

                }
                2 -> {
                    getPresenter().DeleteFromFamily(this,AddToFamilyModel(profileModel?.user?._id))
                }
            }
        }
        btnLeft!!.setOnClickListener {
            leaveFromFamily()
        }
    }

    /**
     * A null or empty URL is swapped for the default image before loading. If loading fails, the
     * default is loaded into the text-style image view and that view replaces imgProfile.
     * Returning false in both callbacks leaves Glide's normal handling in place.
     */
    private fun setProfilePicture(urlImage: String?, name: String?) {
        val urlImage = if (urlImage.isNullOrEmpty()) "https://images.example/profile-pic/default" else urlImage
        Glide
                .with(this).load(urlImage)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<String, GlideDrawable> {
                    override fun onException(e: Exception, model: String, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                        Glide.with(this@UserProfileActivity).load("https://images.example/profile-pic/default").into(imgProfileWithText)
                        imgProfileWithText.visibility = View.VISIBLE
                        imgProfile.visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(resource: GlideDrawable, model: String, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        imgProfileWithText.visibility = View.GONE
                        imgProfile.visibility = View.VISIBLE
                        return false
                    }
                })
                .into(imgProfile)
    }

    protected fun setPresenter(mPresenter: UserProfile.Presenter) {
        this.mPresenter = mPresenter
    }

    protected fun getPresenter(): UserProfile.Presenter {
        return mPresenter
    }


    /**
     * The toolbar title comes from the stored "name" only for the signed-in user. For others,
     * setDetail later sets it to the profile name.
     */
    private fun setToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvDone.visibility = View.GONE
        val mPrefrence = PrefrenceHelper(this)
        if (isLoggedInUser) {
            tvToolabrTitle.text = mPrefrence.getValueString("name")
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        ivAddMember.visibility = View.GONE
    }

    /**
     * The confirm button sends LeftFromFamilyRequest with userId. The outcome arrives through
     * familyLeft, which hides the leave row.
     */
    private fun leaveFromFamily() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.lbl_remove_family))
                .setPositiveButton(android.R.string.yes) { dialog, which ->
                    getPresenter().leftFromFamily(this, LeftFromFamilyRequest(userId))

                }
                .setNegativeButton(android.R.string.no) { dialog, which ->

                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    /**
     * Setting the status to 1 makes later btnFamily clicks do nothing until the status changes
     * again.
     */
    override fun familyAdded(resAddToFamily: ResAddToFamily) {
        Utility.displayDialog(this, getString(R.string.app_name), resAddToFamily.message!!)
        familyStatus = 1
        btnFamily.text = getString(R.string.lbl_request_sent)
    }

    /**
     * Resetting the status to 0 lets the next btnFamily click send a new add request.
     */
    override fun familyRemoved(resAddToFamily: ResAddToFamily) {
        Utility.displayDialog(this, getString(R.string.app_name), resAddToFamily.message!!)
        familyStatus = 0
        btnFamily.text = getString(R.string.lbl_send_request)
    }

    override fun familyLeft(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
        rlAdddedToFamily.visibility = View.GONE

    }

    /**
     * setContentView must come first because the synthetic view references need the inflated
     * layout. The own-profile check must run before setToolbar, which reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        val mPrefrence = PrefrenceHelper(this)
        // Comparing the stored "user_id" with the intent's "_id" decides whether the user is
        // viewing their own profile.
        isLoggedInUser = mPrefrence.getValueString("user_id") == intent.getStringExtra("_id")
        userId = intent.getStringExtra("_id")
        setToolbar()
        onSwitchChangeEvent()

        // The signed-in user gets the settings fragment and no profile request. Others get the
        // profile request and the button listeners.
        if (isLoggedInUser) {
            val ft = supportFragmentManager.beginTransaction()
            addOrGetFragment(ft, R.id.flUserProfile, SettingsFragment::class.java.canonicalName, SettingsFragment::class.java)
        } else {
            getProfile()
            setListener()
        }
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    override fun error(message: String?) {

    }

    /**
     * Both buttons check the network before showing their dialog, so offline clicks only show a
     * snackbar.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBlock -> {
                if (Utility.isNetworkAvailable(this)) {
                    dialogConfirmBlockFriend()
                } else {
                    showSnackbar(getString(R.string.network_connection))
                }
            }
            R.id.btnUnFriend -> {
                if (Utility.isNetworkAvailable(this)) {
                    dialogConfirmUnFriend()
                } else {
                    showSnackbar(getString(R.string.network_connection))
                }
            }
        }
    }

    /**
     * Unregistering in onStop pairs with the registration in onStart, so no events are delivered
     * while the activity is stopped.
     */
    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    override fun onStart() {
        super.onStart()
        eventBus!!.register(this)
    }

    /**
     * The event may be posted from a background thread. The payload is stored in the inherited
     * bundleNotification and the dialog is built on the UI thread.
     */
    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle
        runOnUiThread {
            inviteNotificationDialog(this,getPresenter() as BaseMvpPresenterImpl<*>,bundleNotification)
        }
    }

    /**
     * This follows the same pattern as the invite event, but shows the family-response dialog
     * instead.
     */
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = familyRespondNotification.bundle
        runOnUiThread {
            familyNotificationDialog(this,getPresenter() as BaseMvpPresenterImpl<*>,bundleNotification)
        }
    }

    /**
     * Pressing home hides the keyboard, finishes, and plays a slide-out animation. Any other menu
     * item returns false and is left for other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                Utility.hideKeyboardFrom(this, edtName)
                finish()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                return true
            }
        }
        return false
    }

    override fun onComplete(task: Task<*>) {
    }

    // Applies the QuickBlox block privacy list off the main thread
    private inner class asyncBlockQuickBlox : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {}
        /**
         * The params are ignored. The fixed result "Executed" goes to onPostExecute, whose
         * handleResult has an empty body.
         */
        override fun doInBackground(vararg params: String?): String {
            blockFromQuickBlox()
            return "Executed"
        }

        override fun onPostExecute(result: String) {
            handleResult(result)
        }

        private fun handleResult(result: String) {}
    }
}
