/*
 * Robolectric tests that drive MainScreen through its pop-up menu, the settings screen and Back
 * key events, then check the intents started, the dialogs, the shared App state and the map view.
 * The helpers each do one user step: menu clicks the panel button and then an item through
 * popupItem, pref and pick click a preference by key and a list entry by its label, clickDialog
 * presses a button of the latest AlertDialog, and back sends a Back key. Each helper runs idle(0)
 * after its click, so posted work has finished before the test reads any state. Leaving the map
 * finishes it, so after settings every test reopens the map from the intent that was started.
 */
package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.blogspot.dordenix.undergroundiap.Screens.idle;
import static com.blogspot.dordenix.undergroundiap.Screens.tap;
import static com.blogspot.dordenix.undergroundiap.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's menu (about, the NFC offer, settings), the settings' effects on the map and on
 * routes, and leaving the map with Back and coming back to the same view.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    /**
     * Runs after each test so that a premium purchase made by one test does not carry into the
     * next, where the lite behaviour is expected (no NFC offer, "(lite)" after the version).
     */
    @After
    public void unpaid() {
        InAppBillingService.setOwnedForTest("premium", false);
    }

    /** @return the first text view in the tree that shows exactly the text, or null */
    private static TextView find(final View v, final String text) {
        // contentEquals lets a CharSequence text, such as a spanned one, match as well as a
        // String; null comes back when nothing in texts(v) matches.
        return texts(v).stream().filter(t -> text.contentEquals(t.getText())).findFirst().orElse(null);
    }

    /** Clicks the item with that text in the pop-up shown last; false when it has none. */
    private static boolean popupItem(final String text) {
        // Only the most recently shown pop-up is searched, so this must run after the wanted
        // pop-up opens and before another one replaces it.
        final PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final TextView item = find(pw.getContentView(), text);
        if (item != null) {
            item.performClick();
            // The item's handler may post work, such as starting an activity or showing a dialog;
            // running the looper now lets the caller see its result.
            idle(0);
        }
        return item != null;
    }

    /** Opens the map's menu with its panel button and picks the item (false: not offered). */
    private static boolean menu(final MainScreen map, final int title) {
        // Every call clicks the button again so a fresh pop-up becomes the latest one; false means
        // the title's string is not among its items, as with the NFC offer outside Moscow.
        map.findViewById(R.id.id_btn_menu_call).performClick();
        return popupItem(map.getString(title));
    }

    private static AlertDialog clickDialog(final int button) {
        // The cast fails if the latest dialog is not an AlertDialog; the dialog is returned so the
        // caller can still read its views after the click.
        final AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dlg.getButton(button).performClick();
        idle(0);
        return dlg;
    }

    private static String nextUri() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so two calls in a row
        // read two different starts, in the order they happened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    private static void back(final Activity act) {
        // Only the down event is sent, so the activity must act on ACTION_DOWN; no matching up
        // event follows.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    /** Clicks a preference of the settings list. */
    private static void pref(final PreferenceActivity set, final String key) {
        final ListView list = set.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity the object the adapter holds against findPreference(key);
            // performItemClick with the position as the id fires the click as a tap on the row
            // would.
            if (list.getAdapter().getItem(i) == set.findPreference(key)) {
                list.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        // Reached when the key is not among the rows of this adapter.
        throw new AssertionError("no preference " + key);
    }

    /** Clicks a list preference and picks the entry. */
    private static void pick(final PreferenceActivity set, final String key, final String entry) {
        pref(set, key);
        // After the list preference is clicked, its choice dialog is the latest alert dialog;
        // entries are matched by the label shown, not by the stored value.
        final ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static ActivityController<SettingsScreen> openSettings(final MainScreen map) throws Exception {
        // The settings screen replaces the map: the map must be finishing, and the started intent
        // is opened as a new screen.
        assertTrue(menu(map, R.string.menu_settings));
        final Intent intent = Screens.nextStarted();
        assertTrue(map.isFinishing());
        return Screens.open(intent);
    }

    @Test
    public void aboutRatesAndOffersTheNfcAppInMoscow() throws Exception {
        final String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // With NFC reported present, only the city decides whether the NFC offer is in the menu.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        final MainScreen london = Screens.openMap(5L, 501L).get();
        assertFalse("the NFC offer is for Moscow only", menu(london, R.string.nfc_dwnld_dialog_title));
        assertTrue(menu(london, R.string.about_prof_name));
        AlertDialog about = clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Without premium the version line ends in "(lite)".
        assertEquals("Version " + App.getAppVersion(london) + "  ~  (lite)",
                ((TextView) about.findViewById(R.id.app_ver)).getText().toString());
        assertEquals("market://details?id=" + pkg, nextUri());
        menu(london, R.string.about_prof_name);
        // The about dialog is opened again because the previous click closed it; its negative
        // button opens the publisher search.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://search?q=pub:\"Sample Publisher\"", nextUri());

        // Set before openMap so that the new map starts with premium owned.
        InAppBillingService.setOwnedForTest("premium", true);
        final MainScreen moscow = Screens.openMap(1L, 101L).get();
        menu(moscow, R.string.about_prof_name);
        about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(((TextView) about.findViewById(R.id.app_ver)).getText().toString().endsWith("★ PREMIUM ★"));
        // Cancelling starts no market intent, so the next nextUri call reads the NFC offer's
        // start.
        about.cancel();
        assertTrue(menu(moscow, R.string.nfc_dwnld_dialog_title));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.blogspot.dordenix.underground.other.nfc", nextUri());
    }

    @Test
    public void settingsChangeTheMapAndTheRoutes() throws Exception {
        // Premium enables the theme preference checked below.
        InAppBillingService.setOwnedForTest("premium", true);
        final App app = Screens.app();
        MainScreen map = Screens.openMap(5L, 501L).get();
        ActivityController<SettingsScreen> set = openSettings(map);
        assertTrue("premium opens the theme", set.get().findPreference("set_ui_theme").isEnabled());
        // These four clicks change the settings whose effects are checked below: full screen,
        // route ends picked by a tap with no menu, and the time selector before the route.
        pref(set.get(), "set_full_screen");
        pref(set.get(), "set_long_tap_menu");
        pref(set.get(), "disable_route_time_selection");
        pref(set.get(), "set_no_route_optimize");
        pick(set.get(), "set_ui_theme", map.getString(R.string.theme_dark));
        // The App already knows the dark theme before the settings screen is left.
        assertTrue(app.isDracula());
        // nothing to reload: straight back to the map, full screen and dark
        back(set.get());
        // Back from settings starts a new map, which must be opened from that intent.
        map = Screens.<MainScreen>open(Screens.nextStarted()).get();
        assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(map.getResources().getColor(R.color.black),
                ((ColorDrawable) map.metroMapView.getBackground()).getColor());

        // a tap picks the route's ends without a menu: Baker Street, then Oxford Circus (Victoria)
        tap(map, 278, 95);
        // The first tap sets the route's start straight away, with no menu.
        assertEquals(Long.valueOf(5010102L), app.getFromStation().getId().getId());
        tap(map, 468, 221);
        // The second tap hits more than one station, so a pop-up asks which one; "Oxford Circus"
        // is picked from it.
        assertTrue(popupItem("Oxford Circus"));
        idle(1000);
        // the time comes first, then the route; not moved to the Bakerloo platform of Oxford Circus
        assertTrue(map.dlg.isTimeSelector() && map.dlg.isShowing());
        // The time selector's OK button is found in the latest pop-up window; only after it does
        // the route get built.
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                map.getString(R.string.btn_ok)).performClick();
        Screens.routeShown();
        // The route ends at the station id picked by the tap, 5010303.
        assertEquals(Long.valueOf(5010303L), app.getSelectedRoute().getLast().getStation().getId().getId());

        // rush hours: the data reloads and the route goes
        set = openSettings(map);
        // After rush hours are switched, the reopened map has no routes and no start, since the
        // data was reloaded.
        pref(set.get(), "set_rash_hours");
        back(set.get());
        map = Screens.<MainScreen>open(Screens.nextStarted()).get();
        assertNull(app.getRoutes());
        assertNull(app.getFromStation());

        // another city: its map package is missing, then installed
        set = openSettings(map);
        // The country is picked before the city.
        pick(set.get(), "set_sel_country", "USA");
        pick(set.get(), "set_sel_city", "New York");
        // a theme switch rebuilds the screen; the city picked before it still counts as changed
        pick(set.get(), "set_ui_theme", map.getString(R.string.theme_light));
        final PackageManager pm = map.getPackageManager();
        final PackageInfo own = pm.getPackageInfo(map.getPackageName(), 0);
        // With the app's own package removed from the shadow PackageManager, Back shows a dialog
        // whose positive button opens that package's market page.
        shadowOf(pm).removePackage(own.packageName);
        back(set.get());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + own.packageName, nextUri());
        // Once the package is back, a second Back from the same settings screen opens the map of
        // the new city.
        shadowOf(pm).installPackage(own);
        back(set.get());
        map = Screens.<MainScreen>open(Screens.nextStarted()).get();
        assertEquals("New York", app.getCity().getName().getName());
    }

    @Test
    public void backTwiceLeavesAndTheMapComesBackWhereItWas() throws Exception {
        final ActivityController<MainScreen> ctrl = Screens.openMap(5L, 501L);
        final MainScreen map = ctrl.get();
        // a double tap zooms in around the tapped point
        final float fit = map.metroMapView.getScale();
        // The view point of source point (500, 300); both taps land there, 150 ms apart, each a
        // down and up 50 ms long, which makes a double tap.
        final PointF p = map.metroMapView.sourceToViewCoord(500, 300);
        final long t = SystemClock.uptimeMillis();
        map.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        map.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.metroMapView.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Lets the zoom animation finish before the scale and centre are read.
        idle(2000);
        final float scale = map.metroMapView.getScale();
        final PointF centre = map.metroMapView.getCenter();
        assertTrue(scale > fit);

        back(map);
        // The first Back only shows the exit toast and keeps the map open; the second finishes it
        // and starts the home screen.
        assertEquals(map.getString(R.string.exit_notifycation), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.err_toast_text)).getText().toString());
        assertFalse(map.isFinishing());
        back(map);
        assertTrue(map.isFinishing());
        final Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The first map is taken through destroy before a new one opens, so the view restored
        // below is not the first instance's live state.
        ctrl.pause().stop().destroy();

        final ActivityController<MainScreen> againCtrl = Screens.openMap(5L, 501L);
        // the window gets the focus, as the system gives it (Robolectric leaves that to the test)
        againCtrl.windowFocusChanged(true);
        final MainScreen again = againCtrl.get();
        // Scale and centre must match the zoomed view, within small float tolerances.
        assertEquals(scale, again.metroMapView.getScale(), 0.001f);
        assertEquals(centre.x, again.metroMapView.getCenter().x, 0.5f);
        assertEquals(centre.y, again.metroMapView.getCenter().y, 0.5f);
    }
}
