// Stand-in for Play services' MapView: a plain view holding one GoogleMap, which it draws and passes taps to.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Lifecycle calls do nothing here; the library needs them to run the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each finger lift is a tap; there are no pan or zoom gestures, unlike the library.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
        return true;
    }

    /** A click without coordinates taps the centre of the map. */
    @Override
    public boolean performClick() {
        super.performClick();
        map.tap(getWidth() / 2f, getHeight() / 2f);
        return true;
    }
}
