package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * A city: its subway and its map objects.
 */
public class CityType {

    /** Id. */
    private IdType id;
    /** Name. */
    private NameType name;
    /** Subway. */
    private SubwayType subway;
    /** Objects on the map. */
    private final List<MapObjects> mapObjects = new ArrayList<MapObjects>();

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

    /** @return subway */
    public SubwayType getSubway() {
        // Null until setSubway is called.
        return subway;
    }

    /** @param value - subway */
    public void setSubway(final SubwayType value) {
        subway = value;
    }

    /** @return objects on the map (live list) */
    public List<MapObjects> getMapObjects() {
        // Returns the list itself; with no setter, callers fill it by adding to it.
        return mapObjects;
    }
}
