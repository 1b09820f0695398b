/*
 * Lists touch and move states, each with an Integer code: NONE 0, DRAG 1, ZOOM 2, DOUBLE_TAP 3.
 * setValue changes the code on a shared constant, so every user sees the change.
 */
package com.blogspot.dordenix.undergroundiap.enums;

import java.io.Serializable;

/**
 * ENUM TOUCH/MOVE STATES
 *
 */
public enum TouchState implements Serializable {
    NONE(0),
    DRAG(1),
    ZOOM(2),
    DOUBLE_TAP(3);

    private Integer value = null;

    TouchState(final Integer val) {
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
    
}
