package com.norvezo.wya.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Opens the system settings screen of an installed app, where its permissions can be granted.
 */
object InstalledAppDetails {

    fun showInstalledAppDetails(activity: Activity?, packageName: String) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        activity!!.startActivity(intent)
    }
}
