/*
 * Wraps ContextCompat checks and ActivityCompat requests for camera, audio recording and external
 * storage, all against one activity. Each request asks for a single permission, so grantResults[0]
 * in the result handler is that permission's answer. Storage and camera use the fixed codes 1 and
 * 2 from the companion, while audio takes the caller's code.
 */
package com.norvezo.wya.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Checks and requests the runtime permissions of the chat screen. Results reach the activity's
 * onRequestPermissionsResult: storage with code 1, camera with code 2, audio with the given code.
 */
class SystemPermissionHelper(private val activity: Activity) {

    val isCameraPermissionGranted: Boolean
        get() = isGranted(Manifest.permission.CAMERA)

    val isAudioPermissionGranted: Boolean
        get() = isGranted(Manifest.permission.RECORD_AUDIO)

    val isSaveImagePermissionGranted: Boolean
        get() = isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun requestPermissionsForSaveFileImage() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSIONS_FOR_SAVE_FILE_IMAGE_REQUEST)
    }

    fun requestPermissionsTakePhoto() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), PERMISSIONS_FOR_TAKE_PHOTO_REQUEST)
    }

    /**
     * A handler that switches on the companion codes, such as the image pick dialog, would read a
     * code of 1 or 2 here as a storage or camera answer.
     */
    fun requestPermissionsRecordAudio(requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), requestCode)
    }

    /**
     * Nothing is cached: each property read asks the system again.
     */
    private fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        const val PERMISSIONS_FOR_SAVE_FILE_IMAGE_REQUEST = 1
        const val PERMISSIONS_FOR_TAKE_PHOTO_REQUEST = 2
    }
}
