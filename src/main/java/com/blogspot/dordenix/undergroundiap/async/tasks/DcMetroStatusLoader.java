package com.blogspot.dordenix.undergroundiap.async.tasks;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads Washington's rail incidents and elevator/escalator outages (WMATA Incidents API, JSON)
 * into the App's bad lines and bad stations. A failed fetch leaves them null, so the map's next
 * start tries again.
 */
public final class DcMetroStatusLoader implements AsyncCallback {

	/** WMATA line codes and the first word of the map's line names. */
	private static final String[][] LINE_CODES = {{"RD", "red"}, {"BL", "blue"}, {"OR", "orange"},
			{"SV", "silver"}, {"YL", "yellow"}, {"GR", "green"}};

	private final App app;

	private Map<LineType, String> badLines = null;

	private Map<StationType, String> badStations = null;

	/**
	 * @param app - the application with Washington loaded
	 */
	public DcMetroStatusLoader(final App app) {
		this.app = app;
	}

	public void executeBackgroundTask() {
		final String incidents = Downloader.fetch(Downloader.address(this.app, R.string.url_dc_incidents));
		// The outages are fetched only after the incidents arrived. Either one failing returns
		// with both maps null.
		final String outages = incidents == null ? null
				: Downloader.fetch(Downloader.address(this.app, R.string.url_dc_elevator_incidents));
		if (outages == null) {
			return;
		}
		try {
			final Map<LineType, String> lineMap = new HashMap<LineType, String>();
			final JSONArray incArr = new JSONObject(incidents).getJSONArray("Incidents");
			for (int i = 0; i < incArr.length(); i++) {
				final JSONObject inc = incArr.getJSONObject(i);
				// "RD; BL;" gives "RD", " BL" and "". Trimmed codes that match no line, the empty
				// one included, are skipped.
				for (final String code : inc.optString("LinesAffected").split(";")) {
					final LineType line = findLine(code.trim());
					if (line != null) {
						final String old = lineMap.get(line);
						// Each line collects "code=" and then its incidents' descriptions joined
						// by spaces, e.g. "RD=first second".
						lineMap.put(line, (old == null ? code.trim() + "=" : old + " ") + inc.optString("Description"));
					}
				}
			}
			final Map<StationType, String> stationMap = new HashMap<StationType, String>();
			final JSONArray outArr = new JSONObject(outages).getJSONArray("ElevatorIncidents");
			for (int i = 0; i < outArr.length(); i++) {
				final JSONObject out = outArr.getJSONObject(i);
				final String name = Downloader.norm(out.optString("StationName"));
				final String text = out.optString("UnitType").toLowerCase(Locale.US) + ": "
						+ out.optString("LocationDescription");
				// Every map station with the same reduced name gets the outage. Each value is
				// "code=" followed by the outages joined by "; ".
				for (final StationType st : this.app.getStations()) {
					if (name.equals(Downloader.norm(st.getName().getName()))) {
						final String old = stationMap.get(st);
						stationMap.put(st, (old == null ? out.optString("StationCode") + "=" : old + "; ") + text);
					}
				}
			}
			// Both maps are set together and only after the whole parse, so
			// onBackgroundTaskComlete can test badLines alone.
			this.badLines = lineMap;
			this.badStations = stationMap;
		} catch (JSONException e) {
			// a malformed document counts as a failed fetch: the maps stay null
		}
	}

	/**
	 * @return the map's line for a WMATA line code, or null
	 */
	private LineType findLine(final String code) {
		for (final String[] pair : LINE_CODES) {
			if (pair[0].equalsIgnoreCase(code)) {
				for (final LineType line : this.app.getCity().getSubway().getLine()) {
					// The first line whose lower-case name starts with the colour word wins, e.g.
					// "RD" matches "Red Line".
					if (line.getName().getName().toLowerCase(Locale.US).startsWith(pair[1])) {
						return line;
					}
				}
			}
		}
		return null;
	}

	public void onBackgroundTaskComlete() {
		if (this.badLines != null) {
			this.app.setBadLines(this.badLines);
			this.app.setBadStations(this.badStations);
			this.app.isStatusDataReady = true;
		}
	}
}
