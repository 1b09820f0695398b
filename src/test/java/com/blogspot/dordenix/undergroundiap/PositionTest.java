package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.blogspot.dordenix.undergroundiap.Screens.idle;
import static com.blogspot.dordenix.undergroundiap.Screens.openTouchMap;
import static com.blogspot.dordenix.undergroundiap.Screens.popupClick;
import static com.blogspot.dordenix.undergroundiap.Screens.tap;
import static com.blogspot.dordenix.undergroundiap.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where am I: the start station from the phone's cell and Wi-Fi bindings, binding them with
 * "I am here", the favourite route that builds itself, and the sensor indicators. London ships
 * bindings of its own (gsm_london.xml: cell 21301/1201 is Baker Street).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land") // the locate button shows on landscape screens
public class PositionTest {

    /**
     * Runs after every test, so premium bought by map() is not owned in the next test.
     */
    @After
    public void unpaid() {
        InAppBillingService.setOwnedForTest("premium", false);
    }

    /** The phone hears a cell at a signal of asu (99: none). */
    private static void cell(final int cid, final int lac, final int asu) {
        final TelephonyManager tm = (TelephonyManager) Screens.app().getSystemService(Context.TELEPHONY_SERVICE);
        final GsmCellLocation loc = new GsmCellLocation();
        // setLacAndCid takes the area first, then the cell.
        loc.setLacAndCid(lac, cid);
        shadowOf(tm).setCellLocation(loc);
        // asu becomes RSSI in dBm as 2·asu − 113, e.g. 20 → −73 and 12 → −89; 99 becomes
        // Integer.MAX_VALUE, the value for no signal.
        shadowOf(tm).setSignalStrength(new SignalStrength(null, CellSignalStrengthGsmBuilder.newBuilder()
                .setRssi(asu == 99 ? Integer.MAX_VALUE : 2 * asu - 113).build(), null, null, null, null));
    }

