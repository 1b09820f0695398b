package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;

import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.undergroundiap.commons.SubwaySearch;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.enums.AlertedDialog;
import com.blogspot.dordenix.undergroundiap.enums.AppPreference;
import com.blogspot.dordenix.undergroundiap.exception.VersionTooOldException;
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountriesType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountryType;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings activity.
 */
public final class SettingsScreen extends PreferenceActivity implements AsyncCallback {
	/** Preference for select country. */
	private ListPreference countriesPrefs = null;
	/** Preference for select city. */
	private ListPreference citiesPrefs = null;
	/** Preference for select application theme. */
	private ListPreference themesPrefs = null;
	
	/** Selected country id. */
	private Long selCouId = 0L;
	/** Settings helper. */
	private SharedPreferences prefs = null;
	/** Listener for settings. */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefLis = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			redraw(key);
		}
	};
	/** Wait dialog. */
	ProgressDialog dlg = null;
	/** City ID which was selected at start settings. */
	private Long initTimeCityId = null;
	/** "Rash" time mode which was selected at start settings. */
	private Boolean initTimeRashHours = null;
	/** Flag what says that this app version is out of date. */
	private boolean isAppOutOfDate = false;
	
	/** {@inheritDoc} */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set color theme
		App app = ((App) getApplication());
		// The theme has to be set before super.onCreate so the preference views are inflated with
		// it; the dark style is used only when the app-wide Dracula flag is on.
		setTheme(app.isDracula() ? R.style.CustomActionBarThemeDark : R.style.CustomActionBarTheme);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
		
		// When this activity is rebuilt after its process was killed, no preferences or fields are
		// set up here, so onStart and onStop depend on this branch having run.
		if (!UICommons.isRestartOnDied(this)) {
			addPreferencesFromResource(R.xml.settings);
			
			// init preferences
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			countriesPrefs = (ListPreference) findPreference(AppPreference.SET_SEL_COUNTRY.getValue());
			citiesPrefs = (ListPreference) findPreference(AppPreference.SET_SEL_CITY.getValue());
			themesPrefs = (ListPreference) findPreference(AppPreference.SET_UI_THEME.getValue());
			Bundle extras = getIntent().getExtras();
			// No extras or a missing "premium" key both count as false, which leaves the theme
			// picker disabled.
			boolean premium = extras == null ? false : extras.getBoolean("premium");
			themesPrefs.setEnabled(premium);
			// The stored city and rush-hours values are captured here so the back key can tell
			// whether anything changed during this visit; "0" means no city. A recreated screen
			// (theme switch) keeps the values of the visit's start.
			initTimeCityId = Long.valueOf(prefs.getString(AppPreference.SET_SEL_CITY.getValue(), "0"));
			initTimeRashHours = prefs.getBoolean(AppPreference.SET_RASH_HOURS.getValue(), false);
			if (savedInstanceState != null) {
				initTimeCityId = savedInstanceState.getLong("initTimeCityId");
				initTimeRashHours = savedInstanceState.getBoolean("initTimeRashHours");
			}
			
			final Preference impExpSettings = findPreference("ps_navy_imp_exp");
			impExpSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
				public boolean onPreferenceClick(final Preference preference) {
					// open import/export settings
					Intent myIntent = new Intent(SettingsScreen.this, NavySettingsScreen.class);
					UICommons.startActivity(SettingsScreen.this, myIntent);
					return true;
				}
			});
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("initTimeCityId", initTimeCityId);
		outState.putBoolean("initTimeRashHours", initTimeRashHours);
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();
		
		// init countries and cities list
		initCountries();
		initCities();
		
		// init theme
		initThemes();
		
		// The listener is registered only after the lists are filled, so the summaries set in
		// onStart do not trigger redraw; onStop unregisters it.
		prefs.registerOnSharedPreferenceChangeListener(prefLis);
	}

	/**
	 * Init themes.
	 * @return true if current theme is dark, false - otherwise.
	 */
	private boolean initThemes() {
		// init current theme name
		String selectedThemeKey = prefs.getString(AppPreference.SET_UI_THEME.getValue(), "white");
		String[] themeKeys = getResources().getStringArray(R.array.uiThemeValues);
		// If the stored key is not in uiThemeValues, the loop ends with idx on the last entry, so
		// that theme name is shown. An empty array leaves idx at -1, and indexing with it throws.
		int idx = -1;
		for (String themeKey: themeKeys) {
			idx++;
			if (themeKey.equals(selectedThemeKey)) {
				break;
			}
		}
		// get theme name
		String [] themeValues = getResources().getStringArray(R.array.uiThemesNames);
		// uiThemesNames must be in the same order as uiThemeValues and at least as long.
		String selThemeName = themeValues[idx];
		themesPrefs.setSummary(selThemeName);
		// Index 1 is taken to be the dark theme, so reordering the theme arrays changes which
		// theme counts as dark.
		return idx == 1;
	}
	
	/**
	 * Initialize countries list.
	 */
	private void initCountries() {
		// take countries from application singleton
		CountriesType xmlCountries = ((App) getApplication()).getCountries();
		// check for null
		if (xmlCountries == null) {
			// application wipe data
			Intent myIntent = new Intent(this, StartupScreen.class);
			// With no country data loaded, control goes back to the startup screen to reload it.
			// The caller in onStart still runs initCities and registers the listener after this.
			UICommons.startActivity(this, myIntent);
			finish();
		} else {
			String[] texts = new String[xmlCountries.getCountry().size()];
			String[] ids = new String[xmlCountries.getCountry().size()];
			List<CountryType> ccs = xmlCountries.getCountry();
			
			// mark this country (preselect)
			String selectedCountryId = prefs.getString(AppPreference.SET_SEL_COUNTRY.getValue(), "0");
			// A stored id of "0" matches no country, so the city picker stays disabled until a
			// country is picked.
			selCouId = Long.valueOf(selectedCountryId);
			int i = 0;
			boolean sumSets = false;
			for (CountryType countryType : ccs) {
				ids[i] = countryType.getId().getId().toString();
				texts[i] = countryType.getName().getName();
				// Only the first country with a matching id sets the summary.
				if (!sumSets && selCouId.equals(countryType.getId().getId())) {
					countriesPrefs.setSummary(texts[i]);
					sumSets = true;
				}
				i++;
			}
			// enable/disable select city button
			if (sumSets) {
				citiesPrefs.setEnabled(true);
			} else {
				countriesPrefs.setSummary(R.string.settings_select_country_sum); 
				citiesPrefs.setEnabled(false);
			}
			
			// init entries
			if ((countriesPrefs.getEntryValues() == null) || (countriesPrefs.getEntryValues().length == 0)) {
				countriesPrefs.setEntryValues(ids);
				countriesPrefs.setEntries(texts);
			}
		}
	}
	
	/**
	 * Called when selected country was changed.
	 */
	private void changedCountries() {
		// reinit countries list
		initCountries();
		// wipe city id
		prefs.edit().putString(AppPreference.SET_SEL_CITY.getValue(), "0").commit();
	}
	
	/**
	 * Initialize cities list.
	 */
	private void initCities() {
		// Nothing is rebuilt while no country is selected, so the city list keeps whatever entries
		// it had before.
		if (!selCouId.equals(0L)) {
			// select country by id.
			CountriesType xmlCountries = ((App) getApplication()).getCountries();
			List<CountryType> ccs = xmlCountries.getCountry();
			// If the selected country id is not found, this list stays empty and the city picker
			// gets empty entries.
			List<CityType> cities = new ArrayList<CityType>();
			for (CountryType country : ccs) {
				if (country.getId().getId().equals(selCouId)) {
					cities = country.getCity();
					break;
				}
			}
			
			String[] texts = new String[cities.size()];
			String[] ids = new String[cities.size()];
			
			String selectedCityId = prefs.getString(AppPreference.SET_SEL_CITY.getValue(), "0");
			Long selCitId = Long.valueOf(selectedCityId);
			int i = 0;
			boolean sumSets = false;
			for (CityType cityType : cities) {
				ids[i] = cityType.getId().getId().toString();
				texts[i] = cityType.getName().getName();
				if (!sumSets && selCitId.equals(cityType.getId().getId())) {
					citiesPrefs.setSummary(texts[i]);
					sumSets = true;
				}
				i++;
			}
			if (!sumSets) {citiesPrefs.setSummary(R.string.settings_select_city_sum);}
			
			// init entries
			citiesPrefs.setEntryValues(ids);
			citiesPrefs.setEntries(texts);
		}
	}
	
	/**
	 * ReDrawing activity in reaction to setting data what have changed.
	 * @param setValue - name of setting what have changed. 
	 */
	void redraw(final String setValue) {
		// A country change runs initCities twice: once from the city-reset callback triggered
		// inside changedCountries, and once here.
		if (AppPreference.SET_SEL_COUNTRY.getValue().equals(setValue)) {
			// country id was changed, wipe city
			changedCountries();
			initCities();
		} else if (AppPreference.SET_SEL_CITY.getValue().equals(setValue)) {
			// city was wiped after selected another country, or city was selected
			initCities();
		} else if (AppPreference.SET_UI_THEME.getValue().equals(setValue)) {
			boolean isDracula = initThemes();
			
			onUiThemeChanged(isDracula);
		}
	}
	
	/**
	 * Called when UI theme what switched.
	 * @param isDracula - whether Dracula theme is switched on.
	 */
	void onUiThemeChanged(final boolean isDracula) {
		App app = (App) getApplication();
		app.setDracula(isDracula);
		// recreate() re-runs onCreate, which reads the Dracula flag set just above to choose the
		// new style.
		recreate();
	}

	/**
	 * {@inheritDoc}	
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		// analyze click on back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			App app = (App) getApplication();
			// get data
			Long cityId =  Long.valueOf(prefs.getString(AppPreference.SET_SEL_CITY.getValue(), "0"));
			Boolean rashHours = prefs.getBoolean(AppPreference.SET_RASH_HOURS.getValue(), false);
				// show alert dialog if data wasn't selected.
				if (cityId.equals(0L)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.dialog_city_not_sel_title);
					builder.setMessage(R.string.dialog_city_not_sel_msg);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.dialog_city_not_sel_ok_btn, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.dismiss();
					           }
					    });
					AlertDialog alert = builder.create();
					alert.show();
					result = true;
				} else {
					// data was selected. Check what it was was changed.
					// compare new and old data
					if (initTimeCityId.equals(cityId) && initTimeRashHours.equals(rashHours)) {
						// start main application
						Intent myIntent = new Intent(this, MainScreen.class);
						UICommons.startActivity(this, myIntent);
						finish();
						result = true;
					} else {
						// check whether subway intent-application is installed
						CityType city = SubwaySearch.findCityById(cityId, app.getCountries());
						List<ApplicationInfo> ainf = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
						boolean success = false;
						for (ApplicationInfo ai: ainf) {
							// The external map package has to be installed before any data reload.
							// Otherwise the user is offered its market page instead.
							if (ai.packageName.equals(city.getSubway().getExtMapPackage())) {
								success = true;
								break;
							}
						}
						if (success) {
							// external intent subway application installed - update data
							showProgressDlg();
							BackgroundTaskExecutor backgroundTask = new BackgroundTaskExecutor();
							// This runs executeBackgroundTask off the UI thread and then
							// onBackgroundTaskComlete; the progress dialog is shown first so
							// onBackgroundTaskComlete can dismiss it.
							backgroundTask.execute(this);
							result = true;
						} else {
							// no one external application installed - show message
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
					    	builder.setTitle(R.string.dialog_downl_map_title);
					    	builder.setMessage(R.string.dialog_downl_map_msg);
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.dialog_downl_map_ok_btn, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   dialog.dismiss();
							        	   // launch market app
							        	   Uri marketUri = Uri.parse("market://details?id=" + city.getSubway().getExtMapPackage());
							        	   Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
							        	   try {
							        		   // With no market handler installed, the user gets a
							        		   // toast instead of a crash.
							        		   UICommons.startActivity(SettingsScreen.this, intent);
							        	   } catch (ActivityNotFoundException e) {
							        			// show error ttoast
							        			UICommons.showErrToast(SettingsScreen.this, getResources().getString(R.string.market_not_found_msg), Gravity.BOTTOM 
							        																	| Gravity.CENTER_HORIZONTAL, 
							        																	0, 
							        																	35);
							        		}
							           }
							    });
							builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn, new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								        	   dialog.dismiss();
								           }
								    });
							AlertDialog alert = builder.create();
						    alert.show();
						    
						    result = true;
						}
					}
				}
		} else {
			// Only the back key is handled here; every other key goes to the default handling.
			result = super.onKeyDown(keyCode, event);
		}
			
		return result;
	}

	/** {@inheritDoc} */
	public void executeBackgroundTask() {
		// real check version of data and reinit countries, handle install new dataset 
		App app = (App) getApplication();
		try {
			app.reInitCountries();
		} catch (PackageManager.NameNotFoundException e) {
			// user wiped app's data via device settings or remove app. Wipe current data to manual user selection
			app.setSelectCityId(0L);
		} catch (VersionTooOldException e) {
			// dataset version is bigger than App version
			isAppOutOfDate = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onBackgroundTaskComlete() {
		// hide wait dlg
		if (dlg != null) {
			// release wait dialog.
			runOnUiThread(new Runnable() {
				  // This callback may arrive off the UI thread, so dialog and toast work is posted
				  // to it.
				  public void run() {
					  dlg.dismiss();
				  }
			});
		}
		if (isAppOutOfDate) {
			// show that App is legacy
			runOnUiThread(new Runnable() {
				  public void run() {
					  // show error ttoast
   	 				 UICommons.showErrToast(SettingsScreen.this, getResources().getString(R.string.old_version_error), Gravity.BOTTOM 
		    		   																	| Gravity.CENTER_HORIZONTAL, 
		    		   																	0, 
		    		   																	35);
   	 				 // The activity closes without opening the main screen, because the data set
   	 				 // is newer than the app supports.
   	 				 SettingsScreen.this.finish();
				  }
			});
		} else {
			// clear app data and go to next screen
			App app = (App) getApplication();
			// clear old app data
			app.setSearchStation(null);
			app.setFromStation(null);
			app.setToStation(null);
			app.setSelectedRoute(null);
			app.setRoutes(null);
			app.setNearestStation(null);
			app.setNearestStationDistance(null);
			app.setAlertedDialog(AlertedDialog.NONE);
			app.setClickedStation(null);
			app.clearFav();
			app.updateTransitionTime(null, null);
			// start main application
			Intent myIntent = new Intent(this, MainScreen.class);
			UICommons.startActivity(this, myIntent);
			finish();
		}
	}

	/**
	 * Shows progress wait dialog.
	 */
	void showProgressDlg() {
		dlg = ProgressDialog.show(this, "", getResources().getString(R.string.wait_dialog_msg), true);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		if (dlg != null) {
			dlg.dismiss();
		}
		// Unregistering here matches the registration in onStart, so changes made while the screen
		// is stopped do not redraw it.
		prefs.unregisterOnSharedPreferenceChangeListener(prefLis);
		super.onStop();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}
}
