package com.blogspot.dordenix.undergroundiap.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.StartupScreen;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.compatability.LocaleCpb;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The departures of a station, handed over in App's laTimeTable1/2 and laDirName1/2: one list per
 * direction, or with the extra "isLondon" only the second list (the next trains, each with the
 * minutes to go, under the line's name; laDirName1 is the station). Back returns to the map.
 */
public final class TimeTablesLa extends Activity {

	private App app = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate for it to apply to this activity.
		this.app = (App) getApplication();
		// Must run before super.onCreate for the theme to apply to this activity.
		setTheme(this.app.isDracula() ? R.style.DarkMy : R.style.LightMy);
		super.onCreate(savedInstanceState);
		// When the app is being restarted no views are set up here.
		if (UICommons.isRestartOnDied(this)) {
			return;
		}
		setContentView(R.layout.online_timetables);
		final boolean isLondon = getIntent().getBooleanExtra("isLondon", false);
		final StationType st = this.app.getClickedStation();
		final TextView title = (TextView) findViewById(R.id.online_tt_title);
		final TextView dir2 = (TextView) findViewById(R.id.online_tt_dir2);
		if (isLondon) {
			title.setText(this.app.laDirName1);
			findViewById(R.id.online_tt_dir1).setVisibility(View.GONE);
			findViewById(R.id.online_tt_list1).setVisibility(View.GONE);
			// Without a line name the list is headed by the generic next-train text.
			dir2.setText(this.app.laDirName2 == null ? getString(R.string.next_train) : this.app.laDirName2);
		} else {
			title.setText(st == null ? getString(R.string.la_timetables) : st.getName().getName());
			((TextView) findViewById(R.id.online_tt_dir1)).setText(this.app.laDirName1);
			dir2.setText(this.app.laDirName2);
			fill((ListView) findViewById(R.id.online_tt_list1), this.app.laTimeTable1, false);
		}
		fill((ListView) findViewById(R.id.online_tt_list2), this.app.laTimeTable2, isLondon);
		final Button shortcut = (Button) findViewById(R.id.online_tt_shortcut);
		// Only London and Los Angeles timetables are reopened by the map screen from a shortcut.
		if (st != null && (LocaleCpb.isLondon(this.app) || LocaleCpb.isLosAngeles(this.app))) {
			shortcut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					createShortcut(st);
				}
			});
		} else {
			shortcut.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the times in the list, scrolled to the first one still to come.
	 *
	 * @param inMinutes - add the minutes to go to each time
	 */
	private void fill(final ListView list, final List<Date> times, final boolean inMinutes) {
		final java.text.DateFormat fmt = DateFormat.getTimeFormat(this);
		final long now = System.currentTimeMillis();
		final List<String> rows = new ArrayList<String>();
		// Index of the first time not yet passed; stays -1 when all are past or there are none.
		int next = -1;
		if (times != null) {
			for (final Date d : times) {
				// Relies on the times being in ascending order: the first one at or after now is
				// the next train.
				if (next < 0 && d.getTime() >= now) {
					next = rows.size();
				}
				final String t = fmt.format(d);
				// Minutes to go are truncated and never negative: a train 150 s away shows 2, one
				// already gone shows 0.
				rows.add(inMinutes ? getString(R.string.online_tt_in_minutes, t,
						Integer.valueOf((int) Math.max(0L, (d.getTime() - now) / 60000L))) : t);
			}
		}
		// An empty list gets a single placeholder row, and next stays -1.
		if (rows.isEmpty()) {
			rows.add(getString(R.string.online_tt_empty));
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		// Index 0 is already at the top, and -1 means nothing is still to come, so neither
		// scrolls.
		if (next > 0) {
			list.setSelection(next);
		}
	}

	/**
	 * Puts a home-screen shortcut that opens this station's timetable through StartupScreen.
	 */
	void createShortcut(final StationType st) {
		final Intent shortcutIntent = new Intent();
		// An explicit component, so the shortcut opens StartupScreen, which reads the extras set
		// below.
		shortcutIntent.setComponent(new ComponentName(getPackageName(), StartupScreen.class.getName()));
		shortcutIntent.putExtra("timetable", true);
		shortcutIntent.putExtra("shortcut", true);
		shortcutIntent.putExtra("name", st.getName().getName());
		// The id is stored as a long extra, so it has to be read back as a long.
		shortcutIntent.putExtra("id", st.getId().getId().longValue());
		final Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, st.getName().getName());
		final Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.elektrichka_icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		// This broadcast only places a shortcut on launchers that handle the action.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intent);
	}
}
