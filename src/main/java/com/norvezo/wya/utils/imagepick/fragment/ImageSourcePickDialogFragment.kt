/*
 * Shows a two-item chooser, then starts the camera or the gallery for an image or a video. Both
 * the permission request and startActivityForResult go through the host activity, so answers reach
 * this fragment only when the host forwards onRequestPermissionsResult and onActivityResult to it.
 * After a grant the same pick is retried. After RESULT_OK the picked content is copied into a new
 * cache file and handed to the host with the caller's requestCode, or the exception is handed over
 * instead. Cancelling the chooser reports a close.
 */
package com.norvezo.wya.utils.imagepick.fragment

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.norvezo.wya.R
import com.norvezo.wya.utils.InternalStorageContentProvider
import com.norvezo.wya.utils.SystemPermissionHelper
import com.norvezo.wya.utils.imagepick.OnImagePickedListener
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Asks camera or gallery, then opens it from the host activity. The host passes back the results
 * of the permissions (1 storage, 2 camera) and activities it doesn't handle itself; the picked file
 * goes to the host as OnImagePickedListener.
 */
class ImageSourcePickDialogFragment : DialogFragment() {

    /**
     * Captured in onCreateDialog so later steps still reach the host after tapping an item has
     * dismissed the dialog and the fragment's own activity is gone.
     */
    private var hostActivity: FragmentActivity? = null
    // Kept in the arguments, which a fragment restored after a rotation gets back.
    private val requestCode get() = arguments!!.getInt("requestCode")
    private val attachmentType get() = arguments!!.getString("attachmentType")!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        hostActivity = activity
        val options = arrayOf<CharSequence>(getString(R.string.using_camera), getString(R.string.using_gallery))
        return AlertDialog.Builder(activity!!)
                .setTitle(R.string.select_option)
                .setItems(options) { _, which -> if (which == 0) pickFromCamera() else pickFromGallery() }
                .create()
    }

    /**
     * Only a back press or an outside tap cancels; choosing an item dismisses without it, so no
     * close is reported then.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        listener()?.onImagePickClosed(requestCode, attachmentType)
    }

    private fun pickFromCamera() {
        val permissionHelper = SystemPermissionHelper(hostActivity!!)
        // Without the grant the pick stops here; a later grant with code 2 forwarded to
        // onRequestPermissionsResult starts it again.
        if (!permissionHelper.isCameraPermissionGranted) {
            permissionHelper.requestPermissionsTakePhoto()
            return
        }
        val intent: Intent
        // Video capture gets no EXTRA_OUTPUT, so its URI comes back in the result data; photos are
        // written to the provider URI, which the flag lets the camera app write.
        if (attachmentType == VIDEO) {
            intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        } else {
            intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, InternalStorageContentProvider.CONTENT_URI)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        hostActivity!!.startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    private fun pickFromGallery() {
        val permissionHelper = SystemPermissionHelper(hostActivity!!)
        // Gallery access waits on the storage write permission, code 1.
        if (!permissionHelper.isSaveImagePermissionGranted) {
            permissionHelper.requestPermissionsForSaveFileImage()
            return
        }
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = if (attachmentType == VIDEO) "video/*" else "image/*"
        hostActivity!!.startActivityForResult(intent, GALLERY_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A denial or an empty result does nothing; the listener hears neither an error nor a
        // close.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
        // Other codes, such as a caller's audio code, are ignored.
        when (requestCode) {
            SystemPermissionHelper.PERMISSIONS_FOR_SAVE_FILE_IMAGE_REQUEST -> pickFromGallery()
            SystemPermissionHelper.PERMISSIONS_FOR_TAKE_PHOTO_REQUEST -> pickFromCamera()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled camera or gallery reports nothing to the listener.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode != GALLERY_REQUEST_CODE && requestCode != CAMERA_REQUEST_CODE) return
        try {
            // Only a camera photo is read from the provider's temp file; videos from either source
            // and gallery images come from the returned URI, and a missing URI raises an
            // IOException that the catch below reports.
            val input: InputStream? = if (requestCode == CAMERA_REQUEST_CODE && attachmentType != VIDEO) {
                FileInputStream(InternalStorageContentProvider.getTempFile(hostActivity!!))
            } else {
                val uri: Uri = data?.data ?: throw IOException("No file was picked")
                hostActivity!!.contentResolver.openInputStream(uri)
            }
            val extension = if (attachmentType == VIDEO) ".mp4" else ".jpg"
            // The name joins the type, an underscore and the current time in milliseconds, and the
            // extension follows the type rather than the source file.
            val file = File(hostActivity!!.cacheDir, attachmentType + "_" + System.currentTimeMillis() + extension)
            // openInputStream can return null, and the !! then throws into the catch; use closes
            // both streams even when the copy fails.
            input!!.use { source -> file.outputStream().use { source.copyTo(it) } }
            // this.requestCode is the argument stored by show(), not the onActivityResult
            // parameter of the same name.
            listener()?.onImagePicked(this.requestCode, file, attachmentType)
        } catch (e: Exception) {
            listener()?.onImagePickError(this.requestCode, e)
        }
    }

    /**
     * Null when the host doesn't implement OnImagePickedListener; every outcome is then dropped.
     */
    private fun listener(): OnImagePickedListener? = hostActivity as? OnImagePickedListener

    companion object {
        private const val VIDEO = "video"
        /**
         * The host's startActivityForResult uses these codes, and the host must forward results
         * carrying them back here.
         */
        const val GALLERY_REQUEST_CODE = 183
        const val CAMERA_REQUEST_CODE = 212

        fun show(activity: FragmentActivity, requestCode: Int, attachmentType: String): ImageSourcePickDialogFragment {
            val fragment = ImageSourcePickDialogFragment()
            // Arguments survive the fragment being re-created, unlike fields.
            fragment.arguments = Bundle().apply { putInt("requestCode", requestCode); putString("attachmentType", attachmentType) }
            fragment.show(activity.supportFragmentManager, ImageSourcePickDialogFragment::class.java.simpleName)
            return fragment
        }
    }
}
