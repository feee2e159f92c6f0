/*
 * Shows one app-wide modal progress dialog and takes it down again. Both show overloads dismiss
 * any dialog still held in the shared field, then build, store and show a new dialog that the user
 * can't cancel. dismiss hides that dialog and releases it. Calls are meant to pair show with
 * dismiss; a second show replaces the first dialog instead of stacking another.
 */
package com.norvezo.wya.utils

import android.app.Activity
import android.app.ProgressDialog
import android.os.Build

object ProgressUtil {
    /**
     * The single dialog shared by every caller; null once dismissed or before the first show.
     */
    private var progressDialog: ProgressDialog? = null

    fun dismiss() {
        // A dialog that exists but is no longer showing keeps its reference here until the next
        // show overwrites it.
        if (progressDialog != null && progressDialog!!.isShowing){
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    fun show(activity: Activity, messageResourceId: Int) {
        try {
            // The old dialog is dismissed only while the passed activity isn't finishing;
            // otherwise it is just replaced in the field.
            if (!activity.isFinishing && progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            val themeId: Int
            // API 23 (M) and above get the Material light dialog theme; older versions get the
            // Holo light theme.
            themeId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.R.style.Theme_Material_Light_Dialog
            } else {
                ProgressDialog.THEME_HOLO_LIGHT
            }
            progressDialog = ProgressDialog(activity, themeId)
            progressDialog!!.setMessage(activity.resources.getString(messageResourceId))
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Same steps as the resource-id overload, but the message text is used as given.
     */
    fun show(activity: Activity, message: String) {
        try {
            if (!activity.isFinishing && progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            val themeId: Int
            themeId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.R.style.Theme_Material_Light_Dialog
            } else {
                ProgressDialog.THEME_HOLO_LIGHT
            }
            progressDialog = ProgressDialog(activity, themeId)
            progressDialog!!.setMessage(message)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }}
