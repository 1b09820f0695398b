package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;

import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.undergroundiap.commons.CustomWaitWindow;
import com.blogspot.dordenix.undergroundiap.commons.Prefs;
import com.blogspot.dordenix.undergroundiap.commons.SubwaySearch;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.enums.AppPreference;
import com.blogspot.dordenix.undergroundiap.exception.VersionTooOldException;
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountriesType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountryType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.parsers.GsmDataManager;
import com.blogspot.dordenix.undergroundiap.services.RouteTracker;

import java.util.List;

/**
 * This is a startup screen activity for a Underground Application.
 * It needed for check settings and if all settings are set to valid values
 * - start main application screen or wizard for input initial parameters.
 */
public final class StartupScreen extends Activity implements AsyncCallback {
	/** Custom wait window. */
	private CustomWaitWindow dlg = null;
	/** Flag what says that this app version is out of date. */
	private boolean isAppOutOfDate = false;
	/** From station on the route build shortcut. */
	private Long fromStationId = null;
	/** To station on the route build shortcut. */
	private Long toStationId = null;
	/** Common view. */
	private View view = null;
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// set color theme
		App app = ((App) getApplication());
		// The style has to be applied before super.onCreate, the same as on the settings screen.
		setTheme(app.isDracula() ? R.style.DarkMy : R.style.LightMy);
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		
		// rebuild route if needed
		Bundle bun = getIntent().getExtras();
		// Station ids are set only when "build_route" is true. A missing route_from or route_to
		// key reads as 0, and 0 matches no station later on.
		if ((bun != null) && bun.getBoolean("build_route")) {
			fromStationId = bun.getLong("route_from");
			toStationId = bun.getLong("route_to");
		} else {
			fromStationId = null;
			toStationId = null;
		}
		
		// check whether route-follower is launched
		if (app.isTraceRoute() || ((app.getSelectedRoute() != null) && (fromStationId == null) && (toStationId == null))) {
			// launch main screen
			Intent myIntent = new Intent(this, MainScreen.class);
			UICommons.startActivity(this, myIntent);
			this.finish();
			
		} else {
			// set content view
			setContentView(R.layout.splash);
			view = findViewById(R.id.null_splash);
			
			// stop route tracker if it was started
			Intent myIntent = new Intent(this, RouteTracker.class);
			stopService(myIntent);
			
			// clear app's data
			app.clearApp();
			
			// init preferences: set GSM-features in ON state
			if (!Prefs.isPrefExist(AppPreference.SET_AUTO_ROUTE_START_POINT_ON_GSM, this)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putBoolean(AppPreference.SET_AUTO_ROUTE_START_POINT_ON_GSM.getValue(), true).commit();
			}
			
			// run update config and collect GSM-info timer
			runWaitConfTimer();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // The wait window needs the view to be attached to a focused window, so it is created here
	    // and not in onCreate; the null check stops a second one appearing.
	    if (hasFocus && (dlg == null)) {
	    	showProgressDlg();
	    }
	}
	
