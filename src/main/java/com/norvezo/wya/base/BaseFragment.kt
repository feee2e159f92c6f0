/*
 * Serves as the shared base for the app's MVP fragments: it inflates the subclass's layout, hands
 * the subclass its view, then looks up the host activity's toolbar and passes its widgets to
 * bindToolbarViews, choosing which optional widgets to look up by the activity's type. It also
 * builds the invite and family-request dialogs shown from a notification Bundle. The invite path
 * runs from inviteNotificationDialog through timerDialog to respondInvite, which sends the request
 * through the given presenter and posts EmitSaveLocation on the EventBus fetched in onAttach. The
 * two dialog fields hold the latest dialog of each kind, so a new request can close the previous
 * one. Helpers for fragment transactions and permission dialogs complete the class.
 */
package com.norvezo.wya.base

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvezo.wya.R
import com.norvezo.wya.enum_.RespondInviteType
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.core.SettingsActivity
import com.norvezo.wya.main.event_bus.EmitSaveLocation
import com.norvezo.wya.main.home.HomeActivity
import com.norvezo.wya.main.home.HomeFragment
import com.norvezo.wya.main.social.comment.CommentActivity
import com.norvezo.wya.model.RespondFamilyModel
import com.norvezo.wya.model.RespondInviteRequest
import com.norvezo.wya.utils.InstalledAppDetails
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import org.greenrobot.eventbus.EventBus

/**
 * Generic over a view type V and a presenter that accepts V, while the fragment itself implements
 * BaseMvpView. Subclasses supply the layout id, their view setup and the toolbar binding.
 */
abstract class BaseFragment<V : BaseMvpView, T : BaseMvpPresenter<in V>> : AppFragment(), BaseMvpView {


    /**
     * Layout resource that onCreateView inflates for every subclass.
     */
    protected abstract fun getLayoutId(): Int
    /**
     * Called from onViewCreated with the inflated root before the toolbar is looked up, so it
     * always runs ahead of bindToolbarViews.
     */
    protected abstract fun initViews2(savedInstanceState: Bundle?, view: View)
    /**
     * Receives the widgets found in setToolbarValues. txtSkip is looked up only under
     * HomeActivity, and rlInvitation, ivChatUser and tvUpdateProfile only under MainActivity or
     * SettingsActivity; each is null otherwise. It is never called when the host is
     * CommentActivity.
     */
    protected abstract fun bindToolbarViews(txtTitle: TextView, txtSkip: TextView?, ivNotification: ImageView, ivSearch: ImageView,
                                            ivAdd: ImageView, rlInvitation: RelativeLayout?, ivChatUser: CircleImageView?, tvUpdateProfile: TextView?)

    private var view: V? = null
    /**
     * Not assigned in this class; subclasses may set it and read it back through
     * getBundleNotification. The dialog methods take their own Bundle parameter instead.
     */
    protected var bundleNotification: Bundle? = null
    /**
     * Null until onAttach runs, and respondInvite dereferences it with !!, so invites must be
     * answered only while attached.
     */
    protected var eventBus: EventBus? = null
    /**
     * Set in onViewCreated from the host activity's R.id.toolbar view.
     */
    var toolbar: Toolbar? = null
    /**
     * Latest invite dialog. It is kept so the next inviteNotificationDialog call can dismiss a
     * dialog that is still showing, and so the button handlers can close it.
     */
    var dialogInvite: AlertDialog? = null
    /**
     * Latest family-request dialog, used by familyNotificationDialog in the same way dialogInvite
     * is used for invites.
     */
    var dialogFamily: AlertDialog? = null


    protected val eventBus2: EventBus?
        get() = eventBus


    /**
     * The default EventBus is fetched here, so it is set before any view callback or dialog button
     * can post to it.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        eventBus = EventBus.getDefault()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("TAG", "TAG Base fragment onDestroy")
    }


    override fun onResume() {

        super.onResume()
        Log.d("TAG", "TAG Base fragment onResume")

    }

    /**
     * Builds the app's external files dir, then app_name, then media, then screenCode plus ".jpg",
     * creating the folders when missing; a screenCode of "home" ends the path in "/home.jpg". It
     * needs an attached activity and available external storage, or the !! throws.
     */
    @SuppressLint("NewApi")
    private fun getImageFilePath(screenCode: String): String {
        val mediaStorageDir = File(activity!!.getExternalFilesDir(null)!!.absolutePath + File.separator + getString(R.string.app_name) + "/" + getString(
                R.string.media))
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        return mediaStorageDir.toString() + "/" + screenCode + ".jpg"
    }

