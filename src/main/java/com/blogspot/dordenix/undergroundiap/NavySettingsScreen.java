package com.blogspot.dordenix.undergroundiap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;

import com.blogspot.dordenix.undergroundiap.commons.FileDialog;
import com.blogspot.dordenix.undergroundiap.commons.Prefs;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.enums.AppPreference;
import com.blogspot.dordenix.undergroundiap.parsers.GsmDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Import and export of the GSM and Wi-Fi bindings of stations ("I'm here"). Export writes them to
 * a file in the app's folder, and with the setting set_email_export_gsm hands that file to an
 * e-mail app; import reads such a file, chosen with a file dialog.
 */
public final class NavySettingsScreen extends PreferenceActivity {
	/** Name of the exported file. */
	static final String EXPORT_FILE = "navy_bindings.xml";

	/** {@inheritDoc} */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		final App app = (App) getApplication();
		// The theme is set before super.onCreate, or the preference views would not use it.
		setTheme(app.isDracula() ? R.style.CustomActionBarThemeDark : R.style.CustomActionBarTheme);
		super.onCreate(savedInstanceState);
		// When this returns true the screen is not set up at all: no preferences are loaded and no
		// listeners are attached.
		if (UICommons.isRestartOnDied(this)) {
			return;
		}
		addPreferencesFromResource(R.xml.screens_navy_settings);
		findPreference("screens_navy_export").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				exportBindings();
				return true;
			}
		});
		findPreference("screens_navy_import").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				// The dialog opens in the folder export writes to, so the exported file is found
				// at once.
				final FileDialog dlg = new FileDialog(NavySettingsScreen.this, getFolder());
				dlg.setFileListener(new FileDialog.FileSelectedListener() {
					public void fileSelected(final File file) {
						importBindings(file);
					}
				});
				dlg.showDialog();
				return true;
			}
		});
	}

	/**
	 * @return the app's folder in the external storage
	 */
	static File getFolder() {
		return new File(Environment.getExternalStorageDirectory(), ".metro24");
	}

	/**
	 * Writes the bindings to the export file, then sends it by e-mail if the setting says so.
	 */
	void exportBindings() {
		final File file = new File(getFolder(), EXPORT_FILE);
		try {
			// The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
			// throws IOException and the SD card error is shown.
			file.getParentFile().mkdirs();
			// An existing export file is truncated, so each export replaces the one before.
			final OutputStream out = new FileOutputStream(file);
			try {
				GsmDataManager.exportGsmData((App) getApplication(), out);
			} finally {
				// A failure to close, which can mean the data did not reach the card, is reported
				// like a write failure.
				out.close();
			}
		} catch (IOException e) {
			UICommons.showErrToast(this, getString(R.string.err_sd_access), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
			// After a failed write, nothing is sent and no success toast is shown.
			return;
		}
		if (Prefs.readBoolean(AppPreference.SET_EMAIL_EXPORT_GSM, this)) {
			final Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/xml");
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.screens_navy_mail_subject));
			// The mail app gets the file by its path in external storage.
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			UICommons.startActivity(this, Intent.createChooser(send, getString(R.string.send_route_email_send_with)));
		} else {
			UICommons.showInfoToast(this, getString(R.string.screens_navy_exported) + " " + file.getPath(),
					Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
		}
	}

	/**
	 * Reads bindings from an exported file into the database; bindings made on this device stay.
	 * @param file the chosen file
	 */
	void importBindings(final File file) {
		try {
			final InputStream in = new FileInputStream(file);
			try {
				GsmDataManager.loadDefaultGsmData((App) getApplication(), in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			UICommons.showErrToast(this, getString(R.string.err_sd_access), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
			return;
		} catch (PackageManager.NameNotFoundException e) {
			// only thrown when no document is given
			return;
		}
		// Reached only when the whole file was read without an exception.
		UICommons.showInfoToast(this, getString(R.string.screens_navy_imported), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
	}
}
