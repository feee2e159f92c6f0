// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper): shows an image with a movable, resizable crop frame.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /** CENTER: the image is centred and never scaled up (scaled down only to fit). Unset: scaled to fit. */
    public enum ScaleType {
        /**
         * Only CENTER exists here, and it scales a larger image down to fit the view. The
         * library's ScaleType also has FIT_CENTER, CENTER_CROP and CENTER_INSIDE, and its CENTER
         * centres the image without any scaling.
         */
        CENTER
    }

    /** ON: the frame shows rule-of-thirds lines. */
    public enum Guidelines {
        /**
         * Only ON exists here; the library's Guidelines also has OFF and ON_TOUCH.
         */
        ON
    }

    private static final int NONE = 0, MOVE = 1, RESIZE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final RectF frame = new RectF();
    private Bitmap bitmap;
    private ScaleType scaleType;
    private Guidelines guidelines;
    private int aspectX = 1, aspectY = 1;
    private boolean fixAspectRatio;
    private float scale = 1, offsetX, offsetY;
    private int mode = NONE;
    private float lastX, lastY, anchorX, anchorY;

    /**
     * Only this constructor exists here, so the view cannot be inflated from a layout file. The
     * library also has a constructor that takes a Context and an AttributeSet.
     */
    public CropImageView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetFrame();
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateMapping();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        // Values below 1 are raised to 1 here. The library throws IllegalArgumentException for an
        // aspect value of 0 or less.
        this.aspectX = Math.max(1, aspectX);
        this.aspectY = Math.max(1, aspectY);
        resetFrame();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetFrame();
    }

    public void rotateImage(int degrees) {
        if (bitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** The part of the image inside the frame, at the image's own resolution. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        int left = Math.round(frame.left), top = Math.round(frame.top);
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(frame.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(frame.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** The largest frame of the set ratio, centred; the whole image when the ratio is free. */
    private void resetFrame() {
        if (bitmap != null) {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            float fw = w, fh = h;
            if (fixAspectRatio) {
                if (w * aspectY > h * aspectX) fw = h * aspectX / aspectY;
                else fh = w * aspectY / aspectX;
            }
            frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        }
        updateMapping();
        invalidate();
    }

    private void updateMapping() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        scale = scaleType == ScaleType.CENTER ? Math.min(1f, fit) : fit;
        offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
        offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMapping();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();

        float l = offsetX + frame.left * scale, t = offsetY + frame.top * scale;
        float r = offsetX + frame.right * scale, b = offsetY + frame.bottom * scale;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), t, paint);
        canvas.drawRect(0, b, getWidth(), getHeight(), paint);
        canvas.drawRect(0, t, l, b, paint);
        canvas.drawRect(r, t, getWidth(), b, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        if (guidelines == Guidelines.ON) {
            paint.setStrokeWidth(density);
            for (int i = 1; i < 3; i++) {
                float x = l + (r - l) * i / 3, y = t + (b - t) * i / 3;
                canvas.drawLine(x, t, x, b, paint);
                canvas.drawLine(l, y, r, y, paint);
            }
        }
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(l, t, r, b, paint);
    }

    /** Dragging inside the frame moves it; dragging a corner resizes it against the opposite corner. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) return false;
        float x = (e.getX() - offsetX) / scale, y = (e.getY() - offsetY) / scale;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = 24 * density / scale;
                boolean nearLeft = Math.abs(x - frame.left) < reach, nearRight = Math.abs(x - frame.right) < reach;
                boolean nearTop = Math.abs(y - frame.top) < reach, nearBottom = Math.abs(y - frame.bottom) < reach;
                // Only the corners resize the frame here, while the library also lets each edge be
                // dragged on its own.
                if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    mode = RESIZE;
                    anchorX = nearLeft ? frame.right : frame.left;
                    anchorY = nearTop ? frame.bottom : frame.top;
                } else if (frame.contains(x, y)) {
                    mode = MOVE;
                } else {
                    mode = NONE;
                }
                lastX = x;
                lastY = y;
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) move(x - lastX, y - lastY);
                else if (mode == RESIZE) resize(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                mode = NONE;
                return true;
        }
    }

    private void move(float dx, float dy) {
        dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
        dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
        frame.offset(dx, dy);
    }

    private void resize(float x, float y) {
        float dirX = x >= anchorX ? 1 : -1, dirY = y >= anchorY ? 1 : -1;
        float maxW = dirX > 0 ? bitmap.getWidth() - anchorX : anchorX;
        float maxH = dirY > 0 ? bitmap.getHeight() - anchorY : anchorY;
        float min = 32 * density / scale;
        float w = Math.min(Math.max(Math.abs(x - anchorX), min), maxW);
        float h = Math.min(Math.max(Math.abs(y - anchorY), min), maxH);
        if (fixAspectRatio) {
            w = Math.min(w, maxH * aspectX / aspectY);
            h = w * aspectY / aspectX;
        }
        frame.set(Math.min(anchorX, anchorX + dirX * w), Math.min(anchorY, anchorY + dirY * h),
                Math.max(anchorX, anchorX + dirX * w), Math.max(anchorY, anchorY + dirY * h));
    }
}
