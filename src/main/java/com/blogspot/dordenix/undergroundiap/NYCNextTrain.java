package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.undergroundiap.async.tasks.Downloader;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Next trains at a New York or Seoul station (extras "name", "line", "isSeoul"). The trains come
 * from the city's service, whose address is the setting url_nyc_next_train or
 * url_seoul_next_train with "{station}" and "{line}" filled in; it answers a JSON array of
 * {"to": terminus, "minutes": minutes until the train comes}. The map screen finishes when this
 * screen opens, so Back opens it again.
 */
public final class NYCNextTrain extends Activity implements AsyncCallback {
	/** Station name. */
	private String name = null;
	/** Line name. */
	private String line = null;
	/** True for Seoul, false for New York. */
	private boolean isSeoul = false;
	/** Rows of the fetched trains; null when the fetch failed. */
	private volatile List<String> trains = null;

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		final App app = (App) getApplication();
		// The theme is set before super.onCreate and setContentView so that the inflated views use
		// the dark or light style.
		setTheme(app.isDracula() ? R.style.DarkMy : R.style.LightMy);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_next_train);
		final Bundle extras = getIntent().getExtras();
		// Without extras, name and line stay null and isSeoul stays false.
		if (extras != null) {
			name = extras.getString("name");
			line = extras.getString("line");
			isSeoul = extras.getBoolean("isSeoul");
		}
		((TextView) findViewById(R.id.screens_next_train_title)).setText(name + " (" + line + ")");
		final ListView list = (ListView) findViewById(R.id.screens_next_train_list);
		list.setEmptyView(findViewById(R.id.screens_next_train_empty));
		findViewById(R.id.screens_next_train_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				goToMainScreen();
			}
		});
		// trains is written by the task and read when it completes, which is why that field is
		// volatile.
		new BackgroundTaskExecutor().execute(this);
	}

	/**
	 * Fetches the next trains from the city's service.
	 */
	public void executeBackgroundTask() {
		try {
			// Station and line names are percent-encoded as UTF-8 before they replace "{station}"
			// and "{line}", so spaces and non-ASCII names keep the address valid.
			final String doc = Downloader.fetch(Downloader.address(this,
					isSeoul ? R.string.url_seoul_next_train : R.string.url_nyc_next_train,
					"station", URLEncoder.encode(name, "UTF-8"), "line", URLEncoder.encode(line, "UTF-8")));
			// A failed download leaves trains unchanged. On the first fetch it is still null, so
			// the error message is shown.
			if (doc == null) {
				return;
			}
			// A body that is not a JSON array, or an item without "minutes" or "to", throws
			// JSONException and ends with trains null.
			final JSONArray arr = new JSONArray(doc);
			final List<String> rows = new ArrayList<String>(arr.length());
			for (int i = 0; i < arr.length(); i++) {
				final JSONObject t = arr.getJSONObject(i);
				rows.add(getString(R.string.screens_next_train_row, t.getInt("minutes"), t.getString("to")));
			}
			// Assigned only after every item parsed, so a half-read answer is never shown.
			trains = rows;
		} catch (UnsupportedEncodingException e) {
			trains = null;
		} catch (JSONException e) {
			trains = null;
		}
	}

	/**
	 * Shows the fetched trains, or an error when the service could not be read.
	 */
	public void onBackgroundTaskComlete() {
		// Back may have finished the screen while the fetch ran. Its views are then left alone.
		if (isFinishing()) {
			return;
		}
		final TextView empty = (TextView) findViewById(R.id.screens_next_train_empty);
		// null means the service could not be read. An empty list is a valid answer and shows the
		// "none" text through the list's empty view.
		if (trains == null) {
			empty.setText(R.string.internet_problems_msg);
			UICommons.showErrToast(this, getString(R.string.internet_problems_msg),
					Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
		} else {
			empty.setText(R.string.screens_next_train_none);
			((ListView) findViewById(R.id.screens_next_train_list)).setAdapter(
					new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, trains));
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back must reopen the map screen because that screen was finished. Returning true keeps
		// the default Back from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToMainScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the map screen again and closes this one.
	 */
	void goToMainScreen() {
		// The map screen is started before this one finishes, so the app never has no screen on
		// top.
		UICommons.startActivity(this, new Intent(this, MainScreen.class));
		finish();
	}
}
