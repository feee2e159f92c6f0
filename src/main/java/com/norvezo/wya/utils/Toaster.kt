/*
 * Shows short toasts from the application instance, so no activity is needed; the Int overload
 * reads its argument as a string resource id.
 */
package com.norvezo.wya.utils

import android.support.annotation.StringRes
import android.widget.Toast
import com.norvezo.wya.App

/**
 * Short toasts shown through the application context.
 */
object Toaster {

    fun shortToast(message: String?) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show()
    }

    fun shortToast(@StringRes messageId: Int) {
        Toast.makeText(App.getInstance(), messageId, Toast.LENGTH_SHORT).show()
    }
}
