/*
 * Masks a Picasso bitmap into a circle on a canvas 8 px wider and taller than the source, then
 * optionally strokes an accent-colored ring. key includes the border flag so Picasso caches the
 * two forms apart.
 */
package com.norvezo.wya.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.animation.Transformation

import com.norvezo.wya.R

class CircleTransform(val mContext: Context) : Transformation(), com.squareup.picasso.Transformation {

    private val TAG = "CircleTransform"
    private var isBorderEnabled = true

    override fun key(): String {
        return "circle(border=$isBorderEnabled)"
    }

    fun setBorderEnabled(enabled: Boolean) {
        isBorderEnabled = enabled
    }

    override fun transform(source: Bitmap): Bitmap {
        val sourceWidth = source.width
        val sourceHeight = source.height
        Log.i(TAG, "Image Height:$sourceHeight Width:$sourceWidth")
        val cx = sourceHeight / 2
        val cy = sourceWidth / 2
        // Example: a 100x60 source gives cx 30, cy 50 and radius 30. The 108x68 output centers the
        // circle at (54, 34), because cy feeds x and cx feeds y.
        val radius = Math.min(cx, cy)
        val output = Bitmap.createBitmap(sourceWidth + 8, sourceHeight + 8, Bitmap.Config.ARGB_4444)
        val paint = Paint()
        paint.isAntiAlias = true
        val canvas = Canvas(output)
        canvas.drawARGB(0, 0, 0, 0)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cy.toFloat() + 4, cx.toFloat() + 4, radius.toFloat(), paint)
        // SRC_IN keeps source pixels only where the circle has already made the canvas opaque, so
        // the corners stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, 4f, 4f, paint)
        val borderPaint = Paint()
        if (isBorderEnabled) {
            borderPaint.isAntiAlias = true
            // With SRC_IN the 5 px stroke shows only over opaque pixels, so only its inner half,
            // inside the circle, is visible.
            borderPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.color = ContextCompat.getColor(mContext, R.color.colorAccent)
            borderPaint.strokeWidth = 5f
            canvas.drawCircle(cy.toFloat() + 4, cx.toFloat() + 4, radius.toFloat(), borderPaint)
        }
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle()
        return output
    }

}
