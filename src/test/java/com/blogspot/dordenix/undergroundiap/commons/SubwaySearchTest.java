package com.blogspot.dordenix.undergroundiap.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.location.Location;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.Screens;
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountryType;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.MapObjects;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Station and map-object look-ups on shipped city data, loaded the way the start loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubwaySearchTest {

    private App app;

    @Before
    public void loadLondon() throws Exception {
        app = Screens.load(5L, 501L);
    }

    private StationType station(final long id) {
        return SubwaySearch.findStationById(id, app.getStations());
    }

    @Test
    public void tapFindsTheStationsWithinTheDensityScaledRadiusNearestFirst() {
        // Oxford Circus on the Central line; the Bakerloo and Victoria platforms are drawn beside it.
        final StationType central = station(5010203L);
        final float zoom = 1.5f, viewX = -40f, viewY = 25f;
        final float x = viewX + central.getMap().getX() * zoom;
        final float y = viewY + central.getMap().getY() * zoom;

        final List<StationType> wide = SubwaySearch.findNearestClickedStations(x, y, zoom, viewX, viewY, app, 2f);
        assertEquals(3, wide.size());
        assertEquals(central, wide.get(0));
        float last = -1f;
        for (final StationType st : wide) {
            assertEquals("Oxford Circus", st.getName().getName());
            final float d = SubwaySearch.getDist(x, y, zoom, viewX, viewY,
                    st.getMap().getX(), st.getMap().getY());
            assertTrue(d >= last);
            last = d;
        }
        final List<StationType> narrow = SubwaySearch.findNearestClickedStations(x, y, zoom, viewX, viewY, app, 0.5f);
        assertEquals(1, narrow.size());
        assertEquals(central, narrow.get(0));
        // the caller clears and fills the list itself
        narrow.clear();

        assertTrue(SubwaySearch.findNearestClickedStations(x + 200f, y, zoom, viewX, viewY, app, 1f).isEmpty());
        assertTrue(SubwaySearch.findNearestClickedMapObjs(x, y, zoom, viewX, viewY, app.getCity(), 1f).isEmpty());
    }

    @Test
    public void tapOnTheRailwayStationFindsTheMapObjectCloserThanTheStationBesideIt() {
        final MapObjects terminal = app.getCity().getMapObjects().get(0);
        final float zoom = 1f, viewX = 0f, viewY = 0f;
        final float x = terminal.getX(), y = terminal.getY();

        final List<MapObjects> objs = SubwaySearch.findNearestClickedMapObjs(x, y, zoom, viewX, viewY,
                app.getCity(), 1f);
        assertEquals(1, objs.size());
        assertEquals(terminal, objs.get(0));
        final List<StationType> stats = SubwaySearch.findNearestClickedStations(x, y, zoom, viewX, viewY, app, 1f);
        assertEquals(station(5010301L), stats.get(0));
        assertTrue(SubwaySearch.getDist(x, y, zoom, viewX, viewY, terminal.getX(), terminal.getY())
                < SubwaySearch.getDist(x, y, zoom, viewX, viewY,
                        stats.get(0).getMap().getX(), stats.get(0).getMap().getY()));
        assertEquals("ic_directions_subway_white", terminal.getIcon());
        assertNotNull(terminal.getProperties().get(0).getFavName());
    }

    @Test
    public void nearestStationsAreMeasuredInMetresFromTheGpsFix() {
        final Location nearWaterloo = new Location("test");
        nearWaterloo.setLatitude(51.5036);
        nearWaterloo.setLongitude(-0.1140);

        final Map<Double, StationType> nearest = SubwaySearch.findNearestStationAndDistance(nearWaterloo,
                app.getStations());
        assertEquals(1, nearest.size());
        final Double dist = nearest.keySet().iterator().next();
        assertEquals(station(5010105L), nearest.get(dist));
        assertTrue(dist > 40.0 && dist < 100.0);

        final SortedMap<Double, StationType> five = SubwaySearch.findFiveNearestStationsAndDistances(nearWaterloo,
                app.getStations());
        assertEquals(5, five.size());
        assertEquals(dist, five.firstKey());
        // the next nearest is Waterloo's neighbour on the Bakerloo line
        assertEquals(station(5010104L), five.get(new ArrayList<Double>(five.keySet()).get(1)));
    }

    @Test
    public void linesOfStationsAndTheirInterchanges() {
        final LineType bakerloo = SubwaySearch.findLineOfStation(station(5010105L), app.getCurCity());
        final LineType central = SubwaySearch.findLineOfStation(station(5010201L), app.getCurCity());
        final LineType victoria = SubwaySearch.findLineOfStation(station(5010301L), app.getCurCity());
        assertEquals("Bakerloo", bakerloo.getName().getName());
        assertEquals(station(5010103L), SubwaySearch.findStationByIdAtLine(5010103L, bakerloo));
        assertEquals(null, SubwaySearch.findStationByIdAtLine(5010203L, bakerloo));

        assertTrue(SubwaySearch.isIntersect(bakerloo, central));
        assertTrue(SubwaySearch.isIntersect(victoria, bakerloo));
        // every pair meets at Oxford Circus, so only Central links Bakerloo and Victoria via two changes
        final List<Long> via = SubwaySearch.getTransitsLinesIds(bakerloo, victoria);
        assertEquals(1, via.size());
        assertEquals(Long.valueOf(50102L), via.get(0));
    }

    @Test
    public void everyShippedCityLoadsWithItsStationsOnItsMapPicture() throws Exception {
        int cities = 0;
        for (final CountryType country : app.getCountries().getCountry()) {
            for (final CityType listed : country.getCity()) {
                Screens.load(country.getId().getId(), listed.getId().getId());
                final CityType city = app.getCity();
                assertEquals(listed.getId().getId(), city.getId().getId());
                assertTrue(city.getSubway().getLine().size() >= 2);
                final int pic = app.getResources().getIdentifier(city.getSubway().getExtMapPic(), "drawable",
                        city.getSubway().getExtMapPackage());
                assertNotEquals(0, pic);
                final BitmapFactory.Options size = new BitmapFactory.Options();
                size.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(app.getResources(), pic, size);
                for (final StationType st : app.getStations()) {
                    assertTrue(st.getMap().getX() < size.outWidth && st.getMap().getY() < size.outHeight);
                    assertEquals(st, app.getIdxStationById(st.getId().getId()));
                    assertFalse(st.getLinkedToStation().isEmpty());
                }
                cities++;
            }
        }
        assertEquals(6, cities);
    }
}
