/*
 * Lets the user pick an underground station from an all-stations tab or a favourites tab, in one
 * of three modes set by the start extra: plain search, route origin (A) or route destination (B).
 * onCreate reads the extras into selectA, backs up the App's current selections, builds both tabs
 * and adds a tab-change listener that attaches adapters and click handlers writing the choice back
 * to the App. The right-hand button and the back key then move between screens: A goes on to a
 * fresh B instance, B and search return to MainScreen, and back restores the backups. Ads load
 * unless the caller flagged premium and follow the activity lifecycle.
 */
package com.blogspot.dordenix.undergroundiap;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.view.FavStationAdapter;
import com.blogspot.dordenix.undergroundiap.view.StationAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public final class StationSearchScreen extends TabActivity {

	/**
	 * Extra key whose value picks the mode; the two values below select origin or destination, and
	 * any other value or no value leaves the screen in plain search mode.
	 */
	public static final String EXTRA_KEY_START_FOR = "start_for";
	public static final String EXTRA_START_FOR_STA = "start_for_sta";
	public static final String EXTRA_START_FOR_STB = "start_for_stb";

	/**
	 * Slides a view in from one full width to the right of its place; the 200 ms duration is set
	 * in onCreate, and the animation is replayed on the right-hand button whenever it becomes
	 * visible.
	 */
	final TranslateAnimation rightSlide = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * Mode flag read by every handler: null for plain search, true for choosing the route origin,
	 * false for choosing the route destination.
	 */
	Boolean selectA = null;

	AdView adView = null;
	/**
	 * Copied from the "premium" extra and passed on to the A and B screens this activity starts,
	 * so ads stay off for the whole route flow.
	 */
	boolean premium = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		final App app = (App) getApplication();
		// The theme must be set before super.onCreate and setContentView so the light or dark
		// action bar style applies to the views they create.
		setTheme(app.isDracula() ? R.style.CustomActionBarThemeDark : R.style.CustomActionBarTheme);

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);

		// Everything below is skipped when UICommons reports a restart, so adView stays null in
		// that case and the lifecycle methods pass it by.
		if (!UICommons.isRestartOnDied(this)) {
			setContentView(R.layout.station_search);

			final Resources res = getResources();

			// get the extras
			Intent intent = getIntent();
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// getBoolean yields false when the key is absent, so callers that pass no flag
					// get ads.
					premium = extras.getBoolean("premium");
					// override if the destination different
					String target = extras.getString(EXTRA_KEY_START_FOR);
					if (EXTRA_START_FOR_STA.equals(target)) {
						selectA = true;
						setTitle(R.string.route_a_station_wnd_titile);
					} else if (EXTRA_START_FOR_STB.equals(target)) {
						selectA = false;
						setTitle(R.string.route_b_station_wnd_titile);
					} else {
						selectA = null;
					}
				}
			}

			// Search mode shows a search icon in the action bar and both route modes show a
			// directions icon; getActionBar is only called from API 14 up.
			if (selectA == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					getActionBar().setLogo(
						android.R.drawable.ic_menu_search);
					getActionBar().setIcon(
						android.R.drawable.ic_menu_search);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					getActionBar().setLogo(
						android.R.drawable.ic_menu_directions);
					getActionBar().setIcon(
						android.R.drawable.ic_menu_directions);
				}
			}

			// make backup for better recovery
			// for route screen
			if (app.getBakToStation() == null
					&& app.getBakFromStation() == null) {
				// The route backup is taken only in origin mode and only when no backup exists
				// yet, so returning from B to A through goToAScreen keeps the selections that were
				// in place before the route flow began.
				if (selectA != null && selectA.booleanValue()) {
					app.setBakFromStation(app.getFromStation());
					app.setBakToStation(app.getToStation());
				}
			}
			// for view screen
			if (app.getBakSearchStation() == null) {
				// Search mode backs up the current search station once; the back key restores it
				// and the right-hand button clears it.
				if (selectA == null) {
					app.setBakSearchStation(app.getSearchStation());
				}
			}

			final TabHost tabHost = getTabHost();
			final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final TabSpec stationsTabSpec = tabHost
					.newTabSpec(SEARCH_BY_STATION)
					.setIndicator(
							res.getString(R.string.search_tab_stations))
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return inflater.inflate(
									R.layout.search_list,
									(ViewGroup) findViewById(R.id.id_search_list_root));
						}
					});
			tabHost.addTab(stationsTabSpec);

			final TabSpec favouritesTabSpec = tabHost
					.newTabSpec(SEARCH_BY_FAV_STATION)
					.setIndicator(
							res.getString(R.string.search_tab_favourites))
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return inflater.inflate(
									R.layout.search_list_fav,
									(ViewGroup) findViewById(R.id.id_search_list_fav_root));
						}
					});
			tabHost.addTab(favouritesTabSpec);
			// Adding the first tab already selects index 0, so switching to tab 1 here and back to
			// 0 after the listener is registered makes onTabChanged run for the stations tab;
			// setCurrentTab(0) alone would change nothing and leave the list without an adapter.
			tabHost.setCurrentTab(1);

			rightSlide.setDuration(200);

			final Button searchBtn = (Button) findViewById(R.id.id_search_station_btn);
			// The button is shown with the slide-in only when a station is already chosen for the
			// current mode; otherwise it stays invisible until the first list click makes it
			// appear.
			if (selectA == null) {
				// --------------
				// view screen
				// --------------
				if (app.getSearchStation() != null) {
					searchBtn.setVisibility(View.VISIBLE);
					searchBtn.startAnimation(rightSlide);
				} else {
					searchBtn.setVisibility(View.INVISIBLE);
				}
			} else {
				if (selectA.booleanValue()) {
					// select sta A
					searchBtn
							.setText(R.string.wizard_button_next);
					final Drawable rightArrow = res
							.getDrawable(R.drawable.next2);
					rightArrow.setBounds(0, 0,
							rightArrow.getIntrinsicWidth(),
							rightArrow.getIntrinsicHeight());
					searchBtn.setCompoundDrawables(null, null,
							rightArrow, null);
					if (app.getFromStation() != null) {
						searchBtn.setVisibility(View.VISIBLE);
						searchBtn.startAnimation(rightSlide);
					} else {
						searchBtn.setVisibility(View.INVISIBLE);
					}
				} else {
					// -------------------------------
					// route screen, select sta B
					// -------------------------------
					searchBtn
							.setText(R.string.wizard_button_finish);
					final Drawable finishIcon = res
							.getDrawable(R.drawable.finish2);
					finishIcon.setBounds(0, 0, finishIcon.getIntrinsicWidth(),
							finishIcon.getIntrinsicHeight());
					searchBtn.setCompoundDrawables(null, null, finishIcon,
							null);
					if (app.getToStation() != null) {
						searchBtn.setVisibility(View.VISIBLE);
						searchBtn.startAnimation(rightSlide);
					} else {
						searchBtn.setVisibility(View.INVISIBLE);
					}
				}
			}

			// Lists are set up only when their tab is selected, because the tab content views are
			// inflated by the factories above; each switch builds a new adapter and click handler,
			// so the favourites list reflects the App's latest favourites.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {

					// The hint button is present in both tabs and is shown only on the stations
					// tab, where typing filters the list.
					final Button hintButton = (Button) findViewById(R.id.id_searc_hint_hard_btn);
					hintButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openKeyboard();
						}
					});

					if (SEARCH_BY_STATION.equals(tabId)) {
						final ListView stationList = (ListView) findViewById(R.id.id_search_station_list);
						if (stationList != null) {

							stationList.setWillNotDraw(true);
							hintButton.setVisibility(View.VISIBLE);

							final StationAdapter adapter = new StationAdapter(
									StationSearchScreen.this,
									R.layout.custom_list_row,
									app.getStations(), app, selectA, false);
							stationList.setAdapter(adapter);
							stationList
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View v, int position, long id) {

											// first, update current selection
											if (selectA == null) {
												// The adapter's item is used rather than the raw
												// stations list because text filtering can change
												// which station sits at a position.
												app.setSearchStation( ((StationAdapter) stationList.getAdapter()).getItem(position));
											} else if (selectA) {
												app.setFromStation( ((StationAdapter) stationList.getAdapter()).getItem(position));
											} else {
												app.setToStation( ((StationAdapter) stationList.getAdapter()).getItem(position));
											}

											// then update the next button
											// visibility
											if (searchBtn.getVisibility() == View.INVISIBLE) {
												searchBtn.setVisibility(View.VISIBLE);
												searchBtn.startAnimation(rightSlide);
											}

											// Redraws the rows so the adapter, which was given the
											// App and the mode, can mark the new selection.
											adapter.notifyDataSetChanged();
										}
									});

							// Set the filter text
							stationList.setTextFilterEnabled(true);
							// Set the filter based on current selection
							if (selectA == null) {
								// NOP
							} else if (selectA) {
								if (app.getFromStation() != null) {
									stationList.setFilterText(
											app.getFromStation().getName()
													.getName());
								}
							} else {
								if (app.getToStation() != null) {
									stationList.setFilterText(app
											.getToStation().getName()
											.getName());
								}
							}

						}
					} else if (SEARCH_BY_FAV_STATION.equals(tabId)) {

						final ListView stationList = (ListView) findViewById(R.id.id_search_station_list_fav);
						final TextView emptyView = (TextView) findViewById(R.id.id_stat_list_fav_empty);
						if (stationList != null) {

							stationList.setWillNotDraw(true);
							hintButton.setVisibility(View.INVISIBLE);

							final List<StationType> stations = app
									.getFavStations();
							// A null or empty favourites list shows the empty-text view instead of
							// the list; the adapter is still attached so the list is set up if
							// favourites appear later.
							if (stations == null || stations.isEmpty()) {
								emptyView.setVisibility(View.VISIBLE);
								stationList.setVisibility(View.GONE);
							} else {
								emptyView.setVisibility(View.GONE);
								stationList.setVisibility(View.VISIBLE);
							}
							final FavStationAdapter adapter = new FavStationAdapter(
									StationSearchScreen.this,
									R.layout.custom_list_row,
									stations, app, selectA);
							stationList.setAdapter(adapter);
							stationList
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View v, int position, long id) {

											// first, update current selection
											if (selectA == null) {
												// The favourites list is read again from the App at
												// click time, so the position is taken to refer to
												// the same list the adapter was given.
												app.setSearchStation(app
														.getFavStations()
														.get(position));
											} else if (selectA) {
												app.setFromStation(app
														.getFavStations()
														.get(position));
											} else {
												app.setToStation(app
														.getFavStations()
														.get(position));
											}

											// then update the next button
											// visibility
											if (searchBtn.getVisibility() == View.INVISIBLE) {
												searchBtn.setVisibility(View.VISIBLE);
												searchBtn.startAnimation(rightSlide);
											}

											// refresh favourite adapter
											adapter.notifyDataSetChanged();
										}
									});
						}
					}
				}
			});

			// right button

			// view screen -> search station
			// route screen form sta A
			// route screen from sta B
			tabHost.setCurrentTab(0);

			searchBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// remove keyboard
					ListView stationList = (ListView) findViewById(R.id.id_search_station_list);
					InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// The keyboard is hidden through the stations list's window token before
					// leaving, and only when both the list and the input service were found.
					if ((stationList != null) && (inputMgr != null)) {
						inputMgr.hideSoftInputFromWindow(
								stationList.getWindowToken(), 0);
					}

					if (selectA == null) {
						// view screen
						app.setBakSearchStation(null);
						// go back to main screen
						goToMainScreen();
					} else {
						// Origin chosen: this instance finishes and a destination instance starts.
						// Destination chosen: the route backups are cleared first so a later
						// origin screen takes a fresh backup, and MainScreen is asked to build the
						// route.
						if (selectA.booleanValue()) {
							// AFTER set From station
							// need to set To station
							goToBScreen();
						} else {
							// AFTER set To station
							// return to main screen
							// make sure not to return from B screen again
							app.setBakFromStation(null);
							app.setBakToStation(null);
							goToMainScreen();
						}
					}
				}
			});

			// ads
			adView = (AdView) findViewById(R.id.adView);
			// The ad view is only made visible by the load listener, so premium users never see
			// it.
			if (!premium) {
				loadAd();
			}
		}
	}

	void loadAd() {

		// build the request
		AdRequest.Builder rb = new AdRequest.Builder();
		// The last network-provider location, when one exists, is attached to the request; no
		// location lookup is started here.
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
            Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                rb.setLocation(loc);
            }
        }
		final AdRequest adReq = rb.build();

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// The view becomes visible only after an ad has loaded, so a failed load leaves it
				// hidden.
				adView.setVisibility(View.VISIBLE);
			}
		});

		adView.loadAd(adReq);
	}

	void pauseAllAds() {
		if (adView != null) {
			adView.pause();
		}
	}

	void resumeAllAds() {
		if (adView != null) {
			adView.resume();
		}
	}

	void destroyAllAds() {
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeAllAds();
	}

	@Override
	protected void onPause() {
		// Ads are paused before super.onPause and destroyed before super.onDestroy, while resume
		// runs after super.onResume, so the ad view only runs while the activity is in the
		// foreground.
		pauseAllAds();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		destroyAllAds();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = true;

		// The back key is fully handled here and returns true without passing to super: search
		// mode restores the backed-up search station, origin mode restores both backed-up route
		// stations and returns to MainScreen, and destination mode clears both stations and
		// reopens the origin screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final App app = (App) getApplication();
			if (selectA == null) {
				// view screen
				app.setSearchStation(app.getBakSearchStation());
				// go back to main screen
				goToMainScreen();
			} else {
				if (selectA.booleanValue()) {
					// on the From station screen:
					// restore the backup and return to main screen
					app.setFromStation(app.getBakFromStation());
					app.setToStation(app.getBakToStation());
					goToMainScreen();
				} else {
					// on the To station screen:
					// clear the selection
					app.setFromStation(null);
					app.setToStation(null);
					// go back to A screen
					goToAScreen();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The hardware search key opens the soft keyboard like the hint button does, so the
			// user can type a filter.
			openKeyboard();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return (handled);
	}

	void openKeyboard() {
		// search keyboard
		final ListView stationList = (ListView) findViewById(R.id.id_search_station_list);
		final View tabsTopButtons = findViewById(android.R.id.tabs);
		if (stationList != null) {
			final InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The receiver runs on the list's handler once the input method reports whether
			// showSoftInput changed anything.
			final ResultReceiver hidden = new ResultReceiver(stationList
					.getHandler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					super.onReceiveResult(resultCode, resultData);
					switch (resultCode) {
					// If the keyboard was already showing, the request acts as a toggle: the
					// keyboard is hidden and the tab bar, hidden when it was first shown, is
					// restored.
					case InputMethodManager.RESULT_UNCHANGED_SHOWN:
						inputMgr.hideSoftInputFromWindow(
								stationList.getWindowToken(), 0);
						// make sure to display the tabs control
						if (tabsTopButtons != null) {
							tabsTopButtons.setVisibility(View.VISIBLE);
						}
						break;
					case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
						UICommons.showErrToast(StationSearchScreen.this,
								getResources().getString(R.string.soft_keyboard_disabled), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
						break;
					// While the keyboard is up the tab bar is removed to leave room for the
					// filtered list.
					case InputMethodManager.RESULT_SHOWN:
						// hide the tabs control manually
						if (tabsTopButtons != null) {
							tabsTopButtons.setVisibility(View.GONE);
						}
						break;
					default:
						break;
					}
				}
			};
			// SHOW_FORCED asks the input method to show the keyboard even without an explicit
			// request from a focused text field; a false return means the request was refused,
			// reported with the same error toast as an unchanged hidden keyboard.
			boolean isOk = inputMgr.showSoftInput(stationList,
					InputMethodManager.SHOW_FORCED, hidden);
			if (isOk) {
				UICommons.showWarnToast(StationSearchScreen.this,
						getResources().getString(R.string.soft_keyboard_hint), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
			} else {
				UICommons.showErrToast(StationSearchScreen.this,
						getResources().getString(R.string.soft_keyboard_disabled), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
			}
		}
	}

	void goToMainScreen() {
		Intent myIntent = new Intent(this, MainScreen.class);
		// Only the destination mode asks MainScreen to build a route; the fresh timestamp and the
		// empty action make the intent differ from any earlier one, so MainScreen sees the new
		// request.
		if ((selectA != null) && !selectA.booleanValue()) {
			// -------------------------------
			// route screen, after sta B
			// -------------------------------
			myIntent.putExtra("build_route", true);
			myIntent.putExtra("timeStamp", System.currentTimeMillis());
			// force it not to re-use old intent
			myIntent.setAction("");
		}
		UICommons.startActivityNoAnim(this, myIntent);
		this.finish();
	}

	/**
	 * Both goTo A and B screens finish this instance before starting a new one for the other mode,
	 * carrying the premium flag, so at most one station screen remains in the back stack.
	 */
	void goToAScreen() {
		this.finish();
		Intent i = new Intent(this, StationSearchScreen.class);
		i.putExtra("premium", premium);
		i.putExtra(EXTRA_KEY_START_FOR, EXTRA_START_FOR_STA);
		// force it not to re-use old intent
		i.setAction("");
		UICommons.startActivity(this, i);
	}

	void goToBScreen() {
		this.finish();
		Intent i = new Intent(this, StationSearchScreen.class);
		i.putExtra("premium", premium);
		i.putExtra(EXTRA_KEY_START_FOR, EXTRA_START_FOR_STB);
		// force it not to re-use old intent
		i.setAction("");
		UICommons.startActivity(this, i);
	}

	@Override
	public void onBackPressed() {
		// The same fade transition used on entry is applied when leaving through onBackPressed.
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}
	/**
	 * Tab tags given to newTabSpec and compared in onTabChanged to tell which tab became current.
	 */
	final static String SEARCH_BY_FAV_STATION = "search_by_favourites";
	final static String SEARCH_BY_STATION = "search_by_stations";
}
