/*
 * Shows a suburban-train timetable page for one route in a WebView, and keeps offline copies of it
 * in the default shared preferences. The route comes from the launching intent's "url" and "name"
 * extras. reinitActivity checks these, then loadPageFromAnywhere either renders the cached pages
 * or loads the live page. The cache button downloads the current page and its reverse on a worker
 * thread, storing them under url and "2" + url; the reverse route swaps the station ids found by
 * regex. isFf records which direction is on screen, and the reverse button flips it after each
 * load. Visible, enabled options-menu items are also offered in a QuickAction popup anchored to
 * the menu button.
 */
package com.blogspot.dordenix.undergroundiap.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.StartupScreen;
import com.blogspot.dordenix.undergroundiap.commons.Prefs;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.compatability.MyMenu;
import com.blogspot.dordenix.undergroundiap.compatability.MyMenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class LocalTrains extends Activity {

	/**
	 * Application cast to App; it serves as the context for every Prefs and SharedPreferences
	 * access here.
	 */
	private App app = null;

	/**
	 * Route address from the intent, and also the cache key for the forward page; the reverse page
	 * is keyed by "2" + url.
	 */
	String url = null;
	String name = null;
	WebView web = null;
	Button cacheButton = null;
	Button reverseButton = null;
	/**
	 * True only when the "shortcut" extra was true; back then leads to StartupScreen instead of
	 * MainScreen, and onKeyDown leaves the back key to the default handling.
	 */
	boolean isShortCut = false;
	/**
	 * True while the page on screen is the one stored under url; false while the "2" + url page is
	 * shown.
	 */
	boolean isFf = true;
	/**
	 * The lookbehind keeps "fromId=" out of the match, so for "...fromId=s123&toId=s456" find()
	 * yields "s123" and the to-pattern yields "s456".
	 */
	final static Pattern PARSE_FROM_STATION_ID_PATERN = Pattern
			.compile("(?<=fromId=)s\\d*");
	final static Pattern PARSE_TO_STATION_ID_PATERN = Pattern
			.compile("(?<=toId=)s\\d*");
	ProgressBar pb = null;
	static final String OLD_PHONE_USER_AGENT = "Nokia8800/2.0 (03.60) Profile/MIDP-2.0 Configuration/CLDC-1.1";
	/**
	 * Set once onCreateOptionsMenu has run, so loadPageFromAnywhere does not build the menu and
	 * popup a second time.
	 */
	boolean optionMenuCreated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (App) this.getApplication();
		// The theme is applied before super.onCreate so the inflated views use it.
		this.setTheme(app.isDracula() ? R.style.DarkMy : R.style.LightMy);
		optionMenuCreated = false;
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.local_trains);

		pb = (ProgressBar) findViewById(R.id.pb_webload);
		isFf = true;
		web = (WebView) findViewById(R.id.local_trains_web);
		Button backButton = (Button) findViewById(R.id.local_trains_back_btn);
		cacheButton = (Button) findViewById(R.id.local_trains_cache_btn);
		reverseButton = (Button) findViewById(R.id.id_btn_switch_elektrichka);
		final ImageButton mmenuButton = (ImageButton) findViewById(R.id.id_btn_menu_call);
		mmenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startScreen;

				if (isShortCut) {
					startScreen = new Intent(LocalTrains.this,
							StartupScreen.class);

				} else {
					startScreen = new Intent(LocalTrains.this, MainScreen.class);
				}
				UICommons.startActivity(LocalTrains.this, startScreen);
				LocalTrains.this.finish();
			}
		});
		cacheButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UICommons.showWarnToast(LocalTrains.this, getResources().
						getString(R.string.local_trains_saving_to_cache), android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);

				// The URL is read here on the UI thread, because WebView methods belong to that
				// thread; the worker uses this copy.
				final String webUrl = web.getUrl();
				(new Thread(new Runnable() {
					@Override
					public void run() {

						String t_ff = loadTimetablesPage(webUrl);
						// If the current URL lacks either station id, the reverse URL is null,
						// loadTimetablesPage returns null and nothing is stored.
						String t_fw = loadTimetablesPage(getReverseTimetablesUrl(webUrl));

						if (t_ff != null && t_fw != null) {
							// t_ff is whatever is on screen, so isFf decides its key: while the
							// reverse page is shown, the current page belongs under "2" + url.
							if (isFf) {

								putTimetablesPageToACache(url, t_ff);
								putTimetablesPageToACache("2" + url, t_fw);
							} else {
								putTimetablesPageToACache("2" + url, t_ff);
								putTimetablesPageToACache(url,

										t_fw);
							}
							// Toasts touch views, so they are posted back to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {

									UICommons.showInfoToast(LocalTrains.this,
											getResources().getString(
													R.string.local_trains_saved_to_cache),	android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
								}
							});
						} else {

							runOnUiThread(new Runnable() {
								public void run() {

									UICommons.showErrToast(LocalTrains.this, getResources()
											.getString(
													R.string.local_trains_error_loading), android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
								}
							});

						}
					}
				})).start();
			}
		});
		reverseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// This must run before isFf is flipped, since loadPageFromAnywhere(true) reads the
				// old value to pick the opposite page.
				loadPageFromAnywhere(true);
				isFf = !isFf;

			}
		});
		// Stays disabled until a live page is loaded; the network branch of loadPageFromAnywhere
		// and every followed link enable it.
		cacheButton.setEnabled(false);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setLoadWithOverviewMode(false);
		web.getSettings().setUseWideViewPort(false);

		web.getSettings().setUserAgentString(OLD_PHONE_USER_AGENT);

		// Keeps link navigation inside this WebView.
		web.setWebViewClient(new InsideWebViewClient());
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				pb.setProgress(newProgress);
			}
		});

		reinitActivity(getIntent());

	}

	/**
	 * With both pages cached, renders one from the cache; otherwise loads from the network.
	 * Example with a cache and isFf true: reverse false shows the ff page, reverse true shows the
	 * fw page.
	 */
	void loadPageFromAnywhere(boolean reverse) {
		if (isTimetablesPageInACache(url)) {
			// Cached content is already saved, so saving again is not offered.
			cacheButton.setEnabled(false);
			String timeTable_ff = getCachedTimetablesPage(url);
			String timeTable_fw = getCachedTimetablesPage("2" + url);

			if (timeTable_ff != null && timeTable_fw != null) {
				// "%" is escaped first so the "%" in later escapes is not escaped again; doing it
				// last would turn "#" into "%2523" instead of "%23".
				timeTable_ff = timeTable_ff.replace("%", "%25").replace("#",
						"%23").replace("\\", "%5c").replace("?", "%3f");
				timeTable_fw = timeTable_fw.replace("%", "%25").replace("#",
						"%23").replace("\\", "%5c").replace("?", "%3f");

				// With reverse, the page opposite to isFf is shown; the caller flips isFf
				// afterwards.
				if (reverse) {
					if (isFf) {
						web.loadDataWithBaseURL(
								"http://m.rasp.yandex.ru/",
								timeTable_fw,
								"text/html",
								"utf-8",
								"http://m.rasp.yandex.ru/");
					} else {
						web.loadDataWithBaseURL(
								"http://m.rasp.yandex.ru/", timeTable_ff,
								"text/html", "utf-8",
								"http://m.rasp.yandex.ru/");
					}
				} else {
					if (isFf) {
						web.loadDataWithBaseURL(
								"http://m.rasp.yandex.ru/", timeTable_ff,
								"text/html", "utf-8",
								"http://m.rasp.yandex.ru/");
					} else {
						web.loadDataWithBaseURL(
								"http://m.rasp.yandex.ru/", timeTable_fw,
								"text/html", "utf-8",
								"http://m.rasp.yandex.ru/");
					}
				}

			} else {
				UICommons.showErrToast(LocalTrains.this,
						getResources().getString(
								R.string.local_trains_cache_read_error), android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
				// Returning here also skips the menu setup at the end of the method.
				return;
			}

		} else {
			UICommons.showWarnToast(LocalTrains.this, getResources()
					.getString(R.string.local_trains_saving_to_cache), android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
			if (reverse) {
				// The reverse is built from the page currently shown; if its URL has no station
				// ids, nothing new is loaded.
				String reverseU = getReverseTimetablesUrl(web.getUrl());
				if (reverseU != null) {
					web.loadUrl(reverseU);
				}
			} else {
				web.loadUrl(url + "&mode=all");
			}
			cacheButton.setEnabled(true);
		}

		// Builds the menu through MyMenu when the system has not yet called onCreateOptionsMenu,
		// so the QuickAction popup is wired to the button.
		if (!optionMenuCreated) {
			onCreateOptionsMenu(new MyMenu(getResources()));
		}
	}

	/**
	 * Requires the "url" and "name" extras; if the bundle or either extra is missing, it shows an
	 * error toast and finishes without loading anything.
	 */
	private void reinitActivity(Intent in) {
		Bundle b = in.getExtras();
		if (b == null) {
			UICommons.showErrToast(LocalTrains.this, getResources().getString(
					R.string.local_trains_critical_module_error),android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
			this.finish();
		} else {
			url = b.getString("url");
			if (url == null) {
				UICommons.showErrToast(LocalTrains.this, getResources().getString(
						R.string.local_trains_critical_module_error), android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
				this.finish();
			} else {
				name = b.getString("name");
				if (name == null) {
					UICommons.showErrToast(LocalTrains.this, getResources().getString(
							R.string.local_trains_critical_module_error),android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
					this.finish();
				} else {

					// getBoolean gives false when the extra is absent, so isShortCut keeps its
					// default.
					if (b.getBoolean("shortcut")) {
						isShortCut = true;
					}
					TextView mmText = (TextView) findViewById(R.id.id_city_name);
					mmText.setText(name);
					loadPageFromAnywhere(false);
				}
			}
		}
	}

	/**
	 * Blocking GET that returns the body text, or null for a null URL or any exception; it is
	 * called only from the cache worker thread.
	 */
	String loadTimetablesPage(String url) {
		String ret = null;
		if (url != null) {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				HttpResponse response = client.execute(request);
				ret = HttpHelper.request(response);

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Exception e) {

			}
		}
		return ret;

	}

	/**
	 * Both directions must be stored, because loadPageFromAnywhere may show either one.
	 */
	boolean isTimetablesPageInACache(String url) {
		return Prefs.isPrefExist(url, app)
				&& Prefs.isPrefExist("2" + url, app);

	}

	String getCachedTimetablesPage(String url) {
		return Prefs.readString(url, app);
	}

	void putTimetablesPageToACache(String url, String contents) {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(app);
		// commit writes synchronously; here it runs on the worker thread.
		p.edit().putString(url, contents).commit();
	}

	/**
	 * Loads each clicked link itself and returns true, so pages open in this WebView. Any followed
	 * page is live, so the cache button is enabled.
	 */
	private final class InsideWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			cacheButton.setEnabled(true);
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a shortcut, back explicitly reopens MainScreen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isShortCut) {
			Intent myIntent = new Intent(LocalTrains.this, MainScreen.class);
			UICommons.startActivity(LocalTrains.this, myIntent);
			this.finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);

	}

	/**
	 * Assigns ids to the first three inflated items by position, so the item order in
	 * local_trains_menu must match refresh, clear, add shortcut.
	 */
	void prepareHackedMenu(MyMenu m) {
		((MyMenuItem) m.getItem(0)).setId(R.id.local_trains_menu_refresh);
		((MyMenuItem) m.getItem(1)).setId(R.id.local_trains_menu_crear);
		((MyMenuItem) m.getItem(2)).setId(R.id.local_trains_menu_add_shortcut);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// True when called from loadPageFromAnywhere with a MyMenu rather than by the system.
		final boolean isHacked = (menu instanceof MyMenu);

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.local_trains_menu, menu);

		if (isHacked) {
			prepareHackedMenu((MyMenu) menu);
		}

		final ImageButton mmenuButton = (ImageButton) findViewById(R.id.id_btn_menu_call);

		// With the menu button hidden, no popup is built and optionMenuCreated stays false.
		if (mmenuButton.getVisibility() != View.VISIBLE) {

			return true;
		}
		final QuickAction menuQuickAction = new QuickAction(
				LocalTrains.this, 1);
		final Menu m = menu;
		int mSize = menu.size();
		for (int i = 0; i < mSize; i++) {
			if (menu.getItem(i).isVisible() && menu.getItem(i).isEnabled()) {
				ActionItem qAItem;
				// The action id is the menu index i, and the click handler uses it with m.getItem,
				// so hidden items skipped here do not shift the mapping; with only items 0 and 2
				// visible, the ids are 0 and 2.
				qAItem = new ActionItem(i, menu.getItem(i)
						.getTitle().toString(), menu.getItem(i).getIcon());
				qAItem.setDisabled(false);
				qAItem.setSticky(false);
				menuQuickAction.addActionItem(qAItem);
			}

		}
		menuQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					public void onItemClick(QuickAction source, int pos,
											int actionId) {
						onOptionsItemSelected(m.getItem(actionId));
					}
				});

		menuQuickAction.setAnimStyle(2);

		// show on btn pressed
		mmenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuQuickAction.show(mmenuButton);
			}
		});
		// On a system call the popup is shown at once; on the MyMenu path it is only attached to
		// the button.
		if (!isHacked) {
			menuQuickAction.show(mmenuButton);
		}
		optionMenuCreated = true;
		// Returning false tells Android not to show its own options menu; the QuickAction popup
		// replaces it.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.local_trains_menu_refresh:
				UICommons.showWarnToast(LocalTrains.this, getResources()
						.getString(R.string.local_trains_saving_to_cache), android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
				// Refresh loads the live forward page, hence isFf is reset to true.
				web.loadUrl(url + "&mode=all");
				isFf = true;
				cacheButton.setEnabled(true);

				return true;

			case R.id.local_trains_menu_crear:
				SharedPreferences p = PreferenceManager
						.getDefaultSharedPreferences(app);
				// Both direction keys are removed, so isTimetablesPageInACache is false until the
				// next save.
				p.edit().remove(url).commit();
				p.edit().remove("2" + url).commit();

				UICommons.showInfoToast(LocalTrains.this,
						getResources().getString(
								R.string.local_trains_saved_to_cache), android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 150);
				return true;
			case R.id.local_trains_menu_add_shortcut:
				this.createShortcut();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Broadcasts the launcher's install-shortcut action with an intent that reopens this activity
	 * with the same url and name and shortcut=true.
	 */
	public void createShortcut() {
		Intent shortcutIntent = new Intent();
		ComponentName comp = new ComponentName(this.getPackageName(),
				LocalTrains.class.getName());

		shortcutIntent.setComponent(comp);
		shortcutIntent.putExtra("url", url);
		shortcutIntent.putExtra("name", name);
		shortcutIntent.putExtra("shortcut", true);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.elektrichka_icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intent);

	}

	/**
	 * Swaps the two station ids. Example: "...fromId=s1&toId=s2" first becomes
	 * "...fromId=s2&toId=s2", then "...fromId=s2&toId=s1"; the second replace only matches after
	 * "toId=". Returns null if either id is missing.
	 */
	String getReverseTimetablesUrl(String src) {
		String ret = null;
		if (src != null) {
			Matcher m = null;
			boolean isAllOk = true;
			String m_from = null;
			String m_to = null;

			m = PARSE_FROM_STATION_ID_PATERN.matcher(src);
			isAllOk = m.find();

			if (isAllOk) {
				m_from = m.group();
				m = PARSE_TO_STATION_ID_PATERN.matcher(src);
				isAllOk = m.find();
				if (isAllOk) {
					m_to = m.group();
				}
			}

			if (isAllOk) {

				ret = PARSE_TO_STATION_ID_PATERN
						.matcher(
								PARSE_FROM_STATION_ID_PATERN.matcher(src)
										.replaceAll(m_to)).replaceAll(m_from);
			}
		}
		return ret;

	}

	@Override
	protected void onStop() {
		// Stops any network load while the activity is not visible.
		if (web != null)
			web.stopLoading();
		super.onStop();
	}

	private static final class HttpHelper {
		/**
		 * Reads the body line by line, ending every line with '\n', and uses the platform default
		 * charset. Returns null on IOException and "" for an empty body.
		 */
		public static String request(HttpResponse response) {
			String result = "";
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				StringBuilder str = new StringBuilder("");
				String line;
				while ((line = in.readLine()) != null) {
					str.append(line).append('\n');
				}
				in.close();
				result = str.toString();
			} catch (IOException ex) {
				result = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						;
					}
				}
			}
			return result;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the same fade transition used on entry.
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}
}
