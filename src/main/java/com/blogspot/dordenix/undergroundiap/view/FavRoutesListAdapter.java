/*
 * Backs the favourite-routes list on FavouritesScreen with alphabetic fast-scroll sections taken
 * from the first letter of each favName. The constructor maps each letter to its lowest row index
 * and sorts the letters once, so the index stays right only while the items keep that content.
 * getView fills a new or recycled custom_list_row with the name, a route icon, a letter header on
 * the first row of each letter run, and a radio button checked for the screen's selected route.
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
import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class FavRoutesListAdapter extends ArrayAdapter<FavRoute>
	implements SectionIndexer {

    // keep this for adapter
    private final List<FavRoute> items;
    /**
     * Cast from the context in the constructor, so the context must be a FavouritesScreen; asked
     * for the selected route on every bind.
     */
    private final FavouritesScreen scrLink;
    private Context ctx = null;
    private final HashMap<String, Integer> alphaIndexer;
    private final String[] sections;

    public FavRoutesListAdapter(Context context, int textViewResourceId,
	    List<FavRoute> items) {
	super(context, textViewResourceId, items);
	this.items = items;
	scrLink = (FavouritesScreen) context;
	this.ctx = context;
	alphaIndexer = new HashMap<String, Integer>();
	int size = this.items.size();
	// Walking from the end lets earlier rows overwrite later ones: for "Home", "Hub", "Park", H
	// ends at 0 and P at 2. Each name needs at least one character.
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
	// In the example section 1, "P", returns row 2; an index outside the sections array throws.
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
	FavRoute favRoute = items.get(position);
	if (favRoute != null) {
	    TextView textView = (TextView) v
		    .findViewById(R.id.custom_list_row_text);
	    RadioButton radb = (RadioButton) v
		    .findViewById(R.id.custom_list_row_chkbox);
	    ImageView img = (ImageView) v.findViewById(R.id.custom_list_icon);

	    // The header shows on the first row and where the first letter changes from the row above;
	    // GONE hides one left from a recycled row.
	    TextView header = (TextView) v
		    .findViewById(R.id.id_custom_list_header);
	    // set alpha representation
	    if (position == 0
		    || !favRoute.getFavName().substring(0, 1)
			    .equals(items.get(position - 1).getFavName()
				    .substring(0, 1))) {
		header.setText(favRoute.getFavName().substring(0, 1));
		header.setVisibility(View.VISIBLE);
	    } else {
		header.setVisibility(View.GONE);
	    }

	    textView.setText(favRoute.getFavName());

	    // Compared with equals on the FavRoute itself; with no selection every button is cleared.
	    if (scrLink.getSelectedFavRoute() != null
		    && scrLink.getSelectedFavRoute().equals(favRoute)) {
		radb.setChecked(true);
	    } else {
		radb.setChecked(false);
	    }

	    img.setImageResource(R.drawable.ic_list_route);

	}
	return v;
    }
}
