package com.norvezo.wya.utils.configs

import com.google.gson.Gson
import com.norvezo.wya.App
import com.norvezo.wya.model.SampleConfigs
import com.norvezo.wya.utils.AssetsUtils
import java.io.IOException

/**
 * Reads the sample settings from a JSON file in assets; throws IOException when it can't be read.
 */
object ConfigUtils {

    @Throws(IOException::class)
    fun getSampleConfigs(fileName: String): SampleConfigs {
        return Gson().fromJson(AssetsUtils.getJsonAsString(fileName, App.getInstance()), SampleConfigs::class.java)
    }
}
