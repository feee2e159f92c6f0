package com.norvezo.wya.utils.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norvezo.wya.R

/**
 * A row of segments, one per page title, kept in step with a ViewPager: a tap on a segment shows
 * its page and a page change highlights its segment. setupWithViewPager must come before setup.
 */
class SegmentedTab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    private var viewPager: ViewPager? = null
    private val accent = ContextCompat.getColor(context, R.color.btnColor)
    private val radius = 6 * resources.displayMetrics.density

    init {
        orientation = HORIZONTAL
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
    }

    fun setup(titles: List<String>) {
        removeAllViews()
        val padding = (8 * resources.displayMetrics.density).toInt()
        for ((index, title) in titles.withIndex()) {
            val segment = TextView(context)
            segment.text = title
            segment.gravity = Gravity.CENTER
            segment.setPadding(padding, padding, padding, padding)
            segment.setOnClickListener { viewPager?.currentItem = index }
            addView(segment, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        select(viewPager?.currentItem ?: 0)
    }

    // The selected segment is filled with the accent colour; the others are outlined in it.
    private fun select(position: Int) {
        for (i in 0 until childCount) {
            val segment = getChildAt(i) as TextView
            val selected = i == position
            val background = GradientDrawable()
            background.cornerRadius = radius
            background.setStroke(2, accent)
            background.setColor(if (selected) accent else Color.TRANSPARENT)
            segment.background = background
            segment.setTextColor(if (selected) Color.WHITE else accent)
            segment.isSelected = selected
        }
    }
}
