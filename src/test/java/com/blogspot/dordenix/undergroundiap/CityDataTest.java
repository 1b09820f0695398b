/*
 * Checks, under Robolectric, three things about the shipped city data. Each city listed in the
 * countries loads through Screens.load into App with consistent data. The subway parser rejects an
 * unknown element with VersionTooOldException. A city that points at an absent map package makes
 * reInitCountries throw and leaves no current city or stations. The first test visits every
 * country and city, reloads each one and checks two-way links, transfer targets and the station
 * count. It also checks one timed transfer that closes and reopens as App.updateTransitionTime
 * moves the clock.
 */
package com.blogspot.dordenix.undergroundiap;

import android.content.pm.PackageManager;
import android.util.Xml;

import com.blogspot.dordenix.undergroundiap.enums.Tag;
import com.blogspot.dordenix.undergroundiap.exception.VersionTooOldException;
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountryType;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.LinkType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.parsers.SubwayParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Calendar;

import static com.blogspot.dordenix.undergroundiap.Screens.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Loading the shipped cities through App.reInitCountries, and the loader's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CityDataTest {

    @Test
    public void everyShippedCityLoadsWithLinksTransfersAndAnHourWindow() throws Exception {
        // The load with ids 0 and 0 is expected to read the country list but select no city, which
        // the next assertion relies on.
        final App app = load(0L, 0L);
        assertNull(app.getCurCity());
        int cities = 0;
        for (CountryType country : app.getCountries().getCountry()) {
            for (CityType c : country.getCity()) {
                // Each load replaces App's current city, so the checks below see only this city's
                // lines and stations.
                load(country.getId().getId(), c.getId().getId());
                cities++;
                assertEquals(c.getId().getId(), app.getCity().getId().getId());
                int count = 0;
                LinkType windowed = null;
                StationType windowedFrom = null;
                for (LineType line : app.getCity().getSubway().getLine()) {
                    count += line.getStation().size();
                    for (StationType st : line.getStation()) {
                        assertNotNull(st.getMap());
                        assertNotNull(st.getGps().getLatitude().getLatitude());
                        for (LinkType link : st.getLinkedToStation()) {
                            // Links must be two-way: the station a link points at has to link back
                            // to this one, which linked checks on the target.
                            assertTrue("link back to " + st, linked(app.getIdxStationById(link.getLinkedTo().getId()), st));
                        }
                        for (LinkType link : st.getTransitionToStation()) {
                            assertNotNull(app.getIdxStationById(link.getLinkedTo().getId()));
                            // Only transitions with a start hour are timed; the last such one met
                            // in the city is kept for the clock checks.
                            if (link.getStartHour() != null) {
                                windowed = link;
                                windowedFrom = st;
                            }
                        }
                    }
                }
                assertTrue(app.getCity().getSubway().getLine().size() >= 2);
                // App's station list must hold one entry for each station of each line, so a
                // station dropped or added by the loader breaks the count.
                assertEquals(count, app.getStations().size());
                assertFalse(app.getCity().getMapObjects().get(0).getProperties().isEmpty());
                assertNotNull(windowed);

                final Calendar cal = Calendar.getInstance();
                // Taking the end hour modulo 24 keeps it a valid HOUR_OF_DAY. For example, an end
                // hour of 24 sets hour 0, and at that hour the transition must count as closed.
                cal.set(Calendar.HOUR_OF_DAY, windowed.getEndHour() % 24);
                app.updateTransitionTime(null, cal.getTime());
                assertTrue(windowed.isClosed());
                // The closed walk's name must include the station the transition starts from, and
                // the cached drawing coordinates must be filled.
                assertTrue(app.getClosedWalks().get(0).getFavName().contains(windowedFrom.toString()));
                assertFalse(app.getCachedClosedWalksCoords().isEmpty());
                // At the start hour the same transition opens again and App's closed-walk list
                // empties, so both directions follow the time passed in.
                cal.set(Calendar.HOUR_OF_DAY, windowed.getStartHour());
                app.updateTransitionTime(null, cal.getTime());
                assertFalse(windowed.isClosed());
                assertTrue(app.getClosedWalks().isEmpty());
            }
        }
        // The total number of shipped cities over all countries; adding or removing a city must
        // change it.
        assertEquals(6, cities);
    }

    /** @return true when a links to b */
    private static boolean linked(final StationType a, final StationType b) {
        for (LinkType link : a.getLinkedToStation()) {
            // Returns true on the first link whose target id equals b's id; a station with no
            // links gives false.
            if (link.getLinkedTo().getId().equals(b.getId().getId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unknownElementGivesVersionTooOld() throws Exception {
        // Both documents must fail, each with the unknown element's name in the exception message.
        final String[] docs = {
            "<countries><country id='5'><city id='501'><subway><metro/></subway></city></country></countries>",
            // also inside the subway form that is skipped
            "<countries><country id='5'><city id='501'><subway_24><metro/></subway_24></city></country></countries>",
        };
        for (String doc : docs) {
            final XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(doc));
            try {
                // Parsing starts from the document root with Tag.SUBWAY; reaching fail means the
                // unknown element was accepted.
                SubwayParser.parse(xpp, Tag.SUBWAY, null);
                fail(doc);
            } catch (VersionTooOldException e) {
                assertTrue(e.getMessage().contains("metro"));
            }
        }
    }

    @Test
    public void cityOfAMissingPackageGivesNameNotFound() throws Exception {
        final App app = load(5L, 501L);
        for (CountryType country : app.getCountries().getCountry()) {
            for (CityType c : country.getCity()) {
                if (c.getId().getId().longValue() == 501L) {
                    // Pointing city 501's subway at a package that is not installed makes the
                    // reload look that package up and fail.
                    c.getSubway().setExtMapPackage("com.example.absent.map");
                }
            }
        }
        try {
            app.reInitCountries();
            fail();
        } catch (PackageManager.NameNotFoundException e) {
            // After the failure App must keep no half-loaded city: both the current city and the
            // station list are null.
            assertNull(app.getCurCity());
            assertNull(app.getStations());
        }
    }
}
