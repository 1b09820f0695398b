package com.blogspot.dordenix.undergroundiap.jaxb;

/**
 * Geographic position of a station.
 */
public class GpsPositionType {

    /** Latitude. */
    private LatitudeType latitude;
    /** Longitude. */
    private LongitudeType longitude;

    /** @return latitude */
    public LatitudeType getLatitude() {
        return latitude;
    }

    /** @param value - latitude */
    public void setLatitude(final LatitudeType value) {
        // Latitude and longitude are set separately, so either may be null until both setters have
        // run.
        latitude = value;
    }

    /** @return longitude */
    public LongitudeType getLongitude() {
        return longitude;
    }

    /** @param value - longitude */
    public void setLongitude(final LongitudeType value) {
        longitude = value;
    }
}
