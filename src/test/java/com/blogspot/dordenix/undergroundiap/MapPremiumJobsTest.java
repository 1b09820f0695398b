package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        return Screens.openMap(countryId, cityId).get();
    }

    /** Runs the UI thread, letting worker threads finish, until the condition holds. */
    private static void idleUntil(final java.util.concurrent.Callable<Boolean> done) throws Exception {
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

    @Test
    public void stationsNearAnAddress() throws Exception {
        final MainScreen ms = premiumMap(5L, 501L);
        menu(ms, R.string.metro_by_address_edit_dlg_title);
        final AlertDialog d = dialog();
        assertEquals(ms.getString(R.string.metro_by_address_edit_dlg_title), shadowOf(d).getTitle().toString());
        edit(d.getWindow().getDecorView()).setText("Baker Street 221b");
        System.out.println("T " + System.currentTimeMillis());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return dialog() != d;
            }
        });
        System.out.println("T " + System.currentTimeMillis() + " " + dialog() + " " + toast());
        System.out.println(rows(dialog()));
    }
}
