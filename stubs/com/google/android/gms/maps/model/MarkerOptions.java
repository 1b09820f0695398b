/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls.
 */
package com.google.android.gms.maps.model;

/**
 * The position and title of a marker to put on a map.
 */
public final class MarkerOptions {
    /** Where the marker stands. */
    LatLng position;
    /** Its title. */
    String title;

    /**
     * Sets the position.
     * @param latLng the position
     * @return these options
     */
    public MarkerOptions position(final LatLng latLng) {
        this.position = latLng;
        return this;
    }

    /**
     * Sets the title.
     * @param t the title
     * @return these options
     */
    public MarkerOptions title(final String t) {
        this.title = t;
        return this;
    }
}
