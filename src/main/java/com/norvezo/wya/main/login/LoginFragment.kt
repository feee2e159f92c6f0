/*
 * Runs the login screen. Email and password are checked locally, sent as a LoginRequest through
 * the presenter, and the LoginModel reply comes back to showUpdatedData. When the reply has a
 * token, the user details are saved to preferences and the call service is started. A verified
 * user then goes through the QuickBlox chain: fetch the user and log in to chat, or create a
 * session if chat is already logged in, then subscribe to push. Every step of that chain ends in
 * navigateHomeScreen, whether it succeeds or fails. An unverified user is sent to VerifyFragment
 * instead.
 */
package com.norvezo.wya.main.login

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.firebase.iid.FirebaseInstanceId
import com.quickblox.auth.QBAuth
import com.quickblox.auth.session.QBSession
import com.quickblox.chat.QBChatService
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.messages.QBPushNotifications
import com.quickblox.messages.model.QBEnvironment
import com.quickblox.messages.model.QBNotificationChannel
import com.quickblox.messages.model.QBSubscription
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.forgot_password.ForgotPasswordFragment
import com.norvezo.wya.main.signup.SignUpFragment
import com.norvezo.wya.main.verify.VerifyFragment
import com.norvezo.wya.model.LoginModel
import com.norvezo.wya.model.LoginRequest
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.service.CallService
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.chat.ChatHelper

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

/**
 * Implements Login.View for its own presenter, so the presenter's results land back in this
 * fragment.
 */
class LoginFragment : BaseFragment<Login.View, Login.Presenter>(), Login.View {

    private var prefrenceHelper: PrefrenceHelper? = null
    /**
     * Created with the fragment but only linked to this view in initViews2, so it must not be used
     * before then.
     */
    private var mPresenter: Login.Presenter = LoginPresenter()
    private var mView: Login.View = this
    /**
     * A single transaction begun in initViews2 and passed to every addOrGetFragment call: forgot
     * password, sign up and verify.
     */
    private lateinit var trans: FragmentTransaction
    private var TAG = LoginFragment::class.java.canonicalName
    /**
     * Starts as an empty string rather than null, so the refetch in setValidationLoginApi runs
     * only after an earlier Firebase lookup has returned null.
     */
    private var token: String? = ""
    /**
     * Used when ChatHelper already reports a chat login. It opens a QuickBlox session for the chat
     * service's current user and then moves on to push subscription. On error it shows the server
     * login message, dismisses progress and still goes home.
     */
    private fun createQBSession(registrationId: String, message: String) {
        val chatService = QBChatService.getInstance()

        val qbUser = chatService.user
        QBAuth.createSession(qbUser).performAsync(object : QBEntityCallback<QBSession> {
            override fun onSuccess(qbSession: QBSession?, bundle: Bundle?) {
                Log.i(TAG, "createSession Success!" + qbSession)
                subscribeToPushNotifications(registrationId, message)
            }

            override fun onError(e: QBResponseException?) {
                Log.i(TAG, "createSession Error!" + e)
                (activity as BaseActivity<*, *>).showSnackbar(message)
                ProgressUtil.dismiss()
                navigateHomeScreen()
            }

        })
    }

