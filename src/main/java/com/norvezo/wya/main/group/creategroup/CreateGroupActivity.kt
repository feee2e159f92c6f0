/*
 * Lets the user create a group, or edit one when the intent extra "isEdit" is true, from a name
 * and an optional picture. A picture is taken with the camera or picked from the gallery, written
 * to one local file, cropped, and then shown. The presenter supplies a pre-signed upload URL and a
 * public image URL, and both are kept in SharedPreferenceUtil under "group_picture_url" and
 * "group_image_url". When Next is tapped, a chosen picture is first uploaded with an HTTP PUT on a
 * background task. After that, create mode opens AddParticipantsActivity, and edit mode sends an
 * EditGroupRequest if the name or the image URL changed.
 */
package com.norvezo.wya.main.group.creategroup

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import com.google.android.gms.tasks.Task
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.model.AddGroupMembersModel
import com.norvezo.wya.model.CreateGroupModel
import com.norvezo.wya.model.EditGroupModel
import com.norvezo.wya.model.EditGroupRequest
import com.norvezo.wya.model.PreSignedURLModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.InternalStorageContentProvider
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.android.synthetic.main.activity_create_group.*

import org.greenrobot.eventbus.Subscribe

class CreateGroupActivity : BaseActivity<CreateGroup.View, CreateGroup.Presenter>(), View.OnClickListener, CreateGroup.View {
    /**
     * Read once in onCreate, before setToolBar runs. It selects the create or edit branch in
     * toolbar setup, in URL fetching, in the Next handler and after the upload.
     */
    private var isEdit: Boolean = false
    /**
     * Becomes true only in Picasso's success callback for the group's existing image.
     */
    private var isPicLoaded: Boolean = false
    /**
     * Becomes true once a cropped picture is shown. From then on, Next uploads that picture before
     * doing anything else.
     */
    private var isProfilePictureAvailable = false
    /**
     * Request code for AddParticipantsActivity. If that screen returns "result" = "true", this
     * screen also finishes.
     */
    private var ADD_PARTICIPANTS_REQ_CODE: Int = 1
    private val REQUEST_CODE_GALLERY = 2
    private val REQUEST_CODE_TAKE_PICTURE = 3
    /**
     * Path of the cropped image file, set in setAndSaveBitmap. AsyncUploadImage reads its upload
     * bytes from this path, so it stays empty until a crop has finished.
     */
    private var strImage = ""
    private var TAG="CreateGroupActivity: "
    override fun error(message: String?) {

    }
    /**
     * Both loadUpdatedData overloads are called on this presenter, and the results come back
     * through the showUpdatedData overloads below.
     */
    private var mPresenter: CreateGroup.Presenter = CreateGroupPresenter()
    override fun getMPresenter() = mPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.norvezo.wya.R.layout.activity_create_group)
        // Clears any stored pre-signed URL. The Next handler then sees it as empty until
        // showUpdatedData stores a fresh one for this screen.
        SharedPreferenceUtil.putValue("group_picture_url", "")
        if (intent.extras != null)
            isEdit = intent.getBooleanExtra("isEdit", false)
        setToolBar()
        setListeners()
        // Create mode fetches an upload URL at once; edit mode fetches one after a new picture is
        // chosen.
        if (!isEdit)
            getPreSignedURL()
    }

    /**
     * Without network only a snackbar is shown. A later Next tap with a picture chosen finds the
     * URL empty and tries the fetch again.
     */
    private fun getPreSignedURL() {
        if (Utility.isNetworkAvailable(this)) {
            mPresenter.loadUpdatedData(this)
        } else
            showSnackbar(getString(R.string.network_connection))
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    /**
     * Builds <external files dir>/<app_name>/<media>/profile_pic.jpg and creates the folders if
     * they are missing. Every call returns this same path, so the camera output, the gallery copy
     * and the crop input all share one file.
     */
    @SuppressLint("NewApi")
    private fun pathOriginalImage(): File {
        val path = getExternalFilesDir(null).absolutePath +
                File.separator + getString(R.string.app_name) + "/" + getString(R.string.media)

        val directory = File(path)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return File("$directory/profile_pic.jpg")
    }

    /**
     * Runs once the crop has produced its own output, so the uncropped source file is no longer
     * needed.
     */
    private fun removeOriginalImage() {
        val originalImage = pathOriginalImage()
        originalImage?.let {
            if (it.exists()) it.delete()
        }
    }

    /**
     * The 400x400 scaled bitmap is only displayed, and it is stretched from the 125:70 crop. The
     * bytes uploaded later come from the unscaled cropped file at resultUri's path.
     */
    private fun setAndSaveBitmap(resultUri: Uri) {
        val img =
            Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(contentResolver, resultUri), 400, 400, false)
        strImage= resultUri.path
        Log.i(TAG,"strImage:"+strImage)
        Log.i(TAG,"resultUri:"+resultUri.toString())
        ivGroup.setImageBitmap(img)
        ivGroup.setPadding(0, 0, 0, 0)
        ivGroup.scaleType = ImageView.ScaleType.FIT_XY

        isProfilePictureAvailable=true
        // In edit mode, this is the only point where an upload URL is requested.
        if(isEdit){
            getPreSignedURL()
        }

    }

    private fun setListeners() {
        btnGrpNext.setOnClickListener(this)
        ivGroup.setOnClickListener(this)
    }

    /**
     * Depends on isEdit already being read from the intent, because both the title and the picture
     * setup branch on it.
     */
    private fun setToolBar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(com.norvezo.wya.R.drawable.ic_arrow_back_black_24dp)
        if (!isEdit) {
            tvToolabrTitle.text = resources.getString(com.norvezo.wya.R.string.title_group_create)
            ivGroup.scaleType = ImageView.ScaleType.FIT_CENTER
            ivGroup.setPadding(20, 20, 20, 20)
            tvLblGroupEnter.visibility = View.VISIBLE
        } else {
            tvLblGroupEnter.visibility = View.GONE
             tvToolabrTitle.text = resources.getString(R.string.title_group_edit)
            // Picasso loads the image asynchronously, so isPicLoaded and the stored URL are
            // updated later, from these callbacks.
            if(!intent.getStringExtra("image").isNullOrEmpty()) {
                Picasso.with(this)
                    .load(intent.getStringExtra("image"))
                    .into(ivGroup, object : Callback {
                        override fun onSuccess() {
                            ivGroup.scaleType=ImageView.ScaleType.FIT_XY
                            Log.e("ImageIs: ","Url: "+intent.getStringExtra("image") )
                            // Saves the existing URL as "group_image_url". An edit without a new
                            // picture sends this value back unchanged.
                            SharedPreferenceUtil.putValue("group_image_url", intent.getStringExtra("image"))
                            ivGroup.setPadding(0, 0, 0, 0)
                            isPicLoaded = true
                        }

                        override fun onError() {
                            ivGroup.setImageResource(com.norvezo.wya.R.drawable.signup_default_image)
                            isPicLoaded = false
                        }
                    })
            }
            else
            {
                ivGroup.scaleType= ImageView.ScaleType.FIT_CENTER
                ivGroup.setImageResource(com.norvezo.wya.R.drawable.signup_default_image)
                isPicLoaded = false
            }
            edtGroupName.setText(intent.getStringExtra("name"))
            edtGroupName.setSelection(edtGroupName.text.length)
            btnGrpNext.text = resources.getString(R.string.submit)
            // isPicLoaded is set by the Picasso callback, so this reads whatever that callback has
            // set by now; the current image URL is kept so an edit without a new picture resends it.
            if(!isPicLoaded)
            {
                SharedPreferenceUtil.putValue("group_image_url", intent.getStringExtra("image"))
            }
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        // Shows the plain back-arrow toolbar and hides the home toolbar's controls, so only the
        // title and back arrow appear.
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        tvDone.visibility = View.GONE
        ivAddMember.visibility = View.GONE
    }

    /**
     * Offers camera or gallery. The camera option takes the picture right away if permission is
     * held. Otherwise it requests permission with code 2, and onRequestPermissionsResult continues
     * from there.
     */
    private fun showAlertDialog() {
        val options = arrayOf<CharSequence>(getString(R.string.using_camera), getString(R.string.using_gallery))

        val builder = AlertDialog.Builder(this)
        with(builder)
        {
            setTitle(getString(R.string.select_option))
            setItems(options) { dialog, which ->
                dialog.dismiss()
                // The chosen item is found by comparing its label with the string resources, not
                // by its index.
                if (options[which] == getString(R.string.using_camera)) {
                    if (ActivityCompat.checkSelfPermission(
                            this@CreateGroupActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        takePicture()
                    } else {
                        ActivityCompat.requestPermissions(
                            this@CreateGroupActivity,
                            arrayOf<String>(Manifest.permission.CAMERA),
                            2
                        )
                    }
                } else if (options[which] == getString(R.string.using_gallery)) {
                    openGallery()
                }
            }
            show()
        }
    }

    /**
     * Opens the cropper on profile_pic.jpg with a fixed 125:70 aspect ratio and rotation allowed.
     * The result comes back to onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun startCropImage() {
        CropImage.activity(Uri.fromFile(pathOriginalImage()))
            .setActivityMenuIconColor(ContextCompat.getColor(this, android.R.color.black))
            .setScaleType(CropImageView.ScaleType.CENTER)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setAspectRatio(125, 70)
            .setFixAspectRatio(true)
            .setAllowRotation(true)
            .start(this)
    }

    /**
     * Asks a camera app to write its photo to the given URI. When external storage is mounted,
     * that URI is a FileProvider URI for profile_pic.jpg. Otherwise it is
     * InternalStorageContentProvider.CONTENT_URI. If no camera app exists, the error is only
     * logged.
     */
    private fun takePicture() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            val uri: Uri = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                FileProvider.getUriForFile(
                    this,
                    "com.norvezo.wya.production.provider",
                    pathOriginalImage()
                )
            } else {
                InternalStorageContentProvider.CONTENT_URI
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.putExtra("return-data", true)
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE)

        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "cannot take picture")
        }
    }


    override fun getSnackbarAnchorView(): View? {
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK for any request, including a cancelled crop or picker,
        // only logs a message.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_GALLERY -> {
                    // Copies the picked image into profile_pic.jpg, so the cropper always starts
                    // from the same local file. data!! throws if the picker returned no intent.
                    val inputStream = contentResolver.openInputStream(data!!.data)
                    val fileOutputStream = FileOutputStream(pathOriginalImage())
                    inputStream!!.copyTo(fileOutputStream)
                    fileOutputStream.close()
                    inputStream.close()
                    startCropImage()
                }

                REQUEST_CODE_TAKE_PICTURE -> {
                    // The camera has already written the photo through EXTRA_OUTPUT, so cropping
                    // can start straight away.
                    startCropImage()
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {// crop image
                    val result = CropImage.getActivityResult(data)
                    if (resultCode == Activity.RESULT_OK) {
                        removeOriginalImage()
                        val resultUri = result.uri
                        setAndSaveBitmap(resultUri)
                    }
                }
                ADD_PARTICIPANTS_REQ_CODE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // "result" is sent by AddParticipantsActivity. Only the exact string
                        // "true" closes this screen as well, using the slide-back animation.
                        val isCanceled= data!!.getStringExtra("result")
                        if(isCanceled.isNotEmpty() && isCanceled=="true")
                        {
                            overridePendingTransition(
                                R.anim.enter_from_left,
                                R.anim.exit_to_right
                            )
                            finish()
                        }
                    }
                }
                else -> {

                }
            }
        } else {
            Log.e(TAG, "You haven't picked Image")
        }
    }

    /**
     * Looks only at the first grant result and ignores requestCode. If granted, it opens the
     * camera. If a rationale should be shown, it explains and asks again with code 2. Otherwise it
     * passes the re-enable message to showAlertDialogOnPermissionReEnable.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED -> takePicture()
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                val msg = getString(R.string.permission_denied_camera)
                showAlertDialogOnPermissionDenied(msg, Manifest.permission.CAMERA, 2)
            }
            else -> {
                val msg = getString(R.string.permission_denied_camera_re_enable)
                showAlertDialogOnPermissionReEnable(msg)
            }
        }
    }


    /**
     * The view ids here come from the com.norvezo.wya.production R class, while resources
     * elsewhere use com.norvezo.wya.R.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            com.norvezo.wya.production.R.id.ivGroup -> {
                showAlertDialog()
            }
            com.norvezo.wya.production.R.id.btnGrpNext -> {
                var str: String = edtGroupName.text.toString()
                // A name that is only spaces, such as "   ", counts as empty and goes to the error
                // branch, which also clears the field.
                if (str.trim().isNotEmpty()) {
                    if(isProfilePictureAvailable) {
                        // A picture is chosen but no upload URL is stored yet, so a fetch starts
                        // and the tap ends here. In create mode, showUpdatedData then starts the
                        // upload itself. In edit mode it only closes the progress dialog, so the
                        // user taps Next again.
                        val gShareUrl = SharedPreferenceUtil.getString("group_picture_url", "")
                        // no pre-signed upload URL yet: request one first
                        if (gShareUrl.isNullOrEmpty()) {
                            if (Utility.isNetworkAvailable(this)) {
                                ProgressUtil.show(this, R.string.loading)
                                getPreSignedURL()
                            } else
                                showSnackbar(getString(R.string.network_connection))
                            return
                        }
                    }

                    // Uploads to the stored pre-signed URL. onPostExecute then continues with the
                    // create or edit step.
                    if (isProfilePictureAvailable){
                        if(Utility.isNetworkAvailable(this)) {
                            val asUpImage= AsyncUploadImage()
                            asUpImage.execute( URL(SharedPreferenceUtil.getString("group_picture_url", "")))
                        }
                        else
                            showSnackbar(getString(R.string.network_connection))
                    } // upload group image to the pre-signed URL
                    else if(!isEdit){
                        inputLayoutGroupName.isErrorEnabled = false
                        val intent = Intent(this, com.norvezo.wya.main.events.createevent.addparticipants.AddParticipantsActivity::class.java)
                        intent.putExtra("from","create_group")
                        intent.putExtra("group_name",edtGroupName.text.toString())
                        startActivityForResult(intent,ADD_PARTICIPANTS_REQ_CODE)
                        overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left)
                    }
                    else if(isEdit) {
                                val str=edtGroupName.text.toString()
                                val inputData = EditGroupRequest(str,
                                    SharedPreferenceUtil.getString("group_image_url", ""),
                                    intent.getStringExtra("gid"))
                        if (Utility.isNetworkAvailable(this)) {
                            if ((SharedPreferenceUtil.getString("group_image_url", "") != intent.getStringExtra("image"))) {
                                ProgressUtil.show(this, R.string.loading)
                                mPresenter.loadUpdatedData(this, inputData)
                            } else if (edtGroupName.text.toString() != intent.getStringExtra("name")) {
                                ProgressUtil.show(this, R.string.loading)
                                mPresenter.loadUpdatedData(this, inputData)
                            } else
                                showSnackbar(getString(R.string.group_not_changed))
                        } else
                            showSnackbar(getString(R.string.network_connection))
                    }
                } else {
                    inputLayoutGroupName.error = resources.getString(com.norvezo.wya.R.string.error_empty_grpname)
                    inputLayoutGroupName.isErrorEnabled = true
                    edtGroupName.setText("")
                    edtGroupName.setSelection(0)
                }
            }
        }
    }

    override fun onComplete(task: Task<*>) {

    }

    override fun showMessage(msg: String) {
        showSnackbar(msg)
    }

    /**
     * preSignedUrl is the target of the PUT, and url is the public address later sent as the group
     * image. The second value replaces any existing image URL kept in edit mode.
     */
    override fun showUpdatedData(preSignedURLModel: PreSignedURLModel) {
        SharedPreferenceUtil.putValue("group_picture_url", preSignedURLModel.preSignedUrl)
        SharedPreferenceUtil.putValue("group_image_url", preSignedURLModel.url)
        // Finishes a Next tap that had to wait for the URL in create mode. Edit mode only stores
        // the URLs and closes the loading dialog here.
        if(isProfilePictureAvailable && !isEdit){
            ProgressUtil.dismiss()
            val asUpImage= AsyncUploadImage()
            asUpImage.execute( URL(SharedPreferenceUtil.getString("group_picture_url", "")))
        } else if (isEdit) {
            ProgressUtil.dismiss()
        }
        Log.i(TAG,"got URL:"+preSignedURLModel.url)
    }

    /**
     * Reads the whole file with one read into an array sized by available(). Any exception is
     * printed, and an empty array is returned, so the PUT body would have zero bytes.
     */
    fun fileToBytes(file: File):ByteArray{
        var result:ByteArray=byteArrayOf()
        try {
            file.inputStream().use {
                val bArray=ByteArray(it!!.available())
                it!!.read(bArray)
                result=bArray
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Uploads the cropped file at strImage to the given pre-signed URL with HTTP PUT. It returns
     * the HTTP status code, or -1 if an IOException occurs.
     */
    private inner class AsyncUploadImage : AsyncTask<URL, Void?, Int>() {
        override fun onPreExecute() {
            ProgressUtil.show(this@CreateGroupActivity, R.string.loading)
        }

        override fun doInBackground(vararg url: URL): Int {
            try {
            val uRL = url[0]
            val urlConnection = uRL.openConnection() as HttpURLConnection
            urlConnection.setDoOutput(true)
            urlConnection.requestMethod = "PUT"
            // The file is read fully into memory first, then written to the request body in 4 KB
            // chunks.
            val fileInputStream = ByteArrayInputStream(fileToBytes(File(strImage)))
            val outputStreamToRequestBody =
                urlConnection.outputStream //Write bytes directly from file inputstream to urlconnection outputstream
            var bytesRead: Int = -1
            val buffer = ByteArray(4 * 1024)
            bytesRead = fileInputStream.read(buffer)
            while (bytesRead != -1) {
                outputStreamToRequestBody.write(buffer, 0, bytesRead)
                bytesRead = fileInputStream.read(buffer)
            }
            outputStreamToRequestBody.close()
            // Reading responseCode completes the request and waits for the server's reply.
            return urlConnection.responseCode
            } catch (e: IOException) {
                e.printStackTrace()
                return -1
            }
        }

        override fun onProgressUpdate(vararg values: Void?) {
        }

        /**
         * The flow continues only when the upload returned a success status.
         */
        override fun onPostExecute(responseCode: Int) {
            ProgressUtil.dismiss()
            if (responseCode !in 200..299) {
                // Example: a status of 403, or -1 after an IOException, clears the stored URL. The
                // next Next tap then fetches a fresh one before uploading again.
                SharedPreferenceUtil.putValue("group_picture_url", "")
                Log.e(TAG, "upload status: " + responseCode)
                return
            }
            if(!isEdit) {
                inputLayoutGroupName.isErrorEnabled = false
                val intent = Intent(
                    this@CreateGroupActivity,
                    com.norvezo.wya.main.events.createevent.addparticipants.AddParticipantsActivity::class.java
                )
                intent.putExtra("from", "create_group")
                intent.putExtra("group_name", edtGroupName.text.toString())
                // The public image URL from the pre-signed URL response is passed along, so the
                // new group can use the uploaded picture.
                intent.putExtra("group_image", SharedPreferenceUtil.getString("group_image_url", ""))
                startActivityForResult(intent, ADD_PARTICIPANTS_REQ_CODE)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
            else
            {
                // Same change check as the edit branch of onClick. After a new upload,
                // "group_image_url" normally differs from the intent's "image", so the request is
                // sent.
                val str=edtGroupName.text.toString()
                val inputData = EditGroupRequest(str,
                    SharedPreferenceUtil.getString("group_image_url", ""),
                    intent.getStringExtra("gid"))
                // The else at the end of this block pairs with this network check, not with the
                // inner if chain.
                if (Utility.isNetworkAvailable(this@CreateGroupActivity))
                if ((SharedPreferenceUtil.getString("group_image_url", "") != intent.getStringExtra("image"))) {
                    ProgressUtil.show(this@CreateGroupActivity, R.string.loading)
                    mPresenter.loadUpdatedData(this@CreateGroupActivity, inputData)
                } else if (edtGroupName.text.toString() != intent.getStringExtra("name")) {
                    ProgressUtil.show(this@CreateGroupActivity, R.string.loading)
                    mPresenter.loadUpdatedData(this@CreateGroupActivity, inputData)
                } else
                    showSnackbar(getString(R.string.group_not_changed))
            else
                showSnackbar(getString(R.string.network_connection))
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Registered on start and unregistered on stop, so notification events reach this screen
        // only while it is started.
        eventBus!!.register(this)
    }


    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }


    /**
     * An event may arrive off the main thread. The bundle is saved into the inherited field, and
     * the dialog is built on the UI thread.
     */
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = familyRespondNotification.bundle
        runOnUiThread {
            familyNotificationDialog(this, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle
        runOnUiThread {
            inviteNotificationDialog(this, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification)
        }
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG,"respondInviteModel:"+respondInviteModel.toString())
    }

    override fun showUpdatedData(addGroupMembersModel: AddGroupMembersModel) {

    }

    /**
     * Shows the server message, then goes back 1000 ms later through onBackPressed.
     */
    override fun showUpdatedData(editGroupModel: EditGroupModel) {
        val msg= editGroupModel.message!!
        showSnackbar(msg)
        Handler().postDelayed({
            onBackPressed()
        }, 1000)
    }
    override fun showUpdatedData(createGroupModel: CreateGroupModel) {

    }
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * The toolbar's home arrow goes back with the slide-back animation and consumes the event.
     * Every other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
                )
                return true
            }
        }
        return false
    }
}
