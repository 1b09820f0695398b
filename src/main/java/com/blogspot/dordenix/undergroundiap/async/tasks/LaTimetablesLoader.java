package com.blogspot.dordenix.undergroundiap.async.tasks;

import android.util.Xml;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.commons.SubwaySearch;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Los Angeles timetables: today's departures of a station in both directions of its line, from
 * the line's schedule (NextBus public XML feed, command "schedule": one route element per service
 * class and direction, a header naming the stops, one row per trip with each stop's time as ms
 * after midnight, -1 where the trip does not stop).
 */
public final class LaTimetablesLoader implements AsyncCallback {

	/** Route tags of the rail lines and the starts of the map's line names that name them. */
	private static final String[][] ROUTES = {{"801", "blue", "a line"}, {"802", "red", "b line"},
			{"803", "green", "c line"}, {"804", "gold", "l line"}, {"805", "purple", "d line"},
			{"806", "expo", "e line"}};

	private final MainScreen ms;

	private final long stationId;

	private final List<String> dirNames = new ArrayList<String>();

	private final List<List<Date>> times = new ArrayList<List<Date>>();

	/** The message to show instead of the timetable; 0 when it was loaded. */
	private int errResId = R.string.internet_problems_msg;

	/**
	 * @param ms - the map screen, with its wait window showing
	 * @param stationId - the station's id
	 */
	public LaTimetablesLoader(final MainScreen ms, final long stationId) {
		this.ms = ms;
		this.stationId = stationId;
	}

	public void executeBackgroundTask() {
		final App app = (App) this.ms.getApplication();
		final StationType st = app.getIdxStationById(this.stationId);
		final LineType line = SubwaySearch.findLineOfStation(st, app.getCurCity());
		String route = null;
		if (line != null) {
			final String name = line.getName().getName().toLowerCase(Locale.US);
			for (final String[] r : ROUTES) {
				// A line name matches by either prefix. The loop does not stop, so the last
				// matching row wins.
				if (name.startsWith(r[1]) || name.startsWith(r[2])) {
					route = r[0];
				}
			}
		}
		// An unknown station, or a line with no route tag, gets the no-data message rather than
		// the network error.
		if (st == null || route == null) {
			this.errResId = R.string.online_tt_no_data;
			return;
		}
		final String doc = Downloader.fetch(Downloader.address(app, R.string.url_la_schedule, "route", route));
		if (doc == null) {
			return;
		}
		try {
			final Map<String, Map<String, List<Date>>> byClass = parse(doc, Downloader.norm(st.getName().getName()));
			Map<String, List<Date>> byDir = null;
			for (final Map.Entry<String, Map<String, List<Date>>> e : byClass.entrySet()) {
				// The first service class is the fallback. Any class of today's kind (weekday,
				// Saturday or Sunday) replaces it, and the last such class wins.
				if (byDir == null || dayKind(e.getKey()) == dayKind(null)) {
					byDir = e.getValue();
				}
			}
			if (byDir != null) {
				// At most two directions are taken, in feed order, skipping directions with no
				// departures at this station.
				for (final Iterator<Map.Entry<String, List<Date>>> it = byDir.entrySet().iterator(); it.hasNext()
						&& this.times.size() < 2; ) {
					final Map.Entry<String, List<Date>> e = it.next();
					if (!e.getValue().isEmpty()) {
						// Sorted because one station can match several stops, whose times are
						// added row by row.
						Collections.sort(e.getValue());
						this.dirNames.add(e.getKey());
						this.times.add(e.getValue());
					}
				}
			}
			if (this.times.isEmpty()) {
				this.errResId = R.string.online_tt_no_data;
				return;
			}
			// Padded to two entries so onBackgroundTaskComlete can always read index 1.
			if (this.times.size() == 1) {
				this.dirNames.add("");
				this.times.add(new ArrayList<Date>());
			}
			this.errResId = 0;
		} catch (XmlPullParserException e) {
			// a malformed document counts as a failed fetch
		} catch (IOException e) {
			// the same
		}
	}

	/**
	 * @return service class to direction to today's departures at the stop named like the station
	 */
	private static Map<String, Map<String, List<Date>>> parse(final String doc, final String stName)
			throws XmlPullParserException, IOException {
		// Times are ms after today's local midnight: 28800000 gives 08:00 today.
		final Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		final Map<String, Map<String, List<Date>>> rv = new LinkedHashMap<String, Map<String, List<Date>>>();
		final XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(doc));
		final Set<String> tags = new HashSet<String>();
		List<Date> list = null;
		boolean inHeader = false;
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG && "route".equals(p.getName())) {
				// A missing attribute becomes the key "null" through String.valueOf.
				final String cls = String.valueOf(p.getAttributeValue(null, "serviceClass"));
				final String dir = String.valueOf(p.getAttributeValue(null, "direction"));
				if (!rv.containsKey(cls)) {
					rv.put(cls, new LinkedHashMap<String, List<Date>>());
				}
				list = rv.get(cls).get(dir);
				if (list == null) {
					list = new ArrayList<Date>();
					rv.get(cls).put(dir, list);
				}
				// Stop tags belong to one route element; each route's header decides again which
				// tags are this station.
				tags.clear();
			} else if (ev == XmlPullParser.START_TAG && "header".equals(p.getName())) {
				inHeader = true;
			} else if (ev == XmlPullParser.END_TAG && "header".equals(p.getName())) {
				inHeader = false;
			} else if (ev == XmlPullParser.START_TAG && "stop".equals(p.getName()) && list != null) {
				final String tag = p.getAttributeValue(null, "tag");
				if (inHeader) {
					// nextText consumes the header stop's text. Every stop whose text reduces to
					// the station's name is kept, so one station can have several tags.
					if (stName.equals(Downloader.norm(p.nextText()))) {
						tags.add(tag);
					}
				} else if (tags.contains(tag)) {
					final long msAfterMidnight = Long.parseLong(p.getAttributeValue(null, "epochTime"));
					// -1 marks a trip that does not stop here, and such a trip is skipped.
					if (msAfterMidnight >= 0L) {
						list.add(new Date(midnight.getTimeInMillis() + msAfterMidnight));
					}
				}
			}
		}
		return rv;
	}

	/**
	 * @param serviceClass - a service class ("wkd", "sat", "sun"), or null for today
	 * @return the kind of day: Calendar.SATURDAY, Calendar.SUNDAY or Calendar.MONDAY for weekdays
	 */
	private static int dayKind(final String serviceClass) {
		if (serviceClass == null) {
			final int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			// Every day but Saturday and Sunday maps to Calendar.MONDAY, the weekday kind.
			return day == Calendar.SATURDAY || day == Calendar.SUNDAY ? day : Calendar.MONDAY;
		}
		final String s = serviceClass.toLowerCase(Locale.US);
		// Any class not starting with "sa" or "su", "wkd" included, counts as a weekday.
		return s.startsWith("sa") ? Calendar.SATURDAY : s.startsWith("su") ? Calendar.SUNDAY : Calendar.MONDAY;
	}

	public void onBackgroundTaskComlete() {
		if (Downloader.endTimetableLoad(this.ms, this.errResId)) {
			UICommons.showTimetablesForLa(this.ms, this.times.get(0), this.times.get(1), this.dirNames.get(0),
					this.dirNames.get(1));
		}
	}
}
