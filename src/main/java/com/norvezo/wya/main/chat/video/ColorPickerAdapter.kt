/*
 * Shows colorPickerColors as round swatches of fixed size in a RecyclerView. A tapped swatch's
 * colour int goes to the listener set with setOnColorPickerClickListener. Views are built in code
 * without a layout file. Each bind repaints the circle and replaces the click handler for that
 * position.
 */
package com.norvezo.wya.main.chat.video

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * A row of round colour swatches; a tap hands the swatch's colour value to the listener.
 */
class ColorPickerAdapter(private val context: Context, private val colorPickerColors: ArrayList<Int>) :
        RecyclerView.Adapter<ColorPickerAdapter.ViewHolder>() {

    /**
     * Null until set; taps made before then do nothing.
     */
    private var onColorPickerClickListener: OnColorPickerClickListener? = null

    fun setOnColorPickerClickListener(onColorPickerClickListener: OnColorPickerClickListener) {
        this.onColorPickerClickListener = onColorPickerClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A 36dp swatch with a sixth of that as margin: at density 2 it is 72 px wide with 12 px
        // on each side.
        val size = (36 * context.resources.displayMetrics.density).toInt()
        val margin = size / 6
        val swatch = View(context)
        val params = RecyclerView.LayoutParams(size, size)
        params.setMargins(margin, margin, margin, margin)
        swatch.layoutParams = params
        return ViewHolder(swatch)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val color = colorPickerColors[position]
        val circle = GradientDrawable()
        circle.shape = GradientDrawable.OVAL
        circle.setColor(color)
        // The stroke width of 2 is in pixels, not dp.
        circle.setStroke(2, Color.WHITE)
        holder.itemView.background = circle
        holder.itemView.setOnClickListener { onColorPickerClickListener?.onColorPickerClickListener(color) }
    }

    override fun getItemCount(): Int = colorPickerColors.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnColorPickerClickListener {
        fun onColorPickerClickListener(colorCode: Int)
    }
}
