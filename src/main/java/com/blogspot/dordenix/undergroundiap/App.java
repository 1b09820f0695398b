package com.blogspot.dordenix.undergroundiap;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.blogspot.dordenix.undergroundiap.commons.Prefs;
import com.blogspot.dordenix.undergroundiap.commons.SubwaySearch;
import com.blogspot.dordenix.undergroundiap.compatability.LocaleCpb;
import com.blogspot.dordenix.undergroundiap.enums.AlertedDialog;
import com.blogspot.dordenix.undergroundiap.enums.AppPreference;
import com.blogspot.dordenix.undergroundiap.enums.Tag;
import com.blogspot.dordenix.undergroundiap.exception.VersionTooOldException;
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;
import com.blogspot.dordenix.undergroundiap.jaxb.ClosedWalk;
import com.blogspot.dordenix.undergroundiap.jaxb.CountriesType;
import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;
import com.blogspot.dordenix.undergroundiap.jaxb.FavStation;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.LinkType;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;
import com.blogspot.dordenix.undergroundiap.parsers.SubwayParser;
import com.blogspot.dordenix.undergroundiap.view.RoutePainterWorkArounds;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The application singleton: the loaded city, the route and selection state, favourites, the
 * device readings (GSM, Wi-Fi, GPS), route following, voice and the city's status data.
 */
public class App extends Application {

    /** Chosen trip time in ms. */
    public long curTime;
    /** True when curTime is the departure, false when it is the arrival. */
    public boolean curTimeDeparture = true;
    /** Time stamp of the last intent handled by the map screen. */
    public long lastIntentTimestamp;
    /** Start point already detected from GSM in this map screen's life. */
    public boolean isAutodetectedStartGsmPoint;
    /** Good GSM readings since the last position fix. */
    public int goodSignalCounter;
    /** Bad GSM readings since the last position fix. */
    public int badSignalCounter;
    /** Status data (bad lines and stations) was loaded. */
    public volatile boolean isStatusDataReady;
    /** Los Angeles timetable of the first direction. */
    public List<Date> laTimeTable1;
    /** Los Angeles timetable of the second direction. */
    public List<Date> laTimeTable2;
    /** Los Angeles first direction's name. */
    public String laDirName1;
    /** Los Angeles second direction's name. */
    public String laDirName2;

    /** Catalogue of countries and cities. */
    private volatile CountriesType countries;
    /** Current city's data document. */
    private volatile CountriesType curCity;
    /** Current city. */
    private volatile CityType city;
    /** Current city's stations sorted by name. */
    private volatile List<StationType> stations;
    /** Current city's stations by id. */
    private volatile Map<Long, StationType> idxStations;
    /** Route bend points. */
    private volatile RoutePainterWorkArounds wa = new RoutePainterWorkArounds();
    /** Transfers closed at the checked time. */
    private volatile List<ClosedWalk> closedWalks = new ArrayList<ClosedWalk>();
    /** Map points of the closed transfers. */
    private volatile Set<MapPositionType> closedWalksCoords = new HashSet<MapPositionType>();

    /** Route start. */
    private StationType fromStation;
    /** Route finish. */
    private StationType toStation;
    /** Searched station. */
    private StationType searchStation;
    /** Station whose menu is open. */
    private StationType clickedStation;
    /** Backup of the route start. */
    private StationType bakFromStation;
    /** Backup of the route finish. */
    private StationType bakToStation;
    /** Backup of the searched station. */
    private StationType bakSearchStation;
    /** Built routes, best first. */
    private volatile List<Way> routes;
    /** Route on screen. */
    private volatile Way selectedRoute;
    /** Open dialog. */
    private AlertedDialog alertedDialog = AlertedDialog.NONE;

    /** Stored favourites, bindings and history. */
    private S24Database s24Database;
    /** Favourite stations of the city (cache). */
    private List<StationType> favStations;
    /** Favourite routes of the city (cache). */
    private List<FavRoute> favRoutes;
    /** Stations with GSM bindings (cache). */
    private List<StationType> gsmStations;
    /** Stations with Wi-Fi bindings (cache). */
    private List<StationType> wifiStations;
    /** Dark theme. */
    private boolean dracula;

