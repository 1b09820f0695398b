package com.blogspot.dordenix.undergroundiap.jaxb;

/**
 * A favourite station as the database stores it: the station id and the name the user gave it.
 */
public class FavStation {

    /** Id of the station. */
    private final Long stationId;
    /** Favourite name, unique within the station's city. */
    private final String favName;

    /**
     * @param id - id of the station
     * @param name - favourite name
     */
    public FavStation(final Long id, final String name) {
        // No equals override, so two instances with the same id and name are different objects in
        // collections.
        stationId = id;
        favName = name;
    }

    /** @return id of the station */
    public Long getStationId() {
        return stationId;
    }

    /** @return favourite name */
    public String getFavName() {
        return favName;
    }
}
