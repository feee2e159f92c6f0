package com.norvezo.wya.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

/**
 * Sets a font on a text view by name: a font file under assets, or else a system family of that
 * name. Each font is loaded once and kept.
 */
object CustomTypeface {

    private val cache = HashMap<String, Typeface>()

    fun setCustomTypeface(context: Context, view: View?, fontName: String) {
        if (view !is TextView) return
        val typeface = cache.getOrPut(fontName) {
            try {
                Typeface.createFromAsset(context.assets, fontName)
            } catch (e: RuntimeException) {
                Typeface.create(fontName, Typeface.NORMAL)
            }
        }
        view.typeface = typeface
    }
}
