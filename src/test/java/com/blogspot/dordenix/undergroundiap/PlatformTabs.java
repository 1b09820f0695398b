package com.blogspot.dordenix.undergroundiap;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Pass-through shadows of the platform's tab classes, listed in robolectric.properties. They take
 * the place of Robolectric's own shadows of these classes, which keep the tabs' content out of the
 * window, so that the platform's tab code runs as on a phone. Each extends the shadow that
 * Robolectric expects of an activity or a view group, and implements nothing of its own.
 */
public final class PlatformTabs {

    /**
     * Only a holder for the shadow classes; it is never instantiated.
     */
    private PlatformTabs() {
    }

    /** TabActivity as the platform runs it. */
    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivity {
    }

    /** TabHost as the platform runs it. */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    /** TabHost.TabSpec as the platform runs it. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
