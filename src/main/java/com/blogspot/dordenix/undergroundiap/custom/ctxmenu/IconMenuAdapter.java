/*
 * Builds the rows of the fallback list dialog in IconContextMenu.createMenu, one TextView per
 * IconContextMenuItem. Rows are created in code, so the layout resource handed to the constructor
 * only reaches ArrayAdapter and does not shape them. The dialog's click listener calls
 * getItem(which) on this adapter and then the item's onClick.
 */
package com.blogspot.dordenix.undergroundiap.custom.ctxmenu;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ADAPTER FOR DIALOG CONTEXT MENU
 *
 */
public final class IconMenuAdapter extends ArrayAdapter<IconContextMenuItem> {

    /** LIST OF ITEMS */
    private final List<IconContextMenuItem> items;
    /** CONTEXT */
    private final Context ctx;


    /**
     * CONSTRUCTOR
     * @param context - application context
     * @param textViewResourceId - SUPER
     * @param itemz - SUPER
     */
    public IconMenuAdapter(final Context context, final int textViewResourceId,
            final List<IconContextMenuItem> itemz) {
        // The same list goes to ArrayAdapter, so getItem and getCount see exactly the items that
        // getView reads with items.get.
        super(context, textViewResourceId, itemz);
        this.items = itemz;
        this.ctx = context;
    }


    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled view is reused as is; a new TextView is built only when the list offers none.
        View v = convertView;
        final IconContextMenuItem item = items.get(position);

        final TextView textView;
        if (v == null) {
            final TextView temp = new TextView(ctx);
            final AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            temp.setLayoutParams(param);
            temp.setPadding(20, 15, 5, 15);
            temp.setGravity(Gravity.CENTER_VERTICAL);
            final Resources.Theme th = ctx.getTheme();
            final TypedValue tv = new TypedValue();
            // The large text appearance is applied only if the context's theme resolves that
            // attribute; otherwise the TextView keeps its default style.
            if (th.resolveAttribute(android.R.attr.textAppearanceLarge, tv, true)) {
                temp.setTextAppearance(ctx, tv.resourceId);
            }
            temp.setCompoundDrawablePadding(10);
            v = temp;
        }
        // The cast holds because this adapter only ever creates TextViews, so any recycled view
        // came from here.
        textView = (TextView)v;

        // The row's tag carries its menu item, so code holding only the view can reach its station
        // ID and listener.
        textView.setTag(item);
        textView.setText(item.text);
        if (item.textSizeDip!=null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.textSizeDip);
        }
        
        // The icon goes on the left at its own size; a null image leaves the row without an icon.
        textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);

        return textView;
    }
}
