/*
 * Backs the favourite-stations list on FavouritesScreen with alphabetic fast-scroll sections from
 * the first letter of each favName. The constructor maps each letter to its lowest row index and
 * sorts the letters once, so the items must keep that content for the index to hold. getView fills
 * a new or recycled custom_list_row with the name, a station icon built by Painter, a letter
 * header on the first row of each letter run, and a radio button checked for the selected
 * favourite.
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
import com.blogspot.dordenix.undergroundiap.commons.Painter;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class FavStatListAdapter extends ArrayAdapter<StationType>
	implements SectionIndexer {

    // keep this for adapter
    private final List<StationType> items;
    /**
     * Cast from the context in the constructor, so the context must be a FavouritesScreen; it
     * supplies the selection and serves as the activity for icon building.
     */
    private final FavouritesScreen scrLink;
    private Context ctx = null;
    private final HashMap<String, Integer> alphaIndexer;
    private final String[] sections;

    public FavStatListAdapter(Context context, int textViewResourceId,
	    List<StationType> items) {
	super(context, textViewResourceId, items);
	this.items = items;
	scrLink = (FavouritesScreen) context;
	this.ctx = context;
	alphaIndexer = new HashMap<String, Integer>();
	int size = this.items.size();
	// Earlier rows overwrite later ones for the same letter: for "Bank", "Bow", "Oval", B maps to
	// 0 and O to 2. Each name needs at least one character.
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
	// In the example section 1 returns row 2; an index outside the sections array throws.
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
	StationType station = items.get(position);
	if (station != null) {
	    TextView textView = (TextView) v
		    .findViewById(R.id.custom_list_row_text);
	    RadioButton radb = (RadioButton) v
		    .findViewById(R.id.custom_list_row_chkbox);
	    ImageView img = (ImageView) v.findViewById(R.id.custom_list_icon);

	    // The header shows on the first row and wherever the first letter changes; GONE hides one
	    // left in a recycled row.
	    TextView header = (TextView) v
		    .findViewById(R.id.id_custom_list_header);
	    // set alpha representation
	    if (position == 0
		    || !station.getFavName().substring(0, 1)
			    .equals(items.get(position - 1).getFavName()
				    .substring(0, 1))) {
		header.setText(station.getFavName().substring(0, 1));
		header.setVisibility(View.VISIBLE);
	    } else {
		header.setVisibility(View.GONE);
	    }

	    textView.setText(station.getFavName());

	    // The selection is compared with the station's id value, not with the StationType object.
	    if (scrLink.getSelectedFavStation() != null
		    && scrLink.getSelectedFavStation().equals(
			    station.getId().getId())) {
		radb.setChecked(true);
	    } else {
		radb.setChecked(false);
	    }

	    // The icon comes from the station's icon string through Painter, using the screen as the
	    // activity.
	    img.setImageDrawable(Painter.getIconFromStr(station.getIcon(),
		    scrLink));

	}
	return v;
    }

}
