/*
 * Stand-in for ActionItem of Lorensius Londa's quick action pop-up (net.londatiga.android), in the
 * customised form the app calls: setDisabled and the public bigButton/firstBigButton fields, which
 * the published library lacks. No registry serves it, so this small replacement is written from
 * the app's calls only.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link QuickAction} pop-up.
 */
public class ActionItem {

    /** Shown as one of a large pair of buttons side by side. */
    public boolean bigButton = false;
    /** The left one of a big pair. */
    public boolean firstBigButton = false;

    /** Id handed to the click listener. */
    final int actionId;
    /** Label. */
    final String title;
    /** Icon, may be null. */
    final Drawable icon;
    /** A disabled item is a label only: its clicks are not delivered. */
    boolean disabled;
    /** A sticky item leaves the pop-up open when clicked. */
    boolean sticky;

    /**
     * @param actionId id handed to the click listener
     * @param title label
     * @param icon icon, may be null
     */
    public ActionItem(final int actionId, final String title, final Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    /**
     * @param disabled whether the item is a label whose clicks are not delivered
     */
    public void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * @param sticky whether a click leaves the pop-up open
     */
    public void setSticky(final boolean sticky) {
        this.sticky = sticky;
    }
}
