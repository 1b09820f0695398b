/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The points, colour and width of a line to draw.
 */
public final class PolylineOptions {
    /** Points in order. */
    final List<LatLng> points = new ArrayList<LatLng>();
    /** ARGB colour. */
    int color = Color.BLACK;
    /** Width in pixels. */
    float width = 10f;

    /**
     * Adds a point at the end.
     * @param point the point
     * @return these options
     */
    public PolylineOptions add(final LatLng point) {
        points.add(point);
        return this;
    }

    /**
     * Sets the colour.
     * @param argb the colour
     * @return these options
     */
    public PolylineOptions color(final int argb) {
        this.color = argb;
        return this;
    }

    /**
     * Sets the width.
     * @param w the width in pixels
     * @return these options
     */
    public PolylineOptions width(final float w) {
        this.width = w;
        return this;
    }
}
