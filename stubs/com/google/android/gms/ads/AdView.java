/*
 * Stand-in for AdView of Google Mobile Ads (com.google.android.gms.ads). The ads SDK is not served
 * by the registries this project uses and an ad service is not rebuilt here, so this plain stand-in
 * shows no ad content: a load just reports that it finished. It reads no layout attributes.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Empty ad slot in a layout.
 */
public final class AdView extends FrameLayout {

    private AdListener adListener;

    /**
     * Constructor used by layout inflation.
     *
     * @param context context
     * @param attrs layout attributes
     */
    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param listener told when a load finishes
     */
    public void setAdListener(final AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Loads no content and tells the listener, from the main thread's queue, that the load finished.
     *
     * @param request the request
     */
    public void loadAd(final AdRequest request) {
        // Always reports a successful load; the real SDK can instead report a failed load to the
        // listener.
        post(new Runnable() {
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** Nothing runs to pause. */
    public void pause() {
    }

    /** Nothing runs to resume. */
    public void resume() {
    }

    /** Drops the listener. */
    public void destroy() {
        this.adListener = null;
    }
}
