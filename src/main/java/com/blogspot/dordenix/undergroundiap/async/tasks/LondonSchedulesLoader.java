package com.blogspot.dordenix.undergroundiap.async.tasks;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.commons.SubwaySearch;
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
		// A station off the tube lines has no TfL line code, so nothing is fetched and arrivals
		// stay null; completion then reports the internet problems message.
		final String code = LondonTubeInfoLoader.station2LineCode(this.station);
		if (code == null) {
			return;
		}
		final LineType line = SubwaySearch.findLineOfStation(this.station, app.getCurCity());
		this.lineName = line == null ? null : line.getName().getName();
		// The arrivals come for the whole line, not for the station alone.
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
				// Only entries whose normalised station name equals this station's normalised name
				// count.
				if (name.equals(Downloader.norm(arrival.optString("stationName")))) {
					// timeToStation is in seconds from now. For example, 90 gives a train at now +
					// 90 000 ms.
					times.add(new Date(now + 1000L * arrival.optLong("timeToStation")));
				}
			}
			Collections.sort(times);
			// This is set only after the whole document parsed. A JSON error keeps it null, while
			// an empty list still counts as a successful load.
			this.arrivals = times;
		} catch (JSONException e) {
			// a malformed document counts as a failed fetch
		}
	}

	public void onBackgroundTaskComlete() {
		if (Downloader.endTimetableLoad(this.ms, this.arrivals != null ? 0 : R.string.internet_problems_msg)) {
			UICommons.showTimetablesForLa(this.ms, null, this.arrivals, this.station.getName().getName(), this.lineName);
		}
	}
}
