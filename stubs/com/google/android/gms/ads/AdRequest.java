/*
 * Stand-in for AdRequest of Google Mobile Ads (com.google.android.gms.ads). The ads SDK is not
 * served by the registries this project uses and an ad service is not rebuilt here, so this plain
 * stand-in has only the members the app calls.
 */
package com.google.android.gms.ads;

import android.location.Location;

/**
 * What an {@link AdView} is asked to load.
 */
public final class AdRequest {

    /** Location given for targeting, may be null. */
    private final Location location;

    private AdRequest(final Location location) {
        this.location = location;
    }

    /**
     * Builds an {@link AdRequest}.
     */
    public static final class Builder {
        private Location location;

        /**
         * @param location the user's location for targeting
         * @return this builder
         */
        public Builder setLocation(final Location location) {
            this.location = location;
            return this;
        }

        /**
         * @return the request
         */
        public AdRequest build() {
            return new AdRequest(this.location);
        }
    }
}