    /**
     * Uses the same folder as getImageFilePath with the fixed name profile_pic.jpg. The folders
     * are created, but the returned File itself is not.
     */
    @SuppressLint("NewApi")
    protected fun getProfilePicFile(): File {
            val mediaStorageDir = File(activity!!.getExternalFilesDir(null)!!.absolutePath + File.separator + getString(R.string.app_name) + "/" + getString(
                    R.string.media))
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs()
            }
            return File(mediaStorageDir.toString() + "/profile_pic.jpg")
        }

    /** The fragment's view; only valid between onCreateView and onDestroyView. */
    fun requireView(): View = getView()!!

    /**
     * Inflates without attaching: the container only supplies layout params, and the framework
     * attaches the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Subclass views are set up first, so bindToolbarViews can rely on them.
        initViews2(savedInstanceState, view!!)

        Log.d("TAG", "TAG Base fragment onViewCreated")

        // Searches the activity's hierarchy, not this fragment's view, so the toolbar belongs to
        // the host and is shared by every fragment it shows.
        toolbar = activity!!.findViewById(R.id.toolbar) as Toolbar

        setToolbarValues()

    }

    /**
     * Finds the shared toolbar widgets and the host-specific ones, then hands them to the
     * subclass. It can be called again to rebind after the host or the fragment changes.
     */
    protected fun setToolbarValues() {
        if (activity !is CommentActivity) {
            if (toolbar != null) {
                val txtToolbarTitle = toolbar!!.findViewById(R.id.txtToolbarTitle) as TextView
                val ivTittleWYANow = toolbar!!.findViewById(R.id.ivTittleWYANow) as ImageView
                val ivNotification = toolbar!!.findViewById(R.id.ivNotification) as ImageView
                val ivAdd = toolbar!!.findViewById(R.id.ivAdd) as ImageView
                val ivSearch = toolbar!!.findViewById(R.id.ivSearch) as ImageView
                
                // Stores HomeFragment's simple name when this fragment is a HomeFragment, and an
                // empty string for any other fragment, so the key always reflects the fragment
                // that bound the toolbar last.
                SharedPreferenceUtil.putValue("current_fragment", if (this@BaseFragment is HomeFragment) HomeFragment::class.java.simpleName else "")

                var txtSkip2: TextView? = null


                if (activity is HomeActivity) {
                    txtSkip2 = toolbar!!.findViewById(R.id.txtSkip) as TextView?
                }


                var rlInvitation: RelativeLayout? = null
                var ivChatUser: CircleImageView? = null
		        var tvUpdateProfile: TextView?=null
        		// Only these two hosts have the invitation, chat-user and update-profile views
        		// looked up; under any other host they stay null.
        		if (activity is MainActivity || activity is SettingsActivity) {
                    rlInvitation = toolbar!!.findViewById(R.id.rlInvitation) as RelativeLayout?
                    ivChatUser = toolbar!!.findViewById(R.id.ivChatUser) as CircleImageView?
		            tvUpdateProfile = toolbar!!.findViewById(R.id.tvUpdateProfile) as TextView?
                }

                bindToolbarViews(txtToolbarTitle, txtSkip2, ivNotification, ivSearch, ivAdd, rlInvitation, ivChatUser,tvUpdateProfile)

            }
        }


    }

    /**
     * Width of the default display in pixels, read again each time the property is used.
     */
    protected val screenWidth: Int
        get() {

            val display = activity!!.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x
            return width

        }

    /**
     * With a network, it builds a RespondInviteRequest, sends it through loadUpdatedData, then
     * posts EmitSaveLocation; without one, it only shows a snackbar. It casts context to
     * FragmentActivity and activity to BaseActivity, so callers must pass those types.
     */
    protected fun respondInvite(context: Context, _id: String, mPresenter: BaseMvpPresenterImpl<*>, respondInviteType: RespondInviteType, duration: Int) {

        if (Utility.isNetworkAvailable(context)) {
            // The duration and the enum ordinal are both sent as strings. For example, an accept
            // with duration 15 sends "15" together with ACCEPT's ordinal, so reordering
            // RespondInviteType would change the codes that are sent.
            val respondInviteRequest = RespondInviteRequest(_id, duration.toString(), respondInviteType.ordinal.toString())
            mPresenter.loadUpdatedData(context as FragmentActivity, respondInviteRequest)

            eventBus!!.post(EmitSaveLocation())

            Log.i("BaseFragment", "respondInviteRequest:$respondInviteRequest")
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }


    }


    /**
     * Loads the Bundle's userImage into ivInvitee, using a default avatar when the key is missing
     * or empty. If that load fails, the default avatar goes into txtFirstLetter instead.
     * dontTransform keeps Glide from applying its own scaling transformation.
     */
    fun downloadProfileImage(ivInvitee: CircleImageView, bundleNotification: Bundle, txtFirstLetter: CircleImageView) {

        var profileUrl: String? = bundleNotification.getString("userImage")

        val userName = bundleNotification.getString("name")

        if (profileUrl == null || profileUrl.isEmpty()) {
            profileUrl = "https://cdn.example/profile-pic/default-avatar"
        }

        if (profileUrl!!.isNotEmpty()) {

            Glide.with(this).load(profileUrl)
                    .listener(object : RequestListener<String, GlideDrawable> {
                        override fun onException(e: Exception, model: String, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {

                            Glide.with(context).load("https://cdn.example/profile-pic/default-avatar").into(txtFirstLetter)

                            // Returning false leaves Glide's usual failure handling for ivInvitee
                            // in place.
                            return false
                        }

                        override fun onResourceReady(resource: GlideDrawable, model: String, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                            // Returning false lets Glide set the loaded image on ivInvitee itself.
                            return false
                        }
                    })
                    .dontTransform()
                    .into(ivInvitee)
        }
    }

    /**
     * Reuses the invite layout for a family request. It shows the current user's stored name and
     * the sender's name followed by family_dialog_text. When online, Accept and Reject each close
     * the dialog and send RespondFamilyModel with the sender's userId and true or false through
     * updateFamilyStatue.
     */
    fun familyNotificationDialog(context: Context, mPresenter: BaseMvpPresenterImpl<*>, bundleNotification: Bundle?) {

        Log.i("bundle data invite", bundleNotification.toString())

        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.layout_dialog_invite, null)
        builder.setView(dialogView)

        val btnAccept = dialogView.findViewById(R.id.btnAccept) as Button
        val btnReject = dialogView.findViewById(R.id.btnReject) as Button
        val tvInviteeName = dialogView.findViewById(R.id.txtInviteeName) as TextView
        val ivInvitee = dialogView.findViewById(R.id.ivInvitee) as CircleImageView
        val tvFirstLetter = dialogView.findViewById(R.id.txtFirstLetter) as CircleImageView
        val dialogInviteText = dialogView.findViewById(R.id.txtMessageForInvitee) as TextView

        val preferenceHelper = PrefrenceHelper(context)

        // Missing keys default to empty strings; these are read before the Bundle is required to
        // be non-null further down.
        val id = bundleNotification?.getString("userId", "")
        val userName = bundleNotification?.getString("name", "")

        tvInviteeName.text = context.getString(R.string.invite_dialog_user_name_format, preferenceHelper.getValueString("name"))
        dialogInviteText.text = userName + " " + getString(R.string.family_dialog_text)

        // A dialog that is still showing is closed first, then a new dialog is created and
        // styled, so each request shows its own name and answers its own sender.
        if (dialogFamily?.isShowing == true) dialogFamily?.dismiss()
        if (dialogFamily?.isShowing != true) {
            dialogFamily = builder.create()
            dialogFamily?.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogFamily?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogFamily?.setCanceledOnTouchOutside(false)
        }


        // From here on the Bundle must be non-null.
        downloadProfileImage(ivInvitee, bundleNotification!!, tvFirstLetter)

        btnAccept.setOnClickListener {

            if (Utility.isNetworkAvailable(context)) {
                // The dialog is closed before the request is sent, and only when a network is
                // available; offline, a snackbar appears and the dialog stays for a retry.
                if (dialogFamily != null && dialogFamily?.isShowing!!) {
                    dialogFamily?.dismiss()
                }

                val respondFamilyModel = RespondFamilyModel(id, true)
                mPresenter.updateFamilyStatue(context as FragmentActivity, respondFamilyModel)

            } else {
                (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            }

        }

        btnReject.setOnClickListener {

            if (Utility.isNetworkAvailable(context)) {
                if (dialogFamily != null && dialogFamily?.isShowing!!) {
                    dialogFamily?.dismiss()
                }

                val respondFamilyModel = RespondFamilyModel(id, false)
                mPresenter.updateFamilyStatue(context as FragmentActivity, respondFamilyModel)

            } else {
                (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            }
        }

        // After the rebuild above the dialog is new and not yet showing, so this shows it.
        if (!dialogFamily?.isShowing!!)
            dialogFamily!!.show()
        // The width is the screen width minus 100 px; for example, 1080 gives 980. The height
        // keeps the window's current value. A size set before show would be replaced.
        dialogFamily?.window!!.setLayout(screenWidth - 100,
                dialogFamily?.window!!.attributes.height)

    }

    /**
     * Read-only accessor for bundleNotification.
     */
    protected val getBundleNotification: Bundle?
        get() = bundleNotification


    /**
     * Builds the same dialog as familyNotificationDialog, without the message text. Accept closes
     * it and opens timerDialog to choose a duration, and Reject sends a REJECT response when
     * online.
     */
    fun inviteNotificationDialog(context: Context, mPresenter: BaseMvpPresenterImpl<*>, bundleNotification: Bundle?) {

        Log.i("bundle data invite", bundleNotification.toString())

        val builder = AlertDialog.Builder(context)
        val inflater = this@BaseFragment.layoutInflater
        val dialogView = inflater.inflate(R.layout.layout_dialog_invite, null)
        builder.setView(dialogView)

        val btnAccept = dialogView.findViewById(R.id.btnAccept) as Button
        val btnReject = dialogView.findViewById(R.id.btnReject) as Button
        val tvInviteeName = dialogView.findViewById(R.id.txtInviteeName) as TextView
        val ivInvitee = dialogView.findViewById(R.id.ivInvitee) as CircleImageView
        val tvFirstLetter = dialogView.findViewById(R.id.txtFirstLetter) as CircleImageView

        val preferenceHelper = PrefrenceHelper(context)

        tvInviteeName.text = context.getString(R.string.invite_dialog_user_name_format, preferenceHelper.getValueString("name"))

        if (dialogInvite?.isShowing == true) dialogInvite?.dismiss()
        if (dialogInvite?.isShowing != true) {
            dialogInvite = builder.create()
            dialogInvite?.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogInvite?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogInvite?.setCanceledOnTouchOutside(false)
        }


        downloadProfileImage(ivInvitee, bundleNotification!!, tvFirstLetter)

        btnAccept.setOnClickListener {

            if (dialogInvite != null && dialogInvite?.isShowing!!) {
                dialogInvite?.dismiss()
            }
            // Accept sends nothing by itself; the ACCEPT response goes out only from timerDialog's
            // OK button.
            timerDialog(context, mPresenter, bundleNotification)
        }

        btnReject.setOnClickListener {

            if (Utility.isNetworkAvailable(context)) {

                // Reject passes duration 0, so the request carries "0" as its duration.
                respondInvite(context, bundleNotification.getString("_id"), mPresenter, RespondInviteType.REJECT, 0)

                // The dialog is dismissed only after respondInvite runs, so offline the dialog
                // stays open next to the snackbar.
                if (dialogInvite != null && dialogInvite?.isShowing!!) {
                    dialogInvite?.dismiss()
                }
            } else {
                (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            }
        }

        if (!dialogInvite?.isShowing!!)
            dialogInvite!!.show()
        dialogInvite?.window!!.setLayout(screenWidth - 100,
                dialogInvite?.window!!.attributes.height)
    }


    /**
     * Always replaces whatever fragment is in container id, without first looking for an existing
     * one, and records the change on the back stack under tag. It commits the caller's
     * transaction, so the caller must not commit it again.
     */
    fun addOrGetFragment(trans: FragmentTransaction, id: Int, tag: String, fragment: Fragment) {

        // The first two animations play for the forward change and the last two when the back
        // stack is popped.
        trans.setCustomAnimations(R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right)

        trans.replace(id, fragment, tag)
        trans.addToBackStack(tag)
        trans.commit()
    }

    fun replaceFragment(containerId: Int,
                        tag: String,
                        fragment: Fragment,
                        addtoBackStack: Boolean) {
        // Uses the FragmentManager that holds this fragment, so containerId must belong to that
        // manager's host.
        val transaction = fragmentManager!!.beginTransaction()
        transaction.setCustomAnimations(R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right)

        transaction.replace(containerId, fragment, tag)
        // Without the back stack, Back will not restore the replaced fragment.
        if (addtoBackStack) {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
    }

    /**
     * Removes the fragment found by tag from the FragmentManager that holds this fragment.
     */
    fun removeFragment(tag: String) {
        fragmentManager!!
                .beginTransaction()
                .remove(fragmentManager!!.findFragmentByTag(tag))
                .commit()
    }

    /**
     * The positive button only closes the dialog. The negative retry button asks for the
     * permission again, but only while it is still denied and on M or later, where runtime
     * permissions exist. The answer comes back to this fragment with requestCode.
     */
    fun showAlertDialogOnPermissionDenied(message: String, permission: String, requestCode: Int) {

        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setTitle(getString(R.string.app_name))
        builder.setPositiveButton(getString(R.string.i_am_sure)) { dialogInterface, i -> dialogInterface.dismiss() }
        builder.setNegativeButton(getString(R.string.re_try)) { dialogInterface, i ->
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialogInterface.dismiss()
                    requestPermissions(arrayOf(permission), requestCode)
                }
            }
        }
        builder.create().show()
    }

    /**
     * Its single button opens the app's details screen through InstalledAppDetails, where the user
     * can turn the permission back on.
     */
    fun showAlertDialogOnPermissionReEnable(alertMsg: String) {
        val builder = android.support.v7.app.AlertDialog.Builder(activity)
        builder.setMessage(alertMsg)
        builder.setTitle(getString(R.string.app_name))
        builder.setPositiveButton(getString(R.string.info)) { dialogInterface, i ->
            val appPackageName = activity!!.packageName
            InstalledAppDetails.showInstalledAppDetails(activity, appPackageName)
        }
        builder.create().show()
    }


    /**
     * Lets the user pick a duration from select_timer, starting at position 0, which is 5. On OK
     * it stores the invite id and the sender id, then sends an ACCEPT response with the chosen
     * duration. The dialog cannot be cancelled, so the user has to answer it.
     */
    internal fun timerDialog(context: Context, mPresenter: BaseMvpPresenterImpl<*>, bundleNotification: Bundle?) {

        var duration = 5;

        val dialog = android.support.v7.app.AlertDialog.Builder(context)
        dialog.setTitle(R.string.select_time)
        dialog.setCancelable(false)


        val timerLIst = R.array.select_timer
        // Position p maps to 5 times (p + 1): position 2 gives 15 and position 11 gives 60.
        // Positions outside 0 to 11 keep the previous value, so the array must list its entries in
        // this order.
        dialog.setSingleChoiceItems(timerLIst, 0) { dialog, position ->
            when (position) {
                0 -> duration = 5
                1 -> duration = 10
                2 -> duration = 15
                3 -> duration = 20;
                4 -> duration = 25
                5 -> duration = 30
                6 -> duration = 35
                7 -> duration = 40
                8 -> duration = 45
                9 -> duration = 50
                10 -> duration = 55
                11 -> duration = 60

            }
        }

        dialog.setPositiveButton(getString(R.string.ok)) { dialog, whichButton ->

            if (Utility.isNetworkAvailable(context)) {

                // Saves the Bundle's _id as inviteId and its userId as observerId before the
                // response is sent.
                SharedPreferenceUtil.putValue("inviteId", bundleNotification!!.getString("_id"))
                SharedPreferenceUtil.putValue("observerId", bundleNotification!!.getString("userId"))
                respondInvite(context, bundleNotification!!.getString("_id"), mPresenter, RespondInviteType.ACCEPT, duration)
                dialog.dismiss()
            } else {
                (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            }
        }

        val alertDialog = dialog.create()
        alertDialog.show()
    }


}
