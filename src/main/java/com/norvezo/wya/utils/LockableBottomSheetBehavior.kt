/*
 * Each touch and nested-scroll hook checks isLocked first. When the sheet is locked, the
 * intercept, touch, start-scroll and pre-fling hooks return false, and pre-scroll and stop-scroll
 * skip the base behaviour. When it is unlocked, every hook defers to BottomSheetBehavior. Because
 * && stops at a false left side, super is not called at all while locked, so the base class sees
 * no part of a locked gesture.
 */
package com.norvezo.wya.utils

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A bottom sheet behaviour that ignores the user's drags and flings while isLocked is true, so the
 * sheet moves only when the code sets its state. Set it as the sheet's app:layout_behavior.
 */
class LockableBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {

    var isLocked = false

    constructor() : super()

    /**
     * This constructor is the one CoordinatorLayout uses when the behaviour is named in XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
            !isLocked && super.onInterceptTouchEvent(parent, child, event)

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
            !isLocked && super.onTouchEvent(parent, child, event)

    /**
     * Returning false declines the nested scroll, so the sheet receives none of that scroll's
     * later nested calls.
     */
    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View,
                                     target: View, axes: Int, type: Int): Boolean =
            !isLocked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int,
                                   consumed: IntArray, type: Int) {
        // While locked, consumed is left untouched, so the scrolling child keeps the whole dy.
        if (!isLocked) super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
        if (!isLocked) super.onStopNestedScroll(coordinatorLayout, child, target, type)
    }

    /**
     * Returning false while locked lets the child fling by itself, without moving the sheet.
     */
    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: V, target: View,
                                  velocityX: Float, velocityY: Float): Boolean =
            !isLocked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
}
