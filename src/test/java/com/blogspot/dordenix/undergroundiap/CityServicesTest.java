package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    private HttpServer server;

    private App app;

    @Before
    public void startServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", new HttpHandler() {
            public void handle(final HttpExchange ex) throws IOException {
                final String doc = docs.get(ex.getRequestURI().toString());
                final byte[] body = (doc == null ? "" : doc).getBytes("UTF-8");
                ex.sendResponseHeaders(doc == null ? 500 : 200, body.length == 0 ? -1 : body.length);
                final OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        this.server.start();
        this.app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    /** Points the service setting at the path and serves the document there (null: fails). */
    private void serve(final String key, final String path, final String doc) {
        PreferenceManager.getDefaultSharedPreferences(this.app).edit()
                .putString(key, "http://127.0.0.1:" + this.server.getAddress().getPort() + path).commit();
        if (doc != null) {
            this.docs.put(path, doc);
        }
    }

    private void load(final long countryId, final long cityId) throws Exception {
        this.app.setSelectCountryId(countryId);
        this.app.setSelectCityId(cityId);
        this.app.reInitCountries();
    }

    /** Runs the loader as the map screen does and waits for its completion. */
    private static void run(final AsyncCallback loader) throws InterruptedException {
        final boolean[] done = new boolean[1];
        new BackgroundTaskExecutor().execute(new AsyncCallback() {
            public void executeBackgroundTask() {
                loader.executeBackgroundTask();
            }

            public void onBackgroundTaskComlete() {
                loader.onBackgroundTaskComlete();
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("loader finished", done[0]);
    }

    private LineType line(final long id) {
        for (final LineType line : this.app.getCity().getSubway().getLine()) {
            if (line.getId().getId().longValue() == id) {
                return line;
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void londonStatusesReachApp() throws Exception {
        load(5L, 501L);
        serve("url_london_line_status", "/tfl/status", "[{\"id\":\"bakerloo\",\"name\":\"Bakerloo\",\"lineStatuses\":"
                + "[{\"statusSeverity\":10,\"statusSeverityDescription\":\"Good Service\"}]},"
                + "{\"id\":\"central\",\"name\":\"Central\",\"lineStatuses\":"
                + "[{\"statusSeverity\":9,\"statusSeverityDescription\":\"Minor Delays\",\"reason\":\"signals\"}]}]");
        serve("url_london_disruptions", "/tfl/disruptions", "[{\"atcoCode\":\"940GZZLUOXC\","
                + "\"commonName\":\"Oxford Circus Underground Station\",\"description\":\"Lifts closed\"}]");
        run(new LondonTubeInfoLoader(this.app));

        assertTrue(this.app.isStatusDataReady);
        assertEquals(1, this.app.getBadLines().size());
        assertEquals("central=Minor Delays", this.app.getBadLines().get(line(50102L)));
        // Oxford Circus is on all three lines: each of its stations gets the warning of its line
        assertEquals(3, this.app.getBadStations().size());
        assertEquals("bakerloo=Lifts closed", this.app.getBadStations().get(this.app.getIdxStationById(5010103L)));
        assertEquals("victoria=Lifts closed", this.app.getBadStations().get(this.app.getIdxStationById(5010303L)));
    }

    @Test
    public void failedFetchLeavesStatusesNull() throws Exception {
        load(5L, 501L);
        serve("url_london_line_status", "/tfl/status", "[]");
        serve("url_london_disruptions", "/tfl/disruptions", null);
        run(new LondonTubeInfoLoader(this.app));
        assertNull(this.app.getBadLines());
        assertNull(this.app.getBadStations());
        assertFalse(this.app.isStatusDataReady);

        load(4L, 402L);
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
        serve("url_dc_incidents", "/wmata/Incidents", "{\"Incidents\":[{\"Description\":\"Red Line: delays"
                + " due to a signal problem.\",\"IncidentType\":\"Delay\",\"LinesAffected\":\"RD;\"}]}");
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
