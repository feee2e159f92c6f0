/*
 * Lays out every item view of a BaseAdapter in a horizontal LinearLayout inside a scroll view. A
 * DataSetObserver rebuilds the whole row whenever the adapter reports a change.
 */
package com.norvezo.wya.utils.widget

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.widget.BaseAdapter
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * A horizontal row of the adapter's views (the chat's attachment previews), rebuilt whenever the
 * adapter's data changes.
 */
class AttachmentPreviewAdapterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        HorizontalScrollView(context, attrs) {

    private val container = LinearLayout(context)
    private var adapter: BaseAdapter? = null
    private val observer = object : DataSetObserver() {
        override fun onChanged() = populate()
        // Both a change and an invalidation lead to the same full rebuild.
        override fun onInvalidated() = populate()
    }

    init {
        container.orientation = LinearLayout.HORIZONTAL
        addView(container)
    }

    fun setAdapter(adapter: BaseAdapter?) {
        // The old adapter is unregistered first, so its later changes no longer rebuild this view.
        this.adapter?.unregisterDataSetObserver(observer)
        this.adapter = adapter
        adapter?.registerDataSetObserver(observer)
        populate()
    }

    private fun populate() {
        // Views are not recycled: getView gets a null convertView, so each rebuild creates every
        // item view anew, and a null adapter leaves the row empty.
        container.removeAllViews()
        val adapter = adapter ?: return
        for (i in 0 until adapter.count) {
            container.addView(adapter.getView(i, null, container))
        }
    }
}
