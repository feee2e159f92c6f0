/*
 * Small view helpers that load drawables, convert density-independent values to pixels, and set a
 * view background across API levels.
 */
package com.norvezo.wya.utils.widget.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.content.res.AppCompatResources
import android.view.View
import com.norvezo.wya.App

object Utils {

    fun getDrawable(resId: Int): Drawable {
        // Resolves through the application instance, so callers need no Context; a null result
        // throws on the !!.
        return AppCompatResources.getDrawable(App.instance, resId)!!
    }

    fun getValueByDensity(context: Context, value: Double): Int {
        val density = context.resources.displayMetrics.density
        // Truncates instead of rounding, so 10 at density 2.75 gives 27, not 28.
        return (value * density).toInt()
    }

    fun getValueByDensity(context: Context, value: Int): Int {
        val density = context.resources.displayMetrics.density
        return (value * density).toInt()
    }

    fun setDrawableBackground(context: Context, drawable: Int, view: View) {
        // View.setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(context, drawable))
        } else {
            view.background = ContextCompat.getDrawable(context, drawable)
        }
    }
}
