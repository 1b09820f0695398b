package com.blogspot.dordenix.undergroundiap.parsers;

import com.blogspot.dordenix.undergroundiap.enums.Attr;
import com.blogspot.dordenix.undergroundiap.enums.Tag;
import com.blogspot.dordenix.undergroundiap.exception.VersionTooOldException;
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountriesType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountryType;
import com.blogspot.dordenix.undergroundiap.jaxb.GpsPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.IdType;
import com.blogspot.dordenix.undergroundiap.jaxb.LatitudeType;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.LinkType;
import com.blogspot.dordenix.undergroundiap.jaxb.LongitudeType;
import com.blogspot.dordenix.undergroundiap.jaxb.MapObjects;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.NameType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.SubwayType;
import com.blogspot.dordenix.undergroundiap.jaxb.TransitType;
import com.blogspot.dordenix.undergroundiap.view.RoutePainterWorkArounds;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads a countries document (the catalogue or one city's data) into the jaxb model.
 * Every element goes through Tag.fromValue, so an element this version does not know raises
 * VersionTooOldException; attributes are read by their Attr names, unknown ones are ignored.
 * Beyond the plain countries format: the subway element of the form not asked for (subway or
 * subway_24) is skipped with all its children; positions of exit/transit may list several cars
 * ("2 3"); several transit elements to one line merge; startHour/endHour (0..24, the end may pass
 * midnight) and days (ISO digits, 1 Monday .. 7 Sunday, e.g. "12345") give the hours a transfer is
 * open, and it is closed outside them; hi-res-koef and trainSpeedMs sit on the subway element, and
 * hi-res-koef scales every x/y read after it.
 */
public final class SubwayParser {

    /** Static helpers only. */
    private SubwayParser() {
    }

    /**
     * Parses a whole document.
     * @param xpp - parser positioned before the root element
     * @param subwayTag - the subway form to read (Tag.SUBWAY or Tag.SUBWAY_24); the other is skipped
     * @param wa - receives the was/wa bend points, may be null
     * @return the document's countries
     * @throws XmlPullParserException on malformed xml
     * @throws IOException on read failure
     * @throws VersionTooOldException on an element this version does not know
     */
    public static CountriesType parse(final XmlPullParser xpp, final Tag subwayTag, final RoutePainterWorkArounds wa)
            throws XmlPullParserException, IOException, VersionTooOldException {
        final CountriesType countries = new CountriesType();
        CountryType country = null;
        CityType city = null;
        SubwayType subway = null;
        LineType line = null;
        StationType station = null;
        MapObjects mapObj = null;
        // Positions before any hi-res subway stay unscaled; each subway read sets the scale for
        // everything after it.
        float koef = 1f;
        // Depth of the skipped subway element, 0 when not skipping; any element sits at depth 1 or
        // more.
        int skipDepth = 0;
        for (int ev = xpp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xpp.next()) {
            // Checked before the start-tag filter, which would drop the end tag. An end tag has
            // its start tag's depth, so a subway at depth 4 stops skipping at its own end, not at
            // a child's.
            if (ev == XmlPullParser.END_TAG && skipDepth == xpp.getDepth()) {
                skipDepth = 0;
            }
            if (ev != XmlPullParser.START_TAG) {
                continue;
            }
            // Resolved before the skip check, so an unknown element inside a skipped subway still
            // raises VersionTooOldException.
            final Tag tag = Tag.fromValue(xpp.getName());
            if (skipDepth > 0) {
                continue;
            }
            // Each case attaches to the latest parent of its kind; a child with no parent read
            // before it throws NullPointerException.
            switch (tag) {
            case COUNTRY:
                country = new CountryType();
                country.setId(id(xpp, Attr.ID));
                country.setName(name(xpp));
                country.setIcon(str(xpp, Attr.ICON));
                countries.getCountry().add(country);
                break;
            case CITY:
                city = new CityType();
                city.setId(id(xpp, Attr.ID));
                city.setName(name(xpp));
                country.getCity().add(city);
                break;
            case SUBWAY:
            case SUBWAY_24:
                // Its children are skipped too, so none of them attach to it or to an earlier
                // subway.
                if (tag != subwayTag) {
                    skipDepth = xpp.getDepth();
                    break;
                }
                subway = new SubwayType();
                subway.setExtMapPackage(str(xpp, Attr.EXT_PACKAGE_NAME));
                subway.setExtMapPic(str(xpp, Attr.EXT_MAP_PIC));
                subway.setExtMapData(str(xpp, Attr.EXT_MAP_DATA));
                subway.setPoiHint(str(xpp, Attr.POI_HINT));
                subway.setHiResKoef(flt(xpp, Attr.HI_RES_KOEF));
                subway.setTrainSpeedMs(flt(xpp, Attr.TRAIN_SPEED_MS));
                koef = subway.isHiResMap() ? subway.getHiResKoef().floatValue() : 1f;
                city.setSubway(subway);
                break;
            case LINE:
                line = new LineType();
                line.setId(id(xpp, Attr.ID));
                line.setName(name(xpp));
                line.setIcon(str(xpp, Attr.ICON));
                subway.getLine().add(line);
                break;
            case STATION:
                station = new StationType();
                station.setId(id(xpp, Attr.ID));
                station.setName(name(xpp));
                station.setIcon(str(xpp, Attr.ICON));
                station.setSchedulesUrl(str(xpp, Attr.SCHEDULES_URI));
                line.getStation().add(station);
                break;
            case GPS:
                final GpsPositionType gps = new GpsPositionType();
                gps.setLatitude(new LatitudeType());
                gps.getLatitude().setLatitude(flt(xpp, Attr.LATITUDE));
                gps.setLongitude(new LongitudeType());
                gps.getLongitude().setLongitude(flt(xpp, Attr.LONGITUDE));
                station.setGps(gps);
                break;
            case MAP:
                // point needs both x and y; a missing one throws NullPointerException. The same
                // holds for map objects and wa.
                station.setMap(point(xpp, koef));
                break;
            case LINKED_TO_STATION:
                station.getLinkedToStation().add(link(xpp));
                break;
            case TRANSITION_TO_STATION:
                station.getTransitionToStation().add(link(xpp));
                break;
            case EXIT:
                // Several exit elements merge into one TransitType.
                if (station.getExit() == null) {
                    station.setExit(new TransitType());
                }
                positions(xpp, station.getExit());
                break;
            case TRANSIT:
                final Long toLine = lng(xpp, Attr.TO_LINE);
                TransitType transit = null;
                for (TransitType t : station.getTransit()) {
                    if (t.getToLine().equals(toLine)) {
                        transit = t;
                    }
                }
                if (transit == null) {
                    transit = new TransitType();
                    transit.setToLine(toLine);
                    station.getTransit().add(transit);
                }
                positions(xpp, transit);
                break;
            case MAP_OBJECT:
                mapObj = new MapObjects();
                mapObj.setName(str(xpp, Attr.NAME));
                mapObj.setIcon(str(xpp, Attr.ICON));
                mapObj.setGeoCode(str(xpp, Attr.GEO_CODE));
                final MapPositionType p = point(xpp, koef);
                mapObj.setX(p.getX());
                mapObj.setY(p.getY());
                city.getMapObjects().add(mapObj);
                break;
            case PROPERTY:
                final StationType prop = new StationType();
                prop.setName(name(xpp));
                prop.setIcon(str(xpp, Attr.ICON));
                // A property row keeps its url in favName and has no id.
                prop.setFavName(str(xpp, Attr.URL));
                mapObj.getProperties().add(prop);
                break;
            case WA:
                // Without a receiver the bend points are dropped, but the element was still
                // checked by Tag.fromValue.
                if (wa != null) {
                    wa.addWaPoint(lng(xpp, Attr.FROM), lng(xpp, Attr.TO), point(xpp, koef));
                }
                break;
            default:
                // countries, others, was and the version markers carry no data
                break;
            }
        }
        return countries;
    }

    /** @return the attribute's text or null */
    private static String str(final XmlPullParser xpp, final Attr attr) {
        return xpp.getAttributeValue(null, attr.getValue());
    }

    /** @return the attribute as a Long or null */
    private static Long lng(final XmlPullParser xpp, final Attr attr) {
        final String s = str(xpp, attr);
        // Surrounding spaces are allowed; any other non-numeric text throws NumberFormatException.
        return s == null ? null : Long.valueOf(s.trim());
    }

    /** @return the attribute as a Float or null */
    private static Float flt(final XmlPullParser xpp, final Attr attr) {
        final String s = str(xpp, attr);
        return s == null ? null : Float.valueOf(s.trim());
    }

    /** @return the attribute as an Integer or null */
    private static Integer integer(final XmlPullParser xpp, final Attr attr) {
        final String s = str(xpp, attr);
        return s == null ? null : Integer.valueOf(s.trim());
    }

    /** @return the attribute as an IdType */
    private static IdType id(final XmlPullParser xpp, final Attr attr) {
        final IdType id = new IdType();
        // The IdType always exists; its value is null when the attribute is missing, and
        // StationType then compares by identity.
        id.setId(lng(xpp, attr));
        return id;
    }

    /** @return the name attribute as a NameType */
    private static NameType name(final XmlPullParser xpp) {
        final NameType name = new NameType();
        name.setName(str(xpp, Attr.NAME));
        return name;
    }

    /** @return the x/y attributes scaled by koef */
    private static MapPositionType point(final XmlPullParser xpp, final float koef) {
        final MapPositionType p = new MapPositionType();
        // long times float gives a float, rounded half up: x 101 at koef 1.5 is 151.5 and becomes
        // 152.
        p.setX(Long.valueOf(Math.round(lng(xpp, Attr.X).longValue() * koef)));
        p.setY(Long.valueOf(Math.round(lng(xpp, Attr.Y).longValue() * koef)));
        return p;
    }

    /** @return a link from the linkedTo, transitTimeSeconds and opening-window attributes */
    private static LinkType link(final XmlPullParser xpp) {
        final LinkType link = new LinkType();
        link.setLinkedTo(id(xpp, Attr.LINKED_TO));
        link.setTransitTimeSeconds(lng(xpp, Attr.TRANSIT_TIME_SECONDS));
        link.setStartHour(integer(xpp, Attr.START_HOUR));
        link.setEndHour(integer(xpp, Attr.END_HOUR));
        link.setDays(str(xpp, Attr.DAYS));
        return link;
    }

    /** Adds the cars of the position attribute to the transit. */
    private static void positions(final XmlPullParser xpp, final TransitType transit) {
        final String s = str(xpp, Attr.POSITION);
        if (s != null) {
            // Cars may be split by spaces or commas: "2 3" and "2,3" both give 2 and 3. The trim
            // keeps leading space from making an empty first token; a blank value still throws
            // NumberFormatException.
            for (String pos : s.trim().split("[\\s,]+")) {
                transit.getPositions().add(Integer.valueOf(pos));
            }
        }
    }
}
