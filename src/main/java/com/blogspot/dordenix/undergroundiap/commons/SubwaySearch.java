package com.blogspot.dordenix.undergroundiap.commons;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountriesType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountryType;
import com.blogspot.dordenix.undergroundiap.jaxb.GpsPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.LinkType;
import com.blogspot.dordenix.undergroundiap.jaxb.MapObjects;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.TransitType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Look-ups over the loaded city data: stations, lines and cities by id, stations and map objects
 * near a tap or a GPS position, line interchanges, address geocoding, and the genuine-install
 * check that gates the full route features.
 */
public final class SubwaySearch {

    /**
     * Radius around a tap, in density-independent pixels, within which stations and map objects
     * count as tapped.
     */
    private static final float TAP_RADIUS_DP = 25f;

    /**
     * How many stations findFiveNearestStationsAndDistances returns at most.
     */
    private static final int NEAREST_COUNT = 5;

    /**
     * Static helpers only; never instantiated.
     */
    private SubwaySearch() {
    }

    /**
     * The station with the given id, or null when the id, the list or a match is missing.
     */
    public static StationType findStationById(final Long id, final List<StationType> stations) {
        if (id == null || stations == null) {
            return null;
        }
        for (final StationType st : stations) {
            // Station ids are wrapped. Stations without an id are skipped. Long.equals compares by
            // value, so boxed ids from different sources still match.
            if (st.getId() != null && id.equals(st.getId().getId())) {
                return st;
            }
        }
        return null;
    }

    /**
     * The city with the given id from any country of the catalogue, or null.
     */
    public static CityType findCityById(final Long cityId, final CountriesType countries) {
        if (cityId == null || countries == null) {
            return null;
        }
        for (final CountryType country : countries.getCountry()) {
            for (final CityType city : country.getCity()) {
                // Every city is expected to carry an id.
                if (cityId.equals(city.getId().getId())) {
                    return city;
                }
            }
        }
        return null;
    }

    /**
     * The line of the loaded city (the only city of curCity) that holds a station with the
     * station's id, or null.
     */
    public static LineType findLineOfStation(final StationType st, final CountriesType curCity) {
        if (st == null || st.getId() == null || curCity == null) {
            return null;
        }
        // curCity holds exactly one country with one city; empty lists there throw rather than
        // return null.
        for (final LineType line : curCity.getCountry().get(0).getCity().get(0).getSubway().getLine()) {
            if (findStationByIdAtLine(st.getId().getId(), line) != null) {
                return line;
            }
        }
        return null;
    }

    /**
     * The station of the line with the given id, or null.
     */
    public static StationType findStationByIdAtLine(final Long id, final LineType line) {
        if (line == null) {
            return null;
        }
        return findStationById(id, line.getStation());
    }

    /**
     * The station nearest to the location, as a one-entry map from its distance in metres to
     * the station; empty when no station has a GPS position.
     */
    public static Map<Double, StationType> findNearestStationAndDistance(final Location loc,
            final List<StationType> stations) {
        final SortedMap<Double, StationType> all = stationsByDistance(loc, stations);
        final Map<Double, StationType> rv = new TreeMap<Double, StationType>();
        if (!all.isEmpty()) {
            // Only the nearest entry is kept.
            rv.put(all.firstKey(), all.get(all.firstKey()));
        }
        return rv;
    }

    /**
     * Up to five stations nearest to the location, keyed and sorted by distance in metres.
     */
    public static SortedMap<Double, StationType> findFiveNearestStationsAndDistances(final Location loc,
            final List<StationType> stations) {
        final SortedMap<Double, StationType> rv = stationsByDistance(loc, stations);
        // Entries are dropped from the far end until at most five remain.
        while (rv.size() > NEAREST_COUNT) {
            rv.remove(rv.lastKey());
        }
        return rv;
    }

