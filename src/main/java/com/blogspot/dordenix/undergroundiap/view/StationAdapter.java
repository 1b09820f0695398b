package com.blogspot.dordenix.undergroundiap.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.commons.Painter;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import java.util.List;

/**
 * Station list of the station picker and suggestions of the map's search field. Filtering is
 * ArrayAdapter's: a station matches when its name (StationType.toString()) or a word of it starts
 * with the typed text, ignoring case; the filtered rows come back from getItem.
 */
public final class StationAdapter extends ArrayAdapter<StationType> {

    /** Application, for the currently chosen stations. */
    private final App appLink;
    /** Null: the search station is marked; true: the from station; false: the to station. */
    private final Boolean statA;
    /** True for the search field's drop-down: no radio buttons and no letter headers. */
    private final boolean dropDown;

    /**
     * @param context - an Activity (station icons are read through it).
     * @param textViewResourceId - row layout (custom_list_row).
     * @param items - stations, sorted by name; the list itself is not changed by filtering.
     * @param app - application.
     * @param stA - which chosen station the radio button marks (see statA).
     * @param isDropDown - true for the search field's drop-down.
     */
    public StationAdapter(final Context context, final int textViewResourceId,
            final List<StationType> items, final App app, final Boolean stA, final boolean isDropDown) {
        super(context, textViewResourceId, items);
        appLink = app;
        statA = stA;
        dropDown = isDropDown;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Recycled rows keep the visibility and check state of their previous station, so every
        // branch below sets them again.
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.custom_list_row, parent, false);
        }
        // getItem reads the filtered rows, so position is an index into the current filter result.
        final StationType station = getItem(position);
        final String name = station.getName().getName();
        ((TextView) v.findViewById(R.id.custom_list_row_text)).setText(name);
        ((ImageView) v.findViewById(R.id.custom_list_icon)).setImageDrawable(
                Painter.getIconFromStr(station.getIcon(), (Activity) getContext()));
        final TextView header = (TextView) v.findViewById(R.id.id_custom_list_header);
        final RadioButton radb = (RadioButton) v.findViewById(R.id.custom_list_row_chkbox);
        if (dropDown) {
            header.setVisibility(View.GONE);
            radb.setVisibility(View.GONE);
        } else {
            // a letter header starts each group of names with the same first letter
            final String letter = firstLetter(name);
            // Compares with the row above in the current list, so one header per letter needs the
            // list sorted by name. An unsorted list would show a letter more than once.
            if (position == 0 || !letter.equals(firstLetter(getItem(position - 1).getName().getName()))) {
                header.setText(letter);
                header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
            }
            // statA null marks the search station, true the from station and false the to station.
            final StationType chosen = statA == null ? appLink.getSearchStation()
                    : (statA ? appLink.getFromStation() : appLink.getToStation());
            radb.setChecked(station.equals(chosen));
        }
        return v;
    }

    /**
     * @param name - station name.
     * @return its first letter, upper case, or "" for an empty name.
     */
    private static String firstLetter(final String name) {
        // toUpperCase uses the default locale.
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }
}