    /**
     * Chooses one of three routes. If chat is already logged in, it creates a session. If a qbId
     * is stored, it fetches that user and logs in to chat. If no qbId is stored, it skips chat and
     * goes home. Each route ends in subscribeToPushNotifications or navigateHomeScreen.
     */
    private fun loginAtQuickBlox(registrationId: String, message: String) {
        val prefrenceHelper = PrefrenceHelper(activity!!)
        Log.i(TAG, "QuickBlox isLogged:" + ChatHelper.getInstance()!!.isLogged)
        if (!ChatHelper.getInstance()!!.isLogged) {
            // An empty stored qbId means the server gave no chat account, so the QuickBlox steps
            // are skipped entirely.
            if (prefrenceHelper.getValueString("qbId").isNotEmpty()) {
                // The stored qbId must be a decimal integer for toInt to parse it.
                QBUsers.getUser(prefrenceHelper.getValueString("qbId").toInt()).performAsync(object : QBEntityCallback<QBUser> {
                    override fun onSuccess(qbUser: QBUser, args: Bundle) {
                        Log.e(TAG, "getUser: onSuccess:" + qbUser.toString())
                        // The fetched user gets Constant.userPassword before the chat login;
                        // startLoginService uses the same value.
                        qbUser.password = Constant.userPassword
                        ChatHelper.getInstance()!!.login(qbUser, object : QBEntityCallback<Void> {
                            override fun onSuccess(void: Void?, bundle: Bundle?) {
                                Log.i(TAG, "Login Success:")
                                subscribeToPushNotifications(registrationId, message)
                            }

                            override fun onError(e: QBResponseException?) {
                                Log.i(TAG, "Login onError:" + e)
                                (activity as BaseActivity<*, *>).showSnackbar(message)
                                ProgressUtil.dismiss()
                                navigateHomeScreen()
                            }
                        })
                    }

                    override fun onError(errors: QBResponseException) {
                        Log.i(TAG, "getUser onError:" + errors.toString())
                        (activity as BaseActivity<*, *>).showSnackbar(message)
                        ProgressUtil.dismiss()
                        navigateHomeScreen()
                    }
                })
            } else {
                (activity as BaseActivity<*, *>).showSnackbar(message)
                ProgressUtil.dismiss()
                navigateHomeScreen()
            }
        } else {
            createQBSession(registrationId, message)
        }
    }

    @SuppressLint("NewApi")
    private fun navigateHomeScreen() {
        startActivity(Intent(activity, MainActivity::class.java))
        activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        activity!!.finish()
    }

    /**
     * Requires token, user, user name and isVerified to be non-null, because each is unwrapped
     * with !!. Email, phone and user_id are always written.
     */
    private fun saveLoginDetailPreferences(loginModal: LoginModel) {
        val prefrenceHelper = PrefrenceHelper(context!!)
        prefrenceHelper.setSecretToken(loginModal.token!!)
        prefrenceHelper.setValueString("email", loginModal.user!!.email)
        prefrenceHelper.setValueString("phone", loginModal.user.phoneNumber)
        prefrenceHelper.setUserName(loginModal.user.name!!)
        prefrenceHelper.setValueString("user_id",loginModal.user._id)

        // The qbId, qbLogin and image are written only when non-empty, so a reply without them
        // leaves any earlier stored values in place.
        if (!loginModal.user.qbId.isNullOrEmpty()) {
            prefrenceHelper.setValueString("qbId", loginModal.user.qbId)
        }
        if (!loginModal.user.qbLogin.isNullOrEmpty()) {
            prefrenceHelper.setValueString("qbLogin", loginModal.user.qbLogin)
        }
        if (!loginModal.user.userImage.isNullOrEmpty()) {
            prefrenceHelper.setValueString("user_image", loginModal.user.userImage)
        }
        Log.e("value_in_pref","are:  Email:  "+prefrenceHelper.getValueString("email")+"  phone:  "+prefrenceHelper.getValueString("phone"))
        // Stored through SharedPreferenceUtil rather than PrefrenceHelper, so this flag is kept
        // apart from the other details.
        SharedPreferenceUtil.putValue("is_phone_verified", loginModal.user.isVerified!!)
    }

    /**
     * Checks run in order and stop at the first failure, so only one field shows an error. For
     * example, an empty email with an empty password flags just the email field.
     */
    private fun setValidationLoginApi(stEmail: String, stPassword: String, textInputEmail: TextInputLayout, textInputPassword: TextInputLayout) {
        Utility.hideKeyboardFrom(activity!!, textInputPassword.editText!!)
        var error: Int
        when {
            !Utility.isValidLength(stEmail) -> {
                error = R.string.error_empty_email
                textInputEmail.error = getString(error)
                textInputEmail.isErrorEnabled = true
            }
            !Utility.isValidEMail(stEmail) -> {
                error = R.string.invalid_email
                textInputEmail.error = getString(error)
                textInputEmail.isErrorEnabled = true
            }
            !Utility.isValidLength(stPassword) -> {
                textInputPassword.error = getString(R.string.error_password_length)
                textInputPassword.isErrorEnabled = true
            }
            else -> if (Utility.isNetworkAvailable(activity!!)) {
                ProgressUtil.show(activity!!, R.string.logging_in)
                // Firebase is asked again only when the earlier lookup gave null, so the request
                // may carry a null token.
                if (token == null) {
                    token = FirebaseInstanceId.getInstance().token
                }
                Log.e("LoginFragment", "LOGINREQUEST FIRE BASE TOKEN:$token")
                // Sends the platform as "android" and the locale string (for example "en_US"),
                // then the push token and the fixed app name and version values.
                var loginRequest = LoginRequest(stEmail, stPassword, "android", Locale.getDefault().toString(), token,
                        "NA", "0", resources.getString(R.string.app_name), "1.0.7.1", 9.toString())
                // The progress dialog stays up until showUpdatedData, error or showMessage
                // dismisses it.
                mPresenter.loadUpdatedData(activity!!, loginRequest)
            } else {
                val message = getString(R.string.network_connection)
                (activity as BaseActivity<*, *>).showSnackbar(message)
            }
        }
    }

