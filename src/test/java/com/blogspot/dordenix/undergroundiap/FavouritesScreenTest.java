package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The favourites screen as the map's list button opens it: an item's menu makes a route
 * shortcut, sets the route's auto route days and hours, deletes a station after asking, and shows
 * a route on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesScreenTest {

    /** Taps a row of a list, then an item of the menu that opens, and lets its delay pass. */
    private static void menu(final FavouritesScreen scr, final int listId, final int row, final int item) {
        final ListView list = (ListView) scr.findViewById(listId);
        // performItemClick needs a row view, built here from the adapter.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        final ListView items = ((AlertDialog) scr.alert).getListView();
        items.performItemClick(null, item, item);
        // Dismissed so that the next menu() finds the new dialog in scr.alert.
        scr.alert.dismiss();
        // The menu's actions run after a delay on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void itemMenuMakesShortcutEditsDeletesAndShowsOnMap() throws Exception {
        final App app = Screens.app();
        final MainScreen ms = Screens.openMap(5L, 501L).get();
        // Zeros store no auto route days and no hours.
        app.getS24Database().putFavRoute(5010101L, 5010204L, "To work", 0L, 0L, 0L, 0L, 0L);
        app.getS24Database().putFavStation(5010302L, "Park");
        ms.findViewById(R.id.id_btn_list_routes).performClick();
        final FavouritesScreen scr = Screens.<FavouritesScreen>open(Screens.nextStarted()).get();

        // shortcut (menu item 3) of the route: StartupScreen builds it from these extras
        menu(scr, R.id.screens_fav_routes, 0, 2);
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartupScreen.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("build_route", false));
        assertEquals(5010101L, shortcut.getLongExtra("route_from", 0L));
        assertEquals(5010204L, shortcut.getLongExtra("route_to", 0L));

        // edit (menu item 2): Monday and Friday from 7:00 to 9:00, as MainScreen reads the auto route
        menu(scr, R.id.screens_fav_routes, 0, 1);
        final LinearLayout days = (LinearLayout) scr.alert.findViewById(R.id.screens_fav_edit_days);
        ((CheckBox) days.getChildAt(0)).setChecked(true);
        ((CheckBox) days.getChildAt(4)).setChecked(true);
        ((TimePicker) scr.alert.findViewById(R.id.screens_fav_edit_start)).setCurrentHour(7);
        ((TimePicker) scr.alert.findViewById(R.id.screens_fav_edit_end)).setCurrentHour(9);
        ((AlertDialog) scr.alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the save posted by the OK button run before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        final FavRoute edited = app.getS24Database().getOneFavRoute(5010101L, 5010204L);
        // Each checked day is a decimal digit, with the first checkbox as the units digit: Monday
        // gives 1 and Friday (child 4) gives 10000, so the value is 10001.
        assertEquals(10001L, edited.getAutoRouteWeekDays());
        assertEquals(7, edited.getAutoRouteStartTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(9, edited.getAutoRouteEndTime().get(Calendar.HOUR_OF_DAY));

        // delete (menu item 4) of the station asks first
        scr.tabHost.setCurrentTab(1);
        menu(scr, R.id.screens_fav_stations, 0, 3);
        ((AlertDialog) scr.alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the list refresh run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getS24Database().getOneFavStation(5010302L));
        assertEquals(0, ((ListView) scr.findViewById(R.id.screens_fav_stations)).getAdapter().getCount());

        // show on map (menu item 1) of the route opens the map screen to build it
        scr.tabHost.setCurrentTab(0);
        menu(scr, R.id.screens_fav_routes, 0, 0);
        final Intent map = Screens.nextStarted();
        assertEquals(MainScreen.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("build_route", false));
        // The route's ends are set on the app before the map screen opens.
        assertEquals(5010101L, app.getFromStation().getId().getId().longValue());
        assertEquals(5010204L, app.getToStation().getId().getId().longValue());
        // The favourites screen closes itself when it hands the route to the map.
        assertTrue(scr.isFinishing());
    }
}