    /** The phone's Wi-Fi hears these access points. */
    private static void wifi(final String... bssids) {
        final List<ScanResult> list = new ArrayList<ScanResult>();
        for (final String b : bssids) {
            // Only the BSSID is set; the bindings here go by it.
            final ScanResult r = new ScanResult();
            r.BSSID = b;
            list.add(r);
        }
        shadowOf((WifiManager) Screens.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(list);
    }

    /**
     * Opens London's map, its window focused and in touch mode as under a finger; the phone then
     * reports its cell to the listener the start registered.
     */
    private static MainScreen map(final int cid, final int lac, final int asu) throws Exception {
        InAppBillingService.setOwnedForTest("premium", true);
        final MainScreen ms = openTouchMap(5L, 501L).get();
        cell(cid, lac, asu);
        // Gives the cell listener time to find the start.
        idle(1000);
        return ms;
    }

    /** @return the name of the route's start, or null */
    private static String start() {
        return Screens.app().getFromStation() == null ? null : Screens.app().getFromStation().getName().getName();
    }

    /** @return the colour an indicator shows */
    private static int shown(final MainScreen ms, final int id) {
        // Throws unless the indicator's background is a plain ColorDrawable.
        return ((ColorDrawable) ms.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void locateMeFindsTheStartFromTheCellBinding() throws Exception {
        final MainScreen ms = map(21301, 1201, 20); // Baker Street's cell
        assertEquals("Baker Street", start());
        assertEquals(View.VISIBLE, ms.routeStartPoint.getVisibility());
        // the indicators: a good cell, Wi-Fi without access points, GPS off
        assertEquals(ms.getColor(R.color.ok_green), shown(ms, R.id.nav_state_gsm));
        assertEquals(ms.getColor(R.color.warn_yellow), shown(ms, R.id.nav_state_wifi));
        assertEquals(ms.getColor(R.color.disabled_grey), shown(ms, R.id.nav_state_gps));

        // on to Oxford Circus's cell: the user clears the start and presses the locate button
        cell(21412, 1202, 12);
        clearStart(ms);
        final View locate = ms.findViewById(R.id.id_btn_locate_call);
        assertEquals(View.VISIBLE, locate.getVisibility());
        locate.performClick();
        idle(1500);
        assertEquals("Oxford Circus", start());
        assertEquals(ms.getColor(R.color.warn_yellow), shown(ms, R.id.nav_state_gsm));
        assertEquals(ms.getColor(R.color.err_red), shown(ms, R.id.nav_state_gps)); // on, no fix yet
    }

    /** Clears the route's start through its pin's menu. */
    private static void clearStart(final MainScreen ms) {
        ms.routeStartPoint.performClick();
        popupClick(ms.getString(R.string.route_point_clear_route));
        assertNull(start());
    }

    /** Presses the locate button. */
    private static void locate(final MainScreen ms) {
        ms.findViewById(R.id.id_btn_locate_call).performClick();
        idle(1000);
    }

    /** @return the text of the latest toast */
    private static String toast() {
        return texts(ShadowToast.getLatestToast().getView()).get(0).getText().toString();
    }

    @Test
    public void imHereBindsTheCellAndWifiToTheStation() throws Exception {
        wifi("aa:00:00:00:00:01", "aa:00:00:00:00:02");
        final MainScreen ms = map(30001, 1400, 20); // a cell nothing binds yet
        assertNull(start());
        assertEquals(ms.getColor(R.color.ok_green), shown(ms, R.id.nav_state_wifi)); // access points heard
        tap(ms, 415, 351); // Green Park
        popupClick(ms.getString(R.string.ctx_menu_im_here));
        final AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ms.getString(R.string.dlg_im_here_title), shadowOf(explain).getTitle().toString());
        // The positive button saves the binding of the cell and access points heard to the tapped
        // station.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(ms.getString(R.string.save_gsm_station_saved_ok) + " Green Park", toast());

        // found again from the cell alone (Wi-Fi off), then from Wi-Fi alone (no signal)
        final WifiManager wm = (WifiManager) Screens.app().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off only the cell binding can find the station, and the Wi-Fi indicator turns
        // grey.
        wm.setWifiEnabled(false);
        locate(ms);
        assertEquals("Green Park", start());
        assertEquals(ms.getColor(R.color.disabled_grey), shown(ms, R.id.nav_state_wifi));
        clearStart(ms);
        wm.setWifiEnabled(true);
        // asu 99 means no signal, so only the access points can find the station.
        cell(30001, 1400, 99);
        locate(ms);
        assertEquals("Green Park", start());

        // "I am here" again offers to delete the binding
        clearStart(ms);
        tap(ms, 415, 351);
        popupClick(ms.getString(R.string.ctx_menu_im_here));
        final AlertDialog bound = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ms.getString(R.string.im_here_del_title), shadowOf(bound).getTitle().toString());
        // The negative button of this dialog deletes the binding.
        bound.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(ms.getString(R.string.im_here_deleted) + " Green Park", toast());
        cell(30001, 1400, 20);
        locate(ms);
        // With the binding deleted, even the same cell at a good signal finds no start.
        assertNull(start());
    }

    @Test
    public void followedRouteIsPinnedToTheStationOfTheCellHeard() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit()
                .putLong("set_go_route_dlg_showed_cnt", 11L).commit(); // past the explanation dialog
        final MainScreen ms = map(21301, 1201, 20); // at Baker Street
        idle(1000); // the map moves to the start it found
        tap(ms, 499, 302); // Piccadilly Circus, along the Bakerloo line
        popupClick(ms.getString(R.string.station_menu_route_to));
        Screens.routeShown();
        ms.routeStartPoint.performClick();
        popupClick(ms.getString(R.string.scan_my_position));
        idle(2000);

        final long start = Screens.app().getTraceRouteStartTime();
        cell(22101, 1310, 20); // Victoria's, not on the route: the timetable goes on
        idle(1000);
        // A cell off the route leaves the traced start time as it was.
        assertEquals(start, Screens.app().getTraceRouteStartTime());
        cell(21412, 1202, 20); // Oxford Circus's
        idle(1000);
        // Oxford Circus at source point (428, 218); the marker's centre must lie within 3 px of
        // it.
        final PointF oxford = ms.metroMapView.sourceToViewCoord(428, 218);
        final RelativeLayout.LayoutParams marker = (RelativeLayout.LayoutParams) ms.findViewById(
                R.id.map_cur_pos_animation).getLayoutParams();
        // The marker's centre is its left margin plus half its width.
        assertEquals(oxford.x, marker.leftMargin + marker.width / 2f, 3f);
        assertEquals(oxford.y, marker.topMargin + marker.height / 2f, 3f);
    }

    @Test
    public void favouriteRouteBuildsItselfAtItsHours() throws Exception {
        // all day long (bounds are exclusive: away from midnight), on today's week day only
        while (minuteOfDay() == 0 || minuteOfDay() == 24 * 60 - 1) {
            Thread.sleep(1000L);
        }
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // Sunday 1 .. Saturday 7
        final S24Database db = Screens.app().getS24Database();
        // today % 7 + 1 is tomorrow, e.g. Saturday 7 → Sunday 1 and Tuesday 3 → Wednesday 4.
        db.putFavRoute(5010102L, 5010105L, "Gym", 0L, 0L, 23L, 59L, weekDay(today % 7 + 1)); // tomorrow
        db.putFavRoute(5010102L, 5010304L, "Work", 0L, 0L, 23L, 59L, weekDay(today));
        final MainScreen ms = map(21301, 1201, 20); // at Baker Street
        Screens.routeShown();
        assertEquals("Baker Street", start());
        assertEquals("Warren Street", Screens.app().getSelectedRoute().getLast().getStation().getName().getName());
        idle(1000); // the map settles where the route is shown
        assertEquals(View.VISIBLE, ms.routeFinishPoint.getVisibility());
    }

    /** @return the minute of the day now */
    private static int minuteOfDay() {
        final Calendar now = Calendar.getInstance();
        // 0 at midnight up to 1439 at 23:59.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    /** @return the week-day mask of one day: Monday is the last digit, Sunday the seventh */
    private static long weekDay(final int calendarDay) {
        // Shifts Calendar days so Monday 2 → 10^0 = 1, Saturday 7 → 10^5 and Sunday 1 → 10^6.
        return (long) Math.pow(10, (calendarDay + 5) % 7);
    }
}
