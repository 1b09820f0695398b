/*
 * Runs the map screen's premium features end to end under Robolectric. These are finding stations
 * near a geocoded address, voice search, places near a station, the map-object popup, a station's
 * layout app, sharing a route as text and picture, and walking directions from a location fix.
 * Each test opens a city's map through map, which first sets the premium purchase in the billing
 * stub. The test then works the screen through the Screens helpers for taps, popups and idling,
 * and checks the dialogs shown or the intents started. The AddressBook shadow replaces the
 * geocoder with a static name-to-address table, and the After step sets premium back to unowned.
 */
package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.blogspot.dordenix.undergroundiap.view.LocalTrains;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.blogspot.dordenix.undergroundiap.Screens.idle;
import static com.blogspot.dordenix.undergroundiap.Screens.openTouchMap;
import static com.blogspot.dordenix.undergroundiap.Screens.popupClick;
import static com.blogspot.dordenix.undergroundiap.Screens.popupTexts;
import static com.blogspot.dordenix.undergroundiap.Screens.tap;
import static com.blogspot.dordenix.undergroundiap.Screens.texts;
import static com.blogspot.dordenix.undergroundiap.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's premium jobs and map-app links, run from the map as the user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPremiumJobsTest {

    @After
    public void unpaid() {
        // The purchase flag is static and outlives the test, so it is reset after each one.
        InAppBillingService.setOwnedForTest("premium", false);
    }

    /** The device's geocoder (Robolectric's keeps answers per Geocoder; the app makes one a look-up). */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static, so every Geocoder the app creates sees the same entries. Keys are the full query
         * the app sends: typing '221b Baker Street' on the London map is looked up as '221b Baker
         * Street, London'.
         */
        static final Map<String, Address> PLACES = new HashMap<String, Address>();

        static void put(final String name, final double lat, final double lon) {
            final Address a = new Address(java.util.Locale.UK);
            a.setLatitude(lat);
            a.setLongitude(lon);
            PLACES.put(name, a);
        }

        @Implementation
        protected List<Address> getFromLocationName(final String name, final int max) {
            // The max argument is ignored; an unknown name gives an empty list, as a geocoder with
            // no match does.
            return PLACES.containsKey(name) ? Arrays.asList(PLACES.get(name)) : new ArrayList<Address>();
        }
    }

    /** Opens the map of a city, its window focused and in touch mode as under a finger. */
    private static MainScreen map(final long countryId, final long cityId, final boolean premium) throws Exception {
        // Set before the screen opens, so the map reads the chosen tier as it starts.
        InAppBillingService.setOwnedForTest("premium", premium);
        return openTouchMap(countryId, cityId).get();
    }

    /** Opens the map's menu panel and picks an item. */
    private static void menu(final MainScreen ms, final int titleRes) {
        // The menu button opens a popup; popupClick then picks the item whose text equals the
        // resource string.
        ms.findViewById(R.id.id_btn_menu_call).performClick();
        popupClick(ms.getString(titleRes));
    }

    /** The latest dialog. */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's title. */
    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /** Types in the latest dialog's field and presses OK. */
    private static void enter(final String text) {
        // Fills every EditText in the dialog's view tree; the dialogs used here have one field.
        for (final TextView t : texts(dialog().getWindow().getDecorView())) {
            if (t instanceof EditText) {
                t.setText(text);
            }
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 100 ms idle lets the dialog's handler and any delayed step run before the caller
        // checks.
        idle(100);
    }

    /** The rows of a list dialog. */
    private static List<String> rows(final AlertDialog d) {
        final List<String> rv = new ArrayList<String>();
        final ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // A row is represented by its first TextView's text; other texts in the row are not
            // compared.
            rv.add(texts(l.getAdapter().getView(i, null, l)).get(0).getText().toString());
        }
        return rv;
    }

    /** Picks the row of the latest list dialog that starts with the text. */
    private static void pick(final String text) {
        final List<String> rows = rows(dialog());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                // The click goes through the list's shadow so the dialog's item listener runs; the
                // 200 ms idle lets the next dialog or intent appear.
                shadowOf(dialog().getListView()).performItemClick(i);
                idle(200);
                return;
            }
        }
        // Lists the rows found when none matches, to show what was offered.
        fail(text + " is not in " + rows);
    }

    /** Installs an app that handles the intent. */
    private static void handler(final Intent intent, final String pkg) {
        final ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        // Registers a handler for exactly this intent, so the app's resolve query for it finds
        // one.
        shadowOf(Screens.app().getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /** The next screen the app asked for. */
    private static Intent started() {
        // Pops the next started activity, so each call consumes one intent and calls must follow
        // the order the app started them.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Looks for the stations near an address through the map's menu and picks the nearest.
     * @return the dialog that listed the stations
     */
    private static AlertDialog findByAddress(final MainScreen ms, final String address) throws Exception {
        menu(ms, R.string.metro_by_address_edit_dlg_title);
        final AlertDialog d = dialog();
        assertEquals(ms.getString(R.string.metro_by_address_edit_dlg_title), title());
        enter(address);
        // Waits for a new dialog with a list, the station list that follows the address search,
        // not the input dialog it replaces.
        until(() -> dialog() != d && dialog().getListView() != null);
        final AlertDialog list = dialog();
        // Row 0 is the nearest station.
        shadowOf(list.getListView()).performItemClick(0);
        ms.onWindowFocusChanged(true); // the map's window has the focus again
        // The search marker's animation turning visible shows the picked station is marked on the
        // map.
        until(() -> ms.findViewById(R.id.map_obj_search_animation).getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    @Config(shadows = AddressBook.class)
    public void stationsNearAnAddress() throws Exception {
        // Baker Street station stands at 51.5231,-0.1569, the point the walking test routes to.
        // The gap is 0.0007° of latitude, about 78 m, and 0.0017° of longitude, about 118 m at
        // this latitude, which makes the '~141 m' checked below.
        AddressBook.put("221b Baker Street, London", 51.5238, -0.1586);
        final MainScreen ms = map(5L, 501L, true);
        final AlertDialog list = findByAddress(ms, "221b Baker Street");
        assertEquals("221b Baker Street", shadowOf(list).getTitle().toString());
        final List<String> rows = rows(list);
        // Five stations are listed nearest first, ending with Oxford Circus.
        assertEquals(5, rows.size());
        assertEquals("Baker Street\n(~141 m)", rows.get(0));
        assertTrue(rows.get(4), rows.get(4).startsWith("Oxford Circus\n"));
        assertEquals("Baker Street", Screens.app().getSearchStation().getName().getName());
    }

    /** Says a phrase to the recogniser the mic button starts; the result comes back as on a device. */
    private static void say(final MainScreen ms, final String phrase) {
        ms.findViewById(R.id.id_btn_voice_search).performClick();
        // The mic button must start the recogniser for a result; the phrase is then fed back
        // through receiveResult as that result.
        final ShadowActivity.IntentForResult asked = shadowOf(ms).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        shadowOf(ms).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(phrase))));
        idle(100);
    }

    @Test
    public void voiceSearch() throws Exception {
        final MainScreen ms = map(5L, 501L, false);
        final App app = Screens.app();
        // Registers a speech recogniser so the recognise intent resolves.
        handler(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "com.example.speech");
        // Empties the result requests left by the screens opened with the map, so the check below
        // sees only the mic's.
        while (shadowOf(ms).getNextStartedActivityForResult() != null) {
            continue; // the screens started before
        }
        // lite: the mic offers the purchase; the store then reports premium as owned
        ms.findViewById(R.id.id_btn_voice_search).performClick();
        // In the lite tier the mic shows the purchase popup and starts no recogniser, as the null
        // check confirms.
        final View buy = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(ms.getString(R.string.purchase_ttl), ((TextView) buy.findViewById(R.id.cww_text)).getText().toString());
        assertNull(shadowOf(ms).getNextStartedActivityForResult());
        // Ownership is switched before OK, so the purchase flow finds premium owned and the screen
        // becomes premium.
        InAppBillingService.setOwnedForTest("premium", true);
        buy.findViewById(R.id.cww_ok).performClick();
        idle(100);
        assertTrue(ms.isPremium());

        // A station's name alone makes it the search station.
        say(ms, "baker street");
        assertEquals("Baker Street", app.getSearchStation().getName().getName());

        // 'from X to Y' sets both ends and builds routes, which arrive later, hence until.
        say(ms, "from paddington to waterloo");
        until(() -> app.getRoutes() != null);
        assertEquals("Paddington", app.getFromStation().getName().getName());
        assertEquals("Waterloo", app.getSelectedRoute().getLast().getStation().getName().getName());

        // anything else: the address dialog, filled with what was heard
        say(ms, "abbey road");
        assertEquals(ms.getString(R.string.metro_by_address_edit_dlg_title), title());
        assertTrue(texts(dialog().getWindow().getDecorView()).stream().anyMatch(
                t -> t instanceof EditText && "abbey road".equals(t.getText().toString())));
    }

    /** Opens "places nearby" from the menu of Green Park. */
    private static void placesNearGreenPark(final MainScreen ms) throws Exception {
        // Screen point 415,351 hits Green Park on the London map in touch mode; moving the map
        // drawing would break these taps.
        tap(ms, 415, 351);
        popupClick(ms.getString(R.string.st_menu_poi));
    }

    @Test
    public void placesNearAStation() throws Exception {
        final MainScreen ms = map(5L, 501L, true);
        placesNearGreenPark(ms);
        // The categories come in this order, with the maps entry and free search last.
        assertEquals(Arrays.asList("Entertainment", "Sport", "Food", "Shops", "Tourism", "Google maps", "Other.."),
                rows(dialog()));
        pick("Food");
        assertEquals("Food", title());
        pick("Coffee house");
        // Place searches use a geo URI at Green Park's coordinates with zoom 19 and the chosen
        // item as the query.
        assertEquals("geo:51.5067,-0.1428?z=19&q=Coffee house", started().getDataString());

        placesNearGreenPark(ms);
        pick("Google maps");
        assertEquals(Arrays.asList("Google Maps", "Google Streetview"), rows(dialog()));
        pick("Google Streetview");
        // Street view uses the same coordinates as the place search.
        assertEquals("google.streetview:cbll=51.5067,-0.1428&cbp=1,0,,0,1.0&mz=19", started().getDataString());

        placesNearGreenPark(ms);
        pick("Other..");
        assertEquals(ms.getString(R.string.metro_by_address_edit_dlg_title2), title());
        // Free text typed in the second address dialog becomes the geo query.
        enter("bookshop");
        assertEquals("geo:51.5067,-0.1428?z=19&q=bookshop", started().getDataString());
    }

    @Test
    public void mapObjectMenu() throws Exception {
        final MainScreen ms = map(5L, 501L, false);
        tap(ms, 402, 530); // London Victoria (Southern), a suburban railway station
        assertEquals(Arrays.asList("London Victoria (Southern)", "Southern timetable", ms.getString(R.string.get_mo_route_to),
                ms.getString(R.string.get_mo_map_search)), popupTexts());
        popupClick(ms.getString(R.string.get_mo_route_to));
        // Without a start station the route item only shows the error toast.
        assertEquals(ms.getString(R.string.get_mo_route_no_start_point),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.err_toast_text)).getText().toString());

        // from a start station: a transit route in the maps app
        tap(ms, 415, 351); // Green Park
        // Green Park as the start gives the maps URL its saddr; the object's address text is the
        // daddr, and dirflg=r asks for transit.
        popupClick(ms.getString(R.string.station_menu_route_from));
        tap(ms, 402, 530);
        popupClick(ms.getString(R.string.get_mo_route_to));
        assertEquals("http://maps.google.com/maps?saddr=51.5067,-0.1428&daddr=London Victoria station, London&dirflg=r",
                started().getDataString());

        tap(ms, 402, 530);
        popupClick(ms.getString(R.string.get_mo_map_search));
        // The map search puts geo:0,0 with the object's address as the query, so the place comes
        // from the address, not coordinates.
        assertEquals("geo:0,0?z=23&q=London Victoria station, London", started().getDataString());

        // its timetable link opens in the browser
        tap(ms, 402, 530);
        popupClick("Southern timetable");
        assertEquals("https://www.southernrailway.com/travel-information/timetables?station=VIC",
                started().getDataString());
        // The browser link leaves the map screen running, unlike the suburban-train screen below.
        assertFalse(ms.isFinishing());

        // Moscow's suburban-train timetable opens the suburban-train screen in place of the map
        final MainScreen moscow = map(1L, 101L, false);
        tap(moscow, 624, 327); // Курский вокзал
        popupClick("Расписание электричек");
        final Intent trains = started();
        assertEquals("Курский вокзал", trains.getStringExtra("name"));
        // Opening the suburban-train screen finishes the map.
        assertTrue(moscow.isFinishing());
        final LocalTrains lt = Screens.<LocalTrains>open(trains).get();
        assertEquals("http://m.rasp.yandex.ru/search?fromId=s2000001&toId=s9601728&mode=all",
                shadowOf((WebView) lt.findViewById(R.id.local_trains_web)).getLastLoadedUrl());

        // a timetable kept in the cache is shown as it was stored
        final String page = "<p>10:05 \\ 10:35</p>";
        final String url = trains.getStringExtra("url");
        // The cache holds the page under the timetable URL and under '2' plus that URL; both are
        // filled before the screen opens again.
        PreferenceManager.getDefaultSharedPreferences(lt).edit().putString(url, page).putString("2" + url, page).commit();
        final LocalTrains cached = Screens.<LocalTrains>open(trains).get();
        // The page is handed to the web view encoded, so it is decoded before comparing.
        assertEquals(page, Uri.decode(shadowOf((WebView) cached.findViewById(R.id.local_trains_web))
                .getLastLoadDataWithBaseURL().data));
    }

    @Test
    public void stationLayoutDiagram() throws Exception {
        final MainScreen ms = map(1L, 101L, true);
        final String pkg = "com.blogspot.dordenix.underground.other.moscow.stations";
        // With checkActivities on, starting an intent that nothing handles fails, so each intent
        // started here needs a handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handler(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)), "com.example.store");

        // the plans app is missing: its page in the store is offered
        tap(ms, 356, 290); // Лубянка
        popupClick(ms.getString(R.string.station_scheme));
        assertEquals(ms.getString(R.string.station_scheme_dwnld_dialog_title), title());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // OK in the download dialog opens the plans app's store page.
        assertEquals("market://details?id=" + pkg, started().getDataString());

        // installed: the plan of the station opens in it
        final ComponentName plans = new ComponentName(pkg, pkg + ".StationSchemeActivity");
        // The plans app counts as installed once its activity exists with an ACTION_VIEW filter on
        // the station scheme.
        shadowOf(ms.getPackageManager()).addActivityIfNotPresent(plans);
        final IntentFilter stations = new IntentFilter(Intent.ACTION_VIEW);
        stations.addDataScheme("station");
        shadowOf(ms.getPackageManager()).addIntentFilterForActivity(plans, stations);
        tap(ms, 356, 290);
        popupClick(ms.getString(R.string.station_scheme));
        final Intent plan = started();
        // The data URI carries the tapped station's id.
        assertEquals("station://1010104", plan.getDataString());
        assertEquals(plans, plan.getComponent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery decodes the picture
    public void shareARoute() throws Exception {
        final MainScreen ms = map(5L, 501L, true);
        tap(ms, 98, 215); // Paddington
        popupClick(ms.getString(R.string.station_menu_route_from));
        tap(ms, 499, 302); // Piccadilly Circus
        popupClick(ms.getString(R.string.station_menu_route_to));
        // Waits until the route is shown before the share menu is used.
        Screens.routeShown();

        menu(ms, R.string.routeSendTtl);
        pick(ms.getString(R.string.txtRouteSend));
        // The app starts a chooser; the send intent it wraps is read from EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("From: Paddington\nTo: Piccadilly Circus\n"));
        // The text ends with the line in brackets followed by the stations in order.
        assertTrue(text, text.endsWith("[Bakerloo]\nPaddington\nBaker Street\nOxford Circus\nPiccadilly Circus"));

        menu(ms, R.string.routeSendTtl);
        pick(ms.getString(R.string.picRouteSend));
        // The picture is written in the background; 400 ms gives it time before the intent is
        // read.
        idle(400);
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text + "\n\n" + ms.getString(R.string.sent_with), send.getStringExtra(Intent.EXTRA_TEXT));
        final File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The picture goes to a fixed file in a folder under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".metro24/lastSentRoute.png"), picture);
        final byte[] png = Files.readAllBytes(picture.toPath());
        final Bitmap shown = BitmapFactory.decodeByteArray(png, 0, png.length);
        boolean inked = false;
        // Index i maps to x = i mod width and y = i div width. Any pixel unlike the top-left one
        // marks the picture as drawn, so an image of a single colour fails.
        for (int i = 0; i < shown.getWidth() * shown.getHeight(); i++) {
            inked |= shown.getPixel(i % shown.getWidth(), i / shown.getWidth()) != shown.getPixel(0, 0);
        }
        assertTrue("the picture is blank", inked);
    }

    @Test
    @Config(shadows = AddressBook.class)
    public void walkingRoutes() throws Exception {
        final MainScreen ms = map(5L, 501L, true);
        // the phone has a compass and a location fix near Baker Street
        final SensorManager sensors = (SensorManager) ms.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        final LocationManager lm = (LocationManager) ms.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The GPS menu item starts the location updates that simulateLocation then feeds.
        menu(ms, R.string.menu_gps);
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5238);
        here.setLongitude(-0.1586);
        shadowOf(lm).simulateLocation(here);
        idle(100);
        // From the fix at 51.5238,-0.1586, Baker Street station at 51.5231,-0.1569 has a lower
        // latitude and a higher longitude, so it lies south-east, about 0.14 km away.
        assertEquals("Baker Street ~ 0.14km to the south-east",
                ((TextView) ms.findViewById(R.id.map_obj_go_direction_txt)).getText().toString());
        // a tap on the arrow: on foot to the nearest station
        assertEquals(View.VISIBLE, ms.findViewById(R.id.map_obj_go_direction).getVisibility());
        ms.findViewById(R.id.map_obj_go_direction).performClick();
        final Intent maps = started();
        // On foot (dirflg=w) from the fix to the station's coordinates, sent to the maps activity.
        assertEquals("http://maps.google.com/maps?saddr=51.5238,-0.1586&daddr=51.5231,-0.1569&dirflg=w", maps.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());

        // from the station found near an address, on foot to the address
        AddressBook.put("Abbey Road 3, London", 51.5320, -0.1779);
        findByAddress(ms, "Abbey Road 3");
        assertEquals("Baker Street", Screens.app().getSearchStation().getName().getName());
        // Tapping the search marker opens its menu; the maps item routes on foot from the
        // station's coordinates to the address text.
        ms.findViewById(R.id.map_obj_search_animation).performClick();
        popupClick("Google Maps..");
        assertEquals("http://maps.google.com/maps?saddr=51.5231,-0.1569&daddr=Abbey Road 3, London&dirflg=w",
                started().getDataString());
    }
}
