/*
 * Lets the user write a text and attach one image, then uploads both as one multipart post. An
 * image comes from the picker dialog, is shown at once and is sent to SocialCropActivity, whose
 * result replaces it; request code 1 instead copies picked content into a fixed attachment file.
 * imagePath is the shared state: setImage and the crop result set it, the cancel button clears it,
 * validateFields checks it and the post button reads it. The progress dialog shown before the
 * presenter call is dismissed by the presenter. On success showUpdatedData returns the new post id
 * to the caller and closes the screen.
 */
package com.norvezo.wya.main.social.createpost

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.main.chat.ChatDetailActivity
import com.norvezo.wya.main.social.SocialCropActivity
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.socialmedia.CreatePostResponse
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.imagepick.ImagePickHelper
import com.norvezo.wya.utils.imagepick.OnImagePickedListener
import com.norvezo.wya.utils.imagepick.fragment.ImageSourcePickDialogFragment

import kotlinx.android.synthetic.main.activity_create_post.*

import java.io.File
import java.io.FileOutputStream
import java.net.URI

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class CreatePostActivity : BaseActivity<CreatePost.View, CreatePost.Presenter>(), View.OnClickListener,
        CreatePost.View, OnImagePickedListener {
    /**
     * Left empty, so task completions are ignored here.
     */
    override fun onComplete(p0: Task<*>) {
    }

    /**
     * The chooser that receives the activity and permission results this class does not handle
     * itself; it stays null until a chooser is opened or restored in onCreate.
     */
    private var imageSourcePickDialogFragment: ImageSourcePickDialogFragment? = null
    private var uri: URI? = null

    private var mPresenter: CreatePost.Presenter = CreatePostPresenter()

    override fun getMPresenter() = mPresenter

    private val TAG = ChatDetailActivity::class.java.simpleName
    override fun getSnackbarAnchorView(): View? = null
    /**
     * Path of the image to upload; the empty string means no image is chosen, which validateFields
     * rejects.
     */
    private var imagePath: String? = ""

    var mView: CreatePost.View = this
    /**
     * The message must not be null, or the !! throws before anything is shown.
     */
    override fun error(message: String?) {
        showMessage(message!!)
    }

    /**
     * Request code for SocialCropActivity, matched in onActivityResult.
     */
    private val CROP_IMAGE_REQUESTCODE = 500
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A chooser restored after a rotation is the one that takes the results it asked for.
        imageSourcePickDialogFragment = supportFragmentManager.findFragmentByTag(ImageSourcePickDialogFragment::class.java.simpleName) as ImageSourcePickDialogFragment?
        setContentView(R.layout.activity_create_post)
        // Runs after setContentView because the synthetic view references resolve against the
        // inflated layout.
        setToolbar()

        initView()
    }


    /**
     * Starts with no image: the preview is INVISIBLE, so it keeps its space, and the prompt is
     * shown; the user name and avatar come from preferences.
     */
    private fun initView() {
        ivAttach.setOnClickListener(this)
        btnPost.setOnClickListener(this)
        imgcancel.setOnClickListener(this)
        ivPost.setOnClickListener(this)

        constraintImage.visibility = View.INVISIBLE
        tvSelectImage.visibility = View.VISIBLE

        tvUserName.text = PrefrenceHelper(this).getValueString("name")
        val imagepath = PrefrenceHelper(this).getValueString("user_image")
        loadImage(imagepath, imgCurrentUser)

    }

    /**
     * A null or empty path falls back to the default avatar URL.
     */
    private fun loadImage(imagepath: String?, imageView: ImageView) {

        if (imagepath.isNullOrEmpty()) {
            Glide.with(this).load("https://media.example/profile-pic/default-avatar").into(imageView)

        } else {
            Glide.with(this).load(imagepath).into(imageView)
        }
    }


    @SuppressLint("NewApi")
    private fun pathOriginalImage(): File {
        val root = getExternalFilesDir(null).absolutePath + File.separator +
                getString(R.string.app_name) + "/" + getString(R.string.media)
        val myDir = File(root)
        if (!myDir.exists()) {
            myDir.mkdirs()
        }


        val imagename = "/attachment_image.jpg"
        val file = File(myDir.toString() + imagename)

        return file
    }


    /**
     * A null file changes nothing; otherwise it records the path, shows the preview and removes
     * the prompt from the layout (GONE).
     */
    private fun setImage(file: File?) {
        if (file != null) {
            imagePath = file.absolutePath
            ivPost.setImageURI(Uri.fromFile(file))
            constraintImage.visibility = View.VISIBLE
            tvSelectImage.visibility = View.GONE

        }
    }

    private fun setToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        ivAttach.visibility = View.VISIBLE
        ivAttach.setImageResource(R.drawable.ic_attach_photos)
        ivAttach.setOnClickListener(this)
        tvSelectImage.setOnClickListener(this)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * A result that is not OK is only logged, so a cancelled crop keeps the image already set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == android.app.Activity.RESULT_OK) {

            when {
                requestCode == 1 -> {
                    // Copy the picked content into the local attachment file
                    val fileFrom = this.contentResolver.openInputStream(data!!.data)
                    // Both streams are closed only after the copy has finished.
                    val fileTo = FileOutputStream(pathOriginalImage())
                    fileFrom.copyTo(fileTo)
                    fileTo.close()
                    fileFrom.close()
                    // Calls pathOriginalImage again, which gives the same file that was just
                    // written.
                    setImage(pathOriginalImage())
                }
                // Code 3 shows the attachment file as it already is on disk.
                requestCode == 3 -> setImage(pathOriginalImage())
                requestCode == CROP_IMAGE_REQUESTCODE -> {
                    if (data != null && data.extras != null) {
                        imagePath = Uri.parse(data.getStringExtra("cropppedImage")).path
                        ivPost.setImageURI(Uri.parse(imagePath))
                    }

                }

                else -> imageSourcePickDialogFragment!!.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            Log.e(TAG, "You haven't picked Image")
        }
    }

    /**
     * Every click hides the keyboard first.
     */
    override fun onClick(v: View?) {
        Utility.hideKeyboard(this)
        when (v!!.id) {
            // Posts only after validation and a network check; when no file exists at imagePath,
            // nothing is sent and no message is shown.
            com.norvezo.wya.production.R.id.btnPost -> if (validateFields()) {

                if (Utility.isNetworkAvailable(this)) {

                    val file = imagePath?.let { File(it) }
                    if (file!!.exists()) {

                        // The presenter dismisses this progress dialog on success and on failure.
                        ProgressUtil.show(this, R.string.loading)
                        // The image goes in the form field "post" under its own file name,
                        // declared as image/png.
                        val surveyImagesParts = MultipartBody.Part.createFormData("post", file.name, RequestBody.create(MediaType.parse("image/png"), file))
                        val desc = RequestBody.create(MediaType.parse("text/plain"), edtSharetext.text.toString().trim())

                        mPresenter.createPost(this, surveyImagesParts, desc)

                    }
                } else {
                    showSnackbar(resources.getString(R.string.network_connection))
                }
            }
            // Opens the chooser with request code 721 and keeps the fragment so that later results
            // can be forwarded to it.
            com.norvezo.wya.production.R.id.ivAttach, com.norvezo.wya.production.R.id.tvSelectImage -> imageSourcePickDialogFragment = ImagePickHelper().pickAnImage(this, 721,
                    "image")

            // Clearing the path makes validation ask for an image again; maxLines goes back to 15
            // after onImagePicked lowered it to 5.
            com.norvezo.wya.production.R.id.imgcancel -> {
                imagePath = ""
                edtSharetext.maxLines = 15
                constraintImage.visibility = View.INVISIBLE
                tvSelectImage.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The text is checked first, so when both text and image are missing only the text message
     * appears; a null imagePath passes this check.
     */
    private fun validateFields(): Boolean {
        val strDec = edtSharetext.text.toString()


        if (TextUtils.isEmpty(strDec.trim())) {
            showMessage(getString(R.string.err_empty_dec))
            return false
        } else if (imagePath != null && imagePath == "") {
            showMessage(getString(R.string.err_select_image))
            return false
        }

        return true
    }

    /**
     * Closing the chooser or a pick error leaves the current image unchanged.
     */
    override fun onImagePickClosed(requestCode: Int, qbAttachmentType: String?) {

    }

    override fun onImagePickError(requestCode: Int, e: Exception?) {

    }


    /**
     * Code 1 is storage and code 2 is camera; a grant goes to the chooser, a denial with a
     * rationale shows a dialog that asks again with the same code, and any other denial asks the
     * user to re-enable the permission.
     */
    @TargetApi(23)
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {
        Log.i(TAG, "onRequestPermissionsResult")
        when (requestCode) {
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imageSourcePickDialogFragment!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val message = getString(R.string.permission_denied_external_storage)
                showAlertDialogOnPermissionDenied(message, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        1)
            } else {
                val message = getString(R.string.permission_denied_external_storage_re_enable)
                showAlertDialogOnPermissionReEnable(message)
            }

            2 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (imageSourcePickDialogFragment != null) {
                    imageSourcePickDialogFragment!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
                }
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                val message = getString(R.string.permission_denied_camera)
                showAlertDialogOnPermissionDenied(message, Manifest.permission.CAMERA,
                        2)
            } else {
                val message = getString(R.string.permission_denied_camera_re_enable)
                showAlertDialogOnPermissionReEnable(message)
            }

            else -> {
            }
        }
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {

    }

    /**
     * Toasts the server message and returns the new id under "post_id" with RESULT_OK; both
     * message and data must be non-null.
     */
    override fun showUpdatedData(getPostResponse: CreatePostResponse?) {
        showMessage(getPostResponse?.message!!)
        val intent = Intent()
        intent.putExtra("post_id", getPostResponse!!.data!!.id)
        setResult(Activity.RESULT_OK, intent)
        finish()

    }


    /**
     * Lowers maxLines to make room for the preview and starts the crop, while the uncropped file
     * is shown until the crop result replaces imagePath.
     */
    override fun onImagePicked(requestCode: Int, file: File?, qbAttachmentType: String?) {
        edtSharetext.maxLines = 5
        val myUri = Uri.fromFile(file)
        startCropActivity(myUri)

        setImage(file!!)
    }


    /**
     * Sends the URI as a string under "image"; the result comes back under CROP_IMAGE_REQUESTCODE
     * with the "cropppedImage" extra.
     */
    private fun startCropActivity(uri: Uri) {

        var intent = Intent(this, SocialCropActivity::class.java)
        intent.putExtra("image", uri.toString())

        startActivityForResult(intent, CROP_IMAGE_REQUESTCODE)

    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * Every message in this screen ends up as a short toast.
     */
    override fun showMessage(msg: String) {
        Toaster.shortToast(msg)
    }
}
