package com.blogspot.dordenix.undergroundiap.exception;

/**
 * THROWN WHEN A VALUE THAT MUST BE UNIQUE (A FAVOURITE'S NAME) IS ALREADY TAKEN
 */
public class NotUniqueException extends Exception {

    /**
     * Serialized form version; raise it only when the fields change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message - what is not unique
     */
    public NotUniqueException(final String message) {
        super(message);
    }
}
