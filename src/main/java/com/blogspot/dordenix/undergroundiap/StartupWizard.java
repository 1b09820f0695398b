package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.undergroundiap.commons.CustomWaitWindow;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.exception.VersionTooOldException;
import com.blogspot.dordenix.undergroundiap.jaxb.CityType;
import com.blogspot.dordenix.undergroundiap.jaxb.CountryType;
import com.blogspot.dordenix.undergroundiap.view.CityAdapter;
import com.blogspot.dordenix.undergroundiap.view.CountryAdapter;

/**
 * First-run wizard: the user picks a country, then a city; the city's data is loaded and the map
 * opens. A city whose map package is not installed gets its market page offered instead.
 * Intent extra "wipe_data" (boolean): start with no country and no city selected.
 */
public final class StartupWizard extends Activity implements AsyncCallback {
	/** Step title. */
	private TextView title = null;
	/** Countries or cities. */
	private ListView list = null;
	/** Next (country step) or Finish (city step). */
	private Button button = null;
	/** Country whose cities are listed; null on the country step. */
	private CountryType country = null;
	/** Wait window while the city loads. */
	private CustomWaitWindow dlg = null;
	/** Set when the city's map package is not installed. */
	private boolean isMapMissing = false;
	/** Set when the city's data is newer than this app. */
	private boolean isAppOutOfDate = false;

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		final App app = (App) getApplication();
		// The theme is set before super.onCreate so that every view of this screen is built with
		// it.
		setTheme(app.isDracula() ? R.style.DarkMy : R.style.LightMy);
		super.onCreate(savedInstanceState);
		// When the app is being restarted this activity builds nothing, so setContentView and the
		// view lookups are skipped.
		if (UICommons.isRestartOnDied(this)) {
			return;
		}
		setContentView(R.layout.ui_startup_wizard);
		title = (TextView) findViewById(R.id.ui_wizard_title);
		list = (ListView) findViewById(R.id.ui_wizard_list);
		button = (Button) findViewById(R.id.ui_wizard_button);
		final Bundle extras = getIntent().getExtras();
		// Both ids are cleared, so no earlier choice is preselected on either step.
		if ((extras != null) && extras.getBoolean("wipe_data")) {
			app.setSelectCountryId(0L);
			app.setSelectCityId(0L);
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The country field doubles as the step marker: null means the country step, so
				// the one button serves as both Next and Finish.
				if (country == null) {
					showCities();
				} else {
					loadCity();
				}
			}
		});
		showCountries();
	}

	/**
	 * Country step: lists the countries; Next is enabled once one is selected.
	 */
	private void showCountries() {
		final App app = (App) getApplication();
		// Back from the city step also comes here, and clearing the country is what puts the
		// button and Back into country-step behaviour.
		country = null;
		title.setText(R.string.ui_wizard_choose_country);
		button.setText(R.string.wizard_button_next);
		final ArrayAdapter<CountryType> adapter = new CountryAdapter(this, R.layout.custom_list_row,
				app.getCountries().getCountry(), app);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final CountryType picked = adapter.getItem(position);
				// Only a change of country drops the selected city, since a city id belongs to its
				// country. Tapping the same country again keeps the city.
				if (!picked.getId().getId().equals(app.getSelectCountryId())) {
					app.setSelectCountryId(picked.getId().getId());
					app.setSelectCityId(0L);
				}
				adapter.notifyDataSetChanged();
				button.setEnabled(true);
			}
		});
		// A stored id that matches no country of the catalogue leaves Next disabled until a row is
		// tapped.
		button.setEnabled(findCountry(app.getSelectCountryId()) != null);
	}

	/**
	 * City step: lists the selected country's cities; Finish is enabled once one is selected.
	 */
	private void showCities() {
		final App app = (App) getApplication();
		// Reached only with Next enabled, which means with a country id that findCountry finds.
		country = findCountry(app.getSelectCountryId());
		title.setText(R.string.ui_wizard_choose_city);
		button.setText(R.string.wizard_button_finish);
		final ArrayAdapter<CityType> adapter = new CityAdapter(this, R.layout.custom_list_row, country.getCity(), app);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				app.setSelectCityId(adapter.getItem(position).getId().getId());
				adapter.notifyDataSetChanged();
				button.setEnabled(true);
			}
		});
		// Finish starts disabled unless the stored city belongs to this country.
		button.setEnabled(selectedCity() != null);
	}

	/**
	 * @param id - country id.
	 * @return the country of the catalogue with this id, or null.
	 */
	private CountryType findCountry(final Long id) {
		for (CountryType cnt : ((App) getApplication()).getCountries().getCountry()) {
			if (cnt.getId().getId().equals(id)) {
				return cnt;
			}
		}
		return null;
	}

	/**
	 * @return the listed country's city with the selected id, or null.
	 */
	private CityType selectedCity() {
		for (CityType city : country.getCity()) {
			if (city.getId().getId().equals(((App) getApplication()).getSelectCityId())) {
				return city;
			}
		}
		return null;
	}

	/**
	 * Loads the selected city in the background behind a wait window.
	 */
	private void loadCity() {
		// Disabled so a second tap cannot start a second load; onBackgroundTaskComlete enables it
		// again.
		button.setEnabled(false);
		dlg = new CustomWaitWindow(list);
		dlg.setText(getResources().getString(R.string.wait_dialog_msg));
		dlg.setContentView(R.layout.custom_progress_bar);
		dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
		dlg.show();
		new BackgroundTaskExecutor().execute(this);
	}

	/** {@inheritDoc} */
	public void executeBackgroundTask() {
		// Reset on each run, so a retry after the map is installed is not judged by the previous
		// outcome.
		isMapMissing = false;
		isAppOutOfDate = false;
		try {
			((App) getApplication()).reInitCountries();
		} catch (PackageManager.NameNotFoundException e) {
			isMapMissing = true;
		} catch (VersionTooOldException e) {
			isAppOutOfDate = true;
		}
	}

	/** {@inheritDoc} */
	public void onBackgroundTaskComlete() {
		final App app = (App) getApplication();
		dlg.dismiss();
		button.setEnabled(true);
		// An out-of-date app closes the wizard, and a missing map keeps it open behind the market
		// offer. With no flag and no current city, the wizard stays on the city step with Finish
		// enabled.
		if (isAppOutOfDate) {
			UICommons.showErrToast(this, getResources().getString(R.string.old_version_error),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
			finish();
		} else if (isMapMissing) {
			offerMapDownload();
		} else if (app.getCurCity() != null) {
			// the same start of the map as after StartupScreen's load
			app.updateTransitionTime(null, null);
			UICommons.startActivity(this, new Intent(this, MainScreen.class));
			finish();
		}
	}

	/**
	 * Offers the market page of the selected city's map package.
	 */
	private void offerMapDownload() {
		// Reached only after a load started from the city step, where Finish needed a selected
		// city of the listed country.
		final String pkg = selectedCity().getSubway().getExtMapPackage();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_downl_map_title);
		builder.setMessage(R.string.dialog_downl_map_msg);
		// Not cancelable: only the two buttons close the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_downl_map_ok_btn, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
				// With no app handling market: links the launch throws, and the user gets a toast
				// instead of the activity ending.
				try {
					UICommons.startActivity(StartupWizard.this, intent);
				} catch (ActivityNotFoundException e) {
					UICommons.showErrToast(StartupWizard.this, getResources().getString(R.string.market_not_found_msg),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		// Closed when the activity stops so the wait window does not outlive it; the completion
		// may dismiss it again later.
		if (dlg != null) {
			dlg.dismiss();
		}
		super.onStop();
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Back on the city step returns to the country step.
		if (country != null) {
			showCountries();
		} else {
			super.onBackPressed();
		}
	}
}
