/*
 * Drives the city-service loaders against a local HTTP server, started for each test on a free
 * port of 127.0.0.1. Each service's URL preference is pointed at a path whose response body the
 * test sets in docs. Loaders run either through the map screen's own start or through run, which
 * wraps a loader in BackgroundTaskExecutor. run then waits, with waitFor driving the main looper,
 * until the loader's completion callback fires. Results are read back from App's bad-line and
 * bad-station maps, its timetable fields and the status and timetable screens, including the cases
 * where a failed fetch must leave the statuses null.
 */
package com.blogspot.dordenix.undergroundiap;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.undergroundiap.async.tasks.DcMetroStatusLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.DcSchedulesLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.LondonTubeInfoLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.NycMetroStatusLoader;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.view.TimeTablesLa;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.blogspot.dordenix.undergroundiap.Screens.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Line status, station warnings and timetables from the city services, each served by a local
 * server in the service's format.
 */
@RunWith(RobolectricTestRunner.class)
public class CityServicesTest {

    /** Path to the document served there; a path without one answers 500. */
    private final Map<String, String> docs = new HashMap<String, String>();

    /**
     * Created in startServer and stopped in stopServer, so each test has its own server and port.
     */
    private HttpServer server;

    private App app;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; serve reads it back from getAddress to build
        // the URLs.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", new HttpHandler() {
            public void handle(final HttpExchange ex) throws IOException {
                // The key is the whole request URI, query included, so a registered path must
                // match it exactly, as the '?command=schedule&r=802' entry does.
                final String doc = docs.get(ex.getRequestURI().toString());
                final byte[] body = (doc == null ? "" : doc).getBytes("UTF-8");
                // A missing document gives status 500; a length of -1 tells the server that no
                // body follows, which is the case for every empty body.
                ex.sendResponseHeaders(doc == null ? 500 : 200, body.length == 0 ? -1 : body.length);
                final OutputStream out = ex.getResponseBody();
                out.write(body);
                // Closing the body stream ends the exchange so the client's read can finish.
                out.close();
            }
        });
        this.server.start();
        // The Robolectric application is the App that Screens.load fills and the loaders write to.
        this.app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    /** Points the service setting at the path and serves the document there (null: the fetch fails). */
    private void serve(final String key, final String path, final String doc) {
        // commit writes at once, so a loader started right after already reads the new URL.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit()
                .putString(key, "http://127.0.0.1:" + this.server.getAddress().getPort() + path).commit();
        // A null document is stored as well; the handler then answers 500.
        this.docs.put(path, doc);
    }

    /** Lets the worker threads and the main looper run until the condition holds. */
    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each of 10 ms sleep and 20 ms of looper time, which makes about 5 s
        // real and 10 s simulated before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // a little time passes too, so that the screens' delayed steps run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the loader as the map screen does and waits for its completion. */
    private static void run(final AsyncCallback loader) throws InterruptedException {
        // A one-element array gives the anonymous callback a flag it can set and the lambda below
        // can read.
        final boolean[] done = new boolean[1];
        new BackgroundTaskExecutor().execute(new AsyncCallback() {
            public void executeBackgroundTask() {
                loader.executeBackgroundTask();
            }

            // The flag is set only after the wrapped loader's own completion step, so once waitFor
            // returns, the loader's results are already in App.
            public void onBackgroundTaskComlete() {
                loader.onBackgroundTaskComlete();
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** Opens the map screen; with a station id as a timetable shortcut does. */
    private MainScreen map(final long timetableStationId) {
        final Intent intent = new Intent(this.app, MainScreen.class);
        // Zero means no timetable request. Any other id goes in as ttId with a name and the
        // current time, as a shortcut's intent carries them.
        if (timetableStationId != 0L) {
            intent.putExtra("ttId", timetableStationId).putExtra("ttName", "timetable")
                    .putExtra("timeStamp", System.currentTimeMillis());
        }
        // the window's focus makes the map screen measure the map and take the intent's request
        return Robolectric.buildActivity(MainScreen.class, intent).setup().windowFocusChanged(true).get();
    }

    /** The timetable screen that the map screen opened. */
    private static TimeTablesLa timetable(final MainScreen map) {
        final Intent next = shadowOf(map).getNextStartedActivity();
        // Fails unless the next activity the map screen started is the timetable screen.
        assertEquals(TimeTablesLa.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TimeTablesLa.class, next).setup().get();
    }

    private LineType line(final long id) {
        for (final LineType line : this.app.getCity().getSubway().getLine()) {
            if (line.getId().getId().longValue() == id) {
                return line;
            }
        }
        // An id that is not among the current city's lines fails the test at once.
        throw new AssertionError(id);
    }

    @Test
    public void londonStatusesReachAppAndStatusDialog() throws Exception {
        load(5L, 501L);
        serve("url_london_line_status", "/tfl/status", "[{\"id\":\"bakerloo\",\"name\":\"Bakerloo\",\"lineStatuses\":"
                + "[{\"statusSeverity\":10,\"statusSeverityDescription\":\"Good Service\"}]},"
                + "{\"id\":\"central\",\"name\":\"Central\",\"lineStatuses\":"
                + "[{\"statusSeverity\":9,\"statusSeverityDescription\":\"Minor Delays\",\"reason\":\"signals\"}]}]");
        serve("url_london_disruptions", "/tfl/disruptions", "[{\"atcoCode\":\"940GZZLUOXC\","
                + "\"commonName\":\"Oxford Circus Underground Station\",\"description\":\"Lifts closed\"}]");
        // the map screen loads the statuses when it starts
        final MainScreen map = map(0L);
        // The map screen starts the status loader itself; this waits for App's ready flag instead
        // of calling run.
        waitFor(() -> this.app.isStatusDataReady);

        // Only Central, reported with delays, is recorded; Bakerloo, reported with good service,
        // is not.
        assertEquals(1, this.app.getBadLines().size());
        assertEquals("central=Minor Delays", this.app.getBadLines().get(line(50102L)));
        // Oxford Circus is on all three lines: each of its stations gets the warning of its line
        assertEquals(3, this.app.getBadStations().size());
        // 5010103 and 5010303 are two of those Oxford Circus stations, each tagged with its own
        // line's id in front of the disruption text.
        assertEquals("bakerloo=Lifts closed", this.app.getBadStations().get(this.app.getIdxStationById(5010103L)));
        assertEquals("victoria=Lifts closed", this.app.getBadStations().get(this.app.getIdxStationById(5010303L)));

        // The bad-status button opens a dialog listing the lines; each row is a StationType whose
        // favourite name carries the status text.
        map.findViewById(R.id.id_btn_tube_status_bad).performClick();
        final ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id_small_station_list);
        assertEquals("Good service", ((StationType) rows.getAdapter().getItem(0)).getFavName());
        assertEquals("Minor Delays", ((StationType) rows.getAdapter().getItem(1)).getFavName());
    }

    @Test
    public void timetablesReachTheirScreen() throws Exception {
        // London: next trains at Oxford Circus on the Bakerloo line, from a timetable shortcut
        load(5L, 501L);
        // The line-status path has no document, so that fetch gets 500 and only the arrivals
        // request matters here.
        serve("url_london_line_status", "/none", null);
        // The stored URL keeps {line}, and the loader fills it with the line id, so the document
        // is registered under the resolved path.
        serve("url_london_arrivals", "/tfl/{line}/Arrivals", null);
        this.docs.put("/tfl/bakerloo/Arrivals", "[{\"stationName\":\"Oxford Circus Underground Station\","
                + "\"timeToStation\":330},{\"stationName\":\"Baker Street Underground Station\",\"timeToStation\":60},"
                + "{\"stationName\":\"Oxford Circus Underground Station\",\"timeToStation\":150}]");
        // Bakerloo's Oxford Circus id as a shortcut makes the map screen fetch its arrivals as it
        // starts.
        MainScreen map = map(5010103L);
        waitFor(() -> this.app.laTimeTable2 != null);
        // London fills only the second direction slot, named after the line.
        assertNull(this.app.laTimeTable1);
        assertEquals("Bakerloo", this.app.laDirName2);
        final TimeTablesLa screen = timetable(map);
        final ListView list = (ListView) screen.findViewById(R.id.online_tt_list2);
        // Of the three arrivals only the two at Oxford Circus are listed. The first row ends 'in 2
        // min', which is the 150 s arrival (150 / 60 = 2.5, shown as 2), so the list is sorted by
        // time.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().endsWith(", in 2 min"));
        // its home-screen shortcut reopens this timetable through the start screen
        screen.findViewById(R.id.online_tt_shortcut).performClick();
        // The shortcut is sent as a broadcast; its extra intent must reopen StartupScreen with the
        // timetable flag and the station id.
        final List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        final Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartupScreen.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("timetable", false));
        assertEquals(5010103L, shortcut.getLongExtra("id", 0L));

        // Los Angeles: today's departures at 7th St/Metro Center on the Red line, both directions
        load(4L, 401L);
        // The loader fills {route} with the route number, 802 here, which the document's path must
        // match.
        serve("url_la_schedule", "/nextbus?command=schedule&r={route}", null);
        // Each route element is one direction. An epochTime of -1 means no departure at that stop,
        // so stop b keeps one time: 18120000 ms, which is 5 h 2 min, the 5:02 checked below.
        this.docs.put("/nextbus?command=schedule&r=802", "<body><route serviceClass=\"wkd\" direction=\"Union Station\">"
                + "<header><stop tag=\"a\">Pershing Square</stop><stop tag=\"b\">7th St/Metro Center Station</stop>"
                + "</header><tr><stop tag=\"a\" epochTime=\"18000000\"/><stop tag=\"b\" epochTime=\"18120000\"/></tr>"
                + "<tr><stop tag=\"a\" epochTime=\"19000000\"/><stop tag=\"b\" epochTime=\"-1\"/></tr></route>"
                + "<route serviceClass=\"wkd\" direction=\"North Hollywood\"><header><stop tag=\"b\">7th St/Metro Center"
                + "</stop></header><tr><stop tag=\"b\" epochTime=\"21600000\"/></tr></route></body>");
        map = map(4010104L);
        waitFor(() -> this.app.laTimeTable1 != null);
        assertEquals("Union Station", this.app.laDirName1);
        assertEquals("North Hollywood", this.app.laDirName2);
        assertEquals(1, this.app.laTimeTable1.size());
        final Calendar c = Calendar.getInstance();
        c.setTime(this.app.laTimeTable1.get(0));
        assertEquals(5 * 60 + 2, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        // The timetable screen shows the same single departure in its first list.
        assertEquals(1, ((ListView) timetable(map).findViewById(R.id.online_tt_list1)).getAdapter().getCount());

        // Washington: the start preloads the station codes, the station menu asks for the predictions
        load(4L, 403L);
        // The incidents path has no document, so that fetch fails; only the station codes and
        // predictions are checked.
        serve("url_dc_incidents", "/none", null);
        // Both codes named Metro Center are kept, so the prediction request joins them as A01,C01
        // in the path below.
        serve("url_dc_stations", "/wmata/jStations", "{\"Stations\":[{\"Code\":\"A01\",\"Name\":\"Metro Center\"},"
                + "{\"Code\":\"C01\",\"Name\":\"Metro Center\"},{\"Code\":\"B01\",\"Name\":\"Gallery Pl-Chinatown\"}]}");
        serve("url_dc_predictions", "/wmata/GetPrediction/{station}", null);
        // Groups 1 and 2 are the two directions, each named after its destination. The '---' row
        // is left out and 'BRD' is kept, leaving one train in each.
        this.docs.put("/wmata/GetPrediction/A01,C01", "{\"Trains\":[{\"Group\":\"1\",\"Min\":\"3\","
                + "\"DestinationName\":\"Glenmont\"},{\"Group\":\"2\",\"Min\":\"BRD\",\"DestinationName\":\"Shady Grove\"},"
                + "{\"Group\":\"1\",\"Min\":\"---\",\"DestinationName\":\"No Passenger\"}]}");
        map = map(0L);
        // Runs the loader as the station menu would, for station 4030102.
        run(new DcSchedulesLoader(this.app, map, this.app.getIdxStationById(4030102L)));
        assertEquals("Glenmont", this.app.laDirName1);
        assertEquals(1, this.app.laTimeTable1.size());
        assertEquals("Shady Grove", this.app.laDirName2);
        assertEquals(1, ((ListView) timetable(map).findViewById(R.id.online_tt_list2)).getAdapter().getCount());
    }

    @Test
    public void failedFetchLeavesStatusesNull() throws Exception {
        load(5L, 501L);
        // Lines answer 200 with an empty list while disruptions get 500; both maps must still stay
        // null and the ready flag false.
        serve("url_london_line_status", "/tfl/status", "[]");
        serve("url_london_disruptions", "/tfl/disruptions", null);
        run(new LondonTubeInfoLoader(this.app));
        assertNull(this.app.getBadLines());
        assertNull(this.app.getBadStations());
        assertFalse(this.app.isStatusDataReady);

        load(4L, 402L);
        // An HTML page in place of the status XML counts as a failure too.
        serve("url_nyc_status", "/mta/serviceStatus.txt", "<html>not the status</html>");
        run(new NycMetroStatusLoader(this.app));
        assertNull(this.app.getBadLines());
        assertFalse(this.app.isStatusDataReady);
    }

    @Test
    public void newYorkStatusesReachApp() throws Exception {
        load(4L, 402L);
        serve("url_nyc_status", "/mta/serviceStatus.txt", "<service><responsecode>0</responsecode><subway>"
                + "<line><name>123</name><status>DELAYS</status><text>&lt;p&gt;Signal problems&lt;/p&gt;</text></line>"
                + "<line><name>456</name><status>GOOD SERVICE</status><text /></line>"
                + "<line><name>7</name><status>PLANNED WORK</status><text /></line>"
                + "</subway><bus><line><name>B1</name><status>DELAYS</status></line></bus></service>");
        run(new NycMetroStatusLoader(this.app));

        assertTrue(this.app.isStatusDataReady);
        assertEquals(2, this.app.getBadLines().size());
        assertEquals("123=DELAYS", this.app.getBadLines().get(line(40201L)));
        assertEquals("7=PLANNED WORK", this.app.getBadLines().get(line(40203L)));
    }

    @Test
    public void washingtonStatusesReachApp() throws Exception {
        load(4L, 403L);
        // LinesAffected 'RD;' names one line, recorded as RD with the incident's description.
        serve("url_dc_incidents", "/wmata/Incidents", "{\"Incidents\":[{\"Description\":\"Red Line: delays"
                + " due to a signal problem.\",\"IncidentType\":\"Delay\",\"LinesAffected\":\"RD;\"}]}");
        // The single elevator incident at code A01 gives two bad-station entries. Each entry holds
        // the code, then the lower-cased unit type, a colon and the location description.
        serve("url_dc_elevator_incidents", "/wmata/ElevatorIncidents", "{\"ElevatorIncidents\":[{\"UnitType\":"
                + "\"ESCALATOR\",\"StationCode\":\"A01\",\"StationName\":\"Metro Center, G and 13th St Entrance\","
                + "\"LocationDescription\":\"Escalator between street and mezzanine\"}]}");
        run(new DcMetroStatusLoader(this.app));

        assertTrue(this.app.isStatusDataReady);
        assertEquals(1, this.app.getBadLines().size());
        assertEquals("RD=Red Line: delays due to a signal problem.", this.app.getBadLines().get(line(40301L)));
        assertEquals(2, this.app.getBadStations().size());
        assertEquals("A01=escalator: Escalator between street and mezzanine",
                this.app.getBadStations().get(this.app.getIdxStationById(4030204L)));
    }
}
