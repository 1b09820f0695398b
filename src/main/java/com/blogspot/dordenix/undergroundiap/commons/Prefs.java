package com.blogspot.dordenix.undergroundiap.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.undergroundiap.enums.AppPreference;

/**
 * Static readers over the default shared preferences, the same store the settings screens and
 * direct editors write.
 */
public final class Prefs {

    /**
     * Static helpers only; never instantiated.
     */
    private Prefs() {
    }

    /**
     * The default shared preferences of the application.
     */
    private static SharedPreferences prefs(final Context ctx) {
        // Every reader goes through this store, so values written by the settings screens are seen
        // here under the same keys.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * True when a value is stored under the preference's key.
     */
    public static boolean isPrefExist(final AppPreference pref, final Context ctx) {
        // The enum's value is the stored key.
        return isPrefExist(pref.getValue(), ctx);
    }

    /**
     * True when a value is stored under the key.
     */
    public static boolean isPrefExist(final String key, final Context ctx) {
        return prefs(ctx).contains(key);
    }

    /**
     * The boolean stored under the preference's key, false when unset.
     */
    public static boolean readBoolean(final AppPreference pref, final Context ctx) {
        return readBoolean(pref.getValue(), ctx);
    }

    /**
     * The boolean stored under the key, false when unset.
     */
    public static boolean readBoolean(final String key, final Context ctx) {
        return prefs(ctx).getBoolean(key, false);
    }

    /**
     * The boolean stored under the preference's key, true when unset.
     */
    public static boolean readBooleanOrTrue(final AppPreference pref, final Context ctx) {
        // Only the default differs from readBoolean, so a switch never saved reads as on.
        return prefs(ctx).getBoolean(pref.getValue(), true);
    }

    /**
     * The float stored under the preference's key, 0 when unset.
     */
    public static float readFloat(final AppPreference pref, final Context ctx) {
        // A value stored under this key with another type makes getFloat throw rather than return
        // 0.
        return prefs(ctx).getFloat(pref.getValue(), 0f);
    }

    /**
     * The long stored under the preference's key, 0 when unset.
     */
    public static long readLong(final AppPreference pref, final Context ctx) {
        return prefs(ctx).getLong(pref.getValue(), 0L);
    }

    /**
     * The string stored under the key, null when unset.
     */
    public static String readString(final String key, final Context ctx) {
        // Null means unset; an empty string is a stored value and comes back as is.
        return prefs(ctx).getString(key, null);
    }
}
