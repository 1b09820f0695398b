package com.blogspot.dordenix.undergroundiap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.blogspot.dordenix.undergroundiap.exception.NotUniqueException;
import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;
import com.blogspot.dordenix.undergroundiap.jaxb.FavStation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's stored data (SQLite): favourite stations and routes, recent routes, and the GSM cells
 * and Wi-Fi access points bound to stations ("I'm here"). Station ids are unique over all cities
 * (city id * 10000 + line * 100 + station), so one table serves every city. Every write to
 * favourites or bindings drops App's cached lists through {@link App#clearFav()}.
 */
public class S24Database extends SQLiteOpenHelper {

    /** Recent routes kept. */
    private static final int LAST_ROUTES_KEPT = 30;
    /** A BSSID that hides the real one when the location permission is missing. */
    private static final String HIDDEN_BSSID = "02:00:00:00:00:00";

    /** The application, for its caches, its current city and its Wi-Fi scan. */
    private final App app;

    /**
     * @param application - the application
     */
    public S24Database(final App application) {
        // Version 1. onUpgrade does nothing, so any schema change needs a new version and an
        // upgrade step.
        super(application, "s24.db", null, 1);
        app = application;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // One favourite per station. Renaming goes through INSERT OR REPLACE on this key.
        db.execSQL("CREATE TABLE fav_station (station_id INTEGER PRIMARY KEY, fav_name TEXT NOT NULL)");
        // The key is directional: A to B and B to A are separate favourites.
        db.execSQL("CREATE TABLE fav_route (a_id INTEGER NOT NULL, b_id INTEGER NOT NULL, fav_name TEXT NOT NULL,"
                + " start_hour INTEGER, start_minute INTEGER, end_hour INTEGER, end_minute INTEGER,"
                + " week_days INTEGER, PRIMARY KEY (a_id, b_id))");
        // Same directional key as fav_route, so each pair keeps only its newest use.
        db.execSQL("CREATE TABLE last_route (a_id INTEGER NOT NULL, b_id INTEGER NOT NULL, label TEXT NOT NULL,"
                + " ts INTEGER NOT NULL, PRIMARY KEY (a_id, b_id))");
        // The key is (cid, lac), so a cell is bound to at most one station, whether the binding is
        // the user's or a default one.
        db.execSQL("CREATE TABLE gsm_cell (cid INTEGER NOT NULL, lac INTEGER NOT NULL,"
                + " station_id INTEGER NOT NULL, user_defined INTEGER NOT NULL, PRIMARY KEY (cid, lac))");
        // The key includes station_id, so one access point may be bound to several stations.
        // getWifiStationId counts them.
        db.execSQL("CREATE TABLE wifi_ap (bssid TEXT NOT NULL, station_id INTEGER NOT NULL,"
                + " PRIMARY KEY (bssid, station_id))");
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // version 1 is the only one
    }

