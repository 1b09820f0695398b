/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a map.
 */
public final class Marker {
    private final LatLng position;
    private final String title;

    /**
     * Made by GoogleMap.addMarker.
     * @param o the options drawn
     */
    public Marker(final MarkerOptions o) {
        this.position = o.position;
        this.title = o.title;
    }

    /** @return where the marker stands */
    public LatLng getPosition() {
        return position;
    }

    /** @return its title */
    public String getTitle() {
        return title;
    }
}
