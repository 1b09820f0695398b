package com.blogspot.dordenix.undergroundiap.gmaps;

import android.app.Activity;
import android.os.Bundle;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.commons.Painter;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.jaxb.GpsPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * The current city's lines and stations on a Google map. Opened by the premium button of the map
 * screen; Back returns to it.
 */
public final class GMapsMainActivity extends Activity implements OnMapReadyCallback {
    /** Width of a drawn line in pixels. */
    private static final float LINE_WIDTH = 8f;
    /** Zoom level that shows a whole city. */
    private static final float CITY_ZOOM = 11f;
    /** The map view, null when the activity restarts the app. */
    private MapView mapView = null;

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final App app = (App) getApplication();
        // The theme must be set before super.onCreate so the window and its views are built with
        // it.
        setTheme(app.isDracula() ? R.style.DarkMy : R.style.LightMy);
        super.onCreate(savedInstanceState);
        // When the app restarts instead, no layout is set and mapView stays null, which every
        // lifecycle method checks.
        if (!UICommons.isRestartOnDied(this)) {
            setContentView(R.layout.screens_gmaps);
            mapView = (MapView) findViewById(R.id.screens_gmap_view);
            // MapView needs the activity's lifecycle calls, starting with onCreate, before it can
            // deliver the map.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        }
    }

    /**
     * Draws each line of the city as a line through its stations, in the line's colour, and a
     * marker for each station, then centres the map on the city.
     * @param map the map to draw on
     */
    public void onMapReady(final GoogleMap map) {
        final App app = (App) getApplication();
        // Without a loaded city nothing is drawn and the camera stays where it is.
        if (app.getCity() == null) {
            return;
        }
        // Lines whose icon has no colour of its own take the next colour of the cycle, which
        // starts again at its first colour for each drawing.
        UICommons.resetMapColor();
        // Bounds start inverted so the first positioned station replaces them; if none has a
        // position they stay inverted.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (LineType line : app.getCity().getSubway().getLine()) {
            final PolylineOptions po = new PolylineOptions()
                    .color(Painter.getColorFromStr(line.getIcon(), this)).width(LINE_WIDTH);
            for (StationType st : line.getStation()) {
                final GpsPositionType gps = st.getGps();
                if (gps == null) {
                    // A station without a position is left out of its line, the markers and the
                    // bounds.
                    continue;
                }
                final LatLng p = new LatLng(gps.getLatitude().getLatitude(), gps.getLongitude().getLongitude());
                po.add(p);
                map.addMarker(new MarkerOptions().position(p).title(st.getName().getName()));
                minLat = Math.min(minLat, p.latitude);
                maxLat = Math.max(maxLat, p.latitude);
                minLng = Math.min(minLng, p.longitude);
                maxLng = Math.max(maxLng, p.longitude);
            }
            // A line with no positioned stations still adds an empty polyline.
            map.addPolyline(po);
        }
        // False only when no station in the city had a position.
        if (minLat <= maxLat) {
            // Centre of the bounding box, e.g. latitudes 55.6 and 55.9 give 55.75; the zoom is
            // fixed, not fitted to the bounds.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2), CITY_ZOOM));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // Forwarded before super.onPause, mirroring onResume, which forwards after super.onResume.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }
}
