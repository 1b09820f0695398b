package com.blogspot.dordenix.undergroundiap.async.tasks;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Washington's next trains (WMATA JSON). Without a screen and a station it only preloads the
 * station list, whose station codes the predictions are asked by; with them it fetches the
 * predictions of the station and shows them by track (Group 1 and 2) on the timetable screen.
 */
public final class DcSchedulesLoader implements AsyncCallback {

	/** Reduced station name to its WMATA codes ("A01,C01" for a station on two tracks). */
	private static volatile Map<String, String> stationCodes = null;

	private final App app;

	private final MainScreen ms;

	private final StationType station;

	private final List<Date> timeTable1 = new ArrayList<Date>();

	private final List<Date> timeTable2 = new ArrayList<Date>();

	private String dir1 = null;

	private String dir2 = null;

	/** The message to show instead of the timetable; 0 when it was loaded. */
	private int errResId = R.string.internet_problems_msg;

	/**
	 * @param app - the application with Washington loaded
	 * @param ms - the map screen showing the result, or null for the preload
	 * @param station - the station, or null for the preload
	 */
	public DcSchedulesLoader(final App app, final MainScreen ms, final StationType station) {
		this.app = app;
		this.ms = ms;
		this.station = station;
	}

	public void executeBackgroundTask() {
		try {
			// The station list is read once per process and shared by all instances. A failed read
			// leaves it null, so the next load tries again and this one ends with the default
			// error.
			if (stationCodes == null) {
				final String doc = Downloader.fetch(Downloader.address(this.app, R.string.url_dc_stations));
				if (doc == null) {
					return;
				}
				final Map<String, String> codes = new HashMap<String, String>();
				final JSONArray arr = new JSONObject(doc).getJSONArray("Stations");
				for (int i = 0; i < arr.length(); i++) {
					final String name = Downloader.norm(arr.getJSONObject(i).getString("Name"));
					final String old = codes.get(name);
					// Names that reduce alike are merged: "A01" then "C01" gives "A01,C01", which
					// is passed as one station parameter.
					codes.put(name, (old == null ? "" : old + ",") + arr.getJSONObject(i).getString("Code"));
				}
				stationCodes = codes;
			}
			// The preload stops here, once the code list is in place.
			if (this.ms == null || this.station == null) {
				return;
			}
			final String codes = stationCodes.get(Downloader.norm(this.station.getName().getName()));
			if (codes == null) {
				this.errResId = R.string.online_tt_no_data;
				return;
			}
			final String doc = Downloader.fetch(Downloader.address(this.app, R.string.url_dc_predictions, "station", codes));
			if (doc == null) {
				return;
			}
			final long now = System.currentTimeMillis();
			final JSONArray trains = new JSONObject(doc).getJSONArray("Trains");
			for (int i = 0; i < trains.length(); i++) {
				final JSONObject train = trains.getJSONObject(i);
				final String min = train.optString("Min");
				final long minutes;
				// ARR and BRD count as leaving now. Any other non-numeric minute text, empty
				// included, is skipped.
				if ("ARR".equals(min) || "BRD".equals(min)) {
					minutes = 0L;
				} else if (min.matches("\\d+")) {
					minutes = Long.parseLong(min);
				} else {
					continue;
				}
				final String dest = train.optString("DestinationName");
				// Predictions are relative to this fetch: "5" gives now plus 300000 ms.
				final Date when = new Date(now + minutes * 60000L);
				// Group "1" fills the first table; any other group fills the second.
				if ("1".equals(train.optString("Group"))) {
					this.timeTable1.add(when);
					this.dir1 = addName(this.dir1, dest);
				} else {
					this.timeTable2.add(when);
					this.dir2 = addName(this.dir2, dest);
				}
			}
			this.errResId = 0;
		} catch (JSONException e) {
			this.errResId = R.string.internet_problems_msg;
		}
	}

	/**
	 * @return the names joined by " / ", each once
	 */
	private static String addName(final String names, final String name) {
		if (names == null) {
			return name;
		}
		// Both sides are padded with the separator so only whole names match: "Shady Grove" is not
		// taken as already holding "Grove".
		return (" / " + names + " / ").contains(" / " + name + " / ") ? names : names + " / " + name;
	}

	public void onBackgroundTaskComlete() {
		// The preload has no screen to update.
		if (this.ms == null) {
			return;
		}
		if (Downloader.endTimetableLoad(this.ms, this.errResId)) {
			UICommons.showTimetablesForLa(this.ms, this.timeTable1, this.timeTable2, this.dir1, this.dir2);
		}
	}
}
