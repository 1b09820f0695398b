/*
 * Stand-in for the Google Maps Android API (not served by a public registry): only the members
 * this app calls. See MapView for what the stand-in does.
 */
package com.google.android.gms.maps;

/**
 * Told when the map of a MapView can be drawn on.
 */
public interface OnMapReadyCallback {

    /**
     * Called on the UI thread once the map is ready.
     * @param googleMap the map to draw on
     */
    void onMapReady(GoogleMap googleMap);
}