    /**
     * Starts the call service with the stored QuickBlox id and login, but only when a qbId exists.
     * The pending result with request code 1002 delivers the service's replies to the host
     * activity's onActivityResult.
     */
    private fun startLoginService() {
        val qbUser = QBUser()
        val prefrenceHelper = PrefrenceHelper(activity!!)
        val tempIntent = Intent(activity, CallService::class.java)
        val pendingIntent = activity!!.createPendingResult(1002, tempIntent, 0)
        // Runs after saveLoginDetailPreferences, so the qbId read here is the one just saved, or
        // an older one if the reply had none.
        if (prefrenceHelper.getValueString("qbId").isNotEmpty()) {
            qbUser.id = prefrenceHelper.getValueString("qbId").toInt()
            qbUser.login = prefrenceHelper.getValueString("qbLogin")
            qbUser.password = Constant.userPassword
            CallService.start(activity!!, qbUser, pendingIntent)
        }
    }

    /**
     * Registers this device for QuickBlox push on the GCM channel in the production environment.
     * It uses ANDROID_ID as the device id and the Firebase token as the registration id.
     */
    private fun subscribeToPushNotifications(registrationID: String, message: String) {
        val myDevice = QBSubscription(QBNotificationChannel.GCM)
        myDevice.environment = QBEnvironment.PRODUCTION
        myDevice.deviceUdid = Settings.Secure.getString(activity!!.contentResolver, Settings.Secure.ANDROID_ID)
        myDevice.registrationID = registrationID
        QBPushNotifications.createSubscription(myDevice).performAsync(object : QBEntityCallback<ArrayList<QBSubscription>> {
            override fun onSuccess(subscriptions: ArrayList<QBSubscription>, args: Bundle) {
                Log.i(TAG, "subscriptions created!" + subscriptions.toString())
                // Each returned id overwrites the same key, so only the last subscription's id
                // stays stored.
                for (qbSubscription in subscriptions) {
                    Log.i(TAG, "QUICK_BLOX_PUSH_REGISTRATION_ID:" + qbSubscription.id)
                    SharedPreferenceUtil.putValue("registrationID", qbSubscription.id)
                }

                ProgressUtil.dismiss()
                // Stops further sign-in clicks before leaving, so a second tap cannot start the
                // login again while the screen is closing.
                if (getView()!!.findViewById<Button>(R.id.btnSignIn) != null) {
                    val btnSignIn = getView()!!.findViewById<Button>(R.id.btnSignIn)
                    btnSignIn.isClickable = false
                }

                navigateHomeScreen()
            }

            override fun onError(error: QBResponseException) {
                Log.i(TAG, "subscriptions error!" + error.toString())
                (activity as BaseActivity<*, *>).showSnackbar(message)
                ProgressUtil.dismiss()
                navigateHomeScreen()
            }
        })
    }

