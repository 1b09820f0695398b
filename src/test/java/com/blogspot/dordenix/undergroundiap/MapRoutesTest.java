package com.blogspot.dordenix.undergroundiap;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's station and route jobs, run through the map as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRoutesTest {

    private App app;

    @Before
    public void noNetwork() {
        this.app = Screens.app();
        // the map's London status loader asks this machine, where nothing listens
        PreferenceManager.getDefaultSharedPreferences(this.app).edit()
                .putString("url_london_line_status", "http://127.0.0.1:9/")
                .putString("url_london_disruptions", "http://127.0.0.1:9/").commit();
    }

    private static void idle(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the map on a station as a finger does, then waits out the double-tap window. */
    private void tap(final MainScreen map, final long stationId) {
        final StationType st = this.app.getIdxStationById(stationId);
        final PointF p = map.metroMapView.sourceToViewCoord(st.getMap().getX(), st.getMap().getY());
        final long t = SystemClock.uptimeMillis();
        map.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(400);
    }

    /** @return the texts of the latest pop-up menu's items */
    private static List<String> popupItems() {
        final PopupWindow pw = shadowOf(Screens.app()).getLatestPopupWindow();
        assertNotNull("no menu popped up", pw);
        assertTrue(pw.isShowing());
        final List<String> rv = new ArrayList<String>();
        collect(pw.getContentView(), rv, null);
        return rv;
    }

    /** Clicks the latest pop-up menu's item with the given text. */
    private static void clickPopup(final String text) {
        final List<View> found = new ArrayList<View>();
        collect(shadowOf(Screens.app()).getLatestPopupWindow().getContentView(), new ArrayList<String>(), text == null ? null : found);
        for (final View v : found) {
            if (text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                idle(200);
                return;
            }
        }
        throw new AssertionError(text + " is not in the menu");
    }

    private static void collect(final View v, final List<String> texts, final List<View> views) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
            if (views != null) {
                views.add(v);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts, views);
            }
        }
    }

    @Test
    public void tapOnAStationOpensItsMenu() throws Exception {
        final MainScreen map = Screens.openMap(5L, 501L).get();
        idle(1000);
        System.out.println("ready " + map.metroMapView.isReady() + " scale " + map.metroMapView.getScale() + " w " + map.metroMapView.getWidth());
        System.out.println("focus " + map.stationFinder.hasFocus() + " touchmode " + map.metroMapView.isInTouchMode());
        tap(map, 5010102L);
        System.out.println("focus " + map.stationFinder.hasFocus() + " clicked " + app.getClickedStation() + " mode " + map.mode);
        Thread.sleep(1100);
        tap(map, 5010102L);
        System.out.println("focus " + map.stationFinder.hasFocus() + " clicked " + app.getClickedStation() + " mode " + map.mode);
        System.out.println(popupItems());
    }
}
