/*
 * Robolectric tests that drive the map screen as a user would, with taps on stations, picks in the
 * search field, buttons, pop-up menus and dialogs, and then check the application's station and
 * route state. Helpers build on one another: touch makes a raw tap, tap aims it at a station's
 * spot on the map, pick chooses a station through the search field, drawn waits for a built route
 * to be painted, and routeAtNoon joins two picks with a noon departure in the time selector. The
 * app field is set before each test, and the helpers and assertions read and drive the route and
 * favourite state through it.
 */
package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.PointF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.blogspot.dordenix.undergroundiap.custom.ctxmenu.IconContextMenuItem;
import com.blogspot.dordenix.undergroundiap.jaxb.FavStation;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static com.blogspot.dordenix.undergroundiap.Screens.idle;
import static com.blogspot.dordenix.undergroundiap.Screens.openTouchMap;
import static com.blogspot.dordenix.undergroundiap.Screens.texts;
import static com.blogspot.dordenix.undergroundiap.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's station and route jobs, run through the map as a user does: taps on the map,
 * the search field, the buttons, the menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRoutesTest {

    /**
     * The application under test, fetched before each test; tap, drawn and routeAtNoon read its
     * station index and route state through it.
     */
    private App app;

    @Before
    public void setUp() {
        this.app = Screens.app();
    }

    /** Taps a view at (x, y) of its own. */
    private static void touch(final View v, final float x, final float y) {
        // Both events share one down time so they form a single gesture; the up comes 60 ms later,
        // far shorter than the 1000 ms hold that opens the map's context menu in the
        // alternative-routes test.
        final long t = SystemClock.uptimeMillis();
        // The arguments are down time, event time, action, x, y and meta state, with x and y in
        // the view's own pixels.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the map on a station, then waits out the double-tap window. */
    private void tap(final MainScreen map, final long stationId) throws InterruptedException {
        // the map drops a tap that comes within a second of the one before
        Thread.sleep(1000);
        // The station's source coordinates on the map image come from the application's station
        // index, looked up by id.
        final StationType st = this.app.getIdxStationById(stationId);
        // Turns the station's image coordinates into view pixels, so the tap lands on the station
        // whatever the map's current zoom and pan.
        final PointF p = map.metroMapView.sourceToViewCoord(st.getMap().getX(), st.getMap().getY());
        touch(map.metroMapView, p.x, p.y);
        // Gives the map time to handle the tap and show the station's pop-up menu before the
        // caller reads it.
        idle(400);
    }

    /** @return the items of the pop-up menu on the screen */
    private static List<TextView> popup() {
        // Takes the latest pop-up window, and the assertion fails the test when none is showing.
        final PopupWindow pw = shadowOf(Screens.app()).getLatestPopupWindow();
        assertTrue("no menu popped up", pw != null && pw.isShowing());
        return texts(pw.getContentView());
    }

    private static List<String> popupItems() {
        // Each item's text is read in on-screen order, so a test can compare the whole menu with
        // one list.
        return popup().stream().map(v -> v.getText().toString()).collect(Collectors.toList());
    }

    /** Clicks the item of the pop-up menu with the given text. */
    private static void clickPopup(final String text) {
        // If no item has exactly that text, findFirst().get() throws and the test fails there.
        popup().stream().filter(v -> text.equals(v.getText().toString())).findFirst().get().performClick();
        idle(200);
    }

    /** Types a station's first letters in the map's search field and taps the one suggestion left. */
    private static void pick(final MainScreen map, final String name) throws Exception {
        // Touches the field before typing, as a user would, so it takes focus.
        touch(map.stationFinder, 5, 5);
        // Only the first five letters are typed, in lower case; "Baker Street", for example,
        // becomes "baker". A name shorter than five characters would make substring throw.
        map.stationFinder.setText(name.substring(0, 5).toLowerCase());
        // Waits until the filter has narrowed the suggestions to exactly one, so the five letters
        // must be enough to single out the station.
        until(() -> map.stationFinder.getAdapter().getCount() == 1);
        // Confirms that the lone suggestion is the wanted station and not another one sharing
        // those letters.
        assertEquals(name, map.stationFinder.getAdapter().getItem(0).toString());
        // Robolectric's windows count as hidden, so the platform leaves the suggestions' drop-down
        // to be shown by hand, as it shows it on a device once the filter is done
        map.stationFinder.showDropDown();
        idle(100);
        final ListView list = shadowOf(Screens.app()).getLatestListPopupWindow().getListView();
        // performItemClick returns true only when a click listener handled the item, so the
        // assertion shows the pick reached the field's handler.
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
    }

    /** Waits for the route that is being built to be drawn on the map. */
    private void drawn(final MainScreen map) throws Exception {
        final ViewGroup layer = (ViewGroup) map.findViewById(R.id.map_objects_layer);
        // Waits for both a selected route and more than eight views on the object layer, that is,
        // route pieces added on top of the eight markers that layerViews' comment counts there.
        until(() -> this.app.getSelectedRoute() != null && layer.getChildCount() > 8);
        // A further second lets the painting settle before the test inspects the layer or the
        // buttons.
        idle(1000);
    }

    /** Picks two stations in the search field and, in the time selector, a departure at noon. */
    private void routeAtNoon(final MainScreen map, final String from, final String to) throws Exception {
        // Turns the time selector on, so that the second pick opens it; commit writes the
        // preference synchronously, before the picks read it.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putBoolean("disable_route_time_selection", false).commit();
        pick(map, from);
        pick(map, to);
        // Waits for the time selector to pop up after the second station is picked.
        idle(800);
        final View selector = shadowOf(this.app).getLatestPopupWindow().getContentView();
        final TimePicker time = (TimePicker) selector.findViewById(R.id.cww_time);
        // Noon fixes the clock times that the route details test expects, such as "( 12:00 )" at
        // the first station.
        time.setCurrentHour(12);
        time.setCurrentMinute(0);
        // Confirming the time starts the route build, which drawn then waits for.
        selector.findViewById(R.id.cww_ok).performClick();
        drawn(map);
    }

    private static AlertDialog dialog() {
        // The most recent dialog shown, cast so its buttons and list view can be reached.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static TextView text(final View root, final int id) {
        return (TextView) root.findViewById(id);
    }

    private static String name(final Way w) {
        return w.getStation().getName().getName();
    }

    private static String edited(final int id) {
        // Reads the text of an edit field in the dialog on the screen, which here is the prefilled
        // favourite name.
        return ((EditText) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnAStationOpensItsMenu() throws Exception {
        // Country 5 and city 501 are the ids that the London data below gives to UK and London.
        final MainScreen map = openTouchMap(5L, 501L).get();
        // The assertion below shows that 5010102 is Baker Street.
        tap(map, 5010102L);
        // the station is in the upper half: its route buttons come first, its name closes the menu
        assertEquals(Arrays.asList("Route from here", "Route to here", "Add to favourites", "Baker Street"), popupItems());
        clickPopup("Route from here");
        assertEquals("Baker Street", this.app.getFromStation().getName().getName());
        // Choosing "Route from here" sets the start station and shows the start pin on the map.
        assertEquals(View.VISIBLE, map.routeStartPoint.getVisibility());
    }

    @Test
    public void twoStationsPickedInTheSearchFieldBuildAndDrawTheRoute() throws Exception {
        final MainScreen map = openTouchMap(5L, 501L).get();
        final ViewGroup layer = (ViewGroup) map.findViewById(R.id.map_objects_layer);
        // The layer's child count before any route is drawn, so the loop below covers only the
        // views that the route adds.
        final int overlays = layer.getChildCount();
        pick(map, "Baker Street");
        assertEquals("Baker Street", this.app.getFromStation().getName().getName());
        assertEquals(View.VISIBLE, map.routeStartPoint.getVisibility());
        // One station alone builds no route.
        assertNull(this.app.getSelectedRoute());
        pick(map, "Tottenham Court Road");
        drawn(map);
        final Way route = this.app.getSelectedRoute();
        assertEquals("Baker Street", name(route.getFirst()));
        assertEquals("Tottenham Court Road", name(route.getLast()));
        assertEquals(View.VISIBLE, map.routeFinishPoint.getVisibility());
        // the route painter's pieces go in under the layer's own markers
        for (int i = 0; i < layer.getChildCount() - overlays; i++) {
            assertEquals(View.VISIBLE, layer.getChildAt(i).getVisibility());
        }
    }

    /** London's data in a later format: its stations tell of step-free access, unknown to this version. */
    private static final String NEWER_LONDON = "<countries><country id='5' name='UK'><city id='501' name='London'>"
            + "<subway><line id='50101' name='Bakerloo'><station id='5010101' name='Paddington'><step-free-access/>"
            + "</station></line></subway></city></country></countries>";

    @Test
    public void dataNewerThanTheAppShowsTheOldVersionMessage() throws Exception {
        // London's data package is updated with a file of a later format
        final String pkg = "newer.london.data";
        // Registers the fake data package with the shadow package manager, so that the package can
        // be found by name.
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(this.app.getPackageManager()).installPackage(info);
        final Resources own = this.app.getResources();
        // Resources for that package reuse the app's own assets, display metrics and
        // configuration, and override only the two calls used to load the city data.
        ShadowPackageManager.resources.put(pkg, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(final String name, final String type, final String defPackage) {
                // Only "data_london" resolves, to id 1; any other name gets 0, which Android uses
                // for "not found".
                return "data_london".equals(name) ? 1 : 0;
            }

            @Override
            public XmlResourceParser getXml(final int id) {
                // Whatever id is asked for, the parser reads the NEWER_LONDON string.
                final XmlPullParser xpp = Xml.newPullParser();
                try {
                    xpp.setInput(new StringReader(NEWER_LONDON));
                } catch (final XmlPullParserException e) {
                    throw new IllegalStateException(e);
                }
                // XmlResourceParser is an interface, so a proxy stands in for it: each call is
                // looked up by name and parameter types on XmlPullParser and run on xpp, and
                // close, which XmlPullParser lacks, just returns null.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XmlResourceParser.class},
                        (proxy, m, args) -> "close".equals(m.getName()) ? null
                                : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(xpp, args));
            }
        });

        // the first start: the wizard, where the catalogue names that package for London
        Screens.launch();
        // The wizard is the first activity started after the launch.
        final StartupWizard wizard = Screens.<StartupWizard>open(Screens.nextStarted()).get();
        // Points London's subway in the loaded catalogue at the fake package before the city is
        // chosen, so that choosing London loads NEWER_LONDON.
        this.app.getCountries().getCountry().stream().flatMap(c -> c.getCity().stream())
                .filter(c -> c.getId().getId() == 501L).findFirst().get().getSubway().setExtMapPackage(pkg);
        Screens.chooseCity(wizard, "UK", "London");
        until(() -> wizard.isFinishing());
        // The error toast carries the old-version message.
        assertEquals(this.app.getString(R.string.old_version_error),
                text(ShadowToast.getLatestToast().getView(), R.id.err_toast_text).getText().toString());
        // After the failed load no city is current.
        assertNull(this.app.getCurCity());
        // The wizard finishes without starting another activity.
        assertNull(shadowOf(this.app).getNextStartedActivity());
    }

    @Test
    public void alternativeRoutesSwitchWithTheButtonsAndTheMapMenu() throws Exception {
        final MainScreen map = openTouchMap(-6L, -601L).get();
        routeAtNoon(map, "Jonggak", "Myeong-dong");
        final List<Way> routes = this.app.getRoutes();
        // This pair of stations yields exactly two routes, and the first one is selected at the
        // start.
        assertEquals(2, routes.size());
        assertSame(routes.get(0), this.app.getSelectedRoute());
        final View prev = map.findViewById(R.id.id_btn_prev_route);
        final View next = map.findViewById(R.id.id_btn_next_route);
        final TextView number = (TextView) map.findViewById(R.id.id_sel_route_number);
        // The counter shows the selected route, counted from one, with the total in brackets:
        // "1(2)" here, then "2(2)" after next.
        assertEquals("1(2)", number.getText().toString());
        // Previous is off on the first route, and next is off on the last.
        assertFalse(prev.isEnabled());
        next.performClick();
        assertSame(routes.get(1), this.app.getSelectedRoute());
        assertEquals("2(2)", number.getText().toString());
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());
        // the map's context menu lists the routes: a long press on the map away from the stations
        final long t = SystemClock.uptimeMillis();
        // Pressing at (2, 2) and holding for a second makes a long press on an empty corner of the
        // map, which opens the route list instead of a station's menu.
        map.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        idle(1000);
        map.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 2, 2, 0));
        final AlertDialog menu = dialog();
        assertEquals(2, menu.getListView().getCount());
        // Each entry gives the route's travel time and number of changes, in the same order as
        // getRoutes.
        assertEquals("13min 10s (changes: 1)", menu.getListView().getItemAtPosition(0).toString());
        assertEquals("20min 50s (changes: 2)", menu.getListView().getItemAtPosition(1).toString());
        // Clicks the item by position alone, with no row view, which is enough to select the first
        // route again.
        menu.getListView().performItemClick(null, 0, 0);
        idle(100);
        assertSame(routes.get(0), this.app.getSelectedRoute());
        assertEquals("1(2)", number.getText().toString());
    }

    @Test
    public void routeDetailsShowTimesDirectionsCarAndWalks() throws Exception {
        final MainScreen map = openTouchMap(5L, 501L).get();
        routeAtNoon(map, "Baker Street", "Tottenham Court Road");
        // the detailed list: a tap on the route summary in the title bar
        map.findViewById(R.id.id_route_info_lo).performClick();
        final ListView list = (ListView) dialog().findViewById(R.id.id_small_station_list);
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            final StationType item = (StationType) list.getItemAtPosition(i);
            // Each row is built by the adapter, because the list in the dialog has not laid out
            // its children.
            final View row = list.getAdapter().getView(i, null, list);
            final TextView line = text(row, R.id.line_name);
            final TextView station = text(row, R.id.small_custom_list_row_text);
            // Joins each row into one string: a bracketed icon for an item with an icon and a
            // blank name (the walk, for example, gives "[ic_list_walk]"), then the line text if it
            // is shown, then the station name and time if they are shown.
            rows.add((item.getIcon() != null && item.getName().getName().trim().isEmpty() ? "[" + item.getIcon() + "]" : "")
                    + (line.getVisibility() == View.VISIBLE ? line.getText() : "") + (station.getVisibility() == View.VISIBLE
                    ? station.getText() + " " + text(row, R.id.small_custom_list_row_time).getText() : ""));
        }
        // line headers with the terminus they go towards, the car to board for the change, the walk
        assertEquals(Arrays.asList("[train_4_5]Bakerloo\ntowards: Waterloo", "Baker Street +00'00\"  ( 12:00 )",
                "Oxford Circus +03'20\"  ( 12:03 )", "[ic_list_walk]", "Central\ntowards: Tottenham Court Road",
                "Oxford Circus +05'50\"  ( 12:05 )", "Tottenham Court Road +08'00\"  ( 12:08 )"), rows);
        // Less: the short form
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        final View brief = dialog().getWindow().getDecorView();
        // The short form gives start, end, travel time, changes, station count and distance, read
        // in that order from their views.
        assertEquals(Arrays.asList("Baker Street", "Tottenham Court Road", "08'00\"", "1", "4", "2.612km (1.623mi)"),
                IntStream.of(R.id.ri_start_station_name, R.id.ri_end_station_name, R.id.ri_time, R.id.ri_transitions, R.id.ri_stations,
                        R.id.ri_km_distance).mapToObj(id -> text(brief, id).getText().toString()).collect(Collectors.toList()));
    }

    /** @return the views on the map's object layer (the eight markers, closed-transfer signs and stars) */
    private static int layerViews(final MainScreen map) {
        // Counts every child of the object layer, so each favourite star adds one to the number.
        return ((ViewGroup) map.findViewById(R.id.map_objects_layer)).getChildCount();
    }

    /** Sets the name in the favourite dialog on the screen, or unticks its box for null, and confirms. */
    private static void favDialog(final int nameId, final int boxId, final String name) {
        final AlertDialog d = dialog();
        // A null name means removal, so the favourite box is unticked instead of a name being set.
        if (name == null) {
            ((CheckBox) d.findViewById(boxId)).setChecked(false);
        } else {
            ((EditText) d.findViewById(nameId)).setText(name);
        }
        // The positive button saves the dialog's choice.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void stationAndRouteBecomeFavouritesFromTheirMenus() throws Exception {
        final MainScreen map = openTouchMap(5L, 501L).get();
        // The count with no star on the map, used as the base for each step's check.
        final int noStars = layerViews(map);
        // name it, rename it, remove it
        for (final String[] step : new String[][] {{"Baker Street", "Home"}, {"Home", "Work"}, {"Work", null}}) {
            tap(map, 5010102L);
            clickPopup("Add to favourites");
            // The dialog starts with the station's name when the station is not a favourite, and
            // with its favourite name once it is: "Baker Street", then "Home", then "Work".
            assertEquals(step[0], edited(R.id.fav_stat_fav_name));
            favDialog(R.id.fav_stat_fav_name, R.id.add_fav_checkbox, step[1]);
            final FavStation fav = this.app.getS24Database().getOneFavStation(5010102L);
            assertEquals(step[1], fav == null ? null : fav.getFavName());
            // A named favourite puts exactly one star on the layer, and removing it takes the star
            // away.
            assertEquals(step[1] == null ? 0 : 1, layerViews(map) - noStars);
        }

        // the route: from its start pin's menu
        pick(map, "Baker Street");
        pick(map, "Tottenham Court Road");
        drawn(map);
        // The route's start pin has its own pop-up menu, which offers to add the route to
        // favourites.
        map.routeStartPoint.performClick();
        clickPopup("Add to favourites");
        assertEquals("Baker Street - Tottenham Court Road", edited(R.id.fav_route_edit_name));
        favDialog(R.id.fav_route_edit_name, R.id.fav_route_is_fav, "To work");
        // The route favourite is stored under the ids of its start and end stations, Baker Street
        // and Tottenham Court Road.
        assertEquals("To work", this.app.getS24Database().getOneFavRoute(5010102L, 5010204L).getFavName());
    }

    @Test
    public void recentRoutesMenuRebuildsARoute() throws Exception {
        final MainScreen map = openTouchMap(5L, 501L).get();
        // A trackball press opens the recent-routes menu; the same event is sent again further
        // down.
        final MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        map.dispatchTrackballEvent(press);
        // With no route built yet, a toast reports that there are no recent routes.
        assertEquals(this.app.getString(R.string.msg_no_last_routes),
                text(ShadowToast.getLatestToast().getView(), R.id.info_toast_text).getText().toString());
        pick(map, "Baker Street");
        pick(map, "Tottenham Court Road");
        drawn(map);
        map.routeFinishPoint.performClick();
        // Clearing removes the selected route, and the list of recent routes still holds it.
        clickPopup("Clear route");
        assertNull(this.app.getSelectedRoute());
        map.dispatchTrackballEvent(press);
        final AlertDialog menu = dialog();
        // The one route built so far is the only entry, labelled with its start and end stations.
        assertEquals(1, menu.getListView().getCount());
        assertEquals("From: Baker Street\nTo: Tottenham Court Road",
                ((IconContextMenuItem) menu.getListView().getItemAtPosition(0)).text.toString());
        // Choosing the entry builds the route again, and drawn waits for it to be painted.
        menu.getListView().performItemClick(null, 0, 0);
        drawn(map);
        assertEquals("Baker Street", name(this.app.getSelectedRoute().getFirst()));
        assertEquals("Tottenham Court Road", name(this.app.getSelectedRoute().getLast()));
    }
}
