// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout): a row whose front view slides left to reveal its back view.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/** First child: the secondary (back) view, laid at the right edge. Last child: the main (front) view. */
public class SwipeRevealLayout extends FrameLayout {

    /**
     * Package-private here, whereas the library offers a public SwipeListener through
     * setSwipeListener and also a drag lock, neither of which this stub has.
     */
    interface StateListener {
        void onStateChanged(boolean open);
    }

    private static final int CLOSED = 0, OPEN = 1, DRAGGING = 2;

    private final int slop;
    private int state = CLOSED;
    private boolean dragging;
    private float downX, downY, startX;
    StateListener listener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * Attributes reach only FrameLayout here, so the library's dragEdge and mode settings have no
     * effect and the main view always slides left.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isOpened() {
        return state == OPEN;
    }

    public boolean isClosed() {
        return state == CLOSED;
    }

    public void open(boolean animation) {
        settle(true, animation);
    }

    public void close(boolean animation) {
        settle(false, animation);
    }

    private View main() {
        return getChildAt(getChildCount() - 1);
    }

    private int range() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            View back = getChildAt(0);
            int r = getWidth() - getPaddingRight();
            back.layout(r - back.getMeasuredWidth(), back.getTop(), r, back.getBottom());
        }
        if (state == OPEN && main() != null) main().setTranslationX(-range());
    }

    private void settle(boolean open, boolean animation) {
        state = open ? OPEN : CLOSED;
        View main = main();
        if (main != null) {
            float target = open ? -range() : 0;
            main.animate().cancel();
            if (animation) main.animate().translationX(target).setDuration(200).start();
            else main.setTranslationX(target);
        }
        if (listener != null) listener.onStateChanged(open);
    }

    private void track(MotionEvent e) {
        float dx = e.getX() - downX;
        if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
            dragging = true;
            state = DRAGGING;
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        }
        if (dragging && main() != null) {
            main().setTranslationX(Math.max(-range(), Math.min(0, startX + dx)));
        }
    }

    private void down(MotionEvent e) {
        downX = e.getX();
        downY = e.getY();
        startX = main() == null ? 0 : main().getTranslationX();
        dragging = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (getChildCount() < 2) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) down(e);
        else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) track(e);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (getChildCount() < 2) return super.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(e);
                break;
            case MotionEvent.ACTION_MOVE:
                track(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A release settles by position alone, opening past half the back view's
                    // width; the library's drag helper also weighs fling speed.
                    settle(main().getTranslationX() < -range() / 2f, true);
                }
                break;
        }
        return true;
    }
}
