/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls. A camera move is kept as its target and zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory.
 */
public final class CameraUpdate {
    /** Point the camera looks at. */
    final LatLng target;
    /** Zoom level. */
    final float zoom;

    CameraUpdate(final LatLng target, final float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
