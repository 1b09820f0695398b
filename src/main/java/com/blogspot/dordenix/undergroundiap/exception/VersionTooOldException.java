package com.blogspot.dordenix.undergroundiap.exception;

/**
 * THROWN WHEN THE DATA USES A FORMAT NEWER THAN THIS VERSION OF THE APP KNOWS
 */
public class VersionTooOldException extends Exception {

    /**
     * Serialized form version; raise it only when the fields change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message - what was not recognised
     */
    public VersionTooOldException(final String message) {
        super(message);
    }
}
