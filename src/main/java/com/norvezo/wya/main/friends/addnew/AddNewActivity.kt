/*
 * Runs the add-friend screen. A single field takes an email or phone number. The button checks it,
 * hides the keyboard, confirms the network is up, and hands an AddNewFriendRequest carrying the
 * stored access token to AddNewPresenter. The presenter answers through showUpdatedData on success
 * or showMessage on failure, and both appear as snackbars. Between onStart and onStop the activity
 * is registered on the event bus, so family-response and invite notifications that arrive then
 * open their dialogs on the UI thread.
 */
package com.norvezo.wya.main.friends.addnew

import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.model.AddNewFriendModel
import com.norvezo.wya.model.AddNewFriendRequest
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import kotlinx.android.synthetic.main.activity_add_friend.*

import org.greenrobot.eventbus.Subscribe

class AddNewActivity : BaseActivity<AddNew.View, AddNew.Presenter>(), AddNew.View {
    var TAG = "AddNewActivity"
    /**
     * One instance is kept so that getMPresenter, the API call and the notification dialogs all
     * use the same presenter.
     */
    private var mPresenter: AddNew.Presenter = AddNewPresenter()
    override fun getMPresenter() = mPresenter

    var stPhoneNumber: String? = ""
    var formattedNumber: String? = ""
    var textWatcherListener: TextWatcher? = null

    override fun getSnackbarAnchorView(): View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_friend)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = resources.getString(R.string.title_add_friend)
        // Context.getColor exists only from API 23, so older devices fall back to the Resources
        // variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(this.getColor(android.R.color.black))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.black))
        }

        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE

        // hiding add member in toolbar
        ivAddMember.visibility = View.GONE
        //Add Friend
        btnAddFriend.setOnClickListener {
            val stEmailOrPhone =
                textInputEmailorPhone.editText!!.text.toString()
            // Clearing the old error first means a corrected entry does not keep showing the
            // previous message.
            textInputEmailorPhone.isErrorEnabled = false
            // Input that fails Utility.isValidLength stops here and no request is sent.
            if (!Utility.isValidLength(stEmailOrPhone)) {
                textInputEmailorPhone.error = getString(R.string.error_empty_email)
                textInputEmailorPhone.isErrorEnabled = true
            } else {
                //validate and api submit
                setValidationAddFriendApi(textInputEmailorPhone, stEmailOrPhone)
            }
        }
    }

    private fun setValidationAddFriendApi(
        textInputEmail: TextInputLayout,
        stEmailOrPhone: String
    ) {
        Log.i(TAG, "EmailORPhone: $stEmailOrPhone")
        Utility.hideKeyboardFrom(this@AddNewActivity, textInputEmail.editText!!)
        // An empty string does nothing here, with no error and no request.
        if (stEmailOrPhone.isNotEmpty()) {
            if (Utility.isNetworkAvailable(this)) {
                // Api call
                val addNewFriendRequest = AddNewFriendRequest(PrefrenceHelper(this).getValueString("access_token"), stEmailOrPhone)
                Log.i(TAG, "AddFriendRequest: emailOrPhone=${addNewFriendRequest.emailOrPhone}")

                // The presenter shows a progress dialog and later calls back showUpdatedData or
                // showMessage on the main thread.
                mPresenter.loadUpdatedData(
                    this@AddNewActivity,
                    addNewFriendRequest
                )
            } else
                showSnackbar(getString(R.string.network_connection))
        }
    }

    override fun showMessage(msg: String) {
        showSnackbar(msg)
    }


    override fun onComplete(task: Task<*>) {

    }

    override fun showUpdatedData(addNewModel: AddNewFriendModel) {

        // The response must carry a message, because a null message throws here.
        showSnackbar(addNewModel.message!!)

        // The field is emptied only after a successful response, ready for the next entry.
        textInputEmailorPhone.editText!!.text.clear()
        textInputEmailorPhone.isErrorEnabled = false

    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:$respondInviteModel")
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun onStart() {
        super.onStart()
        // Each register must be matched by the unregister in onStop, since EventBus rejects
        // registering the same subscriber twice.
        eventBus!!.register(this)

    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)

    }

    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")

        // The bundle is stored in the inherited bundleNotification before the dialog reads it.
        bundleNotification = familyRespondNotification.bundle

        // Plain @Subscribe delivers on the posting thread, so the dialog is built on the UI
        // thread. The cast works because AddNewPresenter extends BaseMvpPresenterImpl.
        runOnUiThread { familyNotificationDialog(this, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification) }
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle

        runOnUiThread {
            inviteNotificationDialog(this, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                // The slide animation runs after onBackPressed so the closing screen leaves to the
                // right.
                overridePendingTransition(com.norvezo.wya.R.anim.enter_from_left, com.norvezo.wya.R.anim.exit_to_right)

                return true
            }
        }
        // Any other item returns false, so it is not consumed here.
        return false
    }

    private fun isDigits(number: String): Boolean {
        return !TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number)
    }


    override fun error(message: String?) {
        // A null message is dropped without any snackbar.
        if (message != null)
            showSnackbar(message.toString())
    }
}
