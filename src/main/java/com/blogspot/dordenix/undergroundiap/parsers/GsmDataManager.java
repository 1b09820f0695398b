package com.blogspot.dordenix.undergroundiap.parsers;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.S24Database;
import com.blogspot.dordenix.undergroundiap.jaxb.SubwayType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the stations' GSM cell and Wi-Fi bindings as an XML document
 * {@code <gsm-data><cell stationId cid lac/>...<wifi stationId bssid/>...</gsm-data>}. Each city
 * may ship one as the XML resource "gsm_&lt;city&gt;" beside its data resource "data_&lt;city&gt;"
 * (same package); a city without one loads nothing. Loaded cells never replace the user's own
 * bindings.
 */
public final class GsmDataManager {

    /** Root element. */
    private static final String GSM_DATA = "gsm-data";
    /** A GSM cell binding. */
    private static final String CELL = "cell";
    /** A Wi-Fi access point binding. */
    private static final String WIFI = "wifi";
    /** Attribute: station id. */
    private static final String STATION_ID = "stationId";

    private GsmDataManager() {
    }

    /**
     * Loads bindings into the database.
     *
     * @param app - the application with the current city loaded
     * @param in - a document to load (an exported file), or null for the current city's shipped data
     * @throws PackageManager.NameNotFoundException when no document is given and the city's data
     *             package is not installed
     */
    public static void loadDefaultGsmData(final App app, final InputStream in)
            throws PackageManager.NameNotFoundException {
        final XmlPullParser parser;
        if (in == null) {
            final SubwayType subway = app.getCity().getSubway();
            final String pkg = subway.getExtMapPackage();
            final Resources res = app.getPackageManager().getResourcesForApplication(pkg);
            // Only a leading "data_" is swapped: "data_city" looks up "gsm_city" in the data
            // package.
            final int id = res.getIdentifier(subway.getExtMapData().replaceFirst("^data_", "gsm_"), "xml", pkg);
            // getIdentifier returns 0 when no such resource exists, so the city loads nothing.
            if (id == 0) {
                return;
            }
            parser = res.getXml(id);
        } else {
            parser = Xml.newPullParser();
            try {
                parser.setInput(in, "UTF-8");
            } catch (XmlPullParserException e) {
                // A stream the parser cannot take loads nothing; the caller keeps in and closes
                // it.
                return;
            }
        }
        final S24Database db = app.getS24Database();
        // cids and lacs hold parallel lists per station, a cell's cid and lac at the same index;
        // LinkedHashMap keeps the stations in document order.
        final Map<Long, List<Integer>> cids = new LinkedHashMap<Long, List<Integer>>();
        final Map<Long, List<Integer>> lacs = new LinkedHashMap<Long, List<Integer>>();
        try {
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                if (CELL.equals(parser.getName())) {
                    // A missing or non-numeric number throws NumberFormatException out of this
                    // method; Wi-Fi bindings already stored stay, and the cells gathered so far
                    // are dropped.
                    final Long stationId = Long.valueOf(parser.getAttributeValue(null, STATION_ID));
                    if (!cids.containsKey(stationId)) {
                        cids.put(stationId, new ArrayList<Integer>());
                        lacs.put(stationId, new ArrayList<Integer>());
                    }
                    cids.get(stationId).add(Integer.valueOf(parser.getAttributeValue(null, "cid")));
                    lacs.get(stationId).add(Integer.valueOf(parser.getAttributeValue(null, "lac")));
                } else if (WIFI.equals(parser.getName())) {
                    // Wi-Fi bindings are stored as they are read, cells only after the document
                    // ends.
                    db.putWifiAp(Long.parseLong(parser.getAttributeValue(null, STATION_ID)),
                            parser.getAttributeValue(null, "bssid"));
                }
            }
        } catch (XmlPullParserException e) {
            // a broken document loads what was read before the fault
        } catch (IOException e) {
            // the same for a read error
        } finally {
            // Only the resource parser is closed here; a stream-backed parser leaves in open.
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
        }
        // Also runs after a caught parse or read error, storing the cells read up to it.
        for (final Map.Entry<Long, List<Integer>> e : cids.entrySet()) {
            db.putGsmStation(e.getKey().longValue(), e.getValue(), lacs.get(e.getKey()), false);
        }
    }

    /**
     * Writes all bindings as a document that {@link #loadDefaultGsmData} reads.
     *
     * @param app - the application
     * @param out - where to write
     * @throws IOException when writing fails
     */
    public static void exportGsmData(final App app, final OutputStream out) throws IOException {
        final S24Database db = app.getS24Database();
        final XmlSerializer xs = Xml.newSerializer();
        xs.setOutput(out, "UTF-8");
        xs.startDocument("UTF-8", null);
        xs.startTag(null, GSM_DATA);
        // Each cell array is station id, cid, lac, written under the attribute names the loader
        // reads.
        for (final long[] cell : db.getGsmCellsList()) {
            xs.startTag(null, CELL);
            xs.attribute(null, STATION_ID, String.valueOf(cell[0]));
            xs.attribute(null, "cid", String.valueOf(cell[1]));
            xs.attribute(null, "lac", String.valueOf(cell[2]));
            xs.endTag(null, CELL);
        }
        for (final String[] ap : db.getWifiApsList()) {
            xs.startTag(null, WIFI);
            xs.attribute(null, STATION_ID, ap[0]);
            xs.attribute(null, "bssid", ap[1]);
            xs.endTag(null, WIFI);
        }
        xs.endTag(null, GSM_DATA);
        xs.endDocument();
        // out is flushed but not closed; the caller closes it.
        out.flush();
    }
}
