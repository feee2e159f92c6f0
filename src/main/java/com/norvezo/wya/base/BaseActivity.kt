/*
 * Gives every screen a common base that ties a presenter to the activity lifecycle and offers
 * shared helpers for fragments, snackbars, permission prompts and dialogs built from notification
 * bundles. onCreate attaches the presenter returned by getMPresenter to this activity as its view,
 * and onDestroy detaches it again. Invite notifications go through inviteNotificationDialog:
 * accepting opens showTimerDialog, and both its OK button and the reject button end in
 * respondInvite, which sends a RespondInviteRequest through loadUpdatedData. Family requests go
 * through familyNotificationDialog straight to updateFamilyStatue. Each send first checks
 * Utility.isNetworkAvailable and, when offline, shows a snackbar instead.
 */
package com.norvezo.wya.base

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnCompleteListener
import com.norvezo.wya.R
import com.norvezo.wya.enum_.RespondInviteType
import com.norvezo.wya.main.Splash
import com.norvezo.wya.main.core.MainData
import com.norvezo.wya.model.RespondFamilyModel
import com.norvezo.wya.model.RespondInviteRequest
import com.norvezo.wya.utils.ErrorUtils
import com.norvezo.wya.utils.InstalledAppDetails
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus

/**
 * All activities of project will be inherited from this activity.
 */
