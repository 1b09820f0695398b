/*
 * Stand-in for AdListener of Google Mobile Ads (com.google.android.gms.ads). The ads SDK is not
 * served by the registries this project uses and an ad service is not rebuilt here, so this plain
 * stand-in has only the member the app calls.
 */
package com.google.android.gms.ads;

/**
 * Told of the progress of an {@link AdView}'s load.
 */
public abstract class AdListener {

    /** The load has finished. */
    public void onAdLoaded() {
    }
}