	/**
	 * Start next activity according all conditions.
	 */
	private void goToNextScreen() {
		final App app = ((App) getApplication());
		runOnUiThread(new Runnable() {
			  public void run() {
				  // The GSM listener and voice engine are started on the UI thread because this
				  // method is reached from the background callback.
				  app.startGsmListener();
				  app.startVoiceEngine();
			  }
		});
		// build route if needed
		if ((fromStationId != null) && (toStationId != null)) {
			StationType from = SubwaySearch.findStationById(fromStationId, app.getStations());
			StationType to = SubwaySearch.findStationById(toStationId, app.getStations());
			if ((from == null) || (to == null)) {
				// station by id not found
				runOnUiThread(new Runnable() {
					public void run() {
						UICommons.showErrToast(StartupScreen.this,
								getResources().getString(R.string.shortcut_route_failed), 
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 
								0, 
								35);
					}
				});
			} else {
				// stations for route was found
				app.setFromStation(from);
				app.setToStation(to);
				// not start route building in background
				app.setRoutes(null);
				app.setSelectedRoute(null);
			}
		}
		Intent myIntent;
		// set data in next activity according stored data, if exist
		if (app.getCurCity() != null) {
			// should values do null
			app.updateTransitionTime(null, null);
			
			// run main screen
			myIntent = new Intent(this, MainScreen.class);
			if ((app.getFromStation() != null) && (app.getToStation() != null)) {
				myIntent.putExtra("build_route", true);
				myIntent.putExtra("timeStamp", System.currentTimeMillis());
				// The empty action and changing timeStamp are set so this intent is not taken for
				// an earlier one.
				myIntent.setAction("");
			}
			
			// intercept timetable
			if ((getIntent() != null) && (getIntent().getExtras() != null) && getIntent().getExtras().getBoolean("timetable")
					&& getIntent().getExtras().getBoolean("shortcut") && (getIntent().getExtras().getString("name") != null)
					&& (getIntent().getExtras().getLong("id") != 0L)) {
				String nameTt = getIntent().getExtras().getString("name");
				long idTt = getIntent().getExtras().getLong("id");
				
				myIntent.putExtra("ttId", idTt);
				myIntent.putExtra("ttName", nameTt);
				myIntent.putExtra("timeStamp", System.currentTimeMillis());
				myIntent.setAction("");
			}
		} else {
			// run startup wizard 
			myIntent = new Intent(this, StartupWizard.class);
			// With no current city, the wizard is told to start from wiped data.
			myIntent.putExtra("wipe_data", true);
		}
		UICommons.startActivity(this, myIntent);
		finish();
	}
	
	/**
	 * Runs background process.
	 */
	void runWaitConfTimer() {
		BackgroundTaskExecutor backgroundTask = new BackgroundTaskExecutor();
		backgroundTask.execute(this);
	}
	
	/**
	 * Shows progress wait dialog.
	 */
	void showProgressDlg() {
		dlg = new CustomWaitWindow(view);
		dlg.setText(getResources().getString(R.string.wait_dialog_msg));
		dlg.setContentView(R.layout.custom_progress_bar);
		dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
		dlg.show();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		if (dlg != null) {
			dlg.dismiss();
			// The field is set back to null so onWindowFocusChanged can show a new window on
			// return.
			dlg = null;
		}
		super.onStop();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy () {
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	public void executeBackgroundTask() {
		// real check version of data and reinit countries, handle install new dataset 
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		App app = (App) getApplication();
		try {
			app.reInitCountries();
			// init GSM data
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// check whether was doing a file file loading
			boolean secondStart = prefs.getBoolean(app.getSelectCityId().toString() + "_second_start_flag", false);
			if (!secondStart && (app.getCurCity() != null) && (app.getCity() != null) && (!app.getSelectCityId().equals(0L))) {
				// reset second start flags of all cities
				CountriesType countries = app.getCountries();
				List<CountryType> cnts = countries.getCountry();
				SharedPreferences.Editor editor = prefs.edit();
				for (CountryType cnt: cnts) {
					List<CityType> cities = cnt.getCity();
					for (CityType city: cities) {
						// All cities' flags are cleared, so switching back to an earlier city
						// loads its GSM data again.
						editor.putBoolean(city.getId().getId().toString() + "_second_start_flag", false);
					}
				}
				GsmDataManager.loadDefaultGsmData(app, null);
				// A single commit here writes the reset flags and this city's true flag together,
				// and happens only after loading succeeded.
				editor.putBoolean(app.getSelectCityId().toString() + "_second_start_flag", true).commit();
			}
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
		if (isAppOutOfDate) {
			// show that App is legacy
			runOnUiThread(new Runnable() {
				  public void run() {
					  // show error ttoast
	 				 UICommons.showErrToast(StartupScreen.this, getResources().getString(R.string.old_version_error), Gravity.BOTTOM 
	    		   																	| Gravity.CENTER_HORIZONTAL, 
	    		   																	0, 
	    		   																	35);
	 				 StartupScreen.this.finish();
				  }
			});
		} else {
			goToNextScreen();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// handle build route
		Bundle bun = intent.getExtras();
		// onNewIntent replaces any earlier shortcut route; an intent without "build_route" clears
		// it.
		if ((bun != null) && bun.getBoolean("build_route")) {
			fromStationId = bun.getLong("route_from");
			toStationId = bun.getLong("route_to");
		} else {
			fromStationId = null;
			toStationId = null;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}
}
