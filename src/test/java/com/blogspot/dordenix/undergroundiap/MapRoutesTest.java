package com.blogspot.dordenix.undergroundiap;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

    /** Runs the UI thread (worker threads go on meanwhile) until the condition holds. */
    private static void until(final java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 300 && !cond.call(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        assertTrue("timed out", cond.call());
    }

    /** The London map, opened as the start opens it, its window focused and in touch mode as under a finger. */
    private static MainScreen openLondon() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        final MainScreen map = Screens.openMap(5L, 501L).windowFocusChanged(true).get();
        idle(1000);
        return map;
    }

    /** Taps a view at (x, y) of its own. */
    private static void touch(final View v, final float x, final float y) {
        final long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types in the map's search field and taps the suggestion with the given name. */
    private static void pick(final MainScreen map, final String typed, final String name) throws Exception {
        touch(map.stationFinder, 5, 5);
        map.stationFinder.setText(typed);
        final ListAdapter suggestions = map.stationFinder.getAdapter();
        until(() -> suggestions.getCount() == 1);
        assertEquals(name, suggestions.getItem(0).toString());
        // Robolectric's windows count as hidden, so the platform leaves the suggestions' drop-down
        // to be shown by hand, as it shows it on a device once the filter is done
        map.stationFinder.showDropDown();
        idle(100);
        final ListView list = shadowOf(Screens.app()).getLatestListPopupWindow().getListView();
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
    }

    @Test
    public void tapOnAStationOpensItsMenu() throws Exception {
        final MainScreen map = openLondon();
        tap(map, 5010102L);
        assertEquals("Baker Street", this.app.getClickedStation().getName().getName());
        // the station is in the upper half: its route buttons come first, its name closes the menu
        assertEquals(Arrays.asList("Route from here", "Route to here", "Add to favourites", "Baker Street"), popupItems());
        clickPopup("Route from here");
        assertEquals("Baker Street", this.app.getFromStation().getName().getName());
        assertEquals(View.VISIBLE, map.routeStartPoint.getVisibility());
    }

    @Test
    public void twoStationsPickedInTheSearchFieldBuildAndDrawTheRoute() throws Exception {
        final MainScreen map = openLondon();
        final ViewGroup layer = (ViewGroup) map.findViewById(R.id.map_objects_layer);
        final int overlays = layer.getChildCount();
        pick(map, "bak", "Baker Street");
        assertEquals("Baker Street", this.app.getFromStation().getName().getName());
        assertEquals(View.VISIBLE, map.routeStartPoint.getVisibility());
        assertNull(this.app.getSelectedRoute());
        pick(map, "totten", "Tottenham Court Road");
        until(() -> layer.getChildCount() > overlays);
        final Way route = this.app.getSelectedRoute();
        assertEquals("Baker Street", route.getFirst().getStation().getName().getName());
        assertEquals("Tottenham Court Road", route.getLast().getStation().getName().getName());
        assertEquals(View.VISIBLE, map.routeFinishPoint.getVisibility());
        for (int i = 0; i < layer.getChildCount() - overlays; i++) {
            assertEquals(View.VISIBLE, layer.getChildAt(i).getVisibility());
        }
        assertEquals("", map.stationFinder.getText().toString());
    }
}