    /** GSM listener, once started. */
    private PhoneStateListener phoneListener;
    /** Serving cell id, -1 unknown. */
    private volatile int lastCid = -1;
    /** Location area code, -1 unknown. */
    private volatile int lastLac = -1;
    /** Signal in ASU, 99 unknown. */
    private volatile int lastAsu = 99;
    /** GPS listening is on. */
    private boolean listenGps;
    /** Station nearest to the GPS fix. */
    private StationType nearestStation;
    /** Its distance in metres. */
    private Double nearestStationDistance;
    /** Route following is on. */
    private volatile boolean traceRoute;
    /** Start of following, ms. */
    private volatile long traceRouteStartTime;
    /** Expected arrival, ms. */
    private volatile long traceRouteEndTime;
    /** Route being followed. */
    private volatile Way navyRoute;
    /** Wake lock held while following in the background. */
    private PowerManager.WakeLock wakeLock;
    /** Voice engine. */
    private TextToSpeech tts;
    /** Line statuses, null until loaded. */
    private volatile Map<LineType, String> badLines;
    /** Station warnings, null until loaded. */
    private volatile Map<StationType, String> badStations;

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        final String theme = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(AppPreference.SET_UI_THEME.getValue(), "white");
        // The dark theme is the second entry of R.array.uiThemeValues. Any other stored value
        // gives the light theme.
        dracula = theme.equals(getResources().getStringArray(R.array.uiThemeValues)[1]);
        s24Database = new S24Database(this);
    }

    /**
     * @param ctx - any context
     * @return the version name of this app
     */
    public static String getAppVersion(final Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Reads the catalogue (once, until clearApp) and the selected city's data from its package,
     * replacing the previous city's data. With no city selected only the catalogue is loaded.
     * @throws PackageManager.NameNotFoundException when the city's package is not installed
     * @throws VersionTooOldException when the data has an element this version does not know
     */
    public void reInitCountries() throws PackageManager.NameNotFoundException, VersionTooOldException {
        // Cleared first, so when the package lookup or parsing below throws, the app is left with
        // no city rather than a mix of old and new data.
        clearCity();
        if (countries == null) {
            // The catalogue needs no bend points, hence the null collector. It is parsed once and
            // kept until clearApp drops it.
            countries = parse(getResources(), R.xml.countries, Tag.SUBWAY, null);
        }
        final Long cityId = getSelectCityId();
        // An id of 0, or one missing from the catalogue, finds no city, and the city fields then
        // stay null.
        final CityType sel = SubwaySearch.findCityById(cityId, countries);
        if (sel == null) {
            return;
        }
        final String pkg = sel.getSubway().getExtMapPackage();
        // Throws NameNotFoundException when the data package is not installed. The state cleared
        // above stays cleared.
        final Resources res = getPackageManager().getResourcesForApplication(pkg);
        final RoutePainterWorkArounds newWa = new RoutePainterWorkArounds();
        // The root tag the parser expects depends on the city: LocaleCpb.isNewParser picks
        // SUBWAY_24 over SUBWAY. Bend points go into a fresh collector, not the live one.
        final CountriesType data = parse(res, res.getIdentifier(sel.getSubway().getExtMapData(), "xml", pkg),
                LocaleCpb.isNewParser(cityId.longValue()) ? Tag.SUBWAY_24 : Tag.SUBWAY, newWa);
        // The city document holds one country with one city, and only the first of each is read.
        final CityType newCity = data.getCountry().get(0).getCity().get(0);
        final List<StationType> all = new ArrayList<StationType>();
        final Map<Long, StationType> idx = new HashMap<Long, StationType>();
        for (LineType line : newCity.getSubway().getLine()) {
            for (StationType st : line.getStation()) {
                all.add(st);
                // A station id present on more than one line keeps the last such station in the
                // index, while the sorted list holds every copy.
                idx.put(st.getId().getId(), st);
            }
        }
        // Sorted by toString with String.compareTo, which is case-sensitive and not locale-aware.
        Collections.sort(all, new Comparator<StationType>() {
            public int compare(final StationType a, final StationType b) {
                return a.toString().compareTo(b.toString());
            }
        });
        // Published only once fully built. curCity is written last, so a thread that reads it
        // non-null through its volatile field also sees the other fields set; keep it last.
        wa = newWa;
        idxStations = idx;
        stations = all;
        city = newCity;
        curCity = data;
    }

    /** Parses an xml resource; malformed shipped data is a bug. */
    private static CountriesType parse(final Resources res, final int id, final Tag subwayTag,
            final RoutePainterWorkArounds wa) throws VersionTooOldException {
        final XmlResourceParser xml = res.getXml(id);
        try {
            return SubwayParser.parse(xml, subwayTag, wa);
        } catch (XmlPullParserException e) {
            // Shipped xml that fails to parse is a programming error, so it becomes unchecked.
            // VersionTooOldException passes through to the caller.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // The resource parser is closed on every path, including both failures.
            xml.close();
        }
    }

    /** Drops the loaded city's data, its status and the cached favourites and bindings. */
    private void clearCity() {
        curCity = null;
        city = null;
        stations = null;
        idxStations = null;
        // A fresh empty collector rather than null, so getWa never returns null.
        wa = new RoutePainterWorkArounds();
        // Empty rather than null, so callers of getClosedWalks and getCachedClosedWalksCoords need
        // no null check.
        closedWalks = new ArrayList<ClosedWalk>();
        closedWalksCoords = new HashSet<MapPositionType>();
        badLines = null;
        badStations = null;
        // Status maps are dropped together with the flag, so status data reads as not ready until
        // it is loaded for the new city.
        isStatusDataReady = false;
        // Cached favourites and bindings hold the old city's station objects, so they are rebuilt
        // on the next read.
        clearFav();
    }

    /**
     * Clears every in-memory state before a fresh load.
     */
    public void clearApp() {
        // Dropping the catalogue makes the next reInitCountries parse it again.
        countries = null;
        clearCity();
        fromStation = null;
        toStation = null;
        searchStation = null;
        clickedStation = null;
        bakFromStation = null;
        bakToStation = null;
        bakSearchStation = null;
        routes = null;
        selectedRoute = null;
        alertedDialog = AlertedDialog.NONE;
        nearestStation = null;
        nearestStationDistance = null;
    }

    /** @return the catalogue, null until loaded */
    public CountriesType getCountries() {
        return countries;
    }

    /** @return the current city's data document (one country, one city), null when none */
    public CountriesType getCurCity() {
        return curCity;
    }

    /** @return the current city, null when none */
    public CityType getCity() {
        return city;
    }

    /** @return the selected city id, 0 when none */
    public Long getSelectCityId() {
        // The preference holds the id as text. A value that is not a number throws
        // NumberFormatException.
        return Long.valueOf(prefs().getString(AppPreference.SET_SEL_CITY.getValue(), "0"));
    }

    /** @param id - the selected city id, 0 for none */
    public void setSelectCityId(final Long id) {
        // commit writes to storage before returning, unlike apply.
        prefs().edit().putString(AppPreference.SET_SEL_CITY.getValue(), id.toString()).commit();
    }

    /** @return the selected country id, 0 when none */
    public Long getSelectCountryId() {
        return Long.valueOf(prefs().getString(AppPreference.SET_SEL_COUNTRY.getValue(), "0"));
    }

    /** @param id - the selected country id, 0 for none */
    public void setSelectCountryId(final Long id) {
        prefs().edit().putString(AppPreference.SET_SEL_COUNTRY.getValue(), id.toString()).commit();
    }

    /** @return the default preferences */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** @return the current city's stations sorted by name, null until loaded */
    public List<StationType> getStations() {
        return stations;
    }

    /**
     * @param id - station id
     * @return the current city's station, or null
     */
    public StationType getIdxStationById(final Long id) {
        // Read once into a local, because clearCity may set the field to null between the check
        // and the lookup.
        final Map<Long, StationType> idx = idxStations;
        return idx == null || id == null ? null : idx.get(id);
    }

    /** @return route bend points of the current city */
    public RoutePainterWorkArounds getWa() {
        return wa;
    }

    /** @return map points of the transfers closed at the checked time */
    public Set<MapPositionType> getCachedClosedWalksCoords() {
        return closedWalksCoords;
    }

    /** @return the transfers closed at the checked time, sorted by name */
    public List<ClosedWalk> getClosedWalks() {
        return closedWalks;
    }

    /**
     * Marks the transfers closed at a time by their opening windows.
     * @param station - the station whose transfers to check, null for all
     * @param time - the time, null for now
     */
    public void updateTransitionTime(final StationType station, final Date time) {
        // A local copy, for the same reason as in getIdxStationById. With no city loaded, nothing
        // changes.
        final List<StationType> all = stations;
        if (all == null) {
            return;
        }
        final Calendar cal = Calendar.getInstance();
        // A null time checks against the current moment.
        if (time != null) {
            cal.setTime(time);
        }
        final List<ClosedWalk> walks = new ArrayList<ClosedWalk>();
        final Set<MapPositionType> coords = new HashSet<MapPositionType>();
        final Set<String> pairs = new HashSet<String>();
        for (StationType st : all) {
            for (LinkType link : st.getTransitionToStation()) {
                // Only links of the given station get a new closed flag. Links of other stations
                // keep their earlier flag, yet are still collected below.
                if (station == null || station.equals(st)) {
                    link.setClosed(!link.isOpenAt(cal));
                }
                // A link to a station missing from the index is never listed as closed.
                final StationType to = getIdxStationById(link.getLinkedTo().getId());
                // The key is the smaller id, a colon and the larger id, so a transfer listed from
                // both ends is added once: links 34 to 12 and 12 to 34 both give "12:34".
                if (link.isClosed() && to != null && pairs.add(Math.min(st.getId().getId(), to.getId().getId())
                        + ":" + Math.max(st.getId().getId(), to.getId().getId()))) {
                    walks.add(new ClosedWalk(st, to));
                    final MapPositionType p = new MapPositionType();
                    // The marker sits midway between the two stations, rounded down by integer
                    // division: x 100 and 205 give 152.
                    p.setX((st.getMap().getX() + to.getMap().getX()) / 2L);
                    p.setY((st.getMap().getY() + to.getMap().getY()) / 2L);
                    coords.add(p);
                }
            }
        }
        Collections.sort(walks, new Comparator<ClosedWalk>() {
            public int compare(final ClosedWalk a, final ClosedWalk b) {
                return a.getFavName().compareTo(b.getFavName());
            }
        });
        // New collections replace the old ones, so a list handed out earlier is never changed
        // under its reader.
        closedWalks = walks;
        closedWalksCoords = coords;
    }

    /** @return route start */
    public StationType getFromStation() {
        return fromStation;
    }

    /** @param st - route start */
    public void setFromStation(final StationType st) {
        fromStation = st;
    }

    /** @return route finish */
    public StationType getToStation() {
        return toStation;
    }

    /** @param st - route finish */
    public void setToStation(final StationType st) {
        toStation = st;
    }

    /** @return searched station */
    public StationType getSearchStation() {
        return searchStation;
    }

    /** @param st - searched station */
    public void setSearchStation(final StationType st) {
        searchStation = st;
    }

    /** @return station whose menu is open */
    public StationType getClickedStation() {
        return clickedStation;
    }

    /** @param st - station whose menu is open */
    public void setClickedStation(final StationType st) {
        clickedStation = st;
    }

    /** @return backup of the route start */
    public StationType getBakFromStation() {
        return bakFromStation;
    }

    /** @param st - backup of the route start */
    public void setBakFromStation(final StationType st) {
        bakFromStation = st;
    }

    /** @return backup of the route finish */
    public StationType getBakToStation() {
        return bakToStation;
    }

    /** @param st - backup of the route finish */
    public void setBakToStation(final StationType st) {
        bakToStation = st;
    }

    /** @return backup of the searched station */
    public StationType getBakSearchStation() {
        return bakSearchStation;
    }

    /** @param st - backup of the searched station */
    public void setBakSearchStation(final StationType st) {
        bakSearchStation = st;
    }

    /** @return built routes, best first */
    public List<Way> getRoutes() {
        return routes;
    }

    /** @param list - built routes, best first; the first becomes the selected route */
    public void setRoutes(final List<Way> list) {
        routes = list;
        // A null or empty list also clears the selected route.
        selectedRoute = list == null || list.isEmpty() ? null : list.get(0);
    }

    /** @return route on screen (its head node) */
    public Way getSelectedRoute() {
        return selectedRoute;
    }

    /** @param route - route on screen */
    public void setSelectedRoute(final Way route) {
        selectedRoute = route;
    }

    /** @return open dialog, NONE when none */
    public AlertedDialog getAlertedDialog() {
        return alertedDialog;
    }

    /** @param dlg - open dialog */
    public void setAlertedDialog(final AlertedDialog dlg) {
        // Null is stored as NONE, so getAlertedDialog never returns null.
        alertedDialog = dlg == null ? AlertedDialog.NONE : dlg;
    }

    /** @return the database */
    public S24Database getS24Database() {
        return s24Database;
    }

    /** @return favourite stations of the city (its own station objects with favName), sorted */
    public List<StationType> getFavStations() {
        List<StationType> favs = favStations;
        // Null while no city is loaded, and nothing is cached then.
        if (favs == null && stations != null) {
            for (StationType st : stations) {
                // Every station's favName is reset first, so a station dropped from favourites
                // loses its name.
                st.setFavName(null);
            }
            favs = new ArrayList<StationType>();
            for (FavStation fav : s24Database.getFavStationsList()) {
                final StationType st = getIdxStationById(fav.getStationId());
                // Favourites whose station is not in the loaded city are skipped.
                if (st != null) {
                    st.setFavName(fav.getFavName());
                    favs.add(st);
                }
            }
            Collections.sort(favs, new Comparator<StationType>() {
                public int compare(final StationType a, final StationType b) {
                    return a.getFavName().compareTo(b.getFavName());
                }
            });
            // Kept until clearFav. The station objects carry favName as a side effect of this
            // read.
            favStations = favs;
        }
        return favs;
    }

    /** @return favourite routes of the city, sorted by name */
    public List<FavRoute> getFavRoutes() {
        List<FavRoute> favs = favRoutes;
        if (favs == null && stations != null) {
            favs = new ArrayList<FavRoute>();
            for (FavRoute fav : s24Database.getFavRoutesList()) {
                // Only routes with both ends in the loaded city are kept.
                if (getIdxStationById(fav.getStationAId()) != null && getIdxStationById(fav.getStationBId()) != null) {
                    favs.add(fav);
                }
            }
            Collections.sort(favs, new Comparator<FavRoute>() {
                public int compare(final FavRoute a, final FavRoute b) {
                    return a.getFavName().compareTo(b.getFavName());
                }
            });
            favRoutes = favs;
        }
        return favs;
    }

    /**
     * Drops the cached favourites and bindings so that they are read again.
     */
    public void clearFav() {
        favStations = null;
        favRoutes = null;
        gsmStations = null;
        wifiStations = null;
    }

    /** @return true for the dark theme */
    public boolean isDracula() {
        return dracula;
    }

    /** @param b - dark theme */
    public void setDracula(final boolean b) {
        dracula = b;
    }

    /**
     * Starts following the serving cell and its signal, and a Wi-Fi scan.
     */
    public void startGsmListener() {
        // Started once; the listener is not unregistered here, so later calls do nothing.
        if (phoneListener != null) {
            return;
        }
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(final CellLocation location) {
                // Only GSM cells update cid and lac. Other cell types leave the last known values.
                if (location instanceof GsmCellLocation) {
                    lastCid = ((GsmCellLocation) location).getCid();
                    lastLac = ((GsmCellLocation) location).getLac();
                }
            }

            @Override
            public void onSignalStrengthsChanged(final SignalStrength signal) {
                // GSM ASU runs 0 to 31, with 99 for unknown.
                lastAsu = signal.getGsmSignalStrength();
                // Each reading adds to exactly one of the two counters.
                if (isLastGsmOkForSave()) {
                    goodSignalCounter++;
                } else {
                    badSignalCounter++;
                }
            }
        };
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
                PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        final WifiManager wifi = wifi();
        if (wifi != null && wifi.isWifiEnabled()) {
            // Scan results arrive later, so getWifiState reports 1 until they are in.
            wifi.startScan();
        }
    }

    /** @return serving cell id, -1 unknown */
    public int getLastCid() {
        return lastCid;
    }

    /** @return location area code, -1 unknown */
    public int getLastLac() {
        return lastLac;
    }

    /** @return signal in ASU, 99 unknown */
    public int getLastAsu() {
        return lastAsu;
    }

    /** @return true when the cell is known and its signal is not bad */
    public boolean isLastGsmOkForSave() {
        // 99 would pass the >= 6 test, so unknown needs its own check. ASU 5 counts as bad, 6 as
        // good.
        return lastCid != -1 && lastLac != -1 && lastAsu != 99 && lastAsu >= 6;
    }

    /** @return the Wi-Fi manager or null */
    private WifiManager wifi() {
        return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** @return -1 error, 0 off (or a city without Wi-Fi navigation), 1 on without a scan, 2 working */
    public int getWifiState() {
        final WifiManager wifi = wifi();
        // With a loaded city that has no Wi-Fi navigation, the answer is 0 whatever the device
        // state. With no city, only the device decides.
        if (city != null && !LocaleCpb.hasWiFiNav(this)) {
            return 0;
        } else if (wifi == null) {
            return -1;
        } else if (!wifi.isWifiEnabled()) {
            return 0;
        }
        final List<ScanResult> scan = wifi.getScanResults();
        // Null or empty results count as enabled without a scan.
        return scan == null || scan.isEmpty() ? 1 : 2;
    }

    /** @return stations of the city with GSM bindings */
    public List<StationType> getGsmStations() {
        if (gsmStations == null) {
            // Ids without a station in the loaded city are dropped, and the list is cached until
            // clearFav.
            gsmStations = toStations(s24Database.getGsmStationsIds());
        }
        return gsmStations;
    }

    /** @return stations of the city with Wi-Fi bindings */
    public List<StationType> getWifiStations() {
        if (wifiStations == null) {
            wifiStations = toStations(s24Database.getWifiStationsIds());
        }
        return wifiStations;
    }

    /** @return the city's stations of those ids */
    private List<StationType> toStations(final Iterable<Long> ids) {
        final List<StationType> list = new ArrayList<StationType>();
        for (Long id : ids) {
            final StationType st = getIdxStationById(id);
            if (st != null) {
                list.add(st);
            }
        }
        return list;
    }

    /** @return true when GPS listening is on */
    public boolean isListenGps() {
        return listenGps;
    }

    /** @param b - GPS listening is on */
    public void setListenGps(final boolean b) {
        listenGps = b;
    }

    /** @return station nearest to the GPS fix */
    public StationType getNearestStation() {
        return nearestStation;
    }

    /** @param st - station nearest to the GPS fix */
    public void setNearestStation(final StationType st) {
        nearestStation = st;
    }

    /** @return distance to the nearest station in metres */
    public Double getNearestStationDistance() {
        return nearestStationDistance;
    }

    /** @param d - distance to the nearest station in metres */
    public void setNearestStationDistance(final Double d) {
        nearestStationDistance = d;
    }

    /** @return true while a route is followed */
    public boolean isTraceRoute() {
        return traceRoute;
    }

    /** @param b - a route is followed; false also releases the wake lock */
    public void setTraceRoute(final boolean b) {
        traceRoute = b;
        // Reference counting is off, so one release undoes any number of lockPower calls.
        if (!b && wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /** @return start of following, ms */
    public long getTraceRouteStartTime() {
        return traceRouteStartTime;
    }

    /** @param t - start of following, ms */
    public void setTraceRouteStartTime(final long t) {
        traceRouteStartTime = t;
    }

    /** @return expected arrival, ms */
    public long getTraceRouteEndTime() {
        return traceRouteEndTime;
    }

    /** @param t - expected arrival, ms */
    public void setTraceRouteEndTime(final long t) {
        traceRouteEndTime = t;
    }

    /** @return route being followed */
    public Way getNavyRoute() {
        return navyRoute;
    }

    /** @param route - route being followed */
    public void setNavyRoute(final Way route) {
        navyRoute = route;
    }

    /**
     * Pins the followed position to a station of the route at a time, moving the start and end.
     * @param stationId - station reached
     * @param timeMs - when it was reached
     * @param force - also when that moves the position back along the route
     * @return true when the station is on the followed route
     */
    public boolean fixNavyPositionToStation(final long stationId, final long timeMs, final boolean force) {
        // Walked from the head node. With nothing followed, the loop is skipped and false is
        // returned.
        for (Way w = navyRoute == null ? null : navyRoute.getFirst(); w != null; w = w.getNext()) {
            if (w.getStation().getId().getId().longValue() == stationId) {
                // Start is when the route would have begun, given this station was reached at
                // timeMs: reached at 600000 ms with 240 s to it gives 360000, and a 900 s route
                // then ends at 1260000.
                final long start = timeMs - 1000L * w.getRouteTimeSecsToCurrent().longValue();
                // Without force the start only moves earlier, so the position can only move
                // forward along the route.
                if (force || start < traceRouteStartTime) {
                    traceRouteStartTime = start;
                    traceRouteEndTime = start + 1000L * w.getRouteTimeSecs().longValue();
                }
                // True for any station on the route, whether or not the times moved.
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the CPU running while a route is followed in the background; released when following
     * ends (setTraceRoute(false)).
     */
    public void lockPower() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "undergroundiap:trace");
            // Not reference counted: repeated acquires need one release, done in
            // setTraceRoute(false).
            wakeLock.setReferenceCounted(false);
        }
        // Acquired without a timeout, so it stays held until following ends.
        wakeLock.acquire();
    }

    /**
     * Starts the voice engine once.
     */
    public void startVoiceEngine() {
        if (tts == null) {
            // Created once and kept for the app's life.
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(final int status) {
                    // speaking needs no further set-up; a failed engine just stays silent
                }
            });
        }
    }

    /**
     * @param resId - string resource
     * @return the text to speak
     */
    public String getSpeakText(final int resId) {
        return getString(resId);
    }

    /**
     * Speaks the text when voice route tracking is switched on.
     * @param text - what to say
     */
    @SuppressWarnings("deprecation")
    public void sayByVoice(final String text) {
        if (tts != null && Prefs.readBoolean(AppPreference.SET_VOICE_ROUTE_TRACKING, this)) {
            // QUEUE_ADD plays after any speech in progress instead of cutting it off. The
            // three-argument form is deprecated, hence the annotation.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /** @return line statuses, null until loaded */
    public Map<LineType, String> getBadLines() {
        return badLines;
    }

    /** @param m - line statuses */
    public void setBadLines(final Map<LineType, String> m) {
        badLines = m;
    }

    /** @return station warnings, null until loaded */
    public Map<StationType, String> getBadStations() {
        return badStations;
    }

    /** @param m - station warnings */
    public void setBadStations(final Map<StationType, String> m) {
        badStations = m;
    }
}
