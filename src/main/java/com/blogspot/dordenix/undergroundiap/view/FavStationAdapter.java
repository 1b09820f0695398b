/*
 * Shows StationType entries with alphabetic fast-scroll sections from the first letter of each
 * favName, in the same way for three uses chosen by a nullable Boolean. The constructor maps each
 * letter to its lowest row index and sorts the letters once, so the items must keep that content.
 * getView fills a new or recycled custom_list_row with the name, a Painter icon, a letter header
 * on the first row of each letter run, and a radio button checked when the station equals the App
 * station that the flag selects.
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

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.commons.Painter;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class FavStationAdapter extends ArrayAdapter<StationType>
	implements SectionIndexer {
	
    // keep this for adapter
    private final List<StationType> items;
    private final App appLink;
    private Context ctx = null;
    private final HashMap<String, Integer> alphaIndexer;
    private final String[] sections;
    /**
     * Picks which App station marks the checked row: null compares with getSearchStation(), TRUE
     * with getFromStation(), FALSE with getToStation().
     */
    private final Boolean statA;
   
  
    public FavStationAdapter(Context context, int textViewResourceId,
	    List<StationType> items, App appLink, Boolean stA) {
	super(context, textViewResourceId, items);
		this.statA = stA;
		this.items = items;
		this.appLink = appLink;
		this.ctx = context;
		alphaIndexer = new HashMap<String, Integer>();
		int size = this.items.size();
		// Earlier rows overwrite later ones for the same letter: for "Angel", "Arsenal", "Euston",
		// A ends at 0 and E at 2. Each name needs at least one character.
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
	// In the example section 1, "E", returns row 2; an index outside the sections array throws.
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
	    
	    // The header shows on the first row and wherever the first letter differs from the row
	    // above, so each letter gets one header only when items are grouped; GONE hides a stale
	    // one.
	    TextView header = (TextView) v
		    .findViewById(R.id.id_custom_list_header);
	    // set alpha representation
	    if (position == 0
		    || !station.getFavName().substring(0, 1)
			    .equals(items.get(position - 1).getFavName().substring(0, 1))) {
		header.setText(station.getFavName().substring(0, 1));
		header.setVisibility(View.VISIBLE);
	    } else {
		header.setVisibility(View.GONE);
	    }
	    
	    textView.setText(station.getFavName());
	    // Every branch sets the button both ways so a recycled row drops its old check mark; a
	    // null App station leaves all rows unchecked.
	    if ( statA == null) {
		if (appLink.getSearchStation() != null
			&& appLink.getSearchStation()
				.equals(station)) {
		    radb.setChecked(true);
		} else {
		    radb.setChecked(false);
		}
		} else if (statA){
		if (appLink.getFromStation() != null
				&& appLink.getFromStation()
					.equals(station)) {
			    radb.setChecked(true);
			} else {
			    radb.setChecked(false);
			}
		} else {
		if (appLink.getToStation() != null
			&& appLink.getToStation()
				.equals(station)) {
		    radb.setChecked(true);
		} else {
		    radb.setChecked(false);
		}
		}

	    // The context is cast to Activity here, so the adapter must be built with an Activity
	    // context.
	    img.setImageDrawable(Painter.getIconFromStr(station.getIcon(), (Activity)ctx));

	}
	return v;
    }
}
