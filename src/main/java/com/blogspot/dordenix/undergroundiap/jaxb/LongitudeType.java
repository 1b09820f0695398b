package com.blogspot.dordenix.undergroundiap.jaxb;

/**
 * Longitude in degrees.
 */
public class LongitudeType {

    /** Degrees. */
    private Float longitude;

    /** @return degrees */
    public Float getLongitude() {
        return longitude;
    }

    /** @param value - degrees */
    public void setLongitude(final Float value) {
        // Null when the data gives no longitude attribute.
        longitude = value;
    }
}
