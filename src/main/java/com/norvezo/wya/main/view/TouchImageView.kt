/*
 * Draws its image through one matrix, zoomMatrix, which both gesture detectors and fitImage change
 * in place. scale tracks the zoom relative to the fitted size. fitImage resets the matrix to show
 * the whole image centred when a drawable is set, when the view is resized and on a double tap.
 * onTouchEvent passes each event to both detectors and consumes it.
 */
package com.norvezo.wya.main.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * An image view that fits its picture to the view, zooms it with two fingers (up to 4x), pans it
 * while zoomed, and fits it again on a double tap.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatImageView(context, attrs) {

    private val zoomMatrix = Matrix()
    /**
     * Zoom relative to the fitted image, kept between 1 and MAX_SCALE by onScale.
     */
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamps each step so scale stays within 1 to 4. At scale 3, a pinch factor of 2 is
            // cut to 4/3, which brings scale to exactly 4.
            val factor = Math.max(1f / scale, Math.min(detector.scaleFactor, MAX_SCALE / scale))
            scale *= factor
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            imageMatrix = zoomMatrix
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Pans only while zoomed; at fitted size, drags do nothing.
            if (scale > 1f) {
                zoomMatrix.postTranslate(-distanceX, -distanceY)
                imageMatrix = zoomMatrix
            }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            fitImage()
            return true
        }
    })

    // False while the super constructor runs, which may set a drawable before the fields exist.
    private var ready = false

    init {
        scaleType = ScaleType.MATRIX
        ready = true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Always returns true, so this view keeps getting the whole gesture even when neither
        // detector acts on an event.
        return true
    }

    private fun fitImage() {
        val image = drawable
        // There is nothing to fit until the view is laid out and holds an image of known size; a
        // drawable without an intrinsic size is left alone.
        if (!ready || image == null || width == 0 || height == 0 || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) return
        // Scales evenly to fit the view and centres the result. For example, a 400x200 image in a
        // 200x200 view becomes 200x100, placed 50 px down.
        zoomMatrix.setRectToRect(RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        scale = 1f
        imageMatrix = zoomMatrix
    }

    companion object {
        private const val MAX_SCALE = 4f
    }
}
