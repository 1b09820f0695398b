package com.blogspot.dordenix.undergroundiap;

import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.vending.billing.InAppBillingService;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.blogspot.dordenix.undergroundiap.Screens.idle;
import static com.blogspot.dordenix.undergroundiap.Screens.popupTexts;
import static com.blogspot.dordenix.undergroundiap.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The station picker, opened from the map's buttons as the app opens it: its stations tab filters
 * by the typed text, its favourites tab lists the favourite stations, and the lite version shows
 * the ad slot.
 */
@RunWith(RobolectricTestRunner.class)
public class StationSearchScreenTest {

    @After
    public void unpaid() {
        // Ownership is static, so it is reset after each test for the others to see the lite
        // version.
        InAppBillingService.setOwnedForTest("premium", false);
    }

    /** Presses a map button that opens the picker. */
    private static StationSearchScreen picker(final ActivityController<MainScreen> map, final int buttonId)
            throws Exception {
        map.get().findViewById(buttonId).performClick();
        // The picker's intent is read before the map is paused and stopped, as when another screen
        // covers it.
        final Intent intent = Screens.nextStarted();
        map.pause().stop();
        return Screens.<StationSearchScreen>open(intent).get();
    }

    /** Taps the picker's Next, Finish or Show button, which closes this picker. */
    private static void next(final StationSearchScreen scr) {
        scr.findViewById(R.id.id_search_station_btn).performClick();
        // The button must finish the picker; the map gets the pick through the next started
        // intent.
        assertTrue(scr.isFinishing());
    }

    /** Picks the row of a list. */
    private static void click(final ListView list, final int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Types part of a name in the stations tab and picks the one station left. */
    private static void type(final StationSearchScreen scr, final String text, final String name) throws Exception {
        final ListView list = (ListView) scr.findViewById(R.id.id_search_station_list);
        // Filtering runs asynchronously, so the test waits for exactly one row to be left.
        list.setFilterText(text);
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(name, ((StationType) list.getAdapter().getItem(0)).getName().getName());
        click(list, 0);
    }

    @Test
    public void routeByTypingAndAFavouriteShownOnTheMap() throws Exception {
        final App app = Screens.app();
        final ActivityController<MainScreen> ctrl = Screens.openTouchMap(5L, 501L);
        final MainScreen map = ctrl.get();
        // The favourite is stored before the picker opens so that the favourites tab lists it.
        app.getS24Database().putFavStation(5010304L, "Uni");

        // the route button: A, then B, each picked by typing part of its name; lite shows the ad
        StationSearchScreen scr = picker(ctrl, R.id.id_btn_get_route);
        // The two tabs are the stations and the favourites.
        assertEquals(2, scr.getTabHost().getTabWidget().getTabCount());
        assertEquals(View.VISIBLE, scr.findViewById(R.id.adView).getVisibility());
        type(scr, "bak", "Baker Street");
        next(scr);
        // Finishing the first picker opens a second one for the end station.
        scr = Screens.<StationSearchScreen>open(Screens.nextStarted()).get();
        type(scr, "tott", "Tottenham Court Road");
        next(scr);
        // The map gets the result as a new intent and comes back as if returning to the front.
        ctrl.newIntent(Screens.nextStarted()).restart().resume().windowFocusChanged(true);
        Screens.routeShown();
        assertEquals("Baker Street", app.getSelectedRoute().getFirst().getStation().getName().getName());
        assertEquals("Tottenham Court Road", app.getSelectedRoute().getLast().getStation().getName().getName());

        // premium, Find station: no ad; the favourites tab's station is shown on the map
        InAppBillingService.setOwnedForTest("premium", true);
        // The map is told of the upgrade after ownership is set; the ad is hidden only after that.
        map.upgradeToPremium();
        scr = picker(ctrl, R.id.id_btn_find_stat);
        assertEquals(View.GONE, scr.findViewById(R.id.adView).getVisibility());
        // Tab 1 is the favourites tab.
        scr.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        click((ListView) scr.findViewById(R.id.id_search_station_list_fav), 0);
        next(scr);
        ctrl.newIntent(Screens.nextStarted()).restart().resume().windowFocusChanged(true);
        idle(2000);
        assertEquals("Warren Street", app.getSearchStation().getName().getName());
        // The marker must be centred, within 1 px, on the view point of the station's map-picture
        // position.
        final PointF at = map.metroMapView.sourceToViewCoord(458, 70);
        final RelativeLayout.LayoutParams marker = (RelativeLayout.LayoutParams) map.searchAnimation.getLayoutParams();
        assertEquals(at.x, marker.leftMargin + marker.width / 2f, 1f);
        assertEquals(at.y, marker.topMargin + marker.height / 2f, 1f);
        assertTrue(map.searchAnimation.isFlipping());
        // the found station's menu
        map.searchAnimation.performClick();
        idle(200);
        assertEquals(Arrays.asList("Route from here", "Route to here", "Add to favourites", "Places nearby", "I am here",
                "Next trains", "Warren Street"), popupTexts());
        // Opening the menu clears the searched station and hides its marker.
        assertNull(app.getSearchStation());
        assertEquals(View.INVISIBLE, map.searchAnimation.getVisibility());
    }
}
