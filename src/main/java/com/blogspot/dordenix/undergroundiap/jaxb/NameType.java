package com.blogspot.dordenix.undergroundiap.jaxb;

/**
 * Name of a country, city, line or station.
 */
public class NameType {

    /** The name text. */
    private String name;

    /** @return the name text */
    public String getName() {
        return name;
    }

    /** @param value - the name text */
    public void setName(final String value) {
        // Null when the name attribute is missing; StationType.toString then returns null, not "".
        name = value;
    }
}
