package com.blogspot.dordenix.undergroundiap.custom.ctxmenu;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * SINGLE ITEM IN CONTEXT MENU CONTANING STATION ID & ICONS
 *
 */
public final class IconContextMenuItem {

    /** ICON */
    public final Drawable image;
    /** TEXT */
    public final CharSequence text;
    /** STATION ID */
    public final int stationId;
    /** TEXT SIZE IN DIP (DEVICE INDEPENDENT PIXELS), NULL = DEFAULT */
    public Float textSizeDip = null;
    /** HANDLER OF CLICKS */
    public DialogInterface.OnClickListener listener = null;
    /** IF THIS IS A "BIG" BUTTON WITH CUSTOM TEXT */
    public boolean bigButton = false;
    /** IF THIS IS AN EXTRA FIRST "BIG" BUTTON */
    public boolean firstBigButton = false;

    /**
     * CONSTRUCTOR
     * @param stId - station ID for station tag
     * @param title - menu item title
     * @param drw - drawable icon
     * @param clickHandler - click handler
     * @param sizeDip - text size in DIP
     */
    public IconContextMenuItem(final Long stId, final CharSequence title, final Drawable drw,
            final DialogInterface.OnClickListener clickHandler, final Float sizeDip) {
        super();
        this.text = title;
        this.image = drw;
        this.listener = clickHandler;
        // The Long id is narrowed to an int, so ids outside the int range wrap. A null stId
        // throws.
        this.stationId = stId.intValue();
        this.textSizeDip = sizeDip;
    }


    /**
     * SIMULATE CLICK
     */
    public void onClick() {
        // The station id is passed as the "which" argument with no dialog, so the handler must
        // accept a null dialog. A null listener throws here.
        listener.onClick(null, stationId);
    }
}
