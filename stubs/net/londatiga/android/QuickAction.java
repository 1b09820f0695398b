/*
 * Stand-in for QuickAction of Lorensius Londa's quick action pop-up (net.londatiga.android), in the
 * customised form the app calls: show(x, y, anchor), disabled items and big button pairs, which the
 * published library lacks. No registry serves it, so this small replacement is written from the
 * app's calls only. It builds its views in code (no layouts, arrows or animation styles of its own).
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Pop-up action bar: a list of {@link ActionItem}s shown near a view or at a screen point.
 */
public class QuickAction {

    /** Pop-up background. */
    private static final int BACKGROUND_COLOR = 0xF0303030;
    /** Text of items that can be clicked. */
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    /** Text of disabled items (titles). */
    private static final int TITLE_COLOR = 0xFFB0B0B0;

    /**
     * Told of a click on an enabled item.
     */
    public interface OnActionItemClickListener {
        /**
         * @param source the pop-up
         * @param pos the item's position in the order it was added
         * @param actionId the item's action id
         */
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final PopupWindow window;
    /** Holds the items, laid out in the orientation given to the constructor. */
    private final LinearLayout track;
    /** Row that holds the big button pair being added; null after any other item. */
    private LinearLayout bigRow;
    private int count;
    private int animStyle;
    private OnActionItemClickListener listener;

    /**
     * @param context context
     * @param orientation 0 lays the items out in a row, 1 in a column
     */
    public QuickAction(final Context context, final int orientation) {
        this.context = context;
        this.track = new LinearLayout(context);
        this.track.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        final ScrollView scroller = new ScrollView(context);
        scroller.addView(this.track);
        this.window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.window.setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
        this.window.setOutsideTouchable(true);
    }

    /**
     * Adds an item. Big buttons added one after the other share a row, the first big button on its
     * left; a disabled item is shown as a title.
     *
     * @param item the item
     */
    public void addActionItem(final ActionItem item) {
        final int pos = this.count++;
        final int pad = dp(12);
        final TextView view = new TextView(this.context);
        view.setText(item.title);
        view.setTextColor(item.disabled ? TITLE_COLOR : TEXT_COLOR);
        if (item.disabled) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setPadding(pad, pad, pad, pad);
        view.setMinHeight(dp(48));
        view.setCompoundDrawablePadding(pad / 2);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (item.disabled) {
                    return;
                }
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, item.actionId);
                }
                if (!item.sticky) {
                    window.dismiss();
                }
            }
        });
        if (item.bigButton) {
            view.setGravity(Gravity.CENTER);
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
            if (this.bigRow == null) {
                this.bigRow = new LinearLayout(this.context);
                this.track.addView(this.bigRow, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            this.bigRow.addView(view, item.firstBigButton ? 0 : this.bigRow.getChildCount(),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        } else {
            this.bigRow = null;
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            this.track.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * @param listener told of clicks on enabled items
     */
    public void setOnActionItemClickListener(final OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * @param animStyle 0 shows the pop-up without animation; any other style grows it in (the
     * framework's dialog animation stands in for the styles)
     */
    public void setAnimStyle(final int animStyle) {
        this.animStyle = animStyle;
    }

    /**
     * Shows the pop-up below the anchor, or above it when the anchor is in the lower half of the
     * screen.
     *
     * @param anchor the view
     */
    public void show(final View anchor) {
        final int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        showNear(anchor, loc[0] + anchor.getWidth() / 2, loc[1], loc[1] + anchor.getHeight());
    }

    /**
     * Shows the pop-up at a screen point: below it, or above it when it is in the lower half of the
     * screen.
     *
     * @param x screen x
     * @param y screen y
     * @param anchor a view of the window to show over
     */
    public void show(final int x, final int y, final View anchor) {
        showNear(anchor, x, y, y);
    }

    /**
     * Shows the pop-up centred on x, below bottom or above top, kept on the screen; an anchor that
     * is not yet in a window shows it once it is.
     */
    private void showNear(final View anchor, final int x, final int top, final int bottom) {
        if (anchor.getWindowToken() == null) {
            anchor.post(new Runnable() {
                public void run() {
                    showNear(anchor, x, top, bottom);
                }
            });
            return;
        }
        final DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        final View content = this.window.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
        final int w = content.getMeasuredWidth();
        final boolean below = top + bottom < dm.heightPixels;
        final int h = Math.min(content.getMeasuredHeight(), below ? dm.heightPixels - bottom : top);
        this.window.setWidth(w);
        this.window.setHeight(h);
        this.window.setAnimationStyle(this.animStyle == 0 ? 0 : android.R.style.Animation_Dialog);
        this.window.showAtLocation(anchor, Gravity.NO_GRAVITY,
                Math.max(0, Math.min(dm.widthPixels - w, x - w / 2)), below ? bottom : top - h);
    }

    private int dp(final int value) {
        return (int) (value * this.context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
