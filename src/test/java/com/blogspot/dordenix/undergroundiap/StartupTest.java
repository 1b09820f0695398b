package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start as the launcher makes it: the first run goes to the wizard, where choosing a city
 * loads it and opens the map; later starts go to the map.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** Runs the UI thread until the screen opens the next one (the loading runs on a worker thread). */
    private static Intent nextScreen() throws InterruptedException {
        final App app = (App) RuntimeEnvironment.getApplication();
        // 500 rounds with 20 ms sleeps gives the worker about 10 s of wall time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // fail() throws, so the return below only satisfies the compiler.
        fail("no next screen was opened");
        return null;
    }

    /** Starts StartupScreen from the launcher intent and returns the screen it opens. */
    private static Intent startFromLauncher() throws InterruptedException {
        Screens.launch();
        return nextScreen();
    }

    @Test
    public void firstRunGoesThroughTheWizardToTheMapAndLaterStartsGoToTheMap() throws Exception {
        final App app = (App) RuntimeEnvironment.getApplication();
        final Intent toWizard = startFromLauncher();
        assertEquals(StartupWizard.class.getName(), toWizard.getComponent().getClassName());
        // The first run asks the wizard to wipe the data.
        assertTrue(toWizard.getBooleanExtra("wipe_data", false));

        final StartupWizard wizard = Robolectric.buildActivity(StartupWizard.class, toWizard).setup().get();
        Screens.chooseCity(wizard, "UK", "London");
        final Intent toMap = nextScreen();
        assertEquals(MainScreen.class.getName(), toMap.getComponent().getClassName());
        // Choosing London loads city 501.
        assertEquals(Long.valueOf(501L), app.getCity().getId().getId());
        // The wizard finishes itself once it opens the map.
        assertTrue(wizard.isFinishing());
        final MainScreen map = Robolectric.buildActivity(MainScreen.class, toMap).setup().get();
        // The map's search box hints the loaded city's name.
        assertEquals("London", map.stationFinder.getHint().toString());
        assertFalse(map.isFinishing());

        // After clearApp, the later start must bring London back from what was stored, not from
        // memory.
        app.clearApp();
        assertEquals(MainScreen.class.getName(), startFromLauncher().getComponent().getClassName());
        assertEquals(Long.valueOf(501L), app.getCity().getId().getId());
    }

    @Test
    public void screensRebuiltAfterTheProcessDiedRestartTheAppAndClose() {
        final App app = (App) RuntimeEnvironment.getApplication();
        for (final Class<? extends Activity> screen : Arrays.asList(MainScreen.class, StationSearchScreen.class)) {
            // no city data is loaded, as after the process was killed
            final ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(screen).create();
            // getNextStartedActivity takes the intent off the queue, so each round sees only its
            // own restart.
            assertEquals(StartupScreen.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(ctrl.get().isFinishing());
            // Destroying the screen keeps it out of the next round.
            ctrl.destroy();
        }
    }
}