abstract class BaseActivity<V : BaseMvpView, T : BaseMvpPresenter<in V>> : AppCompatActivity(), OnCompleteListener<Void>,
    BaseMvpView, MainData.View {
    private val TAG = BaseActivity::class.java.simpleName
    protected var bundleNotification: Bundle? = null
    /**
     * Null until onCreate assigns the default EventBus, so subclasses should read it only after
     * super.onCreate has run.
     */
    protected var eventBus: EventBus? = null
    /**
     * Recomputed from the default display on every read, in pixels. The dialogs subtract 100 from
     * it, so a display 1080 pixels wide gives dialogs 980 pixels wide.
     */
    private val deviceWidth: Int
        get() {
            val wm = windowManager
            val d = wm.defaultDisplay
            val size = Point()
            d.getSize(size)
            val width = size.x
            return width
        }


    /**
     * Supplies the view that showErrorSnackbar passes to ErrorUtils as the snackbar anchor.
     */
    abstract fun getSnackbarAnchorView(): View?

    protected abstract fun getMPresenter(): BaseMvpPresenter<*>

    override fun onCreate(savedInstanceState: Bundle?) {

        var intent: Intent
        super.onCreate(savedInstanceState)
        // A non-null state means the system is recreating the activity. In that case Splash is
        // started with NEW_TASK and CLEAR_TASK, which clears the existing task, while this
        // instance still goes on to attach its presenter below.
        if (savedInstanceState != null) {
            intent = Intent(this, Splash::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivity(intent)
        }
        // The cast is unchecked and relies on the subclass implementing V.
        val mPresenter = getMPresenter() as BaseMvpPresenter<V>
        mPresenter.attachView(this as V)
        eventBus = EventBus.getDefault()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with attachView in onCreate. getMPresenter is called again here, so it must return
        // the same instance that was attached.
        getMPresenter().detachView()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Builds the request from the invite id, the chosen minutes as a string and the enum ordinal
     * as a string, so the value sent depends on the declaration order of RespondInviteType. A
     * rejection, for example, sends selectedValue "0".
     */
    private fun respondInvite(
        context: Context,
        _id: String,
        mPresenter: BaseMvpPresenter<*>,
        inviteType: RespondInviteType,
        selectedValue: Int
    ) {
        val respondInviteRequest: RespondInviteRequest
        respondInviteRequest = RespondInviteRequest(
            _id,
            selectedValue.toString(),
            inviteType.ordinal.toString()
        )

        Log.i("BaseActivity", "respondInviteRequest:$respondInviteRequest")
        // Throws ClassCastException if context is not a FragmentActivity; the dialogs pass their
        // own context through.
        mPresenter.loadUpdatedData(context as FragmentActivity, respondInviteRequest)

    }

    private fun showSnackbar(mainTextStringId: Int, actionStringId: Int, listener: View.OnClickListener) {
        Snackbar.make(findViewById<View>(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE)
            .setAction(getString(actionStringId), listener).show()
    }

    /**
     * Asks only when the permission is not yet granted. The answer arrives in
     * onRequestPermissionsResult with requestCode, and nothing arrives when the permission was
     * already granted.
     */
    protected fun requestPermission(permission: String, requestCode: Int) {
        // permission has not been granted.
        if (ActivityCompat.checkSelfPermission(
                this,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        }
    }

    /**
     * Reuses the fragment registered under tag unless it is detached. Otherwise a new
     * fragmentClass instance is added to containerId. commit() runs in both cases and throws
     * IllegalStateException if called after the activity saved its state. The return cast is
     * unchecked, so tag must only ever be used for fragmentClass.
     */
    fun <T : Fragment> addOrGetFragment(
        trans: FragmentTransaction,
        containerId: Int,
        tag: String,
        fragmentClass: Class<T>,
        arguments: Bundle? = null
    ): T? {
        Log.e("addorget fragment ---->", "called")
        // Copying keeps later changes to the caller's Bundle out of the fragment's arguments. A
        // null argument gives the fragment an empty Bundle.
        val args = if (arguments != null) Bundle(arguments) else Bundle()
        var frag: Fragment? = supportFragmentManager.findFragmentByTag(tag)
        // A detached fragment is not reattached; a fresh instance is added under the same tag.
        if (frag == null || frag.isDetached) {
            frag = Fragment.instantiate(this, fragmentClass.canonicalName, args)
            trans.add(containerId, frag, tag)
        }
        trans.commit()
        return frag as T?
    }

    /**
     * Fills the invite layout from bundleNotification: "userId" becomes the id sent back and
     * "name" heads the message, while the invitee line shows the stored "name" preference. The
     * bundle must not be null, because it is passed on with !!. Accept sends
     * RespondFamilyModel(id, true) and reject sends it with false; both dismiss first. When
     * offline they only show a snackbar. The parameter shadows the field of the same name.
     */
    fun familyNotificationDialog(context: Context, mPresenter: BaseMvpPresenterImpl<*>, bundleNotification: Bundle?) {
        var _id: String?
        Log.i("bundle data invite", bundleNotification.toString())
        val alertDialog = android.app.AlertDialog.Builder(context)
        val vw = layoutInflater.inflate(R.layout.layout_dialog_invite, null)
        alertDialog.setView(vw)
        val btnAccept = vw.findViewById<Button>(R.id.btnAccept)
        val btnReject = vw.findViewById<Button>(R.id.btnReject)
        val txt_InviteeName = vw.findViewById<TextView>(R.id.txtInviteeName)
        val ivInvitee = vw.findViewById<CircleImageView>(R.id.ivInvitee)
        val txtFirstLetter: CircleImageView = vw.findViewById(com.norvezo.wya.production.R.id.txtFirstLetter)
        val txtMessageForInvitee = vw.findViewById<TextView>(R.id.txtMessageForInvitee)
        val prefrenceHelper = PrefrenceHelper(context)

        // getString with a default returns "" for a missing key, so _id is null only when the
        // bundle itself is null.
        _id = bundleNotification?.getString("userId", "")
        val _id1 = _id
        val title = bundleNotification?.getString("name", "")

        txt_InviteeName.text = context.getString(
            R.string.invite_dialog_user_name_format,
            prefrenceHelper.getValueString("name")
        )
        // With no "name" entry the title is "" and the message begins with a space.
        txtMessageForInvitee.text = title + " " + getString(R.string.family_dialog_text)
        val alert = alertDialog.create()
        // requestWindowFeature has to run before the dialog builds its content on show, which is
        // why it comes before alert.show().
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Outside taps do not close the dialog, but the back key still can, since setCancelable is
        // not called.
        alert.setCanceledOnTouchOutside(false)
        downloadProfileImage(ivInvitee, bundleNotification!!, txtFirstLetter)
        btnAccept.setOnClickListener {
            if (Utility.isNetworkAvailable(context)) {
                if (alert != null && alert.isShowing)
                    alert!!.dismiss()
                val model = RespondFamilyModel(_id1, true)
                mPresenter.updateFamilyStatue(context as FragmentActivity, model)
            } else
                showSnackbar(this@BaseActivity.getString(R.string.network_connection))
        }
        btnReject.setOnClickListener {
            if (Utility.isNetworkAvailable(context)) {

                if (alert != null && alert.isShowing)
                    alert!!.dismiss()
                val model = RespondFamilyModel(_id1, false)
                mPresenter.updateFamilyStatue(context as FragmentActivity, model)
            } else
                showSnackbar(this@BaseActivity.getString(R.string.network_connection))
        }
        // A freshly created dialog is not yet showing, so this check always passes and the dialog
        // is shown.
        if (!alert.isShowing)
            alert.show()
        // Keeps the current height attribute and only narrows the width.
        alert.window!!.setLayout(deviceWidth - 100, alert.window!!.attributes.height)
    }


    /**
     * Loads "userImage" into ivInvitee and uses defaultPic when that entry is missing or empty.
     * dontTransform leaves the bitmap untouched by Glide, so the circular shape comes from
     * CircleImageView.
     */
    private fun downloadProfileImage(
        ivInvitee: CircleImageView,
        bundleNotification: Bundle,
        txtFirstLetter: CircleImageView
    ) {
        val defaultPic = "https://cdn.example/profile-pic/default"
        var pic: String? = ""
        pic = bundleNotification.getString("userImage")
        if (pic.isNullOrEmpty()) {
            pic = defaultPic

        }
        if (!pic.isNullOrEmpty()) {
            Glide
                .with(this@BaseActivity)
                .load(pic)
                .listener(object : RequestListener<String, GlideDrawable> {
                    override fun onResourceReady(
                        resource: GlideDrawable,
                        model: String,
                        target: Target<GlideDrawable>,
                        isFromMemoryCache: Boolean,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide set the loaded drawable on ivInvitee itself.
                        return false
                    }

                    override fun onException(
                        e: java.lang.Exception,
                        model: String,
                        target: Target<GlideDrawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // On a load failure the default picture URL is loaded into txtFirstLetter.
                        Glide
                            .with(this@BaseActivity).load(defaultPic).into(txtFirstLetter)
                        // Returning false lets Glide also run its normal failure handling on
                        // ivInvitee.
                        return false
                    }

                })
                .dontTransform()
                .into(ivInvitee)
        }
    }

    /**
     * Reuses the invite layout. bundle must not be null, and it must hold "_id" for the reject
     * path, since both are read with !!. Accept closes the dialog and opens showTimerDialog
     * without a network check. Reject checks the network first, sends REJECT with value 0 and only
     * then dismisses, so when offline the dialog stays open behind a snackbar.
     */
    fun inviteNotificationDialog(
        context: Context,
        mPresenter: BaseMvpPresenter<*>,
        bundle: Bundle?
    ) {
        val alertDialog = android.app.AlertDialog.Builder(context)
        val vw = layoutInflater.inflate(R.layout.layout_dialog_invite, null)
        alertDialog.setView(vw)
        val btnAccept = vw.findViewById<Button>(R.id.btnAccept)
        val btnReject = vw.findViewById<Button>(R.id.btnReject)
        val txt_InviteeName = vw.findViewById<TextView>(R.id.txtInviteeName)
        val txtFirstLetter: CircleImageView = vw.findViewById(com.norvezo.wya.production.R.id.txtFirstLetter)
        val ivInvitee = vw.findViewById<CircleImageView>(R.id.ivInvitee)
        val prefrenceHelper = PrefrenceHelper(context)
        txt_InviteeName.text = context.getString(
            R.string.invite_dialog_user_name_format,
            prefrenceHelper.getValueString("name")
        )
        downloadProfileImage(ivInvitee, bundle!!, txtFirstLetter)
        val alert = alertDialog.create()
        btnAccept.setOnClickListener {
            alert.dismiss()
            showTimerDialog(context, mPresenter, bundle)
        }
        btnReject.setOnClickListener {
            if (Utility.isNetworkAvailable(context)) {

                respondInvite(
                    context, bundle.getString("_id")!!,
                    mPresenter, RespondInviteType.REJECT, 0
                )
                alert.dismiss()
            } else
                showSnackbar(this@BaseActivity.getString(R.string.network_connection))
        }

        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.setCanceledOnTouchOutside(false)
        alert.show()
        // Here too the size is applied after show, as in familyNotificationDialog.
        alert.window!!.setLayout(deviceWidth - 100, alert.window!!.attributes.height)

    }

    /**
     * Item index i in R.array.select_timer maps to 5 * (i + 1); for example, item 3 gives 20. An
     * index outside 0 to 11 leaves the previous value. The choice lives in the captured
     * selectedValue and is sent as ACCEPT through respondInvite when OK is tapped with a network
     * available.
     */
    protected fun showTimerDialog(
        context: Context,
        mPresenter: BaseMvpPresenter<*>, bundle: Bundle?
    ) {
        // Matches the pre-checked item 0, so tapping OK without choosing sends 5.
        var selectedValue = 5
        val builder =
            AlertDialog.Builder(context)
        builder.setTitle(R.string.select_time)
        builder.setCancelable(false)
        builder.setSingleChoiceItems(R.array.select_timer, 0,
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> selectedValue = 5
                    1 -> selectedValue = 10
                    2 -> selectedValue = 15
                    3 -> selectedValue = 20
                    4 -> selectedValue = 25
                    5 -> selectedValue = 30
                    6 -> selectedValue = 35
                    7 -> selectedValue = 40
                    8 -> selectedValue = 45
                    9 -> selectedValue = 50
                    10 -> selectedValue = 55
                    11 -> selectedValue = 60
                }
            })
        // bundle and its "_id" entry must both be non-null here, because they are read with !!.
        builder.setPositiveButton(getString(R.string.ok),
            DialogInterface.OnClickListener { dialog, id ->
                if (Utility.isNetworkAvailable(context)) {
                    respondInvite(
                        context, bundle!!.getString("_id")!!,
                        mPresenter, RespondInviteType.ACCEPT,
                        selectedValue
                    )
                    dialog.dismiss()
                } else
                    showSnackbar(this@BaseActivity.getString(R.string.network_connection))

            })
        val alert = builder.create()
        alert.show()

    }

    /**
     * Anchored to the activity's content root rather than to getSnackbarAnchorView, and shown for
     * LENGTH_SHORT.
     */
    fun showShortSnackBar(text: String) {
        val view = findViewById<View>(android.R.id.content)
        Snackbar.make(view!!, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Same anchoring with LENGTH_LONG. The dialogs use this overload for their offline message.
     */
    fun showSnackbar(text: String) {
        val view = findViewById<View>(android.R.id.content)
        Snackbar.make(view!!, text, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Uses the same lookup as addOrGetFragment, but a new fragment replaces whatever occupies
     * containerId. If a live fragment already holds tag, nothing is replaced and an empty
     * transaction is committed. commitAllowingStateLoss does not throw after state is saved, but
     * the change can then be lost on restore.
     */
    fun <T : Fragment> replaceFrag(
        trans: FragmentTransaction,
        containerId: Int,
        tag: String,
        fragmentClass: Class<T>,
        arguments: Bundle? = null
    ): T {
        Log.e("addorget fragment ---->", "called")
        val args = if (arguments != null) Bundle(arguments) else Bundle()
        var frag: Fragment? = supportFragmentManager.findFragmentByTag(tag)
        if (frag == null || frag.isDetached) {
            frag = Fragment.instantiate(this, fragmentClass.canonicalName, args)
            trans.replace(containerId, frag, tag)
        }
        trans.commitAllowingStateLoss()
        return frag as T
    }

    /**
     * Always replaces with the given instance, unlike replaceFrag. With addtoBackStack the back
     * key reverses the replacement, and tag serves as the back-stack entry name.
     */
    fun replaceFragmentreplaceFragment(
        containerId: Int,
        tag: String,
        fragment: Fragment,
        addtoBackStack: Boolean
    ) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(containerId, fragment, tag)
        if (addtoBackStack)
            transaction.addToBackStack(tag)
        transaction.commitAllowingStateLoss()
    }


    /**
     * Reports only ACCESS_FINE_LOCATION; coarse location and any other permission are not
     * considered.
     */
    fun checkPersmission(): Boolean {

        val fineLocationPermisson =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return fineLocationPermisson == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The positive button only closes the dialog. The negative button asks again while the
     * permission is still denied. Activity.requestPermissions exists only from API 23, hence the
     * SDK check. The result comes to onRequestPermissionsResult with requestCode.
     */
    fun showAlertDialogOnPermissionDenied(message: String, permission: String, requestCode: Int) {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle(getString(R.string.app_name))
        builder.setPositiveButton(
            getString(R.string.i_am_sure)
        ) { dialog, which -> }
        builder.setNegativeButton(getString(R.string.re_try)) { dialog, which ->
            if (ActivityCompat.checkSelfPermission(
                    this@BaseActivity,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ) {
                requestPermissions(arrayOf(permission), requestCode)
            }
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * The single button opens the system details page for this package through
     * InstalledAppDetails. With no negative button, the dialog is left by back or an outside tap.
     */
    fun showAlertDialogOnPermissionReEnable(alertMsg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(alertMsg)
        builder.setTitle(getString(R.string.app_name))
        builder.setPositiveButton(
            getString(R.string.info)
        ) { dialog, which ->
            InstalledAppDetails.showInstalledAppDetails(
                this@BaseActivity as Activity,
                packageName
            )
        }
        val alert = builder.create()
        alert.show()

    }

    /**
     * Delegates to ErrorUtils with the subclass's anchor view and R.string.dlg_retry as the action
     * label. It returns the snackbar so the caller can keep or dismiss it.
     */
    fun showErrorSnackbar(
        @StringRes
        resId: Int,
        e: Exception?,
        clickListener: View.OnClickListener
    ): Snackbar {

       return ErrorUtils.showSnackbar(
                getSnackbarAnchorView(),
                resId,
                e,
                R.string.dlg_retry,
                clickListener
            )
    }
}
