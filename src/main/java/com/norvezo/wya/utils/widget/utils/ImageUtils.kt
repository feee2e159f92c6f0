/*
 * Wraps a single AppCompatResources lookup so callers can fetch a drawable by resource id, with
 * the context passed last.
 */
package com.norvezo.wya.utils.widget.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v7.content.res.AppCompatResources

/**
 * Loads drawables, vector ones included on old devices.
 */
object ImageUtils {

    fun getDrawable(@DrawableRes drawableId: Int, context: Context): Drawable? {
        return AppCompatResources.getDrawable(context, drawableId)
    }
}
