package com.norvezo.wya.utils.widget

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat

/**
 * Asks for a runtime permission through a view-less fragment, so the host needs no result
 * handler; a grant is reported to the PermissionGranted listener.
 */
class PermissionUtils(private val activity: FragmentActivity) {

    interface PermissionGranted {
        fun onPermissionGranted(requestCode: Int)
    }

    private var permissionGranted: PermissionGranted? = null

    fun setPermissionGranted(permissionGranted: PermissionGranted) {
        this.permissionGranted = permissionGranted
    }

    /**
     * Returns false when the permission is already granted. Otherwise it asks for it and returns
     * true; a grant then arrives at onPermissionGranted(requestCode).
     */
    fun checkPermission(permission: String, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val fragment = RequestFragment()
        fragment.onGranted = { code -> permissionGranted?.onPermissionGranted(code) }
        activity.supportFragmentManager.beginTransaction().add(fragment, RequestFragment::class.java.name).commitNow()
        fragment.requestPermissions(arrayOf(permission), requestCode)
        return true
    }

    class RequestFragment : Fragment() {
        var onGranted: ((Int) -> Unit)? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onGranted?.invoke(requestCode)
            }
        }
    }

    companion object {
        const val PERMISSION_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
