/*
 * Backs the closed-walks list with alphabetic fast-scroll sections built from the first letter of
 * each favName. The constructor maps each letter to its lowest row index and sorts the letters
 * once, so the index only holds while the items list keeps that content. getView fills a new or
 * recycled custom_list_row with the name, a closed-walk icon and a letter header on the first row
 * of each letter run.
 */
package com.blogspot.dordenix.undergroundiap.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.FavouritesScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.jaxb.ClosedWalk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ClosedWalksListAdapter extends ArrayAdapter<ClosedWalk>
	implements SectionIndexer {

    // keep this for adapter
    private final List<ClosedWalk> items;
    private final FavouritesScreen scrLink;
    private Context ctx = null;
    /**
     * Maps each first letter to the smallest index of a row whose name starts with it.
     */
    private final HashMap<String, Integer> alphaIndexer;
    private final String[] sections;

    public ClosedWalksListAdapter(Context context, int textViewResourceId,
	    List<ClosedWalk> items) {
	super(context, textViewResourceId, items);
	this.items = items;
	// The context must be a FavouritesScreen, or this cast throws ClassCastException.
	scrLink = (FavouritesScreen) context;
	this.ctx = context;
	alphaIndexer = new HashMap<String, Integer>();
	int size = this.items.size();
	// Walks from the end so earlier rows overwrite later ones for the same letter: for "Abc",
	// "Axe", "Bay", A maps to 1 and then 0, and B maps to 2. Every name needs at least one
	// character for substring(0, 1).
	for (int i = size - 1; i >= 0; i--) {
	    String element = this.items.get(i).getFavName();
	    alphaIndexer.put(element.substring(0, 1), Integer.valueOf(i));
	}
	ArrayList<String> keyList = new ArrayList<String>(
		alphaIndexer.keySet());
	Collections.sort(keyList);
	sections = new String[keyList.size()];
	keyList.toArray(sections);
    }

    @Override
    public int getPositionForSection(int section) {
	// In the example the sections are {"A", "B"}, so section 1 returns row 2; a section outside
	// the array throws.
	return alphaIndexer.get(sections[section]).intValue();
    }

    @Override
    public int getSectionForPosition(int position) {
	// Every position reports section 0.
	return 0;
    }

    @Override
    public Object[] getSections() {
	return sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View v = convertView;
	if (v == null) {
	    LayoutInflater vi = (LayoutInflater) ctx
		    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    v = vi.inflate(R.layout.custom_list_row, null);
	}
	ClosedWalk closedWalk = items.get(position);
	if (closedWalk != null) {
	    TextView textView = (TextView) v
		    .findViewById(R.id.custom_list_row_text);
	    RadioButton radb = (RadioButton) v
		    .findViewById(R.id.custom_list_row_chkbox);
	    ImageView img = (ImageView) v.findViewById(R.id.custom_list_icon);

	    // The header appears on the first row and wherever the first letter differs from the row
	    // above, so each letter gets one header only when items are grouped by first letter.
	    // Setting GONE hides a header left over in a recycled row.
	    TextView header = (TextView) v
		    .findViewById(R.id.id_custom_list_header);
	    // set alpha representation
	    if (position == 0
		    || !closedWalk.getFavName().substring(0, 1)
			    .equals(items.get(position - 1).getFavName()
				    .substring(0, 1))) {
		header.setText(closedWalk.getFavName().substring(0, 1));
		header.setVisibility(View.VISIBLE);
	    } else {
		header.setVisibility(View.GONE);
	    }

	    textView.setText(closedWalk.getFavName());

	    img.setImageResource(R.drawable.ic_list_transition_closed);

	}
	return v;
    }
}
