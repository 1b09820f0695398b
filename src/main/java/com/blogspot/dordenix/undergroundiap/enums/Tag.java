package com.blogspot.dordenix.undergroundiap.enums;

import com.blogspot.dordenix.undergroundiap.exception.VersionTooOldException;

import java.io.Serializable;

/**
 * ENUM OF POSSIBLE XML TAGS
 *
 */
public enum Tag implements Serializable {

    COUNTRIES("countries"),
    COUNTRY("country"),
    CITY("city"),
    SUBWAY("subway"),
    SUBWAY_24("subway_24"),
    LINE("line"),
    STATION("station"),
    LINKED_TO_STATION("linked-to-station"),
    GPS("gps"),
    MAP("map"),
    TRANSITION_TO_STATION("transition-to-station"),
    EXIT("exit"),
    TRANSIT("transit"),
    OTHERS("others"),
    MAP_OBJECT("map-object"),
    PROPERTY("property"),
    WAS("was"),
    WA("wa"),
    /**
     * VERSION UPGRADED TO 0.01
     */
    VERSION_CHANGED_TO_001("version-changed-to-001"),
    /**
     * VERSION UPGRADED TO 0.02
     */
    VERSION_CHANGED_TO_002("version-changed-to-002"),
    /**
     * VERSION UPGRADED TO 0.03
     */
    VERSION_CHANGED_TO_003("version-changed-to-003"),
    /**
     * VERSION UPGRADED TO 0.04
     */
    VERSION_CHANGED_TO_004("version-changed-to-004"),
    /**
     * VERSION UPGRADED TO 0.10
     */
    VERSION_CHANGED_TO_010("version-changed-to-010"),
    /**
     * VERSION UPGRADED TO 0.20
     */
    VERSION_CHANGED_TO_020("version-changed-to-020"),
    ;

    /**
     * The value is the literal XML tag text. fromValue matches it exactly.
     */
    private String value = null;

    Tag(final String val) {
        value = val;
    }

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

    /**
     * RESOLVE TAG FROM IT'S STRING VALUE
     * @param val - value
     * @return enum
     * @throws VersionTooOldException in case input string is not recognized
     */
    public static Tag fromValue(final String val) throws VersionTooOldException {
        // An unrecognised tag means the data uses a newer format. That is why
        // VersionTooOldException is thrown rather than IllegalArgumentException. A null val also
        // ends in this exception.
        for (Tag curEnum : Tag.values()) {
            if (curEnum.getValue().equals(val)) {
                return curEnum;
            }
        }
        throw new VersionTooOldException("Value '" + val
                + "' was not found in enum '" + Tag.class.getName() + "' !");
    }


    /**
     * GET VALUE FROM NAME
     * @param s - name
     * @return tag
     */
    @SuppressWarnings("unused")
    public static Tag fromName(final String s) {
        // The lookup is by constant name, for example "SUBWAY_24". An unknown name throws
        // IllegalArgumentException.
        for (Tag curEnum : Tag.values()) {
            if (curEnum.getName().equals(s)) {
                return curEnum;
            }
        }
        throw new IllegalArgumentException("Enum's ellement with name '" + s
                + "' was'nt found in enum '" + Tag.class.getName() + "' !");
    }
    
}
