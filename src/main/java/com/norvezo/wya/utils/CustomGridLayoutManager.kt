package com.norvezo.wya.utils

import android.content.Context
import android.support.v7.widget.GridLayoutManager

/**
 * A grid whose vertical scrolling can be switched off, so it shows only the cells that fit.
 */
class CustomGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    private var isScrollEnabled = true

    fun setScrollEnabled(flag: Boolean) {
        isScrollEnabled = flag
    }

    override fun canScrollVertically(): Boolean = isScrollEnabled && super.canScrollVertically()
}
