package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's premium jobs, run from the map as the user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPremiumJobsTest {

    @After
    public void unpaid() {
        InAppBillingService.setOwnedForTest("premium", false);
    }

    /** Opens the map of a city with premium owned. */
    private static MainScreen premiumMap(final long countryId, final long cityId) throws Exception {
        InAppBillingService.setOwnedForTest("premium", true);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        return Screens.openMap(countryId, cityId).get();
    }

    /** Runs the UI thread, letting worker threads finish, until the condition holds. */
    private static void idleUntil(final Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Clicks the item of the latest pop-up whose text starts with the given one. */
    private static void popupClick(final String text) {
        final PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no pop-up", w);
        final View v = find(w.getContentView(), text);
        assertNotNull(text + " is not in the pop-up", v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(final View v, final String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static EditText edit(final View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final EditText f = edit(((ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Opens the map's menu panel and picks an item. */
    private static void menu(final MainScreen ms, final int titleRes) {
        ms.findViewById(R.id.id_btn_menu_call).performClick();
        popupClick(ms.getString(titleRes));
    }

    /** The text of the latest toast. */
    private static String toast() {
        final android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.err_toast_text)).getText().toString();
    }

    /** The latest dialog. */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The rows of a list dialog. */
    private static List<String> rows(final AlertDialog d) {
        final List<String> rv = new ArrayList<String>();
        final ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            final View row = l.getAdapter().getView(i, null, l);
            rv.add(((TextView) (row instanceof TextView ? row : find(row, ""))).getText().toString());
        }
        return rv;
    }

    /**
     * The geocoder service of the device: answers a place name with the position the test gave
     * for it (Robolectric's own geocoder shadow keeps its answers per Geocoder instance, and the
     * app makes a new one for each look-up).
     */
    @Implements(Geocoder.class)
    public static class AddressBook {
        static final Map<String, double[]> PLACES = new HashMap<String, double[]>();

        @Implementation
        protected List<Address> getFromLocationName(final String name, final int max) {
            final List<Address> rv = new ArrayList<Address>();
            if (PLACES.containsKey(name)) {
                final Address a = new Address(Locale.UK);
                a.setLatitude(PLACES.get(name)[0]);
                a.setLongitude(PLACES.get(name)[1]);
                rv.add(a);
            }
            return rv;
        }
    }

    /** Enters an address in the open address dialog and waits for the list of stations. */
    private static AlertDialog findByAddress(final String address) throws Exception {
        final AlertDialog d = dialog();
        edit(d.getWindow().getDecorView()).setText(address);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != d && dialog().getListView() != null;
            }
        });
        return dialog();
    }

    @Test
    @Config(shadows = AddressBook.class)
    public void stationsNearAnAddress() throws Exception {
        AddressBook.PLACES.put("221b Baker Street, London", new double[] {51.5238, -0.1586});
        final MainScreen ms = premiumMap(5L, 501L);
        menu(ms, R.string.metro_by_address_edit_dlg_title);
        assertEquals(ms.getString(R.string.metro_by_address_edit_dlg_title), shadowOf(dialog()).getTitle().toString());
        final AlertDialog list = findByAddress("221b Baker Street");
        assertEquals("221b Baker Street", shadowOf(list).getTitle().toString());
        final List<String> rows = rows(list);
        System.out.println(rows);
        assertEquals(5, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Baker Street\n(~"));
        shadowOf(list.getListView()).performItemClick(0);
        ms.onWindowFocusChanged(true);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ms.findViewById(R.id.map_obj_search_animation).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Baker Street", Screens.app().getSearchStation().getName().getName());
        assertEquals(View.VISIBLE, ms.findViewById(R.id.map_obj_search_animation).getVisibility());
    }

    /** Says a phrase to the recogniser the mic button starts; the result comes back as on a device. */
    private static void say(final MainScreen ms, final String phrase) {
        ms.findViewById(R.id.id_btn_voice_search).performClick();
        final ShadowActivity.IntentForResult asked = shadowOf(ms).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        final ArrayList<String> heard = new ArrayList<String>();
        heard.add(phrase);
        shadowOf(ms).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceSearch() throws Exception {
        final MainScreen ms = Screens.openMap(5L, 501L).get();
        final App app = Screens.app();
        final ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.speech";
        recogniser.activityInfo.name = "Recogniser";
        shadowOf(ms.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);

        // lite: the mic offers the purchase; the store then reports premium as owned
        while (shadowOf(ms).getNextStartedActivityForResult() != null) {
            continue; // the screens started before
        }
        ms.findViewById(R.id.id_btn_voice_search).performClick();
        final View buy = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(ms.getString(R.string.purchase_ttl), ((TextView) buy.findViewById(R.id.cww_text)).getText().toString());
        assertNull(shadowOf(ms).getNextStartedActivityForResult());
        InAppBillingService.setOwnedForTest("premium", true);
        buy.findViewById(R.id.cww_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ms.isPremium());

        // a station: it becomes the found station
        say(ms, "baker street");
        assertEquals("Baker Street", app.getSearchStation().getName().getName());

        // a route
        say(ms, "from paddington to waterloo");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getRoutes() != null;
            }
        });
        assertEquals("Paddington", app.getFromStation().getName().getName());
        assertEquals("Waterloo", app.getToStation().getName().getName());
        assertEquals("Waterloo", app.getSelectedRoute().getLast().getStation().getName().getName());

        // anything else: the address dialog, filled with what was heard
        say(ms, "abbey road");
        assertEquals(ms.getString(R.string.metro_by_address_edit_dlg_title), shadowOf(dialog()).getTitle().toString());
        assertEquals("abbey road", edit(dialog().getWindow().getDecorView()).getText().toString());
    }

    /** Taps the map at a point of the map picture and waits out the double-tap window. */
    private static void tap(final MainScreen ms, final float sx, final float sy) {
        final PointF p = ms.mapToScreenAbs(sx, sy);
        final int[] at = new int[2];
        ms.metroMapView.getLocationOnScreen(at);
        System.out.println("at " + at[0] + "," + at[1] + " p " + p + " focus " + ms.stationFinder.hasFocus());
        System.out.println("hk " + ms.hideKeyboard() + " isf " + ms.stationFinder.isFocused() + " ff " + ms.getWindow().getDecorView().findFocus());
        for (int i = ms.stationFinder.hasFocus() ? 0 : 1; i < 2; i++) { // a first tap only closes the keyboard
            final long t = SystemClock.uptimeMillis();
            ms.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            ms.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
            wait(1100);
            System.out.println("isf " + ms.stationFinder.isFocused() + " root " + ms.stationFinder.getRootView() + " decor " + ms.getWindow().getDecorView() + " dff " + ms.getWindow().getDecorView().findFocus() + " hwf " + ms.hasWindowFocus() + " focus " + ms.stationFinder.hasFocus() + " last " + shadowOf(ms.metroMapView).getLastTouchEvent() + " tm " + ms.metroMapView.isInTouchMode() + " fv " + ms.getCurrentFocus());
        }
    }

    /** Runs the UI thread for a while of its clock. */
    private static void wait(final int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Picks the row of the latest list dialog that starts with the text. */
    private static void pick(final String text) {
        final List<String> rows = rows(dialog());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                shadowOf(dialog().getListView()).performItemClick(i);
                wait(200);
                return;
            }
        }
        fail(text + " is not in " + rows);
    }

    /** The next screen the app asked for. */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void placesNearAStation() throws Exception {
        final MainScreen ms = premiumMap(5L, 501L);
        tap(ms, 415, 351); // Green Park
        System.out.println("clicked " + Screens.app().getClickedStation() + " " + shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()+ " " + dialog());
        popupClick(ms.getString(R.string.st_menu_poi));
        wait(200);
        assertEquals(Arrays.asList("Entertainment", "Sport", "Food", "Shops", "Tourism", "Google maps", "Other.."),
                rows(dialog()));
        pick("Food");
        assertEquals("Food", shadowOf(dialog()).getTitle().toString());
        pick("Cafe");
        Intent maps = started();
        assertEquals("geo:51.5067,-0.1428?z=19&q=Cafe", maps.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());

        tap(ms, 415, 351);
        popupClick(ms.getString(R.string.st_menu_poi));
        wait(200);
        pick("Google maps");
        assertEquals(Arrays.asList("Google Maps", "Google Streetview"), rows(dialog()));
        pick("Google Streetview");
        assertEquals("google.streetview:cbll=51.5067,-0.1428&cbp=1,0,,0,1.0&mz=19", started().getDataString());

        tap(ms, 415, 351);
        popupClick(ms.getString(R.string.st_menu_poi));
        wait(200);
        pick("Other..");
        assertEquals(ms.getString(R.string.metro_by_address_edit_dlg_title2), shadowOf(dialog()).getTitle().toString());
        edit(dialog().getWindow().getDecorView()).setText("bookshop");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        maps = started();
        assertEquals("geo:51.5067,-0.1428?z=19&q=bookshop", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
    }
}
