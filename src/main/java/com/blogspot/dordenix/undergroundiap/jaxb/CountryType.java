package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * A country and its cities.
 */
public class CountryType {

    /** Id. */
    private IdType id;
    /** Name. */
    private NameType name;
    /** Flag drawable name. */
    private String icon;
    /** Cities. */
    private final List<CityType> city = new ArrayList<CityType>();

    /** @return id */
    public IdType getId() {
        return id;
    }

    /** @param value - id */
    public void setId(final IdType value) {
        id = value;
    }

    /** @return name */
    public NameType getName() {
        return name;
    }

    /** @param value - name */
    public void setName(final NameType value) {
        name = value;
    }

    /** @return flag drawable name */
    public String getIcon() {
        return icon;
    }

    /** @param value - flag drawable name */
    public void setIcon(final String value) {
        icon = value;
    }

    /** @return cities (live list) */
    public List<CityType> getCity() {
        // Returns the list itself; callers add cities to it directly.
        return city;
    }
}
