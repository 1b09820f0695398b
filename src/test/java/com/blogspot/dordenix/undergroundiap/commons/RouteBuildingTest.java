package com.blogspot.dordenix.undergroundiap.commons;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.Screens;
import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;
import com.blogspot.dordenix.undergroundiap.jaxb.IdType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Routes on the shipped Moscow sample: Сокольническая (1010101..1010106) meets
 * Арбатско-Покровская at Охотный Ряд / Площадь Революции (a walk open 6-22 h) and, through
 * Кольцевая, at Комсомольская and Курская.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteBuildingTest {

    private App app;

    @Before
    public void loadMoscow() throws Exception {
        // This loads the Moscow sample, country 1 and city 101.
        app = Screens.load(1L, 101L);
    }

    private List<Way> build(final long fromId, final long toId, final int hour, final int minute,
            final boolean departure) {
        // The date is fixed and the default time zone is used. set() keeps the current
        // milliseconds, which are under a second.
        final Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 6, hour, minute, 0);
        // The builder reads both fields: departure means the route starts at curTime, otherwise it
        // arrives by it.
        app.curTime = c.getTimeInMillis();
        app.curTimeDeparture = departure;
        // The limits are 70 % over the best time, 4 walks and 8 routes, as
        // alternativesStayWithinTheBuildersLimits shows.
        return new NewRouteBuilder(app.getIdxStationById(fromId), app.getIdxStationById(toId), app, 70L, 4L, 8)
                .findRoutes();
    }

    private static List<Long> ids(final Way route) {
        final List<Long> rv = new ArrayList<Long>();
        for (Way w = route.getFirst(); w != null; w = w.getNext()) {
            rv.add(w.getStation().getId().getId());
        }
        return rv;
    }

    private static List<Long> times(final Way route) {
        final List<Long> rv = new ArrayList<Long>();
        for (Way w = route.getFirst(); w != null; w = w.getNext()) {
            // Times are seconds from the route's start, so the last one equals the whole route's
            // time.
            rv.add(w.getRouteTimeSecsToCurrent());
        }
        return rv;
    }

    @Test
    public void routeAcrossTransferIsBuiltFromTheMapWithItsAlternatives() throws Exception {
        final MainScreen map = Robolectric.buildActivity(MainScreen.class).setup().get();
        app.setFromStation(app.getIdxStationById(1010101L));
        app.setToStation(app.getIdxStationById(1010203L));
        // as the time selector does: the chosen time (noon) first, then the build
        final Calendar noon = Calendar.getInstance();
        noon.set(2024, Calendar.MARCH, 6, 12, 0, 0);
        app.curTime = noon.getTimeInMillis();
        app.curTimeDeparture = true;
        map.buildRoute();
        // The build runs on a worker thread. Up to 250 rounds, about 5 s of wall time, wait for it
        // to be saved to the recent routes.
        for (int i = 0; i < 250 && app.getS24Database().getLastRoutesList().isEmpty(); i++) {
            Thread.sleep(20L);
            ShadowLooper.idleMainLooper(200L, TimeUnit.MILLISECONDS);
        }
        final List<Way> routes = app.getRoutes();
        assertEquals(2, routes.size());
        final Way best = routes.get(0);
        assertSame(best, app.getSelectedRoute());
        assertEquals(Arrays.asList(1010101L, 1010102L, 1010103L, 1010104L, 1010105L, 1010202L, 1010203L), ids(best));
        assertEquals(Arrays.asList(0L, 130L, 250L, 400L, 530L, 770L, 960L), times(best));
        assertEquals(Long.valueOf(960L), best.getRouteTimeSecs());
        assertEquals(Integer.valueOf(1), best.getRouteTransitWalksCount());
        // The walk is marked on the stop it reaches, 1010202, coming from 1010105.
        assertEquals(Boolean.TRUE, best.getLast().getPrevious().getPrevWalkTransit());
        assertEquals(Long.valueOf(10102L), best.getLast().getLine().getId().getId());
        // The ends carry null, not false.
        assertNull(best.getPrevWalkTransit());
        assertNull(best.getLast().getNextWalkTransit());
        // the other way round the ring: two walks, slower, still within 70 % of the best
        final Way second = routes.get(1);
        assertEquals(Arrays.asList(1010101L, 1010301L, 1010302L, 1010201L, 1010202L, 1010203L), ids(second));
        // 1120 s is about 16.7 % over 960 s, inside the 70 % limit.
        assertEquals(Long.valueOf(1120L), second.getRouteTimeSecs());
        assertEquals(Integer.valueOf(2), second.getRouteTransitWalksCount());
        // the built route went to the recent routes
        assertEquals(Long.valueOf(1010203L), app.getS24Database().getLastRoutesList().get(0).getStationBId());
    }

    @Test
    public void alternativesStayWithinTheBuildersLimits() {
        // at noon there are two: 960 s with one walk, 1120 s with two
        assertEquals(2, build(1010101L, 1010203L, 12, 0, true).size());
        final StationType a = app.getIdxStationById(1010101L);
        final StationType b = app.getIdxStationById(1010203L);
        // 10 % more time, one walk or one route at most leave only the best
        assertEquals(1, new NewRouteBuilder(a, b, app, 10L, 4L, 8).findRoutes().size());
        // The ring route needs 2 walks, so a limit of 1 drops it.
        assertEquals(1, new NewRouteBuilder(a, b, app, 70L, 1L, 8).findRoutes().size());
        assertEquals(1, new NewRouteBuilder(a, b, app, 70L, 4L, 1).findRoutes().size());
    }

    @Test
    public void transferClosedAtTheChosenTimeIsNotUsed() {
        // departing at 23:00 the 6-22 h walk is closed: only the ring route is left
        List<Way> routes = build(1010101L, 1010203L, 23, 0, true);
        assertEquals(1, routes.size());
        assertEquals(Long.valueOf(1120L), routes.get(0).getRouteTimeSecs());
        // departing at 21:55 the walk would start at 22:03:50, when it is already closed
        routes = build(1010101L, 1010203L, 21, 55, true);
        // 21:55 plus the 530 s to reach 1010105 gives 22:03:50, past 22:00.
        assertEquals(Long.valueOf(1120L), routes.get(0).getRouteTimeSecs());
        // arriving at 22:05 the walk starts at 21:57:50, still open
        routes = build(1010101L, 1010203L, 22, 5, false);
        // 22:05 less the 960 s route is 21:49:00, and 530 s later the walk starts at 21:57:50.
        assertEquals(Long.valueOf(960L), routes.get(0).getRouteTimeSecs());
    }

    @Test
    public void sameStationGivesNoRoute() {
        // The same station gives an empty list, not null.
        assertTrue(build(1010203L, 1010203L, 12, 0, true).isEmpty());
        // a copy of the station (as voice search makes) is the same station
        final StationType copy = new StationType();
        final IdType id = new IdType();
        id.setId(1010203L);
        copy.setId(id);
        // Stations are matched by id, not by object identity.
        assertTrue(new NewRouteBuilder(copy, app.getIdxStationById(1010203L), app, 70L, 4L, 8).findRoutes().isEmpty());
    }

    @Test
    public void voiceMatchingRules() {
        final List<StationType> stations = app.getStations();
        // spelling slips and case are forgiven, a word that names nothing is not
        assertEquals(Long.valueOf(1010203L), Strings.getBestVoiceStation(
                Arrays.asList("непонятно что", "арбацкая"), stations, null).getId().getId());
        assertNull(Strings.getBestVoiceStation(Collections.singletonList("непонятно что"), stations, null));
        // Case and trailing punctuation still give an exact 100.
        assertTrue(Strings.dirtyEqualsPercents("Таганская", "таганская!") == 100);
        assertTrue(Strings.dirtyEqualsPercents("Курская", "Арбатская") < 75);
        // "from X to Y" fills both blanks with copies of the stations
        StationType from = new StationType();
        StationType to = new StationType();
        // The blank from and to objects are filled in place.
        Strings.getBestVoiceRouteStations(from, to, Collections.singletonList("от Таганской до Лубянки"),
                stations, null, null);
        assertEquals(Long.valueOf(1010303L), from.getId().getId());
        assertEquals(Long.valueOf(1010104L), to.getId().getId());
        // The copies carry the station's map position as well as its id.
        assertEquals(app.getIdxStationById(1010104L).getMap(), to.getMap());
        // a favourite route is found by its name
        from = new StationType();
        to = new StationType();
        Strings.getBestVoiceRouteStations(from, to, Collections.singletonList("на работу"), stations, null,
                Collections.singletonList(new FavRoute(1010203L, 1010101L, "На работу", 0L, 0L, 0L, 0L, 0L)));
        assertEquals(Long.valueOf(1010203L), from.getId().getId());
        assertEquals(Long.valueOf(1010101L), to.getId().getId());
    }
}