    /**
     * Every station with a GPS position keyed by its distance in metres from the location.
     */
    private static SortedMap<Double, StationType> stationsByDistance(final Location loc,
            final List<StationType> stations) {
        final SortedMap<Double, StationType> rv = new TreeMap<Double, StationType>();
        if (loc == null || stations == null) {
            return rv;
        }
        // One result array is reused for every station; distanceBetween writes the distance in
        // metres into res[0].
        final float[] res = new float[1];
        for (final StationType st : stations) {
            final GpsPositionType gps = st.getGps();
            if (gps == null || gps.getLatitude() == null || gps.getLongitude() == null) {
                continue;
            }
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                    gps.getLatitude().getLatitude(), gps.getLongitude().getLongitude(), res);
            final Double dist = Double.valueOf(res[0]);
            // Distance is the key, so a station at exactly the same distance as an earlier one is
            // left out and the first one stays.
            if (!rv.containsKey(dist)) {
                rv.put(dist, st);
            }
        }
        return rv;
    }

    /**
     * Stations of the loaded city within the tap radius of the tap at view point (x, y), nearest
     * first. A map point (mx, my) is shown at (viewX + mx * zoom, viewY + my * zoom). Never null.
     */
    public static List<StationType> findNearestClickedStations(final float x, final float y, final float zoom,
            final float viewX, final float viewY, final App app, final float density) {
        final List<StationType> rv = new ArrayList<StationType>();
        if (app == null || app.getStations() == null) {
            return rv;
        }
        final Map<StationType, Float> dists = new HashMap<StationType, Float>();
        for (final StationType st : app.getStations()) {
            final MapPositionType map = st.getMap();
            if (map == null || map.getX() == null || map.getY() == null) {
                continue;
            }
            final float dist = getDist(x, y, zoom, viewX, viewY, map.getX().longValue(), map.getY().longValue());
            // The radius scales with screen density. Example: density 2.0 gives 50 view pixels.
            if (dist <= TAP_RADIUS_DP * density) {
                rv.add(st);
                dists.put(st, Float.valueOf(dist));
            }
        }
        // The comparator reads distances that were put into the map together with each list entry,
        // so every compared item has one.
        Collections.sort(rv, new Comparator<StationType>() {
            public int compare(final StationType a, final StationType b) {
                return dists.get(a).compareTo(dists.get(b));
            }
        });
        return rv;
    }

    /**
     * Map objects of the city within the tap radius of the tap at view point (x, y), nearest
     * first, projected as in findNearestClickedStations. Never null.
     */
    public static List<MapObjects> findNearestClickedMapObjs(final float x, final float y, final float zoom,
            final float viewX, final float viewY, final CityType city, final float density) {
        final List<MapObjects> rv = new ArrayList<MapObjects>();
        if (city == null || city.getMapObjects() == null) {
            return rv;
        }
        final Map<MapObjects, Float> dists = new HashMap<MapObjects, Float>();
        for (final MapObjects mo : city.getMapObjects()) {
            if (mo.getX() == null || mo.getY() == null) {
                continue;
            }
            // Map objects use the same projection and radius as stations.
            final float dist = getDist(x, y, zoom, viewX, viewY, mo.getX().longValue(), mo.getY().longValue());
            if (dist <= TAP_RADIUS_DP * density) {
                rv.add(mo);
                dists.put(mo, Float.valueOf(dist));
            }
        }
        Collections.sort(rv, new Comparator<MapObjects>() {
            public int compare(final MapObjects a, final MapObjects b) {
                return dists.get(a).compareTo(dists.get(b));
            }
        });
        return rv;
    }

    /**
     * Distance in view pixels between the view point (x, y) and the map point (mapX, mapY) shown
     * at (viewX + mapX * zoom, viewY + mapY * zoom).
     */
    public static float getDist(final float x, final float y, final float zoom, final float viewX,
            final float viewY, final long mapX, final long mapY) {
        // Example: viewX 10, mapX 100 and zoom 1.5 place the point at 160.
        final float dx = viewX + mapX * zoom - x;
        final float dy = viewY + mapY * zoom - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * True when one line has a direct interchange with the other: a walking transition from a
     * station of one to a station of the other (a station's line id is its id / 100), or a best
     * car position given for a transfer to the other.
     */
    public static boolean isIntersect(final LineType a, final LineType b) {
        if (a == null || b == null || a.getId() == null || b.getId() == null) {
            return false;
        }
        // Both directions are checked because a transition may be listed on only one of the two
        // lines.
        return interchangeLines(a).contains(b.getId().getId())
                || interchangeLines(b).contains(a.getId().getId());
    }

    /**
     * Ids of the lines, other than a and b, that have a direct interchange with both, so that a
     * trip from a to b can change twice through them. Never null.
     */
    public static List<Long> getTransitsLinesIds(final LineType a, final LineType b) {
        final List<Long> rv = new ArrayList<Long>();
        if (a == null || b == null || a.getId() == null || b.getId() == null) {
            return rv;
        }
        final Set<Long> fromB = interchangeLines(b);
        for (final Long lineId : interchangeLines(a)) {
            // The ids of a and b are excluded here as well, because a transit entry may name
            // either end line.
            if (fromB.contains(lineId) && !lineId.equals(a.getId().getId())
                    && !lineId.equals(b.getId().getId())) {
                rv.add(lineId);
            }
        }
        return rv;
    }

    /**
     * Ids of the lines reached from the line's stations by walking transitions or named in their
     * transfer car positions.
     */
    private static Set<Long> interchangeLines(final LineType line) {
        final Set<Long> rv = new LinkedHashSet<Long>();
        if (line.getStation() == null) {
            return rv;
        }
        for (final StationType st : line.getStation()) {
            if (st.getTransitionToStation() != null) {
                for (final LinkType link : st.getTransitionToStation()) {
                    if (link.getLinkedTo() != null && link.getLinkedTo().getId() != null) {
                        rv.add(Long.valueOf(link.getLinkedTo().getId().longValue() / 100));
                    }
                }
            }
            if (st.getTransit() != null) {
                for (final TransitType tt : st.getTransit()) {
                    if (tt.getToLine() != null) {
                        rv.add(tt.getToLine());
                    }
                }
            }
        }
        // Precondition: the line has an id. Removing it keeps a line from counting as its own
        // interchange.
        rv.remove(line.getId().getId());
        return rv;
    }

    /**
     * The position the geocoder finds for the address, or null when it finds none.
     *
     * @throws IOException when the geocoder service fails, for example without network
     */
    public static Location getLocationFromAddress(final String address, final Context ctx, final Locale locale)
            throws IOException {
        // Only the first result is asked for. The call is synchronous and may go over the network,
        // so it can block the calling thread.
        final List<Address> found = new Geocoder(ctx, locale).getFromLocationName(address, 1);
        if (found == null || found.isEmpty()) {
            return null;
        }
        // The provider name is only a label on the returned location.
        final Location rv = new Location("geocoder");
        rv.setLatitude(found.get(0).getLatitude());
        rv.setLongitude(found.get(0).getLongitude());
        return rv;
    }

    /**
     * The genuine-install check of {@link FileDialog#checkFileNameCorrect}: true only when the
     * running package is the app's own. A copy repackaged under another name fails it.
     */
    public static boolean isMayRouteBuild(final Activity ctx) {
        // A null activity fails the check.
        return ctx != null && FileDialog.checkFileNameCorrect(ctx);
    }
}
