package com.blogspot.dordenix.undergroundiap.custom.ctxmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.enums.AlertedDialog;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * DIALOG WITH CONTEXT MENU ICONS
 *
 */
public final class IconContextMenu {

    /**
     * PRIVATE CONSTRUCTOR
     */
    private IconContextMenu() {
        super();
    }

    /**
     * CREATES THE DIALOG
     *
     * @param ctx context for creating a new alert dialog
     * @param menuItitle - menu title
     * @param items - array of icon conextual menu entries
     * @param icon icon for the menu title
     * @return dialog handle or null, if "modern" quick action panel is shown instead
     */
    public static Dialog createMenu(final Activity ctx, final String menuItitle,
            final List<IconContextMenuItem> items, final Drawable icon,
            final View view, final Integer x, final Integer y) {

        //try to create quick action pane popup if view is not null
        if (view!=null) {
            showPopup(ctx, menuItitle, items, icon, view, x, y);
        } else { //fallback
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            final App app = (App)ctx.getApplication();
            builder.setTitle(menuItitle);
            if (icon!=null) {
                builder.setIcon(icon);
            }
            final IconMenuAdapter menuAdapter =
                    new IconMenuAdapter(ctx, R.layout.small_custom_list_row, items);
            builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialoginterface, final int which) {
                    // The position that was clicked indexes the adapter, which holds the same list
                    // as items.
                    final IconContextMenuItem item = menuAdapter.getItem(which);
                    item.onClick();
                }
            });

            final AlertDialog dialog = builder.create();
            // Both cancel and dismiss reset the alerted dialog to NONE, so the app does not keep
            // thinking this menu is open.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    app.setAlertedDialog(AlertedDialog.NONE);
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(final DialogInterface dialog) {
                    app.setAlertedDialog(AlertedDialog.NONE);
                    dialog.dismiss();
                }
            });
            return dialog;
        }

        return null;
    }



    /**
     * POPUS UP THE QUICK ACTION PANEL
     *
     * @param ctx context for creating a new alert dialog
     * @param menuItitle - menu title
     * @param items - array of icon conextual menu entries
     * @param icon icon for the menu title
     */
    public static void showPopup(final Activity ctx, final String menuItitle,
            final List<IconContextMenuItem> items, final Drawable icon,
            final View view, final Integer x, final Integer y) {
        // A single QuickAction is built per call, and it is shown at x and y relative to view.
        final QuickAction menuQuickAction = new QuickAction(ctx, 1);
        int itemId = 1;

        //assign listeners to items
        final List<DialogInterface.OnClickListener> listeners =
                new ArrayList<DialogInterface.OnClickListener>(items.size());
        //add tittle text
        //if the first button is "BIG" custom (it goes first), show "BIG top buttons"
        //to prevent buttons from overlapping and also toplevel title "button"
        //will be at the bottom, as needed (only for quick action panel)
        final boolean tittleOnBottom = items.get(0).bigButton;
        // we have to add two top buttons for quick action panel
        if (tittleOnBottom) {
            IconContextMenuItem item = items.get(0);
            final ActionItem actionItem = new ActionItem(itemId,
                    item.text.toString(),
                    item.image);
            actionItem.setDisabled(false);
            actionItem.setSticky(false);
            actionItem.bigButton = item.bigButton;
            actionItem.firstBigButton = item.firstBigButton;
            menuQuickAction.addActionItem(actionItem);
            listeners.add(item.listener);
            ++itemId;

            item = items.get(1);
            final ActionItem actionItem1 = new ActionItem(itemId,
                    item.text.toString(),
                    item.image);
            actionItem1.setDisabled(false);
            actionItem1.setSticky(false);
            actionItem1.bigButton = item.bigButton;
            actionItem1.firstBigButton = item.firstBigButton;
            menuQuickAction.addActionItem(actionItem1);
            listeners.add(item.listener);
            ++itemId;
        } else {
            // Without big buttons, a disabled sticky title takes id 1, and the items start at id
            // 2.
            final ActionItem titleItem = new ActionItem(
                    itemId, menuItitle, icon);
            titleItem.setDisabled(true);
            titleItem.setSticky(true);
            menuQuickAction.addActionItem(titleItem);
            ++itemId;
        }

        // itemId is 3 only when the two big items were already added. In that case the loop skips
        // the first two list entries.
        boolean skipFirst = itemId == 3,
                skipSecond = skipFirst;

        for (final IconContextMenuItem item : items) {
            if (!skipFirst && !skipSecond) {
                final ActionItem actionItem = new ActionItem(itemId,
                        item.text.toString(),
                        item.image);
                actionItem.setDisabled(false);
                actionItem.setSticky(false);
                actionItem.bigButton = item.bigButton;
                actionItem.firstBigButton = item.firstBigButton;
                menuQuickAction.addActionItem(actionItem);
                listeners.add(item.listener);
                ++itemId;
            } else {
                // The first pass clears skipFirst only. The second pass clears skipSecond as well,
                // so the third entry is the first one added.
                if (!skipFirst) {
                    skipSecond = false;
                }
                skipFirst = false;
            }
        }

        if (tittleOnBottom) {
            final ActionItem titleItem = new ActionItem(
                    itemId, menuItitle, icon);
            titleItem.setDisabled(true);
            titleItem.setSticky(true);
            menuQuickAction.addActionItem(titleItem);
        }

        menuQuickAction.setOnActionItemClickListener(
                new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos, int actionId) {
                        // The action id maps back to the list position. With the title on the
                        // bottom, id 1 is index 0. With the title on top, the title is id 1, so id
                        // 2 is index 0. Clicking the title id would index -1.
                        listeners.get(actionId - (tittleOnBottom ? 1 : 2))
                                .onClick(null, items
                                .get(actionId - (!tittleOnBottom ? 2 : 1)).stationId);
                    }
                });

        menuQuickAction.setAnimStyle(2);
        menuQuickAction.show(x, y, view);
    }
}
