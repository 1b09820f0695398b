package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A station (or a display row shaped like one); equal by id, or by identity when it has none.
 * toString() gives the name.
 */
public class StationType {

    /** Id, null for display rows. */
    private IdType id;
    /** Name. */
    private NameType name;
    /** Painter icon key. */
    private String icon;
    /** Favourite or display name. */
    private String favName;
    /** Timetable link. */
    private String schedulesUrl;
    /** Point on the map picture. */
    private MapPositionType map;
    /** Geographic position. */
    private GpsPositionType gps;
    /** Neighbours on the line. */
    private List<LinkType> linkedToStation = new ArrayList<LinkType>();
    /** Walking transfers. */
    private List<LinkType> transitionToStation = new ArrayList<LinkType>();
    /** Best cars for transfers. */
    private Set<TransitType> transit = new HashSet<TransitType>();
    /** Best cars for the exit. */
    private TransitType exit;
    /** Distance in metres from a searched place. */
    private Double distance;

    /** @return id, null for display rows */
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
        return icon;
    }

    /** @param value - Painter icon key */
    public void setIcon(final String value) {
        icon = value;
    }

    /** @return favourite or display name */
    public String getFavName() {
        return favName;
    }

    /** @param value - favourite or display name */
    public void setFavName(final String value) {
        favName = value;
    }

    /** @return timetable link or null */
    public String getSchedulesUrl() {
        return schedulesUrl;
    }

    /** @param value - timetable link */
    public void setSchedulesUrl(final String value) {
        schedulesUrl = value;
    }

    /** @return point on the map picture */
    public MapPositionType getMap() {
        return map;
    }

    /** @param value - point on the map picture */
    public void setMap(final MapPositionType value) {
        map = value;
    }

    /** @return geographic position */
    public GpsPositionType getGps() {
        return gps;
    }

    /** @param value - geographic position */
    public void setGps(final GpsPositionType value) {
        gps = value;
    }

    /** @return neighbours on the line (live list) */
    public List<LinkType> getLinkedToStation() {
        return linkedToStation;
    }

    /** @param value - neighbours on the line */
    public void setLinkedToStation(final List<LinkType> value) {
        // Replaces the list; lists returned by earlier getter calls are no longer the station's.
        linkedToStation = value;
    }

    /** @return walking transfers (live list) */
    public List<LinkType> getTransitionToStation() {
        return transitionToStation;
    }

    /** @param value - walking transfers */
    public void setTransitionToStation(final List<LinkType> value) {
        transitionToStation = value;
    }

    /** @return best cars for transfers (live set) */
    public Set<TransitType> getTransit() {
        // TransitType does not override equals, so the set keeps every object added; SubwayParser
        // merges the entries for one line itself.
        return transit;
    }

    /** @param value - best cars for transfers */
    public void setTransit(final Set<TransitType> value) {
        transit = value;
    }

    /** @return best cars for the exit or null */
    public TransitType getExit() {
        return exit;
    }

    /** @param value - best cars for the exit */
    public void setExit(final TransitType value) {
        exit = value;
    }

    /** @return distance in metres from a searched place */
    public Double getDistance() {
        // Null until a search sets it.
        return distance;
    }

    /** @param value - distance in metres */
    public void setDistance(final Double value) {
        distance = value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        // Without an id value, as for property rows, only the same object is equal; otherwise
        // equality is IdType's.
        if (id == null || id.getId() == null || !(o instanceof StationType)) {
            return this == o;
        }
        return id.equals(((StationType) o).id);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Matches equals: identity hash without an id value. Setting or changing the id while the
        // station sits in a hash set or map loses it there.
        return id == null || id.getId() == null ? System.identityHashCode(this) : id.hashCode();
    }

    /** @return the name */
    @Override
    public String toString() {
        // Empty text only when there is no NameType; a NameType with no text gives null.
        return name == null ? "" : name.getName();
    }
}
