/*
 * Runs the settings screen for the signed-in user. It first shows the name, phone, email and
 * picture stored in preferences, then asks the presenter for the profile and applies the reply to
 * the notification switch and the family label. A toolbar Edit/Update label switches the form in
 * and out of edit mode. Update sends the name and family label. When a new picture was cropped,
 * the picture is sent as well: the bytes are PUT to a pre-signed URL kept in shared preferences,
 * which is fetched through the presenter when absent, and the profile request follows the upload.
 * The notification switch changes both the server setting and the QuickBlox push subscriptions
 * after a confirmation. Logout ends the QuickBlox chat session, clears preferences and restarts at
 * HomeActivity.
 */
package com.norvezo.wya.main.settings

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.graphics.BitmapCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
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
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.main.chat.ChatPresenter
import com.norvezo.wya.main.event_bus.ProfileUpdated
import com.norvezo.wya.main.home.HomeActivity
import com.norvezo.wya.main.user_profile.BlockedFriendListActivity
import com.norvezo.wya.main.user_profile.UserProfileActivity
import com.norvezo.wya.model.GetProfileModel
import com.norvezo.wya.model.OnOffNotificationModel
import com.norvezo.wya.model.OnOffNotificationRequest
import com.norvezo.wya.model.PreSignedURLModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.UpdateProfileModel
import com.norvezo.wya.model.UpdateProfileRequest
import com.norvezo.wya.production.R.id as ProductionViewIds
import com.norvezo.wya.utils.CircleTransform
import com.norvezo.wya.utils.InternalStorageContentProvider
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.widget.SegmentedTab
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.fragment_settings.*

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Serves as its own Settings.View and its own click listener. The presenter returns results
 * through the showUpdatedData overloads, and Kotlin picks the overload by the type of model
 * passed.
 */
