package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: opens the app's screens the way the app itself opens them.
 */
public final class Screens {

    /** When the last tap was handled (the map drops taps less than a second apart, by the wall clock). */
    private static long lastTap;

    private Screens() {
    }

    /** @return the application object */
    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Selects a city and loads it as the start and settings screens do.
     * @param countryId country id
     * @param cityId city id
     * @return the application object
     */
    public static App load(final long countryId, final long cityId) throws Exception {
        final App app = app();
        app.setSelectCountryId(countryId);
        app.setSelectCityId(cityId);
        // reInitCountries reads the country and city ids set just before, so it must run after
        // them.
        app.reInitCountries();
        return app;
    }

    /**
     * Starts the app from the launcher intent, as the home screen does.
     * @return the start screen
     */
    public static StartupScreen launch() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupScreen.class);
        // setup() runs the screen through create, start and resume.
        return Robolectric.buildActivity(StartupScreen.class, launcher).setup().get();
    }

    /**
     * Picks the country, then the city in the start wizard's list, each confirmed with the
     * wizard's button, as the user does.
     * @param wizard the wizard screen
     * @param country the country's name as listed
     * @param city the city's name as listed
     */
    public static void chooseCity(final StartupWizard wizard, final String country, final String city) {
        final ListView list = (ListView) wizard.findViewById(R.id.ui_wizard_list);
        tapRow(list, country);
        // The button moves the same list on to the cities, so the same ListView is searched again.
        wizard.findViewById(R.id.ui_wizard_button).performClick();
        tapRow(list, city);
        wizard.findViewById(R.id.ui_wizard_button).performClick();
    }

    /** Taps the list row that shows the given name. */
    private static void tapRow(final ListView list, final String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row is built from the adapter because an unlaid-out ListView has no child
            // rows to search.
            final View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.custom_list_row_text)).getText().toString())) {
                // The position also serves as the row id.
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Runs the UI thread (and lets worker threads finish) until a screen asks for the next one.
     * @return the intent of the next screen, or null when none was started
     */
    public static Intent nextStarted() throws InterruptedException {
        // Up to 1000 rounds with 20 ms sleeps gives the worker thread about 20 s of wall time.
        // Each idle() runs what the worker posted back to the UI thread.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // Returning null lets callers fail with their own message.
        return null;
    }

    /**
     * Starts an activity from the intent another screen sent, visible and resumed.
     * @return its controller
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(final Intent intent) throws Exception {
        // The class comes from the intent, and the caller's T must match it. A mismatch only shows
        // when the result is used.
        final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        final ActivityController<T> ctrl = Robolectric.buildActivity(cls, intent).setup().visible();
        // This runs work that the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return ctrl;
    }

    /**
     * Chooses the city as the wizard would, starts the app from the launcher and opens the map
     * screen it goes to. The map's London and New York status loaders ask this machine, where
     * nothing listens.
     * @param countryId country id
     * @param cityId city id
     * @return the map screen's controller
     */
    public static ActivityController<MainScreen> openMap(final long countryId, final long cityId) throws Exception {
        // The preferences are written before launch so the map's loaders read these addresses.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("url_london_line_status", "http://127.0.0.1:9/")
                .putString("url_london_disruptions", "http://127.0.0.1:9/")
                .putString("url_nyc_status", "http://127.0.0.1:9/").commit();
        app().setSelectCountryId(countryId);
        app().setSelectCityId(cityId);
        launch();
        // Whatever screen the start opens is the one returned; the return type takes it to be the
        // map.
        final Intent toMap = nextStarted();
        assertNotNull("the start opened no screen", toMap);
        return open(toMap);
    }

    /**
     * The map as {@link #openMap} opens it, its window focused and in touch mode as under a finger.
     * @param countryId country id
     * @param cityId city id
     * @return the map screen's controller
     */
    public static ActivityController<MainScreen> openTouchMap(final long countryId, final long cityId) throws Exception {
        // Touch mode is set before the map is built so its views start in it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        final ActivityController<MainScreen> map = openMap(countryId, cityId).windowFocusChanged(true);
        // The map gets 1000 ms of looper time to settle after it gains focus.
        idle(1000);
        return map;
    }

    /**
     * Taps the map at a point of the map picture, as a finger does a second after the last tap,
     * and waits out the double-tap window so that the tap is handled.
     */
    public static void tap(final MainScreen ms, final float sx, final float sy) throws InterruptedException {
        // The wait is by the wall clock: 1100 ms after the last tap, 100 ms over the map's limit.
        // Example: last tap 300 ms ago means an 800 ms sleep. On the first call lastTap is 0, so
        // there is no wait.
        Thread.sleep(Math.max(0L, lastTap + 1100L - System.currentTimeMillis()));
        // Picture coordinates are turned into view coordinates so the tap hits the same spot at
        // any zoom or scroll.
        final PointF p = ms.metroMapView.sourceToViewCoord(sx, sy);
        final long t = SystemClock.uptimeMillis();
        ms.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // Up comes 50 ms after down at the same point, which makes a tap rather than a drag.
        ms.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // 400 ms of looper time outlasts the double-tap window, so the tap is handled as a single
        // one.
        idle(400);
        // The wall clock is recorded because the map compares taps by it, not by the looper's
        // clock.
        lastTap = System.currentTimeMillis();
    }

    /** @return the texts of the latest pop-up's items */
    public static List<String> popupTexts() {
        return texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).stream()
                .map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    /** Clicks the item of the latest pop-up whose text starts with the given one. */
    public static void popupClick(final String text) {
        // The first item whose text starts with the given text wins; the error lists every item to
        // show what was there.
        texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).stream()
                .filter(t -> t.getText().toString().startsWith(text)).findFirst()
                .orElseThrow(() -> new AssertionError(text + " is not in the pop-up " + popupTexts())).performClick();
        // This lets the click's work run.
        idle(200);
    }

    /** Runs the UI thread for a while of its clock. */
    public static void idle(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the UI thread, worker threads going on meanwhile, until the condition holds. */
    public static void until(final Callable<Boolean> cond) throws Exception {
        // Each round is 50 ms of looper time plus a 10 ms sleep: at most 75 s of looper time and
        // at least 15 s of wall time.
        for (int i = 0; i < 1500 && !cond.call(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        // The condition is checked once more, so its final state decides.
        assertTrue("timed out", cond.call());
    }

    /** Waits until the built route is shown and kept among the recent routes. */
    public static void routeShown() throws Exception {
        // A built route is written to the recent routes, so a non-empty list means the build
        // finished.
        until(() -> !app().getS24Database().getLastRoutesList().isEmpty());
    }

    /** @return the text views in a view tree, in their order */
    public static List<TextView> texts(final View v) {
        // The walk is depth-first with each parent's children in order, so texts come out in
        // screen order.
        final List<TextView> rv = new ArrayList<TextView>();
        if (v instanceof TextView) {
            rv.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                rv.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return rv;
    }
}
