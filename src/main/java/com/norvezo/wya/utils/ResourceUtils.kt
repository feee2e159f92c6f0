/*
 * Converts resource dimensions and dp values to whole pixels through the application instance;
 * both drop the fraction, so dpToPx(3) at density 1.5 gives 4.5 and returns 4.
 */
package com.norvezo.wya.utils

import android.support.annotation.DimenRes
import com.norvezo.wya.App

/**
 * Resource values read through the application context.
 */
object ResourceUtils {

    fun getDimen(@DimenRes dimenId: Int): Int {
        return App.getInstance().resources.getDimension(dimenId).toInt()
    }

    fun dpToPx(dp: Int): Int {
        return (dp * App.getInstance().resources.displayMetrics.density).toInt()
    }
}
