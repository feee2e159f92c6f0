package com.norvezo.wya.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.google.android.gms.maps.MapView

/**
 * Stops scrolling parents from taking over map drags. Interception is blocked from ACTION_DOWN
 * until ACTION_UP, and super still handles every event normally.
 */
class CustomMapView(context: Context, attrs: AttributeSet) : MapView(context, attrs) {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action
        when (action) {
            MotionEvent.ACTION_DOWN ->
                // Disallow the parent from intercepting touch events.
                run {
                    println("locked")
                    this.parent.requestDisallowInterceptTouchEvent(true)
                }
            MotionEvent.ACTION_UP ->
                // Allow the parent to intercept touch events again.
                run {
                    println("unlocked")
                    this.parent.requestDisallowInterceptTouchEvent(false)
                }
        }

        // Handle MapView's touch events.
        return super.dispatchTouchEvent(ev)
    }
}
