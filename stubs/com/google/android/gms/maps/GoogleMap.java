/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls. It draws no tiles; it keeps the lines, markers and camera it is given, and its
 * MapView draws the lines and markers on a plain background.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a MapView.
 */
public final class GoogleMap {
    /** Lines drawn so far. */
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    /** Markers drawn so far. */
    private final List<Marker> markers = new ArrayList<Marker>();
    /** The view that shows this map. */
    private final MapView view;
    /** Last camera target, or null. */
    private LatLng cameraTarget = null;

    GoogleMap(final MapView view) {
        this.view = view;
    }

    /**
     * Draws a line.
     * @param options its points, colour and width
     * @return the line
     */
    public Polyline addPolyline(final PolylineOptions options) {
        final Polyline line = new Polyline(options);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    /**
     * Puts a marker on the map.
     * @param options its position and title
     * @return the marker
     */
    public Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Moves the camera at once.
     * @param update the move
     */
    public void moveCamera(final CameraUpdate update) {
        // Only the target is kept and the zoom is dropped; the real map moves its view to both.
        cameraTarget = update.target;
        view.invalidate();
    }

    /**
     * Stand-in only (the real API has no such getter): the lines drawn so far.
     * @return the lines, in the order they were added
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /**
     * Stand-in only: the markers drawn so far.
     * @return the markers, in the order they were added
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Stand-in only: where the camera was last moved to.
     * @return the camera target, or null
     */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}
