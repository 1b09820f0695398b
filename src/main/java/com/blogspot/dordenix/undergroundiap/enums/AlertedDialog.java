/*
 * Names the dialogs the app tracks, each paired with an Integer code from 0 to 7. IconContextMenu
 * resets App's value to NONE when its dialog is cancelled or dismissed. fromValue and fromName
 * find a constant by linear scan over values() and throw IllegalArgumentException when none
 * matches.
 */
package com.blogspot.dordenix.undergroundiap.enums;

import java.io.Serializable;

/**
 * ENUM ALERTED DIALOGS TYPE
 *
 */
public enum AlertedDialog implements Serializable {
    NONE(0),
    DLG_CLEAR_ROUTE(1),
    DLG_FAV_STATION(2),
    DLG_FAV_ROUTE(3),
    DLG_ROUTE_INFO(4),
    DLG_DEL_FAV_CONFIRM(5),
    DLG_ROUTE_INFO2(6),
    DLG_SEL_NEAREST_STAT(7);

    /**
     * Enum constants are single shared instances, so setValue changes the code everywhere and
     * alters which constant fromValue returns.
     */
    private Integer value = null;

    AlertedDialog(final Integer val) {
        value = val;
    }

    @SuppressWarnings("unused")
    public Integer getValue() {
        return value;
    }

    @SuppressWarnings("unused")
    public void setValue(final Integer val) {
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
     * RESOLVE ALERTED DIALOG FROM IT'S NUMERIC VALUE
     * @param val - value
     * @return enum
     */
    @SuppressWarnings("unused")
    public static AlertedDialog fromValue(final Integer val) {
        for (AlertedDialog curEnum : AlertedDialog.values()) {
            // The match uses Integer.equals, so a null argument matches no constant and ends in
            // the exception.
            if (curEnum.getValue().equals(val)) {
                return curEnum;
            }
        }
        throw new IllegalArgumentException("Value '" + val
                + "' was not found in enum '" + AlertedDialog.class.getName() + "' !");
    }


    /**
     * GET VALUE FROM NAME
     * @param s - name
     * @return tag
     */
    @SuppressWarnings("unused")
    public static AlertedDialog fromName(final String s) {
        for (AlertedDialog curEnum : AlertedDialog.values()) {
            // The name match is case-sensitive: "NONE" resolves, but "none" throws.
            if (curEnum.getName().equals(s)) {
                return curEnum;
            }
        }
        throw new IllegalArgumentException("Enum's ellement with name '" + s
                + "' was'nt found in enum '" +
                AlertedDialog.class.getName() + "' !");
    }
    
}
