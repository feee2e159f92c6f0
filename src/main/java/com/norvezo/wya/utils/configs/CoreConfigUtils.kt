package com.norvezo.wya.utils.configs

import com.google.gson.Gson
import com.norvezo.wya.App
import com.norvezo.wya.model.QbConfigs
import com.norvezo.wya.utils.AssetsUtils
import java.io.IOException

/**
 * Reads the chat service's keys from a JSON file in assets; null when the file can't be read.
 */
object CoreConfigUtils {

    fun getCoreConfigsOrNull(fileName: String): QbConfigs? {
        return try {
            Gson().fromJson(AssetsUtils.getJsonAsString(fileName, App.getInstance()), QbConfigs::class.java)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
