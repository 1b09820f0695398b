/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls. There are no tiles and no Play services here: the view draws the lines and
 * markers put on its GoogleMap on a plain background, scaled to fit the view, so that what the
 * app draws can be seen.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * A view that shows a map. The activity forwards its life-cycle calls to it.
 */
public class MapView extends FrameLayout {
    /** The map shown. */
    private final GoogleMap map = new GoogleMap(this);
    /** Paint for lines and markers. */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(236, 234, 226));
    }

    /**
     * Forwarded from Activity.onCreate.
     * @param savedInstanceState the saved state, may be null
     */
    public void onCreate(final Bundle savedInstanceState) {
    }

    /** Forwarded from Activity.onResume. */
    public void onResume() {
    }

    /** Forwarded from Activity.onPause. */
    public void onPause() {
    }

    /** Forwarded from Activity.onDestroy. */
    public void onDestroy() {
    }

    /**
     * Hands the map to the callback on the UI thread, after the current message.
     * @param callback told when the map is ready
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final List<Polyline> lines = map.getPolylines();
        final List<Marker> markers = map.getMarkers();
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (Polyline line : lines) {
            for (LatLng p : line.getPoints()) {
                minLat = Math.min(minLat, p.latitude);
                maxLat = Math.max(maxLat, p.latitude);
                minLng = Math.min(minLng, p.longitude);
                maxLng = Math.max(maxLng, p.longitude);
            }
        }
        for (Marker m : markers) {
            minLat = Math.min(minLat, m.getPosition().latitude);
            maxLat = Math.max(maxLat, m.getPosition().latitude);
            minLng = Math.min(minLng, m.getPosition().longitude);
            maxLng = Math.max(maxLng, m.getPosition().longitude);
        }
        if (minLat > maxLat) {
            return;
        }
        final float pad = 24f;
        // Scaled to fit every line and marker whatever the camera target, whereas the real map
        // shows the camera's region.
        final double scale = Math.min((getWidth() - 2 * pad) / Math.max(maxLng - minLng, 1e-6),
                (getHeight() - 2 * pad) / Math.max(maxLat - minLat, 1e-6));
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : lines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            LatLng prev = null;
            for (LatLng p : line.getPoints()) {
                if (prev != null) {
                    canvas.drawLine(x(prev, minLng, scale, pad), y(prev, maxLat, scale, pad),
                            x(p, minLng, scale, pad), y(p, maxLat, scale, pad), paint);
                }
                prev = p;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        for (Marker m : markers) {
            canvas.drawCircle(x(m.getPosition(), minLng, scale, pad), y(m.getPosition(), maxLat, scale, pad), 6f, paint);
        }
    }

    private static float x(final LatLng p, final double minLng, final double scale, final float pad) {
        return (float) ((p.longitude - minLng) * scale + pad);
    }

    private static float y(final LatLng p, final double maxLat, final double scale, final float pad) {
        return (float) ((maxLat - p.latitude) * scale + pad);
    }
}
