package com.blogspot.dordenix.undergroundiap.async.tasks;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;

import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the documents of the online city services for the loaders of this package and the
 * next-train screen, and ends their timetable loads.
 */
public final class Downloader {

	/** Connect and read time-out of one fetch, ms. */
	private static final int TIMEOUT_MS = 15000;

	private Downloader() {
	}

	/**
	 * The address of a service: the preference named like the string resource, else the resource
	 * itself. Each "{name}" in it is replaced by the value that follows that name (codes and ids
	 * that need no escaping).
	 *
	 * @param ctx - any context of the app
	 * @param urlResId - the default address, R.string.url_*
	 * @param namesAndValues - pairs of a placeholder name and its value
	 * @return the address to fetch
	 */
	public static String address(final Context ctx, final int urlResId, final String... namesAndValues) {
		// The preference key is the resource's entry name, e.g. "url_dc_stations", so a stored
		// preference of that name replaces the default address.
		final String key = ctx.getResources().getResourceEntryName(urlResId);
		String url = PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, ctx.getString(urlResId));
		// Values are taken in pairs, and a trailing name without a value is ignored.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			url = url.replace("{" + namesAndValues[i] + "}", namesAndValues[i + 1]);
		}
		return url;
	}

	/**
	 * Reads a document with HTTP GET.
	 *
	 * @param address - the address
	 * @return the body as UTF-8 text, or null when the fetch failed or did not answer 200
	 */
	public static String fetch(final String address) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(address).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			// Any status other than 200 gives null, like a network failure, so callers treat both
			// the same.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			final InputStream in = con.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// Disconnected on every path, including the early return for a non-200 answer.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Ends a timetable load on the UI thread: closes the wait window and, while the map is in
	 * the foreground, shows the error if there is one.
	 *
	 * @param ms - the map screen
	 * @param errResId - the error message, 0 when the timetable was read
	 * @return true when the caller is to show the timetable
	 */
	static boolean endTimetableLoad(final MainScreen ms, final int errResId) {
		// The wait window is closed even when the map is no longer in the foreground.
		if (ms.dlg != null) {
			ms.dlg.dismiss();
		}
		// In the background nothing is shown, and the caller is told not to show the timetable.
		if (!ms.isForeground()) {
			return false;
		}
		if (errResId != 0) {
			UICommons.showErrToast(ms, ms.getResources().getString(errResId), Gravity.TOP | Gravity.LEFT, 5, 5);
		}
		return errResId == 0;
	}

	/**
	 * A station name reduced for comparing the names the services use with the map's names:
	 * lower case, without text in brackets or after a comma, without a trailing "station" word
	 * group, letters and digits only. "Oxford Circus Underground Station" gives "oxfordcircus".
	 *
	 * @param name - a station name, or null
	 * @return the reduced name ("" for null)
	 */
	static String norm(final String name) {
		if (name == null) {
			return "";
		}
		String s = name.toLowerCase(Locale.US).replaceAll("\\(.*?\\)", " ");
		final int comma = s.indexOf(',');
		// A comma at the very start cuts nothing.
		if (comma > 0) {
			s = s.substring(0, comma);
		}
		// The trailing word group needs whitespace before it, so a name that is only "station" is
		// kept. Brackets are already gone, so "Bank (DLR) Station" gives "bank".
		s = s.replaceAll("\\s+(underground|dlr|rail|metro)?\\s*station\\s*$", "");
		return s.replaceAll("[^\\p{L}\\p{N}]", "");
	}
}