    /**
     * @param stationId - station id
     * @return the station's favourite entry, or null
     */
    public FavStation getOneFavStation(final Long stationId) {
        // The id is passed as text. The INTEGER affinity of station_id turns it back into a number
        // for the comparison.
        final Cursor c = getReadableDatabase().rawQuery(
                "SELECT fav_name FROM fav_station WHERE station_id = ?", new String[] {String.valueOf(stationId)});
        try {
            return c.moveToFirst() ? new FavStation(stationId, c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Stores or renames a favourite station.
     *
     * @param stationId - station id
     * @param favName - favourite name
     * @throws NotUniqueException when another station of the same city has that name
     */
    public void putFavStation(final Long stationId, final String favName) throws NotUniqueException {
        final SQLiteDatabase db = getWritableDatabase();
        // Names are unique only within a city. Ids 10205 and 20307 are cities 1 and 2, so both may
        // be named "Home".
        checkUnique(db, "SELECT station_id FROM fav_station WHERE fav_name = ? AND station_id <> ?",
                new String[] {favName, String.valueOf(stationId)}, stationId, favName);
        db.execSQL("INSERT OR REPLACE INTO fav_station (station_id, fav_name) VALUES (?, ?)",
                new Object[] {stationId, favName});
        app.clearFav();
    }

    /**
     * @param stationId - station id whose favourite entry is removed
     */
    public void deleteFavStation(final Long stationId) {
        getWritableDatabase().execSQL("DELETE FROM fav_station WHERE station_id = ?", new Object[] {stationId});
        app.clearFav();
    }

    /**
     * @return every favourite station of all cities (App keeps those of the current city)
     */
    public List<FavStation> getFavStationsList() {
        final List<FavStation> rv = new ArrayList<FavStation>();
        final Cursor c = getReadableDatabase().rawQuery("SELECT station_id, fav_name FROM fav_station", null);
        try {
            while (c.moveToNext()) {
                rv.add(new FavStation(Long.valueOf(c.getLong(0)), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return rv;
    }

    /**
     * @param stationAId - start station id
     * @param stationBId - finish station id
     * @return the favourite route between them (in that direction), or null
     */
    public FavRoute getOneFavRoute(final Long stationAId, final Long stationBId) {
        final List<FavRoute> rv = readFavRoutes(" WHERE a_id = ? AND b_id = ?",
                new String[] {String.valueOf(stationAId), String.valueOf(stationBId)});
        return rv.isEmpty() ? null : rv.get(0);
    }

    /**
     * Stores or renames a favourite route with its auto route window.
     *
     * @param stationAId - start station id
     * @param stationBId - finish station id
     * @param favName - favourite name
     * @param startHour - auto route window start hour
     * @param startMinute - auto route window start minute
     * @param endHour - auto route window end hour
     * @param endMinute - auto route window end minute
     * @param weekDays - week days mask (decimal digits from the right, Monday last); 0 = no auto route
     * @throws NotUniqueException when another route of the same city has that name
     */
    public void putFavRoute(final Long stationAId, final Long stationBId, final String favName,
            final long startHour, final long startMinute, final long endHour, final long endMinute,
            final long weekDays) throws NotUniqueException {
        final SQLiteDatabase db = getWritableDatabase();
        // The route's own pair is left out so it can keep its name. The city is taken from a_id.
        checkUnique(db, "SELECT a_id FROM fav_route WHERE fav_name = ? AND NOT (a_id = ? AND b_id = ?)",
                new String[] {favName, String.valueOf(stationAId), String.valueOf(stationBId)}, stationAId, favName);
        db.execSQL("INSERT OR REPLACE INTO fav_route (a_id, b_id, fav_name, start_hour, start_minute,"
                + " end_hour, end_minute, week_days) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {stationAId, stationBId, favName, startHour, startMinute, endHour, endMinute, weekDays});
        app.clearFav();
    }

    /**
     * @param stationAId - start station id
     * @param stationBId - finish station id
     */
    public void deleteFavRoute(final Long stationAId, final Long stationBId) {
        getWritableDatabase().execSQL("DELETE FROM fav_route WHERE a_id = ? AND b_id = ?",
                new Object[] {stationAId, stationBId});
        app.clearFav();
    }

    /**
     * @return every favourite route of all cities (App keeps those of the current city)
     */
    public List<FavRoute> getFavRoutesList() {
        return readFavRoutes("", null);
    }

    /**
     * where is appended to the query as it is, so it must be empty or start with a space.
     */
    private List<FavRoute> readFavRoutes(final String where, final String[] args) {
        final List<FavRoute> rv = new ArrayList<FavRoute>();
        final Cursor c = getReadableDatabase().rawQuery("SELECT a_id, b_id, fav_name, start_hour, start_minute,"
                + " end_hour, end_minute, week_days FROM fav_route" + where, args);
        try {
            while (c.moveToNext()) {
                rv.add(new FavRoute(Long.valueOf(c.getLong(0)), Long.valueOf(c.getLong(1)), c.getString(2),
                        c.getLong(3), c.getLong(4), c.getLong(5), c.getLong(6), c.getLong(7)));
            }
        } finally {
            c.close();
        }
        return rv;
    }

    /**
     * Throws when the query finds an entry of the same city (station id / 10000) under that name.
     */
    private static void checkUnique(final SQLiteDatabase db, final String sql, final String[] args,
            final Long stationId, final String favName) throws NotUniqueException {
        final Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // Integer division gives the city: 10205 / 10000 = 1.
                if (c.getLong(0) / 10000L == stationId.longValue() / 10000L) {
                    throw new NotUniqueException(favName);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Remembers a built route (the newest use of the same pair replaces the older one).
     *
     * @param stationAId - start station id
     * @param stationBId - finish station id
     * @param label - text shown in the recent routes menu
     * @param timestamp - time of use in ms
     */
    public void putLastRoute(final long stationAId, final long stationBId, final String label, final long timestamp) {
        final SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR REPLACE INTO last_route (a_id, b_id, label, ts) VALUES (?, ?, ?, ?)",
                new Object[] {stationAId, stationBId, label, timestamp});
        // Rows older than the 30th newest ts are deleted. With 30 rows or fewer the minimum is
        // over all rows and nothing goes. Rows tied with that ts all stay, so slightly more than
        // 30 can remain.
        db.execSQL("DELETE FROM last_route WHERE ts < (SELECT MIN(ts) FROM"
                + " (SELECT ts FROM last_route ORDER BY ts DESC LIMIT ?))", new Object[] {LAST_ROUTES_KEPT});
    }

    /**
     * @return recent routes of the current city, most recent first (favName holds the label)
     */
    public List<FavRoute> getLastRoutesList() {
        final List<FavRoute> rv = new ArrayList<FavRoute>();
        final Cursor c = getReadableDatabase().rawQuery("SELECT a_id, b_id, label FROM last_route ORDER BY ts DESC", null);
        try {
            while (c.moveToNext()) {
                final Long a = Long.valueOf(c.getLong(0));
                final Long b = Long.valueOf(c.getLong(1));
                // Only routes whose two stations app.getIdxStationById finds are kept. Rows of
                // other cities stay in the table and still count toward the 30 kept.
                if (app.getIdxStationById(a) != null && app.getIdxStationById(b) != null) {
                    // No auto route window: all zeros, including weekDays.
                    rv.add(new FavRoute(a, b, c.getString(2), 0L, 0L, 0L, 0L, 0L));
                }
            }
        } finally {
            c.close();
        }
        return rv;
    }

    /**
     * Binds GSM cells to a station. A cell belongs to one station: a user's binding takes the cell
     * over, a default binding (userDefined false) never replaces an existing one.
     *
     * @param stationId - station id
     * @param cellIds - cell ids
     * @param lacIds - location area codes, one per cell id
     * @param userDefined - true when the user saved it ("I'm here")
     */
    public void putGsmStation(final long stationId, final List<Integer> cellIds, final List<Integer> lacIds,
            final boolean userDefined) {
        final SQLiteDatabase db = getWritableDatabase();
        // REPLACE moves a cell to the user's station. IGNORE keeps any existing binding, including
        // one the user made.
        final String sql = (userDefined ? "INSERT OR REPLACE" : "INSERT OR IGNORE")
                + " INTO gsm_cell (cid, lac, station_id, user_defined) VALUES (?, ?, ?, ?)";
        // One transaction: either all cells are bound or none are.
        db.beginTransaction();
        try {
            // lacIds must have at least as many entries as cellIds. They are paired by index.
            for (int i = 0; i < cellIds.size(); i++) {
                db.execSQL(sql, new Object[] {cellIds.get(i), lacIds.get(i), stationId, userDefined ? 1 : 0});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        app.clearFav();
    }

    /**
     * @param cellIds - cell ids heard now
     * @param lacIds - their location area codes
     * @param asus - their signal strengths
     * @return id of the station bound to the strongest known cell, or null
     */
    public Long getGsmStationId(final List<Integer> cellIds, final List<Integer> lacIds, final List<Integer> asus) {
        Long rv = null;
        // Starting at MIN_VALUE lets the first known cell win whatever its strength. Because the
        // test is strictly greater, equal strengths keep the earlier cell.
        int bestAsu = Integer.MIN_VALUE;
        final SQLiteDatabase db = getReadableDatabase();
        for (int i = 0; i < cellIds.size(); i++) {
            final Cursor c = db.rawQuery("SELECT station_id FROM gsm_cell WHERE cid = ? AND lac = ?",
                    new String[] {String.valueOf(cellIds.get(i)), String.valueOf(lacIds.get(i))});
            try {
                // Cells with no binding are skipped. If no heard cell is known, the result is
                // null.
                if (c.moveToFirst() && asus.get(i).intValue() > bestAsu) {
                    bestAsu = asus.get(i).intValue();
                    rv = Long.valueOf(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return rv;
    }

    /**
     * @param stationId - station whose GSM bindings are removed
     */
    public void deleteGsmStation(final Long stationId) {
        getWritableDatabase().execSQL("DELETE FROM gsm_cell WHERE station_id = ?", new Object[] {stationId});
        app.clearFav();
    }

    /**
     * @return ids of all stations with GSM bindings
     */
    public List<Long> getGsmStationsIds() {
        return readIds("SELECT DISTINCT station_id FROM gsm_cell");
    }

    /**
     * @return every GSM binding as {station id, cell id, location area code}
     */
    public List<long[]> getGsmCellsList() {
        final List<long[]> rv = new ArrayList<long[]>();
        final Cursor c = getReadableDatabase().rawQuery("SELECT station_id, cid, lac FROM gsm_cell", null);
        try {
            while (c.moveToNext()) {
                rv.add(new long[] {c.getLong(0), c.getLong(1), c.getLong(2)});
            }
        } finally {
            c.close();
        }
        return rv;
    }

    /**
     * Binds the access points heard now to a station, replacing its earlier ones.
     *
     * @param stationId - station id
     */
    public void putWifiStation(final long stationId) {
        // The scan is read before the transaction. An empty scan removes the station's bindings
        // and adds none.
        final Set<String> bssids = currentBssids();
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Earlier access points of the station are removed first, so only those heard now stay
            // bound.
            db.execSQL("DELETE FROM wifi_ap WHERE station_id = ?", new Object[] {stationId});
            for (final String bssid : bssids) {
                // A plain INSERT cannot clash: the set holds no duplicates and the station's rows
                // were just deleted.
                db.execSQL("INSERT INTO wifi_ap (bssid, station_id) VALUES (?, ?)", new Object[] {bssid, stationId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        app.clearFav();
    }

    /**
     * Binds one access point to a station (an imported binding), keeping the station's others.
     *
     * @param stationId - station id
     * @param bssid - the access point's BSSID
     */
    public void putWifiAp(final long stationId, final String bssid) {
        // Importing the same pair again changes nothing.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO wifi_ap (bssid, station_id) VALUES (?, ?)",
                new Object[] {bssid, stationId});
        app.clearFav();
    }

    /**
     * @return every Wi-Fi binding as {station id, BSSID}
     */
    public List<String[]> getWifiApsList() {
        final List<String[]> rv = new ArrayList<String[]>();
        final Cursor c = getReadableDatabase().rawQuery("SELECT station_id, bssid FROM wifi_ap", null);
        try {
            while (c.moveToNext()) {
                // station_id is read as text, so callers parse it.
                rv.add(new String[] {c.getString(0), c.getString(1)});
            }
        } finally {
            c.close();
        }
        return rv;
    }

    /**
     * @return id of the station sharing the most access points with those heard now, or null
     */
    public Long getWifiStationId() {
        final Set<String> bssids = currentBssids();
        if (bssids.isEmpty()) {
            return null;
        }
        // One "?" per BSSID, for example "?, ?, ?" for three.
        final StringBuilder in = new StringBuilder();
        for (int i = 0; i < bssids.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        final Cursor c = getReadableDatabase().rawQuery("SELECT station_id, COUNT(*) AS n FROM wifi_ap WHERE bssid IN ("
                + in + ") GROUP BY station_id ORDER BY n DESC, station_id LIMIT 1", bssids.toArray(new String[0]));
        try {
            return c.moveToFirst() ? Long.valueOf(c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * @param stationId - station whose Wi-Fi bindings are removed
     */
    public void deleteWifiStation(final Long stationId) {
        getWritableDatabase().execSQL("DELETE FROM wifi_ap WHERE station_id = ?", new Object[] {stationId});
        app.clearFav();
    }

    /**
     * @return ids of all stations with Wi-Fi bindings
     */
    public List<Long> getWifiStationsIds() {
        return readIds("SELECT DISTINCT station_id FROM wifi_ap");
    }

    private List<Long> readIds(final String sql) {
        final List<Long> rv = new ArrayList<Long>();
        final Cursor c = getReadableDatabase().rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                rv.add(Long.valueOf(c.getLong(0)));
            }
        } finally {
            c.close();
        }
        return rv;
    }

    /**
     * @return BSSIDs of the last Wi-Fi scan and of the connected access point
     */
    private Set<String> currentBssids() {
        final Set<String> rv = new LinkedHashSet<String>();
        // The application context is used for the Wi-Fi service, so no activity is held.
        final WifiManager wm = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return rv;
        }
        final List<ScanResult> scan = wm.getScanResults();
        if (scan != null) {
            for (final ScanResult r : scan) {
                rv.add(r.BSSID);
            }
        }
        final WifiInfo info = wm.getConnectionInfo();
        if (info != null) {
            // The connected access point may be missing from the scan results. The set drops it
            // when it is there twice.
            rv.add(info.getBSSID());
        }
        // getBSSID returns null when no network is connected.
        rv.remove(null);
        // Every device reports this BSSID when the real one is hidden, so binding it would match
        // any station.
        rv.remove(HIDDEN_BSSID);
        return rv;
    }
}
