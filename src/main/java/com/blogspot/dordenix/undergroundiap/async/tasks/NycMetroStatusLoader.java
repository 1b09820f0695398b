package com.blogspot.dordenix.undergroundiap.async.tasks;

import android.util.Xml;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads New York's subway service status (MTA serviceStatus XML: service/subway/line with name,
 * a group of routes such as "123", and status) into the App's bad lines. A failed fetch leaves
 * them null, so the map's next start tries again.
 */
public final class NycMetroStatusLoader implements AsyncCallback {

	/** Status of a group with nothing to report. */
	private static final String GOOD_SERVICE = "GOOD SERVICE";

	private final App app;

	private Map<LineType, String> badLines = null;

	/**
	 * @param app - the application with New York loaded
	 */
	public NycMetroStatusLoader(final App app) {
		this.app = app;
	}

	public void executeBackgroundTask() {
		final String doc = Downloader.fetch(Downloader.address(this.app, R.string.url_nyc_status));
		if (doc == null) {
			return;
		}
		try {
			final Map<String, String> statusByGroup = parse(doc);
			// A document with no subway part leaves badLines null, just as a failed fetch does.
			if (statusByGroup == null) {
				return;
			}
			final Map<LineType, String> lineMap = new HashMap<LineType, String>();
			for (final LineType line : this.app.getCity().getSubway().getLine()) {
				// The map keeps document order. A route found in several reported groups ends up
				// with the last matching group, because each put replaces the previous value.
				for (final Map.Entry<String, String> e : statusByGroup.entrySet()) {
					if (!GOOD_SERVICE.equalsIgnoreCase(e.getValue()) && isInGroup(e.getKey(), line.getName().getName())) {
						lineMap.put(line, e.getKey() + "=" + e.getValue());
					}
				}
			}
			this.badLines = lineMap;
		} catch (XmlPullParserException e) {
			// a malformed document counts as a failed fetch: the map stays null
		} catch (IOException e) {
			// the same
		}
	}

	/**
	 * @return group name to status of the subway part, or null when the document has none
	 */
	private static Map<String, String> parse(final String doc) throws XmlPullParserException, IOException {
		final XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(doc));
		Map<String, String> rv = null;
		String name = null;
		String status = null;
		boolean inSubway = false;
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				if ("subway".equals(p.getName())) {
					inSubway = true;
					// Each subway element starts a new map, so a second subway part would drop the
					// first one's entries.
					rv = new LinkedHashMap<String, String>();
				} else if (inSubway && "name".equals(p.getName())) {
					// nextText leaves the parser on the closing name tag, so the loop's next()
					// continues after it.
					name = p.nextText().trim();
				} else if (inSubway && "status".equals(p.getName())) {
					status = p.nextText().trim();
				}
			} else if (ev == XmlPullParser.END_TAG) {
				if ("subway".equals(p.getName())) {
					inSubway = false;
				} else if (inSubway && "line".equals(p.getName()) && name != null && status != null) {
					rv.put(name, status);
					name = null;
					status = null;
				}
			}
		}
		return rv;
	}

	/**
	 * A route belongs to a group when the group is its name ("S", "SIR") or, for a one-character
	 * route, when the group lists it ("1" in "123"; "S" is not in "SIR").
	 */
	private static boolean isInGroup(final String group, final String lineName) {
		final String g = group.toUpperCase(Locale.US);
		// Only the first word of the route name is compared. For example, "A Express" is compared
		// as "A".
		final String n = lineName.trim().split("\\s+")[0].toUpperCase(Locale.US);
		return g.equals(n) || (n.length() == 1 && !"SIR".equals(g) && g.indexOf(n.charAt(0)) >= 0);
	}

	public void onBackgroundTaskComlete() {
		if (this.badLines != null) {
			this.app.setBadLines(this.badLines);
			this.app.isStatusDataReady = true;
		}
	}
}
