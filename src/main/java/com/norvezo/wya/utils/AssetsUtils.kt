/*
 * Reads a bundled asset file as UTF-8 text and returns it as one string.
 */
package com.norvezo.wya.utils

import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader

object AssetsUtils {
    fun getJsonAsString(filename: String, context: Context): String {
        val assetManager = context.assets
        val stringBuilder = StringBuilder()
        val inputStream = assetManager.open(filename)
        val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
        var line = bufferedReader.readLine()
        while (line != null) {
            // readLine strips line breaks and none are added back, so lines are joined end to end.
            // That suits JSON but not line-based text.
            stringBuilder.append(line)
            line = bufferedReader.readLine()
        }
        bufferedReader.close()
        return stringBuilder.toString()
    }
}
