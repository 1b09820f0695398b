/*
 * Robolectric tests for three premium features: exporting GSM bindings from S24Database and
 * importing them back through NavySettingsScreen, next trains that NYCNextTrain fetches from a
 * local HttpServer for a New York station, and the lines that GMapsMainActivity draws on a Google
 * map. premiumMap sets premium ownership before the map opens, and unpaid clears it after each
 * test. popupClick clicks the first view in the latest pop-up that contains the text, then runs
 * the main looper for 300 ms. click calls a preference's click listener directly.
 */
package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.blogspot.dordenix.undergroundiap.commons.Painter;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.gmaps.GMapsMainActivity;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
 * Bindings import and export from the settings, next trains from a city service through a New
 * York station's menu, and the metro on a Google map from the map's premium button.
 */
@RunWith(RobolectricTestRunner.class)
public class NavyAndNextTrainTest {

    @After
    public void unpaid() {
        // Resets premium ownership so the next test starts as lite.
        InAppBillingService.setOwnedForTest("premium", false);
    }

    /** Opens the map of a city, as the start does, with premium owned. */
    private static MainScreen premiumMap(final long countryId, final long cityId) throws Exception {
        // Set before openMap so that the map reads premium when it starts.
        InAppBillingService.setOwnedForTest("premium", true);
        return Screens.openMap(countryId, cityId).get();
    }

    /** Clicks the item of the latest pop-up menu that has the text. */
    private static void popupClick(final String text) {
        final View menu = shadowOf(Screens.app()).getLatestPopupWindow().getContentView();
        final ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case, so
        // the first match is the one clicked.
        menu.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text + " is not in the menu", !found.isEmpty());
        found.get(0).performClick();
        // idleFor runs tasks that come due within 300 ms, not only those already pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void click(final Preference p) {
        // Calling the listener directly works without the preference being shown as a list row.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void exportedBindingIsImportedBack() throws Exception {
        final App app = Screens.load(5L, 501L);
        final List<Integer> cid = Arrays.asList(4711);
        final List<Integer> lac = Arrays.asList(12);
        // Binds the cell with cid 4711 and lac 12 to station 5010302 before the export.
        app.getS24Database().putGsmStation(5010302L, cid, lac, true);
        final SettingsScreen settings = Screens.<SettingsScreen>open(new Intent(app, SettingsScreen.class)).get();
        click(settings.findPreference("ps_navy_imp_exp"));
        final NavySettingsScreen scr = Screens.<NavySettingsScreen>open(Screens.nextStarted()).get();

        click(scr.findPreference("screens_navy_export"));
        app.getS24Database().deleteGsmStation(5010302L);
        // With the binding deleted, the lookup by that cell (neighbour 20) finds nothing, so the
        // later match can only come from the import.
        assertNull(app.getS24Database().getGsmStationId(cid, lac, Arrays.asList(20)));

        // import: the file dialog opens in the export folder; pick the exported file
        click(scr.findPreference("screens_navy_import"));
        final AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView rows = files.getListView();
        int row = 0;
        // Rows are compared by their text with the export file's name.
        while (!NavySettingsScreen.EXPORT_FILE.equals(rows.getAdapter().getItem(row).toString())) {
            row++;
        }
        rows.performItemClick(null, row, row);
        // The import restores the same station id for the same cell lookup.
        assertEquals(Long.valueOf(5010302L), app.getS24Database().getGsmStationId(cid, lac, Arrays.asList(20)));

        // with the e-mail setting the file goes to an e-mail app
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("set_email_export_gsm", true).commit();
        click(scr.findPreference("screens_navy_export"));
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, the layout
        // Intent.createChooser uses.
        final Intent send = Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(NavySettingsScreen.EXPORT_FILE));
    }

    @Test
    public void nextTrainsComeFromTheCityServiceAndBackReturnsToMap() throws Exception {
        // The handler runs on the server's thread; the array holds the query it received for the
        // assertion made later.
        final String[] asked = new String[1];
        // Port 0 lets the system pick a free port; the URL below reads it back from getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(final HttpExchange ex) throws IOException {
                asked[0] = ex.getRequestURI().getQuery();
                final byte[] body = "[{\"to\":\"Van Cortlandt Park-242 St\",\"minutes\":4}]".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                final OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit()
                    .putString("url_nyc_next_train", "http://127.0.0.1:" + server.getAddress().getPort()
                            + "/next?station={station}&line={line}").commit();
            final MainScreen ms = premiumMap(4L, 402L);
            // The clicked station must be set before showStationCtxMenu builds the menu for it.
            Screens.app().setClickedStation(Screens.app().getIdxStationById(4020102L));
            ms.ctxBuilder.showStationCtxMenu(ms, true, ms.isPremium());
            popupClick(ms.getString(R.string.next_train));
            final Intent asks = Screens.nextStarted();
            assertEquals("Times Sq-42 St", asks.getStringExtra("name"));
            assertEquals("1", asks.getStringExtra("line"));
            final NYCNextTrain scr = Screens.<NYCNextTrain>open(asks).get();
            final ListView list = (ListView) scr.findViewById(R.id.screens_next_train_list);
            // The reply arrives off the main thread; this polls for at most 100 × 50 ms = 5 s
            // until the list gets its adapter.
            for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The station name's spaces arrive encoded as '+'.
            assertEquals("station=Times+Sq-42+St&line=1", asked[0]);
            assertEquals(1, list.getAdapter().getCount());
            // Each row shows minutes, then the destination: 4 gives "4 min — Van Cortlandt
            // Park-242 St".
            assertEquals("4 min — Van Cortlandt Park-242 St", list.getAdapter().getItem(0));

            // Back starts MainScreen and finishes this screen.
            scr.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(MainScreen.class.getName(), Screens.nextStarted().getComponent().getClassName());
            assertTrue(scr.isFinishing());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void googleMapShowsEachLineInItsColour() throws Exception {
        final MainScreen ms = premiumMap(5L, 501L);
        ms.findViewById(R.id.id_btn_gmaps).performClick();
        final GMapsMainActivity scr = Screens.<GMapsMainActivity>open(Screens.nextStarted()).get();
        final App app = Screens.app();
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) scr.findViewById(R.id.screens_gmap_view)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(final GoogleMap m) {
                map[0] = m;
            }
        });
        // getMapAsync delivers the map through the looper, so it is run before map[0] is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map[0]);
        final List<LineType> lines = app.getCity().getSubway().getLine();
        // One polyline per line, in the same order as the city's lines.
        assertEquals(lines.size(), map[0].getPolylines().size());
        UICommons.resetMapColor();
        int stations = 0;
        for (int i = 0; i < lines.size(); i++) {
            // Each polyline has its line's colour and one point per station, and the station
            // counts summed must equal the number of markers.
            assertEquals(Painter.getColorFromStr(lines.get(i).getIcon(), scr), map[0].getPolylines().get(i).getColor());
            assertEquals(lines.get(i).getStation().size(), map[0].getPolylines().get(i).getPoints().size());
            stations += lines.get(i).getStation().size();
        }
        assertEquals(stations, map[0].getMarkers().size());
        assertEquals("Paddington", map[0].getMarkers().get(0).getTitle());
        assertNotNull(map[0].getCameraTarget());
    }
}
