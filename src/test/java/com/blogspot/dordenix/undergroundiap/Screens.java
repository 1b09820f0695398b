package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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

    private Screens() {
    }

    /** @return the application object */
    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the UI thread (and lets worker threads finish) until a screen asks for the next one.
     * @return the intent of the next screen, or null when none was started
     */
    public static Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Starts an activity from the intent another screen sent, visible and resumed.
     * @return its controller
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(final Intent intent) throws Exception {
        final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        final ActivityController<T> ctrl = Robolectric.buildActivity(cls, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return ctrl;
    }

    /**
     * Chooses the city as the wizard would, starts the app from the launcher and opens the map
     * screen it goes to.
     * @param countryId country id
     * @param cityId city id
     * @return the map screen's controller
     */
    public static ActivityController<MainScreen> openMap(final long countryId, final long cityId) throws Exception {
        app().setSelectCountryId(countryId);
        app().setSelectCityId(cityId);
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupScreen.class);
        Robolectric.buildActivity(StartupScreen.class, launcher).setup();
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
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        final ActivityController<MainScreen> map = openMap(countryId, cityId).windowFocusChanged(true);
        idle(1000);
        return map;
    }

    /** Runs the UI thread for a while of its clock. */
    public static void idle(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the UI thread, worker threads going on meanwhile, until the condition holds. */
    public static void until(final Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1500 && !cond.call(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        assertTrue("timed out", cond.call());
    }

    /** @return the text views in a view tree, in their order */
    public static List<TextView> texts(final View v) {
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
