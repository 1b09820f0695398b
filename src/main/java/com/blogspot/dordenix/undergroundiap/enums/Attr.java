package com.blogspot.dordenix.undergroundiap.enums;

import java.io.Serializable;

/**
 * ENUM OF POSSIBLE XML ATTRIBUTE NAMES
 *
 */
public enum Attr implements Serializable {

    ID("id"),
    NAME("name"),
    GEO_CODE("geoCode"),
    ICON("icon"),
    SCHEDULES_URI("schedulesUri"),
    EXT_MAP_PIC("ext-map-pic"),
    EXT_PACKAGE_NAME("ext-package-name"),
    LINKED_TO("linkedTo"),
    TRANSIT_TIME_SECONDS("transitTimeSeconds"),
    LONGITUDE("longitude"),
    LATITUDE("latitude"),
    RADIUS_METRES("radiusMetres"),
    X("x"),
    Y("y"),
    FROM("from"),
    TO("to"),
    EXT_MAP_DATA("ext-map-data"),
    POSITION("position"),
    TO_LINE("toLine"),

    /**
     * URL
     */
    URL("url"),
    /**
     * START HOUR
     */
    START_HOUR("startHour"),
    /**
     * END HOUR
     */
    END_HOUR("endHour"),
    /**
     * TRAIN SPEED IN METRES PER SECOND
     */
    TRAIN_SPEED_MS("trainSpeedMs"),
    /**
     * PO INFO HINT
     */
    POI_HINT("poi-hint"),
    /**
     * MAP INFO HIGH DEF KOEF
     */
    HI_RES_KOEF("hi-res-koef"),
    /**
     * DAYS
     */
    DAYS("days"),
    ;

    /**
     * The value is the literal XML attribute name that is matched against parsed data. It is not
     * the constant name. For example, EXT_MAP_PIC maps to "ext-map-pic".
     */
    private String value = null;

    Attr(final String val) {
        value = val;
    }

    @SuppressWarnings("unused")
    public String getValue() {
        return value;
    }

    @SuppressWarnings("unused")
    public void setValue(final String val) {
        value = val;
    }

    /**
     *
     * @return name
     */
    @SuppressWarnings("unused")
    public String getName() {
        return name();
    }

}
