package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * A line with its stations in order; equal by id.
 */
public class LineType {

    /** Id. */
    private IdType id;
    /** Name. */
    private NameType name;
    /** Painter icon key (also gives the colour). */
    private String icon;
    /** Stations along the line. */
    private final List<StationType> station = new ArrayList<StationType>();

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

    /** @return Painter icon key */
    public String getIcon() {
        // The same key also decides the line's colour on the map, through Painter.getColorFromStr.
        return icon;
    }

    /** @param value - Painter icon key */
    public void setIcon(final String value) {
        icon = value;
    }

    /** @return stations along the line (live list) */
    public List<StationType> getStation() {
        // Returns the list itself, in line order; callers add stations to it directly.
        return station;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        // Without an id a line equals only itself, so lines whose id is not yet set never merge in
        // sets or maps.
        if (id == null || !(o instanceof LineType)) {
            return this == o;
        }
        return id.equals(((LineType) o).id);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The identity hash matches identity equality; setting the id after the line is in a hash
        // set changes its hash and the set can no longer find it.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
