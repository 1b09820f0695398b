/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * A move that centres the map on a point at a zoom level.
     * @param latLng the centre
     * @param zoom the zoom level
     * @return the move
     */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