    override fun bindToolbarViews(title: TextView, subTitle: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, toolbarLayout: RelativeLayout?, ivProfile: CircleImageView?, tvCount: TextView?) {
        (activity as AppCompatActivity).supportActionBar!!.hide()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    @SuppressLint("NewApi")
    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        mPresenter.attachView(mView)
        trans = fragmentManager!!.beginTransaction()
        prefrenceHelper = PrefrenceHelper(context!!)

        token = FirebaseInstanceId.getInstance().token
        Log.e("LoginFragment", "INITVIEW FIRE BASE TOKEN:$token")

        // The button and the keyboard's Go action both clear the old field errors and then call
        // the same validation.
        getView()!!.findViewById<Button>(R.id.btnSignIn).setOnClickListener {
            val email = getView()!!.findViewById<TextInputLayout>(R.id.textInputEmail).editText!!.text.toString()
            val password = getView()!!.findViewById<TextInputLayout>(R.id.textInputPassword).editText!!.text.toString()
            getView()!!.findViewById<TextInputLayout>(R.id.textInputEmail).isErrorEnabled = false
            getView()!!.findViewById<TextInputLayout>(R.id.textInputPassword).isErrorEnabled = false
            setValidationLoginApi(email, password, getView()!!.findViewById<TextInputLayout>(R.id.textInputEmail), getView()!!.findViewById<TextInputLayout>(R.id.textInputPassword))
        }

        getView()!!.findViewById<TextView>(R.id.tvForgotPwd).setOnClickListener {
            addOrGetFragment(trans, R.id.main, ForgotPasswordFragment::class.java.canonicalName, ForgotPasswordFragment())
        }

        // Returns true only for IME_ACTION_GO; other editor actions get the default handling.
        getView()!!.findViewById<TextInputLayout>(R.id.textInputPassword).editText!!.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_GO) {
                val email = getView()!!.findViewById<TextInputLayout>(R.id.textInputEmail).editText!!.text.toString()
                val password = getView()!!.findViewById<TextInputLayout>(R.id.textInputPassword).editText!!.text.toString()
                getView()!!.findViewById<TextInputLayout>(R.id.textInputEmail).isErrorEnabled = false
                getView()!!.findViewById<TextInputLayout>(R.id.textInputPassword).isErrorEnabled = false
                setValidationLoginApi(email, password, getView()!!.findViewById<TextInputLayout>(R.id.textInputEmail), getView()!!.findViewById<TextInputLayout>(R.id.textInputPassword))
                handled = true
            }
            handled
        })

        getView()!!.findViewById<TextView>(R.id.tvSignUp).setOnClickListener {
            addOrGetFragment(trans, R.id.main, SignUpFragment::class.java.canonicalName, SignUpFragment())
        }
    }

    /**
     * Only closes the progress dialog; the user sees no message on this path.
     */
    override fun error(message: String?) {
        ProgressUtil.dismiss()
        Log.e("FunError", "Called")
    }

    override fun showMessage(msg: String) {
        ProgressUtil.dismiss()
        // Skipped when the fragment has no activity, since the snackbar needs a BaseActivity host.
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(msg)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i("LoginFragment", "onResume")
        (activity as AppCompatActivity).supportActionBar!!.hide()
    }

    override fun onStop() {
        super.onStop()
        Log.i("LoginFragment","onStop")
    }
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        // Shows the reply's message as a short toast; nothing else changes.
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * A reply without a token counts as a failed login and only shows its message. A reply with a
     * token saves the user and then splits on verification.
     */
    override fun showUpdatedData(loginModal: LoginModel) {
        if (activity == null)
            return
        if (loginModal.token != null) {
            // the model carries the session token, so only its message is logged
            Log.e("ResponseIs: ", "LoginModel: " + loginModal.message)
            saveLoginDetailPreferences(loginModal)
            startLoginService()
            // Unverified users skip QuickBlox and push entirely and go to VerifyFragment with
            // progress dismissed.
            if (loginModal.user!!.isVerified!!) {
                // Reads the Firebase token again. If it is still null, the chat and push steps are
                // skipped and the user goes home with the server message.
                token = FirebaseInstanceId.getInstance().token
                val pushToken = token
                if (pushToken != null) {
                    loginAtQuickBlox(pushToken, loginModal.message!!)
                } else {
                    (activity as BaseActivity<*, *>).showSnackbar(loginModal.message!!)
                    ProgressUtil.dismiss()
                    navigateHomeScreen()
                }
                Log.e("LoginFragment", "LOGIN SUCCESS FIRE BASE TOKEN:$token")
            } else {
                ProgressUtil.dismiss()
                addOrGetFragment(trans, R.id.main, VerifyFragment::class.java.canonicalName, VerifyFragment())
            }
        } else {
            ProgressUtil.dismiss()
            (activity as BaseActivity<*, *>).showSnackbar(loginModal.message!!)
        }
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        // Invite replies are only logged on this screen.
        Log.i("LoginFragment","respondInviteModel:"+respondInviteModel.toString())
    }
}
