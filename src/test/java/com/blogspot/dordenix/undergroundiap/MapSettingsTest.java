package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    private static TextView find(final View v, final String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final TextView f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void menu(final MainScreen map, final int title) {
        map.findViewById(R.id.id_btn_menu_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu popup", pw);
        final TextView item = find(pw.getContentView(), map.getString(title));
        assertNotNull("no menu item " + map.getString(title), item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void about() throws Exception {
        final MainScreen map = Screens.openMap(5L, 501L).get();
        menu(map, R.string.about_prof_name);
        final AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println(((TextView) dlg.findViewById(R.id.app_ver)).getText());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
