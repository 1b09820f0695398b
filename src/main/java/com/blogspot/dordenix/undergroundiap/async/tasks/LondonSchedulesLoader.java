package com.blogspot.dordenix.undergroundiap.async.tasks;

import android.view.Gravity;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * London's next trains at a station: the arrivals of the station's line (TfL Unified API, JSON)
 * at that station, shown on the timetable screen in its London mode.
 */
public final class LondonSchedulesLoader implements AsyncCallback {

	private final MainScreen ms;

	private final StationType station;

	private List<Date> arrivals = null;

	private String lineName = null;

	/**
	 * @param ms - the map screen, with its wait window showing
	 * @param station - a station of a London tube line
	 */
	public LondonSchedulesLoader(final MainScreen ms, final StationType station) {
		this.ms = ms;
		this.station = station;
	}

	public void executeBackgroundTask() {
		final App app = (App) this.ms.getApplication();
		final String code = LondonTubeInfoLoader.station2LineCode(this.station);
		if (code == null) {
			return;
		}
		for (final LineType line : app.getCity().getSubway().getLine()) {
			if (line.getId().getId().longValue() == this.station.getId().getId().longValue() / 100L) {
				this.lineName = line.getName().getName();
			}
		}
		final String doc = Downloader.fetch(Downloader.address(app, R.string.url_london_arrivals, "line", code));
		if (doc == null) {
			return;
		}
		try {
			final String name = Downloader.norm(this.station.getName().getName());
			final long now = System.currentTimeMillis();
			final List<Date> times = new ArrayList<Date>();
			final JSONArray arr = new JSONArray(doc);
			for (int i = 0; i < arr.length(); i++) {
				final JSONObject arrival = arr.getJSONObject(i);
				if (name.equals(Downloader.norm(arrival.optString("stationName")))) {
					times.add(new Date(now + 1000L * arrival.optLong("timeToStation")));
				}
			}
			Collections.sort(times);
			this.arrivals = times;
		} catch (JSONException e) {
			// a malformed document counts as a failed fetch
		}
	}

	public void onBackgroundTaskComlete() {
		if (this.ms.dlg != null) {
			this.ms.dlg.dismiss();
		}
		if (!this.ms.isForeground()) {
			return;
		}
		if (this.arrivals != null) {
			UICommons.showTimetablesForLa(this.ms, null, this.arrivals, this.station.getName().getName(), this.lineName);
		} else {
			UICommons.showErrToast(this.ms, this.ms.getResources().getString(R.string.internet_problems_msg),
					Gravity.TOP | Gravity.LEFT, 5, 5);
		}
	}
}
