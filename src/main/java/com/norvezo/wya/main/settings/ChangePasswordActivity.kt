/*
 * Runs the change-password screen: a button tap checks the three password fields and then the
 * network in a fixed order, shows a progress indicator and hands a ChangePasswordRequest to the
 * presenter. Results come back through showUpdatedData, showMessage or error, and each is shown as
 * a snackbar. The presenter is held in mPresenter, which is created with the activity and can be
 * replaced through setMPresenter. Between onStart and onStop the activity is registered on the
 * event bus and opens invite and family-response dialogs from incoming events.
 */
package com.norvezo.wya.main.settings

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.model.ChangePasswordModel
import com.norvezo.wya.model.ChangePasswordRequest
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import kotlinx.android.synthetic.main.activity_change_password.*

import org.greenrobot.eventbus.Subscribe

class ChangePasswordActivity : BaseActivity<ChangePassword.View, ChangePassword.Presenter>(), View.OnClickListener, ChangePassword.View {

    private var TAG = ChangePasswordActivity::class.java.canonicalName
    /**
     * Created along with the activity, so getPresenter never returns null; after setPresenter
     * swaps it, later taps go to the new one.
     */
    private var mPresenter: ChangePassword.Presenter = ChangePasswordPresenter()
    var mView: ChangePassword.View = this

    override fun onComplete(task: Task<*>) {

    }

    override fun getMPresenter(): BaseMvpPresenter<BaseMvpView> {
        // Unchecked cast that widens the typed presenter to the base type the parent class asks
        // for.
        return getPresenter() as BaseMvpPresenter<BaseMvpView>
    }

    override fun getSnackbarAnchorView(): android.view.View? {
        return null
    }

    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        // Throws ClassCastException if the argument does not implement ChangePassword.Presenter.
        this.setPresenter(presenter as ChangePassword.Presenter)
    }

    override fun showUpdatedData(changePasswordModel: ChangePasswordModel) {
        // On success the server's message text becomes the snackbar, so the model's message must
        // be non-null at this point.
        val message: String = changePasswordModel.message!!
        showSnackbar(message)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
    }

    override fun showMessage(msg: String) {
        showSnackbar(msg)
    }

    override fun error(message: String?) {
        showSnackbar(message!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setToolbar()
        setListeners()
    }

    private fun setToolbar() {
        setSupportActionBar(toolbar)
        // Turns on the up arrow, so a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = resources.getString(R.string.change_password)
        tvDone.visibility = View.GONE
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        // Only the base toolbar stays visible; the home toolbar, the done label and the add-member
        // icon are hidden on this screen.
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        ivAddMember.visibility = View.GONE
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                // The keyboard is hidden before finish so it does not stay open after the screen
                // closes.
                Utility.hideKeyboardFrom(this, edtOldPassword)
                finish()
                // Called right after finish so the closing uses the enter-from-left and
                // exit-to-right slide instead of the default animation.
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                true
            }
            else -> false
        }
    }


    private fun setListeners() {
        btnChangePassword.setOnClickListener {
            // Errors from the previous attempt are cleared first, so only the failure found on
            // this tap is shown.
            inputLayoutOldPassword.isErrorEnabled = false
            inputLayoutNewPassword.isErrorEnabled = false
            inputLayoutConfirmPassword.isErrorEnabled = false

            val stOldPassword = edtOldPassword!!.text.toString()
            val stNewPassword = edtNewPassword!!.text.toString()
            val stConfirmPassword = edtConfirmPassword!!.text.toString()
            if (isValidatedUpdateProfile(stOldPassword, stNewPassword, stConfirmPassword)) {

                // The progress indicator appears only after validation passes, so a rejected form
                // never opens it.
                ProgressUtil.show(this, R.string.updating)
                val changePasswordRequest = ChangePasswordRequest(stOldPassword, stNewPassword)
                Log.i(TAG, "changePasswordRequest")
                getPresenter().loadUpdatedData(this, changePasswordRequest)
            }
        }


    }


    /**
     * Checks stop at the first failure, so at most one field shows an error per tap. A field
     * counts as empty after trimming, so "   " fails and is cleared, but the match test compares
     * untrimmed text: new "abc" with confirm "abc " is rejected.
     */
    private fun isValidatedUpdateProfile(stOldPassword: String, stNewPassword: String, stConfirmPassword: String): Boolean {
        if (stOldPassword.trim().isEmpty()) {
            edtOldPassword.text.clear()
            inputLayoutOldPassword.error = getString(R.string.error_empty_old_password)
            inputLayoutOldPassword.isErrorEnabled = true
            return false
        } else if (stNewPassword.trim().isEmpty()) {
            edtNewPassword.text.clear()
            inputLayoutNewPassword.error = getString(R.string.error_empty_new_password)
            inputLayoutNewPassword.isErrorEnabled = true
            return false
        } else if (stConfirmPassword.trim().isEmpty()) {
            edtConfirmPassword.text.clear()
            inputLayoutConfirmPassword.error = getString(R.string.error_empty_confirm_password)
            inputLayoutConfirmPassword.isErrorEnabled = true
            return false
        } else if (stConfirmPassword != stNewPassword) {
            edtConfirmPassword.text.clear()
            inputLayoutConfirmPassword.error = getString(R.string.error_match_confirm_password)
            inputLayoutConfirmPassword.isErrorEnabled = true
            return false
        } else if (!Utility.isNetworkAvailable(this)) {
            val msg = getString(R.string.network_connection)
            showSnackbar(msg)
            return false
        }
        return true
    }


    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }


    override fun onClick(view: View?) {

    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so events reach this activity only while it is
        // started.
        eventBus!!.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle
        // EventBus delivers events on the posting thread by default, so the bundle is stored first
        // and the dialog is opened through runOnUiThread.
        this.runOnUiThread {
            inviteNotificationDialog(this, getPresenter() as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }


    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")
        bundleNotification = familyRespondNotification.bundle
        this.runOnUiThread {
            // Same pattern as the invite handler, applied to family-response events.
            familyNotificationDialog(this, getPresenter() as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

    protected fun setPresenter(presenter: ChangePassword.Presenter) {
        this@ChangePasswordActivity.mPresenter = presenter
    }


    protected fun getPresenter(): ChangePassword.Presenter {
        return this.mPresenter
    }
}
