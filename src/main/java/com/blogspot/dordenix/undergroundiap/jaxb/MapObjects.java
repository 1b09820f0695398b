package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * An object drawn on the map (platform, landmark) with its properties.
 */
public class MapObjects {

    /** Name. */
    private String name;
    /** Icon key. */
    private String icon;
    /** Geocoder query, or null. */
    private String geoCode;
    /** X on the map picture. */
    private Long x;
    /** Y on the map picture. */
    private Long y;
    /** Properties: name, icon and the url in favName. */
    private final List<StationType> properties = new ArrayList<StationType>();

    /** @return name */
    public String getName() {
        return name;
    }

    /** @param value - name */
    public void setName(final String value) {
        name = value;
    }

    /** @return icon key */
    public String getIcon() {
        return icon;
    }

    /** @param value - icon key */
    public void setIcon(final String value) {
        icon = value;
    }

    /** @return geocoder query, or null */
    public String getGeoCode() {
        return geoCode;
    }

    /** @param value - geocoder query */
    public void setGeoCode(final String value) {
        geoCode = value;
    }

    /** @return x on the map picture */
    public Long getX() {
        return x;
    }

    /** @param value - x on the map picture */
    public void setX(final Long value) {
        // X and y arrive already scaled by the subway's hi-res-koef when SubwayParser reads them.
        x = value;
    }

    /** @return y on the map picture */
    public Long getY() {
        return y;
    }

    /** @param value - y on the map picture */
    public void setY(final Long value) {
        y = value;
    }

    /** @return properties (live list) */
    public List<StationType> getProperties() {
        // Live list with no setter: SubwayParser appends each property here. The rows have no id,
        // so they compare by identity, and each keeps its url in favName.
        return properties;
    }
}
