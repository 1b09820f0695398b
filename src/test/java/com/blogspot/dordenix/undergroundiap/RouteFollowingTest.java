/*
 * Robolectric tests that follow the Baker Street to Tottenham Court Road route, built in setup for
 * city 501, from the map screen. startTracing opens the map and starts tracing, and checks that
 * the trace window spans the route's time. at() then moves that window so the route seems the
 * given number of seconds old and runs the main looper for one second. The tests check the
 * interpolated map position, the prompts that are spoken or posted as notifications, and that the
 * RouteTracker service takes over when the map goes away and stops itself at the end.
 */
package com.blogspot.dordenix.undergroundiap;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.blogspot.dordenix.undergroundiap.commons.NewRouteBuilder;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;
import com.blogspot.dordenix.undergroundiap.services.RouteTracker;
import com.blogspot.dordenix.undergroundiap.timers.RouteFollowerTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Following a route on the map: the position moves by the route's times, the prompts are spoken,
 * and the background tracker takes over while the map is away.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteFollowingTest {

    /**
     * Set in setup and shared by the helpers and both tests.
     */
    private App app;

    /**
     * The selected route captured in setup; startTracing expects this same instance to become the
     * followed route.
     */
    private Way route;

    @Before
    public void traceBakerStreetToTottenhamCourtRoad() throws Exception {
        this.app = (App) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so these values are in place before the map screen below
        // reads its preferences.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit()
                .putBoolean("set_voice_route_tracking", true)
                // past the explanation dialog: tracing starts at once
                .putLong("set_go_route_dlg_showed_cnt", 11L)
                // the map's status loader asks this machine, where nothing listens
                .putString("url_london_line_status", "http://127.0.0.1:9/")
                .commit();
        // The city must be loaded before the stations are looked up by id below.
        Screens.load(5L, 501L);
        this.app.startVoiceEngine();
        this.app.setFromStation(this.app.getIdxStationById(5010102L));
        this.app.setToStation(this.app.getIdxStationById(5010204L));
        // The same limits appear in RouteBuildingTest: alternatives within 70 % more time, at most
        // 4 walks and at most 8 routes.
        this.app.setRoutes(new NewRouteBuilder(this.app.getFromStation(), this.app.getToStation(), this.app,
                70L, 4L, 8).findRoutes());
        this.route = this.app.getSelectedRoute();
    }

    /** Starts tracing the selected route from the map screen, as its "scan my position" item does. */
    private ActivityController<MainScreen> startTracing() {
        final ActivityController<MainScreen> map = Robolectric.buildActivity(MainScreen.class).setup();
        map.get().showTraceRouteDlg();
        // One second of the looper's clock lets the dialog's start of tracing run.
        idle(1);
        assertTrue(this.app.isTraceRoute());
        assertSame(this.route, this.app.getNavyRoute());
        // The trace window is kept in milliseconds, and its length must equal the route time in
        // seconds times 1000.
        assertEquals(1000L * this.route.getRouteTimeSecs(),
                this.app.getTraceRouteEndTime() - this.app.getTraceRouteStartTime());
        return map;
    }

    /** Moves the trace start back so that the route's time is secs, then lets a tick run. */
    private void at(final long secs) {
        // Example: now = 100000 ms, secs = 60 and start = 99000 gives shift = 100000 - 60000 -
        // 99000 = -59000, so start becomes 40000 and now - start = 60 s.
        final long shift = System.currentTimeMillis() - secs * 1000L - this.app.getTraceRouteStartTime();
        this.app.setTraceRouteStartTime(this.app.getTraceRouteStartTime() + shift);
        // The end moves by the same shift, so the window keeps the route's length.
        this.app.setTraceRouteEndTime(this.app.getTraceRouteEndTime() + shift);
        idle(1);
    }

    private static void idle(final long secs) {
        // This advances only the looper's clock, while at() reads the wall clock, so trace times
        // are set against real time before each tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs));
    }

    private static TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @Test
    public void followedRouteMovesAndSpeaksToTheEnd() {
        final MainScreen map = startTracing().get();
        assertNotNull(map.curPosition);
        // Baker Street -> Oxford Circus (Bakerloo), walk to the Central line, -> Tottenham Court Road
        final Way oxfordB = this.route.getNext();
        final Way oxfordC = oxfordB.getNext();
        assertTrue(oxfordB.getNextWalkTransit());

        // Halfway through the first leg the position must lie at the midpoint of the two stations,
        // within 1.5 map units.
        at(oxfordB.getRouteTimeSecsToCurrent() / 2);
        final MapPositionType pos = RouteFollowerTimer.getNavyPointMapXY(this.app);
        final MapPositionType a = this.route.getStation().getMap();
        final MapPositionType b = oxfordB.getStation().getMap();
        assertEquals((a.getX() + b.getX()) / 2.0, pos.getX(), 1.5);
        assertEquals((a.getY() + b.getY()) / 2.0, pos.getY(), 1.5);

        // Each step goes one second past a stop's arrival time, so that stop's prompt fires.
        at(oxfordB.getRouteTimeSecsToCurrent() + 1);
        at(oxfordC.getRouteTimeSecsToCurrent() + 1);
        at(this.route.getRouteTimeSecs() + 1);
        assertEquals(Arrays.asList("Route following started", "Next station: Oxford Circus", "Change here to Central",
                "Next station: Tottenham Court Road", "You have arrived at Tottenham Court Road"),
                shadowOf(tts()).getSpokenTextList());
        // After arrival, tracing ends and the position marker is cleared.
        assertFalse(this.app.isTraceRoute());
        assertNull(map.curPosition);
    }

    @Test
    public void trackerGoesOnWhileMapIsAwayAndStopsAtTheEnd() {
        // With silent phones on, prompts become notifications instead of speech.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putBoolean("set_silent_phones", true).commit();
        // the phone's network position is on: the map listens to it while it follows the route
        final LocationManager lm = (LocationManager) this.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final ActivityController<MainScreen> map = startTracing();
        idle(1);
        map.pause();
        // A paused map no longer keeps its position marker.
        assertNull(map.get().curPosition);
        // it goes on listening while the map is away, and lets go when the map is gone
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        map.stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // The map started RouteTracker as it went away, and the test runs the service from that
        // intent.
        final Intent started = shadowOf(this.app).getNextStartedService();
        assertEquals(RouteTracker.class.getName(), started.getComponent().getClassName());
        final ServiceController<RouteTracker> tracker = Robolectric.buildService(RouteTracker.class, started)
                .create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // a silent phone gets the prompts as notifications, not spoken
        at(this.route.getNext().getRouteTimeSecsToCurrent() + 1);
        final Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Change here to Central", shadowOf(n).getContentText());
        // Only the two prompts given before the map paused were spoken.
        assertEquals(Arrays.asList("Route following started", "Next station: Oxford Circus"),
                shadowOf(tts()).getSpokenTextList());
        assertTrue(this.app.isTraceRoute());
        // The tracker keeps running while the route is still being followed.
        assertFalse(shadowOf(tracker.get()).isStoppedBySelf());

        at(this.route.getRouteTimeSecs() + 1);
        assertEquals("You have arrived at Tottenham Court Road",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        assertFalse(this.app.isTraceRoute());
        // Reaching the end stops tracing, and the service stops itself.
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
    }
}
