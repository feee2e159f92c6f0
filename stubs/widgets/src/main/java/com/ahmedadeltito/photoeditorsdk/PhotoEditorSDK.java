// Stand-in for PhotoEditorSDK (com.ahmedadeltito.photoeditorsdk): text laid over a photo, moved or deleted by touch, saved to a JPEG.
package com.ahmedadeltito.photoeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Only text overlays exist in this stub; the library also adds images and emoji and draws with a
 * brush view.
 */
public class PhotoEditorSDK {

    private final Context context;
    private final RelativeLayout parentView;
    private final ImageView imageView;
    private final View deleteView;
    private final List<View> addedViews = new ArrayList<>();
    private OnPhotoEditorSDKListener listener;

    private PhotoEditorSDK(PhotoEditorSDKBuilder builder) {
        context = builder.context;
        parentView = builder.parentView;
        imageView = builder.imageView;
        deleteView = builder.deleteView;
    }

    public void setOnPhotoEditorSDKListener(OnPhotoEditorSDKListener listener) {
        this.listener = listener;
    }

    /** Adds the text over the photo, centred; a colour of -1 keeps the default white. */
    public void addText(final String text, final int colorCode) {
        final TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        view.setTextColor(colorCode == -1 ? Color.WHITE : colorCode);
        view.setShadowLayer(4, 0, 0, Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Touches here only drag the view, while the library's multi-touch listener also scales
        // and rotates it.
        view.setOnTouchListener(new DragListener(text, colorCode));
        parentView.addView(view, params);
        addedViews.add(view);
        if (listener != null) listener.onAddViewListener(ViewType.TEXT, addedViews.size());
    }

    /** Draws the edited photo into Pictures/folderName/imageName and returns its path, or "" on failure. */
    public String saveImage(String folderName, String imageName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        if (!dir.isDirectory() && !dir.mkdirs()) return "";
        File file = new File(dir, imageName);
        if (deleteView != null) deleteView.setVisibility(View.GONE);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, parentView.getWidth()), Math.max(1, parentView.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        parentView.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return "";
        }
        return file.getPath();
    }

    private void remove(View view) {
        parentView.removeView(view);
        addedViews.remove(view);
        if (listener != null) listener.onRemoveViewListener(addedViews.size());
    }

    private static boolean isOver(View target, MotionEvent e) {
        if (target == null || target.getVisibility() != View.VISIBLE) return false;
        Rect r = new Rect();
        target.getGlobalVisibleRect(r);
        return r.contains((int) e.getRawX(), (int) e.getRawY());
    }

    /** Drags a text view; dropping it on the delete view removes it; a tap hands it back for editing. */
    private class DragListener implements View.OnTouchListener {
        private final String text;
        private final int colorCode;
        private float downX, downY;
        private boolean moved;

        DragListener(String text, int colorCode) {
            this.text = text;
            this.colorCode = colorCode;
        }

        @Override
        public boolean onTouch(View view, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    moved = false;
                    view.bringToFront();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    if (!moved && Math.hypot(dx, dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        moved = true;
                        if (deleteView != null) deleteView.setVisibility(View.VISIBLE);
                        if (listener != null) listener.onStartViewChangeListener(ViewType.TEXT);
                    }
                    if (moved) {
                        view.setTranslationX(view.getTranslationX() + dx);
                        view.setTranslationY(view.getTranslationY() + dy);
                        downX = e.getRawX();
                        downY = e.getRawY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        remove(view);
                        if (listener != null) listener.onEditTextChangeListener(text, colorCode);
                        break;
                    }
                    boolean drop = isOver(deleteView, e);
                    if (deleteView != null) deleteView.setVisibility(View.GONE);
                    if (listener != null) listener.onStopViewChangeListener(ViewType.TEXT);
                    if (drop) remove(view);
                    else if (!isOver(imageView, e)) view.animate().translationX(0).translationY(0).start();
                    break;
            }
            return true;
        }
    }

    /**
     * The library's builder also takes a brush drawing view, which this stub has no setter for.
     */
    public static class PhotoEditorSDKBuilder {
        private final Context context;
        private RelativeLayout parentView;
        private ImageView imageView;
        private View deleteView;

        public PhotoEditorSDKBuilder(Context context) {
            this.context = context;
        }

        public PhotoEditorSDKBuilder parentView(RelativeLayout parentView) {
            this.parentView = parentView;
            return this;
        }

        public PhotoEditorSDKBuilder childView(ImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public PhotoEditorSDKBuilder deleteView(View deleteView) {
            this.deleteView = deleteView;
            return this;
        }

        public PhotoEditorSDK buildPhotoEditorSDK() {
            return new PhotoEditorSDK(this);
        }
    }
}
