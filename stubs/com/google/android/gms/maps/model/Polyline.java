/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line drawn on a map.
 */
public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /**
     * Made by GoogleMap.addPolyline.
     * @param o the options drawn
     */
    public Polyline(final PolylineOptions o) {
        this.points = new ArrayList<LatLng>(o.points);
        this.color = o.color;
        this.width = o.width;
    }

    /** @return the points in order */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    /** @return the ARGB colour */
    public int getColor() {
        return color;
    }

    /** @return the width in pixels */
    public float getWidth() {
        return width;
    }
}
