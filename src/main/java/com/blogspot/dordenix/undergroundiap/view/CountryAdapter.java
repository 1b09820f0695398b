/*
 * Shows CountryType entries as rows of custom_list_row, inflating a row only when the list gives
 * no recycled one. Each row gets the country name, a drawable found at runtime from the country's
 * icon name, and a radio button checked when the country's id equals App.getSelectCountryId().
 * Rows slide up into place only while their position is at least the number of rows already
 * animated, so rows bound again after scrolling back stay still.
 */
package com.blogspot.dordenix.undergroundiap.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.jaxb.CountryType;

import java.util.List;

public final class CountryAdapter extends ArrayAdapter<CountryType> {

    // keep this for adapter
    private final List<CountryType> items;
    /**
     * Asked for the selected country id on every bind.
     */
    private final App appLink;
    // keep this for custom animation control under listView
    private int firstTimeAnimated = 0;
    private Context ctx = null;

    public CountryAdapter(Context context, int textViewResourceId,
	    List<CountryType> items, App appLink) {
	super(context, textViewResourceId, items);
	this.items = items;
	this.appLink = appLink;
	this.ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View v = convertView;
	if (v == null) {
	    LayoutInflater vi = (LayoutInflater) ctx
		    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    v = vi.inflate(R.layout.custom_list_row, null);
	}
	CountryType country = items.get(position);
	if (country != null) {
	    TextView textView = (TextView) v
		    .findViewById(R.id.custom_list_row_text);
	    RadioButton radb = (RadioButton) v
		    .findViewById(R.id.custom_list_row_chkbox);
	    ImageView img = (ImageView) v.findViewById(R.id.custom_list_icon);
	    textView.setText(country.getName().getName());

	    // Both branches run so a recycled row never keeps the check mark of its earlier country.
	    if (appLink.getSelectCountryId().equals(country.getId().getId())) {
		radb.setChecked(true);
	    } else {
		radb.setChecked(false);
	    }

	    // getIcon() is a drawable resource name, turned into an id from this app's package on each
	    // bind.
	    img.setImageResource(ctx.getResources().getIdentifier(
		    country.getIcon(), "drawable", ctx.getPackageName()));

	    // to stop firstPage*firstRow and secondPage*firstRow animations
	    if (position >= firstTimeAnimated) { // quick hack
		// Starts the row position times its own height below its place and slides it to zero over
		// 350 ms; row 2 starts two row heights down.
		TranslateAnimation tani = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_SELF, 1f * (float) position,
			Animation.RELATIVE_TO_SELF, 0f);
		// small sample of z information for animation
		tani.setZAdjustment(items.size() - position);
		tani.setDuration(350);
		v.startAnimation(tani);
		// Five rows laid out first animate positions 0 to 4 and leave the counter at 5, so a later
		// bind of position 1 is skipped while position 5 animates.
		firstTimeAnimated++;
	    }
	}
	return v;
    }

}
