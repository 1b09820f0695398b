package com.blogspot.dordenix.undergroundiap.async.tasks;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.compatability.LocaleCpb;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads London's line status and station disruptions (TfL Unified API, JSON) into the App's bad
 * lines and bad stations. A failed fetch leaves them null, so the map's next start tries again.
 */
public final class LondonTubeInfoLoader implements AsyncCallback {

	/**
	 * TfL line ids of the London lines by the line number n of the line id (city id × 100 + n),
	 * in the shipped data's order: 50101 Bakerloo, 50102 Central, 50103 Victoria, then the other
	 * tube lines, the DLR and the Elizabeth line up to 50113.
	 */
	private static final String[] LINE_CODES = {"bakerloo", "central", "victoria", "circle", "district",
			"hammersmith-city", "jubilee", "metropolitan", "northern", "piccadilly", "waterloo-city", "dlr", "elizabeth"};

	/** TfL severity of "Good Service". */
	private static final int GOOD_SERVICE = 10;

	private final App app;

	private Map<LineType, String> badLines = null;

	private Map<StationType, String> badStations = null;

	/**
	 * @param app - the application with London loaded
	 */
	public LondonTubeInfoLoader(final App app) {
		this.app = app;
	}

	/**
	 * The TfL line id of a London station's line, from the station id (line id × 100 + n).
	 *
	 * @param st - a station
	 * @return the line code, or null for a station off the tube lines (such as National Rail)
	 */
	public static String station2LineCode(final StationType st) {
		if (st == null || st.getId() == null || st.getId().getId() == null
				|| !LocaleCpb.isLondonTubeOnlyStationId(st.getId().getId().longValue())) {
			return null;
		}
		return lineCode(st.getId().getId().longValue() / 100L);
	}

	/**
	 * @param lineId - a line id
	 * @return the TfL line id, or null for a line that is not a London tube line
	 */
	static String lineCode(final long lineId) {
		if (!LocaleCpb.isLondonTubeOnlyLine(lineId)) {
			return null;
		}
		final int n = (int) (lineId % 100L);
		return n <= LINE_CODES.length ? LINE_CODES[n - 1] : null;
	}

	public void executeBackgroundTask() {
		final String lines = Downloader.fetch(Downloader.address(this.app, R.string.url_london_line_status));
		// The disruptions are fetched only when the line status arrived, so a null here covers a
		// failure of either fetch.
		final String points = lines == null ? null
				: Downloader.fetch(Downloader.address(this.app, R.string.url_london_disruptions));
		if (points == null) {
			return;
		}
		try {
			final Map<String, String> statusByCode = new HashMap<String, String>();
			final JSONArray lineArr = new JSONArray(lines);
			for (int i = 0; i < lineArr.length(); i++) {
				final JSONObject line = lineArr.getJSONObject(i);
				final JSONArray statuses = line.optJSONArray("lineStatuses");
				final StringBuilder desc = new StringBuilder();
				for (int j = 0; statuses != null && j < statuses.length(); j++) {
					final JSONObject status = statuses.getJSONObject(j);
					final String text = status.optString("statusSeverityDescription");
					// A status without a severity counts as good service. A description already
					// listed is not added again, so two "Minor Delays" entries give one.
					if (status.optInt("statusSeverity", GOOD_SERVICE) != GOOD_SERVICE
							&& desc.indexOf(text) < 0) {
						desc.append(desc.length() > 0 ? ", " : "").append(text);
					}
				}
				if (desc.length() > 0) {
					// getString throws on a line without an id, which is handled like a malformed
					// document.
					statusByCode.put(line.getString("id"), desc.toString());
				}
			}
			final Map<LineType, String> lineMap = new HashMap<LineType, String>();
			for (final LineType line : this.app.getCity().getSubway().getLine()) {
				final String code = lineCode(line.getId().getId().longValue());
				if (code != null && statusByCode.containsKey(code)) {
					// Values read "code=descriptions", such as "central=Minor Delays, Part
					// Closure".
					lineMap.put(line, code + "=" + statusByCode.get(code));
				}
			}
			final Map<StationType, String> stationMap = new HashMap<StationType, String>();
			final JSONArray pointArr = new JSONArray(points);
			for (int i = 0; i < pointArr.length(); i++) {
				final JSONObject point = pointArr.getJSONObject(i);
				final String name = Downloader.norm(point.optString("commonName"));
				// Points are matched by normalised name against every tube station, so a name
				// shared by stations on several lines tags each of them.
				for (final StationType st : this.app.getStations()) {
					final String code = station2LineCode(st);
					if (code != null && name.equals(Downloader.norm(st.getName().getName()))) {
						final String old = stationMap.get(st);
						// A station with several points gets "code=" once, followed by the
						// descriptions joined by spaces.
						stationMap.put(st, (old == null ? code + "=" : old + " ") + point.optString("description"));
					}
				}
			}
			// Both maps are published together, and only after every parse step succeeded.
			this.badLines = lineMap;
			this.badStations = stationMap;
		} catch (JSONException e) {
			// a malformed document counts as a failed fetch: the maps stay null
		}
	}

	public void onBackgroundTaskComlete() {
		// badStations is always set alongside badLines, so this one check covers both.
		if (this.badLines != null) {
			this.app.setBadLines(this.badLines);
			this.app.setBadStations(this.badStations);
			this.app.isStatusDataReady = true;
		}
	}
}
