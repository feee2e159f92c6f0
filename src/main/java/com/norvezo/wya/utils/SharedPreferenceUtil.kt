/*
 * Wraps the app's default shared preferences in a process-wide singleton with typed put and get
 * helpers. init must run first with any Context. It caches the preferences and a single Editor
 * that every write reuses, and later init calls do nothing. Each write commits synchronously, so
 * it blocks the calling thread until the value is stored. Any helper called before init throws a
 * NullPointerException from its !! dereference.
 */
package com.norvezo.wya.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object SharedPreferenceUtil {

    private var sharedPreferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    @SuppressLint("CommitPrefEdits")
    fun init(mContext: Context) {
        // Only the first call takes effect; a different context passed later is ignored.
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
            // One editor is shared by all writers, and each put commits whatever changes it holds.
            editor = sharedPreferences!!.edit()
        }
    }

    fun putValue(key: String, value: Boolean) {
        editor!!.putBoolean(key, value)
        editor!!.commit()
    }

    fun putValue(key: String, value: Float) {
        editor!!.putFloat(key, value)
        editor!!.commit()
    }

    fun putValue(key: String, value: Int) {
        editor!!.putInt(key, value)
        editor!!.commit()
    }

    fun putValue(key: String, value: Long) {
        editor!!.putLong(key, value)
        editor!!.commit()
    }

    /**
     * Per the platform contract, a null value removes the key instead of storing null.
     */
    fun putValue(key: String, value: String?) {
        editor!!.putString(key, value)
        editor!!.commit()
    }

    /**
     * As an operator this allows the form "key in SharedPreferenceUtil".
     */
    operator fun contains(key: String): Boolean {
        return sharedPreferences!!.contains(key)
    }

    fun remove(key: String): Boolean {
        editor!!.remove(key)
        // Returns commit's result: true only when the removal was written to storage.
        return editor!!.commit()
    }

    fun clearAll() {
        editor!!.clear().commit()
    }

    fun getAll(): Map<String, *> {
        return sharedPreferences!!.all
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sharedPreferences!!.getBoolean(key, defValue)
    }

    fun getFloat(key: String, defValue: Float): Float {
        return sharedPreferences!!.getFloat(key, defValue)
    }

    fun getInt(key: String, defValue: Int): Int {
        return sharedPreferences!!.getInt(key, defValue)
    }

    fun getLong(key: String, defValue: Long): Long {
        return sharedPreferences!!.getLong(key, defValue)
    }

    /**
     * The result is nullable because the platform getString is declared nullable, even though the
     * default passed in isn't.
     */
    fun getString(key: String, defValue: String): String? {
        return sharedPreferences!!.getString(key, defValue)
    }

}
