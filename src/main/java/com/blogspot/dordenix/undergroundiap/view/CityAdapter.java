/*
 * Shows CityType entries as rows of the custom_list_row layout, inflating a row only when the list
 * gives no recycled one. Each row gets the city name, a fixed subway icon and a radio button that
 * is checked when the city's id equals App.getSelectCityId(). A row slides up into place only when
 * its position is at least the number of rows already animated, so rows bound again after
 * scrolling back stay still.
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
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;

import java.util.List;

public final class CityAdapter extends ArrayAdapter<CityType> {

    // keep this for adapter
    private final List<CityType> items;
    /**
     * Asked for the selected city id on every bind, so a changed selection shows once the list
     * redraws.
     */
    private final App appLink;
    // keep this for custom animation control under listView
    private int firstTimeAnimated = 0;
    private Context ctx = null;

    public CityAdapter(Context context, int textViewResourceId,
	    List<CityType> items, App appLink) {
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
	CityType city = items.get(position);
	if (city != null) {
	    TextView textView = (TextView) v
		    .findViewById(R.id.custom_list_row_text);
	    RadioButton radb = (RadioButton) v
		    .findViewById(R.id.custom_list_row_chkbox);
	    ImageView img = (ImageView) v.findViewById(R.id.custom_list_icon);
	    textView.setText(city.getName().getName());

	    // Both branches set the button because a recycled row can still carry the checked state of
	    // the city it showed before.
	    if (appLink.getSelectCityId().equals(city.getId().getId())) {
		radb.setChecked(true);
	    } else {
		radb.setChecked(false);
	    }
	    img.setImageResource(R.drawable.subway);

	    // to stop firstPage*firstRow and secondPage*firstRow animations
	    if (position >= firstTimeAnimated) { // quick hack
		// Starts the row position times its own height below its place and moves it to zero, so
		// row 3 starts three row heights down and all rows arrive together after 350 ms.
		TranslateAnimation tani = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_SELF, 1f * (float) position,
			Animation.RELATIVE_TO_SELF, 0f);
		// small sample of z information for animation
		tani.setZAdjustment(items.size() - position);
		tani.setDuration(350);
		v.startAnimation(tani);
		// With five rows laid out first, positions 0 to 4 animate and the counter reaches 5; a
		// later bind of position 2 is skipped, while position 5 animates and raises the counter to
		// 6.
		firstTimeAnimated++;
	    }
	}
	return v;
    }

}
