/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls.
 */
package com.google.android.gms.maps.model;

/**
 * A point given by latitude and longitude in degrees.
 */
public final class LatLng {
    /** Latitude in degrees. */
    public final double latitude;
    /** Longitude in degrees. */
    public final double longitude;

    public LatLng(final double latitude, final double longitude) {
        // Stored as given, whereas the real LatLng clamps latitude to ±90 and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
