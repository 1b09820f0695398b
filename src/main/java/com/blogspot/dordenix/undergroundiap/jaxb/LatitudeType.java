package com.blogspot.dordenix.undergroundiap.jaxb;

/**
 * Latitude in degrees.
 */
public class LatitudeType {

    /** Degrees. */
    private Float latitude;

    /** @return degrees */
    public Float getLatitude() {
        // Boxed value, null until set; unboxing it then throws NullPointerException.
        return latitude;
    }

    /** @param value - degrees */
    public void setLatitude(final Float value) {
        latitude = value;
    }
}
