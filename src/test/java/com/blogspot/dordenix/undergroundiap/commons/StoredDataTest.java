package com.blogspot.dordenix.undergroundiap.commons;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.S24Database;
import com.blogspot.dordenix.undergroundiap.Screens;
import com.blogspot.dordenix.undergroundiap.StartupScreen;
import com.blogspot.dordenix.undergroundiap.exception.NotUniqueException;
import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Favourites, recent routes and GSM bindings in the database as App creates it, on the shipped
 * London sample (5010101 Paddington, 5010102 Baker Street, 5010103 Oxford Circus, ...).
 */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    private App app;
    private S24Database db;

    @Before
    public void loadLondon() throws Exception {
        app = Screens.load(5L, 501L);
        db = app.getS24Database();
    }

    private static List<Integer> one(final int value) {
        return Collections.singletonList(Integer.valueOf(value));
    }

    @Test
    public void favouriteNamesAreUniqueAndPutReplacesAndDeleteRemoves() throws Exception {
        db.putFavStation(5010101L, "Home");
        try {
            db.putFavStation(5010102L, "Home");
            fail("a name another station holds must be refused");
        } catch (NotUniqueException expected) {
            // expected
        }
        db.putFavStation(5010101L, "Work");
        assertEquals("Work", db.getOneFavStation(5010101L).getFavName());
        assertEquals(1, app.getFavStations().size());
        assertSame(app.getIdxStationById(5010101L), app.getFavStations().get(0));
        assertEquals("Work", app.getFavStations().get(0).getFavName());
        db.deleteFavStation(5010101L);
        assertNull(db.getOneFavStation(5010101L));
        assertTrue(app.getFavStations().isEmpty());

        db.putFavRoute(5010101L, 5010304L, "Commute", 7L, 30L, 9L, 0L, 11111L);
        try {
            db.putFavRoute(5010105L, 5010201L, "Commute", 0L, 0L, 0L, 0L, 0L);
            fail("a name another route holds must be refused");
        } catch (NotUniqueException expected) {
            // expected
        }
        db.putFavRoute(5010101L, 5010304L, "To work", 7L, 30L, 9L, 0L, 11111L);
        final FavRoute r = db.getOneFavRoute(5010101L, 5010304L);
        assertEquals("To work", r.getFavName());
        assertTrue(r.isAutoRoute());
        assertEquals(30, r.getAutoRouteStartTime().get(Calendar.MINUTE));
        assertEquals(1, app.getFavRoutes().size());
        db.deleteFavRoute(5010101L, 5010304L);
        assertNull(db.getOneFavRoute(5010101L, 5010304L));
        assertTrue(app.getFavRoutes().isEmpty());
    }

    @Test
    public void recentRoutesComeBackMostRecentFirst() {
        db.putLastRoute(5010101L, 5010304L, "A", 1000L);
        db.putLastRoute(5010105L, 5010201L, "B", 2000L);
        db.putLastRoute(5010101L, 5010304L, "A again", 3000L);
        final List<FavRoute> last = db.getLastRoutesList();
        assertEquals(2, last.size());
        assertEquals("A again", last.get(0).getFavName());
        assertEquals(Long.valueOf(5010304L), last.get(0).getStationBId());
        assertEquals("B", last.get(1).getFavName());
    }

    @Test
    public void gsmBindingIsFoundByCellAndLac() {
        db.putGsmStation(5010104L, one(777), one(55), true);
        assertEquals(Long.valueOf(5010104L), db.getGsmStationId(one(777), one(55), one(20)));
        assertNull(db.getGsmStationId(one(777), one(56), one(20)));
        assertTrue(app.getGsmStations().contains(app.getIdxStationById(5010104L)));
        db.deleteGsmStation(5010104L);
        assertNull(db.getGsmStationId(one(777), one(55), one(20)));
    }

    @Test
    public void wifiBindingIsFoundFromTheScan() {
        final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        scan(wm, "aa:00:00:00:00:01", "aa:00:00:00:00:02");
        db.putWifiStation(5010301L);
        scan(wm, "aa:00:00:00:00:03");
        db.putWifiStation(5010302L);
        assertTrue(app.getWifiStations().contains(app.getIdxStationById(5010301L)));
        scan(wm, "aa:00:00:00:00:02", "bb:00:00:00:00:09");
        assertEquals(Long.valueOf(5010301L), db.getWifiStationId());
        db.deleteWifiStation(5010301L);
        assertNull(db.getWifiStationId());
    }

    private static void scan(final WifiManager wm, final String... bssids) {
        final List<ScanResult> list = new ArrayList<ScanResult>();
        for (String b : bssids) {
            final ScanResult r = new ScanResult();
            r.BSSID = b;
            list.add(r);
        }
        Shadows.shadowOf(wm).setScanResults(list);
    }

    @Test
    public void defaultGsmDataLoadsOncePerCityAsStartupAsks() {
        // the user's own binding of a cell that the default data binds elsewhere stays
        db.putGsmStation(5010102L, one(21411), one(1202), true);
        final StartupScreen startup = Robolectric.buildActivity(StartupScreen.class).get();
        startup.executeBackgroundTask();
        assertEquals(Long.valueOf(5010102L), db.getGsmStationId(one(21411), one(1202), one(20)));
        assertEquals(Long.valueOf(5010103L), db.getGsmStationId(one(21412), one(1202), one(20)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("501_second_start_flag", false));
        // a second start of the same city does not load it again
        db.deleteGsmStation(5010103L);
        startup.executeBackgroundTask();
        assertNull(db.getGsmStationId(one(21412), one(1202), one(20)));
    }
}