class SettingsFragment : BaseFragment<Settings.View, Settings.Presenter>(),
    View.OnClickListener, Settings.View {
    /**
     * Define Constants
     */
    private var TAG = SettingsFragment::class.java.canonicalName
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private val REQUEST_CODE_GALLERY = 0x1
    /**
     * Used as the camera activity request code and also as the camera permission request code.
     * onRequestPermissionsResult does not look at the code and handles every result as the camera
     * permission.
     */
    private val REQUEST_CODE_TAKE_PICTURE = 0x2
    /**
     * Created with the fragment, but only usable once initViews2 has attached mView. Every load
     * call below goes through it.
     */
    private var mPresenter: Settings.Presenter = SettingsPresenter()
    private val mView: Settings.View = this

    /**
     * Check if profile picture has been changed for update profile
     */
    private var isProfilePictureAvailable = false

    /**
     * The synthetic view fields used throughout, such as edtName and imgProfile, come from this
     * layout and exist only after it is inflated.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_settings
    }

    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        // Attaching comes first because getProfile, a few lines down, already calls the presenter.
        mPresenter.attachView(mView)
        setHasOptionsMenu(true)

        // Cached values fill the form right away, so the screen has content before the network
        // reply arrives or when there is no connection.
        val helper = PrefrenceHelper(context!!)
        edtName.setText(helper.getValueString("name"))
        edtPhone.text = helper.getValueString("phone")
        edtEmail.text = helper.getValueString("email")
        setListener()

        /**
         * disable update profile clicable
         */
        clChangePassword.isClickable = false
        // These lines run after setListener on purpose. setOnClickListener makes a view clickable,
        // so in the reverse order the picture views would accept taps before edit mode is on.
        imgProfile.isClickable = false
        imgProfileWithText.isClickable = false

        // Starts with the cached image URL. A null or empty value falls back to the default avatar
        // inside setProfilePicture.
        setProfilePicture(helper.getValueString("user_image"), helper.getValueString("name"))
        // The reply arrives in showUpdatedData(GetProfileModel) and replaces the switch state and
        // the family label.
        getProfile()
        // Only installs the switch click handler; nothing is sent here.
        onOffNotification()
    }

    /**
     * to Set Image
     */
    private fun setProfilePicture(imageUrl: String?, name: String?) {
        Log.d("==setProfilePicture=", imageUrl)

        // Both null and "" choose the default avatar address, so the image is never loaded from an
        // empty URL.
        val URL = if (imageUrl == null || imageUrl.length == 0) {
            "https://cdn.example/profile-pic/default-avatar"
        } else {
            imageUrl
        }
        if (URL.isNotEmpty()) {
            // Glide loads into imgProfile. The listener hides the progress bar on both outcomes
            // and decides which of the two picture views is visible. Returning false from either
            // callback leaves Glide's normal handling of the target in place.
            Glide.with(this@SettingsFragment)
                .load(URL)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(object : RequestListener<String, GlideDrawable> {
                    // On failure, the default avatar goes into imgProfileWithText and that view
                    // replaces imgProfile. This means the fallback is shown in a different view
                    // from the one that failed.
                    override fun onException(
                        e: Exception,
                        model: String,
                        target: Target<GlideDrawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        pbSettingsImage.visibility = GONE
                        Glide.with(context!!)
                            .load("https://cdn.example/profile-pic/default-avatar")
                            .into(imgProfileWithText)
                        imgProfileWithText.visibility = VISIBLE
                        imgProfile.visibility = GONE
                        return false
                    }

                    // On success, only imgProfile stays visible.
                    override fun onResourceReady(
                        resource: GlideDrawable,
                        model: String,
                        target: Target<GlideDrawable>,
                        isFromMemoryCache: Boolean,
                        isFirstResource: Boolean
                    ): Boolean {
                        pbSettingsImage.visibility = GONE
                        imgProfileWithText.visibility = GONE
                        imgProfile.visibility = VISIBLE
                        return false
                    }


                })
                .into(imgProfile)
        }
    }

    /**
     * Path of the cropped picture file, set in setAndSaveBitmap and read by AsyncUploadImage.
     * Reading it before any crop throws UninitializedPropertyAccessException. The upload only
     * starts when isProfilePictureAvailable is true, and that flag is set in the same method as
     * this path.
     */
    private lateinit var strImage: String

    /**
     * get user profile data
     */
    private fun getProfile() {
        // Without a connection, only a snackbar appears and the form keeps its cached values.
        if (Utility.isNetworkAvailable(requireActivity())) {
            mPresenter.loadProfileData(requireActivity())
        } else {
            (requireActivity() as BaseActivity<*, *>).showSnackbar(
                getString(R.string.network_connection)
            )
        }
    }

    /**
     * to get Presigned url for profile update
     */

    private fun getPreSignedURL() {
        if (Utility.isNetworkAvailable(requireActivity())) {
            // The overload that takes only the activity asks for a pre-signed URL. The reply goes
            // to showUpdatedData(PreSignedURLModel), which stores it and starts the upload.
            mPresenter.loadUpdatedData(requireActivity())
        } else {
            (requireActivity() as BaseActivity<*, *>).showSnackbar(
                getString(R.string.network_connection)
            )
        }
    }

    /**
     * to update profile
     */

    private fun updateProfile() {
        val stName = edtName.text.toString()
        val stFamilyMode = txtFamilyMode.text.toString()
        // Chooses one of three paths. Picture changed and no cached pre-signed URL: fetch one, and
        // the upload follows in showUpdatedData. Picture changed and URL cached: upload now.
        // Picture unchanged: send the profile with the stored image.
        if (isValidatedUpdateProfile(stName)) {
            if (isProfilePictureAvailable) {
                val strProfilePictureUrl =
                    SharedPreferenceUtil.getString("profile_picture_url", "")
                // setAndSaveBitmap clears profile_picture_url after every crop. Trace: crop, then
                // Update, finds "" and fetches a URL. A second Update with no new crop finds the
                // stored URL and uploads the same file to it again.
                if (strProfilePictureUrl.isNullOrEmpty()) {
                    ProgressUtil.show(requireActivity(), R.string.updating)
                    getPreSignedURL()
                } else {
                    ProgressUtil.show(requireActivity(), R.string.updating)
                    AsyncUploadImage().execute(URL(SharedPreferenceUtil.getString("profile_picture_url", "")))
                }
            } else {
                ProgressUtil.show(requireActivity(), R.string.updating)
                // The flag is false in this branch, so strNewImage below always equals this stored
                // user_image value.
                val strImage = PrefrenceHelper(context!!).getValueString("user_image")
                val strName = edtName.text.toString()

                val strNewImage = if (isProfilePictureAvailable)
                    SharedPreferenceUtil.getString("image_url", strImage)
                else
                    strImage
                // The third field is the current text of the family label, whether or not it was
                // edited.
                val reqSignUp = UpdateProfileRequest(strName, strNewImage, stFamilyMode)
                Log.i(TAG, "updateProfileRequest:$reqSignUp")
                // The reply comes back through showUpdatedData(UpdateProfileModel).
                mPresenter.loadUpdatedData(requireActivity(), reqSignUp)
            }
        }
    }

    /**
     * @desc Handles the view click events
     */

    override fun onClick(view: View?) {
        // Local copies of the synthetic views. The when below compares the tapped view's id with
        // each view's id, and the first match wins.
        val button_logout = btnLogout
        val ivChangePassWordNavigation = ivChangePassWordNavigation
        val txtChangePassword = txtChangePassword
        val imgPicker = imgProfile
        val imgPicker2 = imgProfileWithText

        when (view!!.id) {

            // Shares a text made of the localized message plus the store link, through the system
            // chooser.
            btnTellAFriend.id -> {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.download_wya_app_from_play_store) + " https://play.google.com/store/apps/details?id=com.norvezo.wya.production"
                )
                shareIntent.type = "text/plain"
                startActivity(Intent.createChooser(shareIntent, "Share using"))
            }
            // Logout requires a connection because doLogout first asks QuickBlox to end the chat
            // session.
            button_logout.id -> {
                if (Utility.isNetworkAvailable(context!!)) dialogConfirmLogout()
                else
                    (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            }
            // The arrow icon and the label below open the same ChangePasswordActivity with the
            // same slide animation.
            ivChangePassWordNavigation.id -> {
                val intent = Intent(requireActivity(), ChangePasswordActivity::class.java)
                requireActivity().startActivity(intent)
                requireActivity().overridePendingTransition(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
            }
            txtChangePassword.id -> {
                val intent = Intent(requireActivity(), ChangePasswordActivity::class.java)
                requireActivity().startActivity(intent)
                requireActivity().overridePendingTransition(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
            }
            // Both picture views open the camera/gallery chooser. They only react in edit mode,
            // because initViews2 and onProfileUpdateMode(false) make them not clickable.
            imgPicker.id -> {
                showAlertDialog()
            }
            imgPicker2.id -> {
                showAlertDialog()
            }
            // Opens the blocked users list with the same slide-in animation used for change
            // password.
            clBlockedUsers.id -> {
                val intent = Intent(requireActivity(), BlockedFriendListActivity::class.java)
                requireActivity().startActivity(intent)
                requireActivity().overridePendingTransition(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
            }
            else -> {}
        }
    }


    /**
     * This method will check if all validation are valid or not
     * @return: if all validation are valid then return true else return false
     */
    private fun isValidatedUpdateProfile(stName: String): Boolean {
        // Connectivity is the only check here. With no connection it shows the snackbar and
        // returns false; otherwise it returns true, whatever the name is.
        when {
            !Utility.isNetworkAvailable(requireActivity()) -> {
                (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
                return false
            }
            else -> return true
        }
    }

    /**
     * Plain messages and errors from the presenter are not shown by this screen.
     */
    override fun showMessage(msg: String) {}

    override fun error(message: String?) {}

    /**
     * The server's reply text is shown as a short toast.
     */
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * "user_image" takes what "image_url" holds when a new picture was uploaded, else stays.
     * The sticky post lets subscribers that register later still receive ProfileUpdated.
     */
    override fun showUpdatedData(updateProfileModel: UpdateProfileModel) {
        val helper = PrefrenceHelper(context!!)
        helper.setValueString(
            "user_image",
            if (isProfilePictureAvailable) SharedPreferenceUtil.getString("image_url", "") else helper.getValueString("user_image")
        )
        // The stored name comes from the edit text, not from the server reply.
        helper.setUserName(edtName.text.toString())
        (requireActivity() as BaseActivity<*, *>).showSnackbar(updateProfileModel.getMessage()!!)
        eventBus!!.postSticky(ProfileUpdated())
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {}

    /**
     * Stores two values: the pre-signed URL that the upload PUTs to, and the public url. The
     * public url under image_url later goes into the profile request.
     */
    override fun showUpdatedData(preSignedURLModel: PreSignedURLModel) {
        SharedPreferenceUtil.putValue(
            "profile_picture_url",
            preSignedURLModel.preSignedUrl
        )
        SharedPreferenceUtil.putValue("image_url", preSignedURLModel.url)

        // Uploads only when a new picture exists; otherwise the URLs are just cached for the next
        // Update.
        if (isProfilePictureAvailable) {
            val image = AsyncUploadImage()
            val strProfilePictureUrl =
                SharedPreferenceUtil.getString("profile_picture_url", "")
            image.execute(URL(strProfilePictureUrl))
        }
        Log.i(TAG, "got URL:" + preSignedURLModel.url)
    }


    override fun showUpdatedData(getProfileModel: GetProfileModel) {
        /**
         * Update notification switch button status according to response
         */
        val switchNotification = switchNotification
        // setChecked does not fire the switch's click listener, so applying the server state here
        // opens no confirmation dialog.
        switchNotification.setChecked(getProfileModel.user!!.notification!!)

        val strFamilyName = getProfileModel.user!!.familyName
        // A missing or empty family name shows the cached user name followed by " family". For
        // example, a stored name X shows as "X family".
        if (strFamilyName.isNullOrEmpty()) {
            txtFamilyMode.setText("${PrefrenceHelper(context!!).getValueString("name")} family")
        } else {
            txtFamilyMode.setText(getProfileModel.user!!.familyName)
        }
    }

    /**
     * @desc This function shows the response message for turning notifications on or off
     */
    override fun showUpdatedData(onOffNotificationModel: OnOffNotificationModel) {
        // The reply can arrive after the fragment has left its activity; in that case nothing is
        // shown.
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar("${onOffNotificationModel.getMessage()}")
        }
    }

    /**
     * @desc handle the click events for On/Off notification
     */
    private fun onOffNotification() {
        // A click listener rather than a check listener, so only user taps reach it. By the time
        // it runs the switch has already flipped, so isChecked is the state the user wants.
        switchNotification.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (context?.let { Utility.isNetworkAvailable(it) }!!) {
                    dialogConfirmOnOffNotification(switchNotification.isChecked())
                } else {
                    // With no connection, the flip is undone at once.
                    switchNotification.setChecked(!switchNotification.isChecked())
                    (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
                }
            }
        })
    }

    /**
     * @desc On or off notification alert dialog confirmation
     */
    private fun dialogConfirmOnOffNotification(isOn: Boolean) {
        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setMessage(getString(R.string.confirmation_notification, if (isOn) getString(R.string.on) else getString(R.string.off)))
        dialog.setTitle(getString(R.string.app_name))
        // The network is checked again because the dialog may stay open for a while. The server
        // request and the QuickBlox change start together; neither waits for the other.
        dialog.setPositiveButton(getString(R.string.lbl_yes)) { dialog, which ->
            if (Utility.isNetworkAvailable(requireActivity())) {
                val onOffNotificationRequest = OnOffNotificationRequest(isOn)
                Log.i(TAG, "onOffNotificationRequest:" + onOffNotificationRequest.toString())
                mPresenter.loadUpdatedData(requireActivity(), onOffNotificationRequest)
                onOffNotificationFromQuickBlox(isOn)
            } else {
                // With no connection the switch goes back to its state before the tap. The cancel
                // button below does the same.
                switchNotification.setChecked(!isOn)
                (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            }
        }
        dialog.setNegativeButton(getString(R.string.btn_cancel)) { dialog, which ->
            switchNotification.setChecked(!isOn)
            dialog.dismiss()
        }
        val alertDialog: AlertDialog = dialog.create()
        // A tap outside the dialog does not close it, so it cannot be dismissed that way without a
        // choice.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    /**
     * @desc Turn on or off notification from QB
     */
    private fun onOffNotificationFromQuickBlox(isOn: Boolean) {
        // A new QuickBlox session for the current chat user is opened before any subscription
        // call. If it fails, the call is only logged and the push state is left as it was.
        val qbChatService: QBChatService = QBChatService.getInstance()
        QBAuth.createSession(qbChatService.user)
            .performAsync(object : QBEntityCallback<QBSession> {
                override fun onError(error: QBResponseException?) {
                    Log.i(TAG, "createSession Error!" + error)
                }

                override fun onSuccess(qbSession: QBSession?, b: Bundle?) {
                    Log.i(TAG, "createSession Success!" + qbSession)
                    if (isOn) {
                        // With no Firebase token, nothing is subscribed, even though the server
                        // setting was already sent.
                        FirebaseInstanceId.getInstance().token?.let { subscribeToPushNotifications(it) }
                    } else {
                        Log.i(TAG, "QUICK_BLOX_PUSH_REGISTRATION_ID:${SharedPreferenceUtil.getInt("registrationID", 0)}")
                        unSubscribeToPushNotifications()
                    }
                }
            })
    }

    /**
     * Method for quick blox push notification subscription
     * @param messege String
     */
    private fun createQBSession(messege: String) {
        // Same session step as onOffNotificationFromQuickBlox, except that it always subscribes,
        // with the given string as the registration ID.
        val qbChatService: QBChatService = QBChatService.getInstance()
        QBAuth.createSession(qbChatService.user)
            .performAsync(object : QBEntityCallback<QBSession> {
                override fun onError(error: QBResponseException?) {
                    Log.i(TAG, "createSession Error!" + error)
                }

                override fun onSuccess(qbSession: QBSession?, b: Bundle?) {
                    Log.i(TAG, "createSession Success!" + qbSession)
                    subscribeToPushNotifications(messege)
                }
            })
    }

    /**
     * Method for subscribe push notification
     */
    private fun subscribeToPushNotifications(registrationID: String) {
        Log.i(TAG, "registrationID received")
        // Subscribes on the GCM channel in the production environment. The device is identified by
        // ANDROID_ID, and unSubscribeToPushNotifications matches subscriptions on that same value.
        val subscription = QBSubscription(QBNotificationChannel.GCM)
        subscription.environment = QBEnvironment.PRODUCTION
        subscription.deviceUdid = android.provider.Settings.Secure.getString(
            activity!!.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        subscription.registrationID = registrationID

        QBPushNotifications.createSubscription(subscription)
            .performAsync(object : QBEntityCallback<java.util.ArrayList<QBSubscription>> {
                override fun onSuccess(subscriptions: java.util.ArrayList<QBSubscription>, bundle: Bundle) {
                    for (qbSubscription in subscriptions) {
                        Log.i(
                            TAG,
                            "subscriptions created : " + qbSubscription.id + " registrationID " + qbSubscription.id
                        )
                        // Each created subscription overwrites the same key, so only the last id
                        // in the list is kept.
                        SharedPreferenceUtil.putValue(
                            "registrationID",
                            qbSubscription.id
                        )

                    }
                }

                override fun onError(e: QBResponseException) {
                    Log.i(TAG, "subscriptions error!$e")
                }
            })
    }

    /**
     * Method removes quick blox push notification subscription
     */
    private fun unSubscribeToPushNotifications() {
        // Fetches every subscription and deletes the ones whose device id equals this device's
        // ANDROID_ID. Each deletion is a separate async call with its own log line.
        QBPushNotifications.getSubscriptions()
            .performAsync(object : QBEntityCallback<java.util.ArrayList<QBSubscription>> {

                override fun onSuccess(subscriptions: java.util.ArrayList<QBSubscription>?, bundle: Bundle?) {
                    val deviceId = android.provider.Settings.Secure.getString(
                        activity!!.contentResolver,
                        android.provider.Settings.Secure.ANDROID_ID
                    )
                    for (subscription in subscriptions!!) {
                        val qbDevice = subscription.getDevice()
                        if (qbDevice.getId() == deviceId) {
                            val subscriptionId = subscription.id
                            QBPushNotifications.deleteSubscription(subscriptionId)
                                .performAsync(object : QBEntityCallback<Void> {
                                    override fun onSuccess(p0: Void?, p1: Bundle?) {
                                        Log.i(
                                            TAG,
                                            "deleteSubscription onSuccess:"
                                        )
                                    }

                                    override fun onError(e: QBResponseException?) {
                                        Log.e(TAG, "deleteSubscription Error:".plus(e!!.printStackTrace()))
                                    }

                                })
                        }
                    }
                }

                override fun onError(error: QBResponseException?) {
                    Log.e(TAG, "onError:".plus(error!!.printStackTrace()))
                }
            })
    }


    /**
     * Hides six of the host activity's menu items, one after another. An id missing from the menu
     * is skipped.
     */
    @SuppressLint("RestrictedApi")
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            val action_due_invitation = menu.findItem(R.id.action_invitation)
            if (action_due_invitation != null) {
                action_due_invitation.setVisible(false)
            }
        }
        if (menu != null) {
            val action_due_invitation = menu.findItem(R.id.action_event)
            if (action_due_invitation != null) {
                action_due_invitation.setVisible(false)
            }
        }
        if (menu != null) {
            val action_due_invitation = menu.findItem(R.id.action_notifications)
            if (action_due_invitation != null) {
                action_due_invitation.setVisible(false)
            }
        }
        if (menu != null) {
            val action_due_invitation = menu.findItem(R.id.action_chat)
            if (action_due_invitation != null) {
                action_due_invitation.setVisible(false)
            }
        }
        if (menu != null) {
            val action_due_invitation = menu.findItem(R.id.action_invite)
            if (action_due_invitation != null) {
                action_due_invitation.setVisible(false)
            }
        }
        if (menu != null) {
            val action_due_invitation = menu.findItem(R.id.action_settings)
            if (action_due_invitation != null) {
                action_due_invitation.setVisible(false)
            }
        }
    }

    override fun bindToolbarViews(
        title: TextView,
        tvSettings: TextView?,
        ivNotification: ImageView,
        ivSearch: ImageView,
        ivAdd: ImageView,
        relNotification: RelativeLayout?,
        imgProfile: CircleImageView?,
        tvUpdateProfile: TextView?
    ) {
        // Inside UserProfileActivity only the title changes. Elsewhere the toolbar becomes a
        // single Edit/Update label with a cancel icon.
        title.text = resources.getString(R.string.lbl_settings)
        if (activity !is UserProfileActivity) {
            (activity!!.findViewById<SegmentedTab>(ProductionViewIds.segmentedTab)).visibility = GONE

            ivNotification.setImageResource(R.drawable.ic_notifications)
            ivSearch.setImageResource(R.drawable.ic_search)
            // ivAdd is given the cancel icon and stays hidden until edit mode shows it.
            ivAdd.setImageResource(R.drawable.ic_cancel)

            if (activity != null) {
                val relativeLayout = activity!!.findViewById<RelativeLayout>(R.id.relToolbarItems)
                relativeLayout?.visibility = View.VISIBLE
            }
            if (activity != null) {
                val relativeLayout = activity!!.findViewById<ImageView>(R.id.ivTittleWYANow)
                relativeLayout?.visibility = View.GONE
            }
            ivNotification.visibility = View.GONE
            ivSearch.visibility = View.GONE
            ivAdd.visibility = View.GONE
            relNotification!!.visibility = View.GONE
            // Starts out reading Edit and pinned to the right end; the rule changes below move it
            // between that spot and the left of ivAdd.
            tvUpdateProfile!!.visibility = View.VISIBLE
            val layoutParam = tvUpdateProfile.layoutParams as RelativeLayout.LayoutParams
            layoutParam.removeRule(RelativeLayout.START_OF)
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_END)
            tvUpdateProfile.layoutParams = layoutParam
            tvUpdateProfile.text = getString(R.string.edit)

            tvUpdateProfile.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val layoutParam = tvUpdateProfile.layoutParams as RelativeLayout.LayoutParams
                    // The edit state is kept only in the label's text. Reading Update means edit
                    // mode is on and this tap saves; any other text means this tap enters edit
                    // mode.
                    if (tvUpdateProfile.text == getString(R.string.update)) {

                        // Leaves edit mode before updateProfile, which still reads the current
                        // text of the name and family fields.
                        onProfileUpdateMode(false, ivAdd, tvUpdateProfile)

                        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_END)
                        layoutParam.removeRule(RelativeLayout.START_OF)
                        tvUpdateProfile.layoutParams = layoutParam
                        updateProfile()
                    } else {
                        onProfileUpdateMode(true, ivAdd, tvUpdateProfile)
                        // In edit mode, the label sits left of the visible cancel icon.
                        layoutParam.addRule(RelativeLayout.START_OF, ivAdd.id)
                        layoutParam.removeRule(RelativeLayout.ALIGN_PARENT_END)
                        tvUpdateProfile.layoutParams = layoutParam
                    }
                }
            })
            // Cancel leaves edit mode and moves the label back without sending anything. Typed
            // text stays in the fields.
            ivAdd.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onProfileUpdateMode(false, ivAdd, tvUpdateProfile)
                    val layoutParam = tvUpdateProfile.layoutParams as RelativeLayout.LayoutParams

                    layoutParam.addRule(RelativeLayout.ALIGN_PARENT_END)
                    layoutParam.removeRule(RelativeLayout.START_OF)
                    tvUpdateProfile.layoutParams = layoutParam
                }
            })
        }
    }

    /**
     * @desc This function changes the profile update mode which help user for editing name
     */
    private fun onProfileUpdateMode(isEnable: Boolean, ivAdd: ImageView, tvUpdateProfile: TextView?) {
        // Sets every editable part of the form in one step. This keeps the fields, the picture
        // views, the change-password row and the icons consistent with the label text set at the
        // end.
        edtName.isEnabled = isEnable
        txtFamilyMode.isEnabled = isEnable
        clChangePassword.isClickable = isEnable
        imgProfile.isClickable = isEnable
        imgProfileWithText.isClickable = isEnable
        ivChangePassWordNavigation.visibility = if (isEnable) VISIBLE else INVISIBLE


        /* Show Update Profile Image*/
        imgPicker.visibility = if (isEnable) VISIBLE else INVISIBLE
        // The cancel icon is shown only while editing.
        ivAdd.visibility = if (isEnable) VISIBLE else INVISIBLE
        tvUpdateProfile!!.text = if (isEnable) getString(R.string.update) else getString(R.string.edit)

    }

    /**
     * Only calls the base class.
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * Only calls the base class.
     */
    override fun onPause() {
        super.onPause()
    }

    /**
     * @desc This function opens alert dialog to get the logout confirmation
     */
    private fun dialogConfirmLogout() {
        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setMessage(getString(R.string.confirmation_logout))
        dialog.setTitle(getString(R.string.app_name))
        // Only Yes logs out; Cancel just closes the dialog.
        dialog.setPositiveButton(getString(R.string.lbl_yes)) { dialog, which -> doLogout() }
        dialog.setNegativeButton(
            getString(R.string.btn_cancel)
        ) { dialog, which -> dialog.dismiss() }
        dialog.create().show()
    }

    /**
     * @desc This function performs all the logout related operation such as Logging out from the QB, clear the session etc.
     */
    private fun doLogout() {
        (QBChatService.getInstance()).logout(object : QBEntityCallback<Void> {
            // Cleanup runs only after QuickBlox confirms logout, and only while a fragment manager
            // exists. Token, image and QuickBlox ids are blanked, then all preferences are
            // cleared.
            override fun onSuccess(p0: Void?, p1: Bundle?) {
                if (fragmentManager != null) {
                    fragmentManager!!.beginTransaction()
                        .remove(this@SettingsFragment).commit()
                    ChatPresenter::class.java.canonicalName
                    val helper = PrefrenceHelper(requireContext())
                    helper.setSecretToken("")
                    helper.setValueString("user_image", "")
                    helper.setValueString("qbId", "")
                    helper.setValueString("qbLogin", "")

                    helper.clearPref()
                    val intent = Intent(requireActivity(), HomeActivity::class.java)
                    // NEW_TASK with CLEAR_TASK starts HomeActivity on an empty task, so Back
                    // cannot return to the logged-in screens. The current activity is finished as
                    // well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity!!.startActivity(intent)
                    activity!!.overridePendingTransition(
                        R.anim.enter_from_left,
                        R.anim.exit_to_right
                    )
                    activity!!.finish()
                }
            }

            // On failure the user stays logged in and sees the error message, or the exception
            // text when the message is null.
            override fun onError(p0: QBResponseException?) {
                (activity as? BaseActivity<*, *>)?.showSnackbar(p0?.message ?: "$p0")
            }
        })
    }

    /**
     * Handles only the toolbar home arrow. Any other item returns false so that other handlers can
     * take it.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.getItemId()) {
            android.R.id.home -> {
                Utility.hideKeyboard(activity)
                fragmentManager!!.beginTransaction().setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right
                )
                // Pops the last back-stack entry after hiding the keyboard.
                fragmentManager!!.popBackStack()
                return true
            }
            else -> return false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A grant goes straight to the camera. After a denial, a dialog built from the rationale
        // check explains either why the permission is needed or how to turn it back on.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) takePicture()
        else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) showAlertDialogOnPermissionDenied(
                getString(R.string.permission_denied_camera),
                Manifest.permission.CAMERA,
                REQUEST_CODE_TAKE_PICTURE
            )
            else showAlertDialogOnPermissionReEnable(getString(R.string.permission_denied_camera_re_enable))

        }
    }

    /**
     * Gallery and camera both end with the picture in getProfilePicFile, then in the crop screen.
     * The crop result is shown and its file kept for upload. Any result other than OK, including a
     * cancelled crop, is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_GALLERY) {
                val inputStream: InputStream =
                    activity!!.contentResolver!!.openInputStream(data!!.data!!)!!
                val fileOutputStream = FileOutputStream(getProfilePicFile())
                inputStream.copyTo(fileOutputStream)
                fileOutputStream.close()
                inputStream.close()
                startCropImage(this)
            } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                // The camera already wrote to the file passed as EXTRA_OUTPUT in takePicture, so
                // cropping can start at once.
                startCropImage(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    // The uncropped copy is deleted; the cropped picture is read from the
                    // library's result Uri, not from that file.
                    removeOriginalImage()
                    val resultUri = result.getUri()
                    setAndSaveBitmap(resultUri)
                }
            }
        } else {
            Log.e(TAG, "You haven't picked Image")
        }
    }

    /**
     * @desc Remove Original Image
     */
    private fun removeOriginalImage() {
        // Deletes the shared source file if it exists; a missing file needs no action.
        val originalImage = getProfilePicFile()
        if (originalImage.exists()) {
            originalImage.delete()
        }
    }

    /**
     * @desc This function show profile image
     */
    private fun setAndSaveBitmap(resultUri: Uri) {
        imgProfile.visibility = VISIBLE
        imgProfileWithText.visibility = View.GONE
        // Blanks the cached pre-signed URL, so the next Update fetches a new one for this picture.
        SharedPreferenceUtil.putValue("profile_picture_url", "")
        // Scaled to 300x300 without filtering, for display only. The upload sends the file at
        // strImage, not this bitmap.
        var bitmap = Bitmap.createScaledBitmap(
            MediaStore.Images.Media.getBitmap(
                activity!!.contentResolver,
                resultUri
            ), 300, 300, false
        )
        val circleTransform = CircleTransform(context!!)
        // The crop result's file path, which doInBackground later reads.
        strImage = resultUri.path
        Log.i(TAG, "Image Size:" + BitmapCompat.getAllocationByteCount(bitmap))
        Log.i(TAG, "strImage:$strImage")
        Log.i(TAG, "resultUri:" + resultUri.toString())
        imgProfile.setImageBitmap(circleTransform.transform(bitmap))
        // From here on, every Update takes the upload path, because no shown code sets this back
        // to false.
        isProfilePictureAvailable = true
    }

    /**
     * to asynctask to upload image
     */
    @SuppressLint("StaticFieldLeak")
    private inner class AsyncUploadImage : AsyncTask<URL, Void, Int>() {
        /**
         * Nothing to do before the upload; updateProfile has already shown the progress dialog.
         */
        override fun onPreExecute() {
        }

        /**
         * to upload image using Presign Url
         */
        override fun doInBackground(vararg url: URL): Int {
            // Sends the whole cropped file as the body of an HTTP PUT. The result is the server's
            // status code, or -1 if any IOException occurs. The connection is always closed in
            // finally.
            var connection: HttpURLConnection? = null
            try {
                connection = url[0].openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.requestMethod = "PUT"
                // The file is read fully into memory, then copied in 4096-byte chunks. For
                // example, a 10,000-byte file is written as 4096, 4096 and 1808 bytes.
                val bais = ByteArrayInputStream(fileToBytes(File(strImage)))
                connection.outputStream.use { output ->
                    val buffer = ByteArray(4096)
                    var len = bais.read(buffer)
                    while (len != -1) {
                        output.write(buffer, 0, len)
                        len = bais.read(buffer)

                    }
                }
                // Reading the status code completes the request; the stream was already closed by
                // use.
                val responseCode = connection.responseCode
                return responseCode
            } catch (e: IOException) {
                Log.e(TAG, "image upload error", e)
                // -1 is outside 200..299, so onPostExecute reports it as a failed upload.
                return -1
            } finally {
                connection?.disconnect()
            }
        }

        /**
         * Send Profile Update Request after image upload
         */
        override fun onPostExecute(result: Int) {
            // If the fragment is detached or has no view, the result is dropped before any view is
            // touched.
            if (!isAdded || view == null) return
            // A failed upload sends no profile with a picture that is not there.
            if (result !in 200..299) {
                ProgressUtil.dismiss()
                (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.picture_upload_failed))
                return
            }
            val strName = edtName.text.toString()
            val stFamilyMode = txtFamilyMode.text.toString()
            // The token is only checked for presence in the log; it is not part of the request.
            val token = FirebaseInstanceId.getInstance().token
            Log.e(TAG, "SIGNUPREQUEST FIRE BASE TOKEN available:${token != null}")
            // The flag is always true here, because the upload only starts when it is set. So the
            // picture sent is the public url stored under image_url.
            val reqSignUp = UpdateProfileRequest(
                strName,
                if (isProfilePictureAvailable) SharedPreferenceUtil.getString(
                    "image_url",
                    ""
                ) else "",
                stFamilyMode
            )
            Log.i(TAG, "reqSignUp:$reqSignUp")
            mPresenter.loadUpdatedData(requireActivity(), reqSignUp)
        }

        /**
         * No progress is published during the upload.
         */
        override fun onProgressUpdate(vararg values: Void) {
            /**Update Progress Bar if image upload progress interface need*/
        }
    }

    /**
     * Reads a file into a byte array
     */

    fun fileToBytes(file: File): ByteArray {
        // The buffer is sized from available() and filled by one read. On any exception, such as a
        // missing file, the trace is printed and an empty array is returned.
        var retval = ByteArray(0)
        try {
            FileInputStream(file).use {
                retval = ByteArray(it.available())
                it.read(retval)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return retval
    }

    /**
     * To open gallery from alert
     */
    private fun openGallery() {
        // The picked image comes back to onActivityResult under REQUEST_CODE_GALLERY.
        val gallery = Intent(Intent.ACTION_PICK)
        gallery.type = "image/*"
        startActivityForResult(gallery, REQUEST_CODE_GALLERY)
    }

    /*Set Listeners*/
    private fun setListener() {
        // Registers this fragment for every settings tap; onClick tells the views apart by id.
        clBlockedUsers.setOnClickListener(this@SettingsFragment)
        btnLogout.setOnClickListener(this@SettingsFragment)
        btnTellAFriend.setOnClickListener(this@SettingsFragment)
        txtChangePassword.setOnClickListener(this)
        ivChangePassWordNavigation.setOnClickListener(this)
        imgProfile.setOnClickListener(this)
        imgProfileWithText.setOnClickListener(this)
    }


    /**
     * @desc This function show dialog to choose image from camera or gallery
     */
    private fun showAlertDialog() {
        // The chosen option is identified by comparing its label with the localized strings. When
        // the camera permission is missing, it is requested first and the answer arrives in
        // onRequestPermissionsResult.
        val mImageSelectPermissionList = arrayOf<CharSequence>(
            getString(R.string.using_camera),
            getString(R.string.using_gallery)
        )
        val dialogBuilder = AlertDialog.Builder(requireActivity())
        dialogBuilder.setTitle(getString(R.string.select_option))
        dialogBuilder.setItems(
            mImageSelectPermissionList
        ) { dialog, which ->
            dialog.dismiss()
            if (mImageSelectPermissionList[which] == getString(R.string.using_camera)) if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) takePicture()
            else requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_TAKE_PICTURE)
            else if (mImageSelectPermissionList[which] == getString(R.string.using_gallery)) openGallery()
        }
        dialogBuilder.show()
    }

    /**
     * @function allow to take picture from camera
     */
    private fun takePicture() {
        // When external storage is mounted, the camera writes to getProfilePicFile through a
        // FileProvider Uri under the app's authority; otherwise it writes to the internal storage
        // provider's Uri. If no camera app exists, the error is only logged.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoUri: Uri?
        try {
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                photoUri = FileProvider.getUriForFile(
                    requireActivity(),
                    "com.norvezo.wya.production.provider",
                    getProfilePicFile()
                )
            } else {
                photoUri = InternalStorageContentProvider.CONTENT_URI
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            // An extra that asks the camera app to return the image data as well; this code reads
            // the picture from the output file.
            takePictureIntent.putExtra("return-data", true)
            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "cannot take picture")
        }
    }

    /**
     * @function allow to crop image
     */
    private fun startCropImage(alertPhotoFragment: SettingsFragment) {
        // Always crops getProfilePicFile. The fixed 50:50 ratio makes the result square. Starting
        // from the fragment sends the result to this fragment's onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(Uri.fromFile(getProfilePicFile()))
            .setActivityMenuIconColor(ContextCompat.getColor(requireContext(), android.R.color.black))
            .setScaleType(CropImageView.ScaleType.CENTER)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setAspectRatio(50, 50)
            .setFixAspectRatio(true)
            .setAllowRotation(true)
            .start(requireActivity(), alertPhotoFragment);
    }

}
