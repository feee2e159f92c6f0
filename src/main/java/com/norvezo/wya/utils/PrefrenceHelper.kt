/*
 * Wraps the private "user_prefs" SharedPreferences file; writes use apply, so they reach disk in
 * the background while later reads in the same process already see them.
 */
package com.norvezo.wya.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in user's values (token, name, ids, image); a missing key reads as "".
 */
class PrefrenceHelper(context: Context?) {

    /**
     * The context must be non-null; the application context is kept so no activity is held.
     */
    private val prefs: SharedPreferences =
            context!!.applicationContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    fun getValueString(key: String): String {
        return prefs.getString(key, "") ?: ""
    }

    fun setValueString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun setSecretToken(token: String) {
        setValueString("access_token", token)
    }

    fun setUserName(name: String) {
        setValueString("name", name)
    }

    fun clearPref() {
        prefs.edit().clear().apply()
    }
}
