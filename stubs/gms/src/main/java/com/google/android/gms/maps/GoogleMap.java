// Stand-in for Play services' GoogleMap: keeps markers, polylines, camera and listeners; draws them flat (Web Mercator) and answers taps.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps to the new camera at once; the library animates the move over time.
        camera = update.apply(this);
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    // Projection: x and y run 0..1 over the world; the camera target sits at the view's centre.

    static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    static double y(LatLng p) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    double pixelsPerWorld(float zoom) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private float screenX(LatLng p) {
        return (float) (width() / 2.0 + (x(p) - x(camera.target)) * pixelsPerWorld(camera.zoom));
    }

    private float screenY(LatLng p) {
        return (float) (height() / 2.0 + (y(p) - y(camera.target)) * pixelsPerWorld(camera.zoom));
    }

    /** A marker's icon stands on its position (anchored bottom centre); without one it is a dot. */
    private float[] iconBox(Marker m) {
        float x = screenX(m.getPosition()), y = screenY(m.getPosition());
        Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap();
        float w = b != null ? b.getWidth() : 24 * view.getResources().getDisplayMetrics().density;
        float h = b != null ? b.getHeight() : w;
        return new float[]{x - w / 2, y - h, x + w / 2, y};
    }

    void draw(Canvas canvas) {
        // Only a flat background colour with no map tiles, unlike the library, which draws the map
        // itself.
        canvas.drawColor(0xFFE9E5DC);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                canvas.drawLine(screenX(points.get(i - 1)), screenY(points.get(i - 1)),
                        screenX(points.get(i)), screenY(points.get(i)), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEA4335);
        for (Marker m : markers) {
            float[] box = iconBox(m);
            Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap();
            // Markers without an icon are drawn as plain dots rather than the library's default
            // marker pin.
            if (b != null) canvas.drawBitmap(b, box[0], box[1], null);
            else canvas.drawCircle((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, (box[2] - box[0]) / 2, paint);
        }
    }

    /** The topmost marker under the tap gets it (by default the camera then centres on it); else the map. */
    void tap(float sx, float sy) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            float[] box = iconBox(m);
            if (sx >= box[0] && sx <= box[2] && sy >= box[1] && sy <= box[3]) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    // The default only centres the camera; the library also opens the marker's
                    // info window.
                    animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), camera.zoom));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            double ppw = pixelsPerWorld(camera.zoom);
            mapClickListener.onMapClick(latLng(x(camera.target) + (sx - width() / 2.0) / ppw,
                    y(camera.target) + (sy - height() / 2.0) / ppw));
        }
    }
}
