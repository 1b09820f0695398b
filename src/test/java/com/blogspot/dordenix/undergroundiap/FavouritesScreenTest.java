package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The favourites screen as the map screen opens it: an item's menu makes a route shortcut, deletes
 * a station after asking, and shows a route on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesScreenTest {

    /** Taps a row of a list, then an item of the menu that opens, and lets its delay pass. */
    private static void menu(final FavouritesScreen scr, final int listId, final int row, final int item) {
        final ListView list = (ListView) scr.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        final ListView items = ((AlertDialog) scr.alert).getListView();
        items.performItemClick(null, item, item);
        scr.alert.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void itemMenuMakesShortcutDeletesAndShowsOnMap() throws Exception {
        final App app = (App) RuntimeEnvironment.getApplication();
        app.setSelectCountryId(5L);
        app.setSelectCityId(501L);
        app.reInitCountries();
        app.getS24Database().putFavRoute(5010101L, 5010204L, "To work", 0L, 0L, 0L, 0L, 0L);
        app.getS24Database().putFavStation(5010302L, "Park");
        final FavouritesScreen scr = Robolectric.buildActivity(FavouritesScreen.class).setup().get();

        // shortcut (menu item 3) of the route: StartupScreen builds it from these extras
        menu(scr, R.id.screens_fav_routes, 0, 2);
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartupScreen.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("build_route", false));
        assertEquals(5010101L, shortcut.getLongExtra("route_from", 0L));
        assertEquals(5010204L, shortcut.getLongExtra("route_to", 0L));

        // delete (menu item 4) of the station asks first
        scr.tabHost.setCurrentTab(1);
        menu(scr, R.id.screens_fav_stations, 0, 3);
        ((AlertDialog) scr.alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(app.getS24Database().getOneFavStation(5010302L));
        assertEquals(0, ((ListView) scr.findViewById(R.id.screens_fav_stations)).getAdapter().getCount());

        // show on map (menu item 1) of the route opens the map screen to build it
        scr.tabHost.setCurrentTab(0);
        menu(scr, R.id.screens_fav_routes, 0, 0);
        final Intent map = shadowOf(scr).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("build_route", false));
        assertEquals(5010101L, app.getFromStation().getId().getId().longValue());
        assertEquals(5010204L, app.getToStation().getId().getId().longValue());
        assertTrue(scr.isFinishing());
    }
}
