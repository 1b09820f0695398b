/*
 * Static helpers for the Android screens of a metro route app. They cover themed toasts whose
 * timing depends on message length and on the toast shown before, dialogs and status-bar updates
 * for the main screen, and activity launches with a fade animation. They also restart the app from
 * the startup screen when application data is gone, and render a route summary off-screen into a
 * PNG. Route helpers walk a linked chain of Way elements through getFirst, getNext, getPrevious
 * and getLast; getTrainIcon, getLineName and getLineTerminusName decide the extra header rows that
 * hasGeneratedRouteBitmap places before station rows. Toast caches, last-toast bookkeeping and the
 * map line colour index are static fields shared by every caller.
 */
package com.blogspot.dordenix.undergroundiap.commons;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.StartupScreen;
import com.blogspot.dordenix.undergroundiap.enums.AlertedDialog;
import com.blogspot.dordenix.undergroundiap.jaxb.LinkType;
import com.blogspot.dordenix.undergroundiap.jaxb.NameType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.SubwayType;
import com.blogspot.dordenix.undergroundiap.jaxb.TransitType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;
import com.blogspot.dordenix.undergroundiap.view.SmallStationAdapter;
import com.blogspot.dordenix.undergroundiap.view.TimeTablesLa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds only static members and a private constructor, so it is never instantiated; the toast
 * fields and lastColorIdx keep their values between calls for the life of the process.
 */
public final class UICommons {

	private UICommons() {

	}

	// to avoid old toasts be shown after toast of other type is shown
	static Toast s_oldInfoToast = null, s_oldWarnToast = null, s_oldErrToast = null;
	/**
	 * Type of the most recent toast (1 info, 2 warning, 3 error), its planned visible time in
	 * milliseconds and its System.currentTimeMillis start; all three are written at the end of
	 * every show method and read by getAdditionalToastTime.
	 */
	static int s_lastToastType = 0;
	static long s_lastToastDuration = 0;
	static long s_lastToastTimeStamp = 0;

	/**
	 * 
	 * @param toastType
	 *            1 for info, 2 for warning, 3 for error
	 */
	private static long getAdditionalToastTime(int toastType) {
		// A toast of the same type returns 0 because its cached Toast is reused; a different type
		// waits out what is left of the last one. Example: last toast started at 10000 with
		// duration 4500, now is 12000 and the type differs, so 2500 ms is returned.
		if (toastType != s_lastToastType && (s_lastToastTimeStamp + s_lastToastDuration > System.currentTimeMillis())) {
			return (s_lastToastTimeStamp + s_lastToastDuration) - System.currentTimeMillis();
		}
		return 0L;
	}

	public static void showInfoToast(final Activity ctx, String msg, int gravity, int dx, int dy) {
		// Visible time comes from the text length, 150 ms per character clamped to 1500..6000 ms,
		// plus any time still left on a toast of another type.
		long duration = getToastTime(msg);
		long additionalTime = getAdditionalToastTime(1);
		// The code counts a LONG show as 3000 ms and a SHORT one as 1500 ms, so secondDuration is
		// how much longer than one show the text needs; a 30-character message gives 4500 - 3000 =
		// 1500 ms before the repeat show.
		long secondDuration = (duration > 2999L) ? duration - 3000L : duration - 1500L;
		secondDuration += additionalTime;// to be not after other toasts non-cancelled remnants
		View layout;
		// The cached toast is reused only when gravity and both offsets match, and then only its
		// text changes; any other placement builds a new toast and replaces the cache.
		if ((s_oldInfoToast != null) && (s_oldInfoToast.getGravity() == gravity) && (s_oldInfoToast.getXOffset() == dx) && (s_oldInfoToast.getYOffset() == dy)) {
			layout = s_oldInfoToast.getView();
			TextView text = (TextView) layout.findViewById(R.id.info_toast_text);
			text.setText(msg);
		} else {
			// The toast and its layout are built on the application context so the static cache
			// does not hold the Activity itself.
			s_oldInfoToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = LayoutInflater.from(ctx.getApplicationContext());
			layout = inflater.inflate(R.layout.my_custom_info_toast, (ViewGroup) ctx.findViewById(R.id.info_toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.info_toast_text);
			text.setText(msg);
			s_oldInfoToast.setGravity(gravity, dx, dy);
			s_oldInfoToast.setView(layout);
		}
		// More than 2999 ms of text selects LONG, matching the 3000 ms subtracted above.
		if (duration > 2999) {
			s_oldInfoToast.setDuration(Toast.LENGTH_LONG);
		} else {
			s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
		}
		s_oldInfoToast.show();
		// A second show() is posted on the toast view after secondDuration to keep the message on
		// screen; gaps of 250 ms or less get no repeat. A 10-character message gives 1500 - 1500 =
		// 0, so it is shown once unless another type's remaining time adds to it.
		if (secondDuration > 250L) {
			layout.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The cache field is read when the runnable runs, so if a later call replaced
					// or reused the cached toast, that toast is shown with whatever text it then
					// holds.
					if (s_oldInfoToast != null) {
						s_oldInfoToast.show();
					}
				}
			}, secondDuration);
		}
		s_lastToastType = 1;
		// The recorded duration includes the waiting time so that a following toast of another
		// type waits until this one really ends.
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Same timing and caching rules as showInfoToast, applied to the warning cache, the warning
	 * layout and type 2.
	 */
	public static void showWarnToast(final Activity ctx, String msg, int gravity, int dx, int dy) {
		long duration = getToastTime(msg);
		long additionalTime = getAdditionalToastTime(2);
		long secondDuration = (duration > 2999L) ? duration - 3000L : duration - 1500L;
		secondDuration += additionalTime;// to be not after other toasts non-cancelled remnants
		View layout;
		if ((s_oldWarnToast != null) && (s_oldWarnToast.getGravity() == gravity) && (s_oldWarnToast.getXOffset() == dx) && (s_oldWarnToast.getYOffset() == dy)) {
			layout = s_oldWarnToast.getView();
			TextView text = (TextView) layout.findViewById(R.id.warn_toast_text);
			text.setText(msg);
		} else {
			s_oldWarnToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = LayoutInflater.from(ctx.getApplicationContext());
			layout = inflater.inflate(R.layout.my_custom_warn_toast, (ViewGroup) ctx.findViewById(R.id.warn_toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.warn_toast_text);
			text.setText(msg);
			s_oldWarnToast.setGravity(gravity, dx, dy);
			s_oldWarnToast.setView(layout);
		}
		if (duration > 2999) {
			s_oldWarnToast.setDuration(Toast.LENGTH_LONG);
		} else {
			s_oldWarnToast.setDuration(Toast.LENGTH_SHORT);
		}
		s_oldWarnToast.show();
		if (secondDuration > 250L) {
			layout.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (s_oldWarnToast != null) {
						s_oldWarnToast.show();
					}
				}
			}, secondDuration);
		}
		s_lastToastType = 2;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Same timing and caching rules as showInfoToast, applied to the error cache, the error layout
	 * and type 3; showErrToastLowDuration shares this cache.
	 */
	public static void showErrToast(final Activity ctx, String msg, int gravity, int dx, int dy) {
		long duration = getToastTime(msg);
		long additionalTime = getAdditionalToastTime(3);
		long secondDuration = (duration > 2999L) ? duration - 3000L : duration - 1500L;
		secondDuration += additionalTime;// to be not after other toasts non-cancelled remnants
		View layout;
		if ((s_oldErrToast != null) && (s_oldErrToast.getGravity() == gravity) && (s_oldErrToast.getXOffset() == dx) && (s_oldErrToast.getYOffset() == dy)) {
			layout = s_oldErrToast.getView();
			TextView text = (TextView) layout.findViewById(R.id.err_toast_text);
			text.setText(msg);
		} else {
			s_oldErrToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = LayoutInflater.from(ctx.getApplicationContext());
			layout = inflater.inflate(R.layout.my_custom_err_toast, (ViewGroup) ctx.findViewById(R.id.err_toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.err_toast_text);
			text.setText(msg);
			s_oldErrToast.setGravity(gravity, dx, dy);
			s_oldErrToast.setView(layout);
		}
		if (duration > 2999) {
			s_oldErrToast.setDuration(Toast.LENGTH_LONG);
		} else {
			s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
		}
		s_oldErrToast.show();
		if (secondDuration > 250L) {
			layout.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (s_oldErrToast != null) {
						s_oldErrToast.show();
					}
				}
			}, secondDuration);
		}
		s_lastToastType = 3;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	@SuppressWarnings("unused")
	public static void showErrToastLowDuration(final Activity ctx, String msg, int gravity, int dx, int dy) {
		// Fixed 1500 ms single SHORT show with no repeat and no wait for an earlier toast of
		// another type; the bookkeeping is still updated so later toasts of other types wait for
		// this one.
		long duration = 1500L;
		View layout;
		if ((s_oldErrToast != null) && (s_oldErrToast.getGravity() == gravity) && (s_oldErrToast.getXOffset() == dx) && (s_oldErrToast.getYOffset() == dy)) {
			layout = s_oldErrToast.getView();
			TextView text = (TextView) layout.findViewById(R.id.err_toast_text);
			text.setText(msg);
		} else {
			s_oldErrToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = LayoutInflater.from(ctx.getApplicationContext());
			layout = inflater.inflate(R.layout.my_custom_err_toast, (ViewGroup) ctx.findViewById(R.id.err_toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.err_toast_text);
			text.setText(msg);
			s_oldErrToast.setGravity(gravity, dx, dy);
			s_oldErrToast.setView(layout);
		}
		s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
		s_oldErrToast.show();
		s_lastToastType = 3;
		s_lastToastDuration = duration;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	@SuppressWarnings("unused")
	public static void showInfoToastLowDuration(final Activity ctx, String msg, int gravity, int dx, int dy) {
		// Same as showErrToastLowDuration but on the info cache, the info layout and type 1.
		long duration = 1500L;
		View layout;
		if ((s_oldInfoToast != null) && (s_oldInfoToast.getGravity() == gravity) && (s_oldInfoToast.getXOffset() == dx) && (s_oldInfoToast.getYOffset() == dy)) {
			layout = s_oldInfoToast.getView();
			TextView text = (TextView) layout.findViewById(R.id.info_toast_text);
			text.setText(msg);
		} else {
			s_oldInfoToast = new Toast(ctx.getApplicationContext());
			LayoutInflater inflater = LayoutInflater.from(ctx.getApplicationContext());
			layout = inflater.inflate(R.layout.my_custom_info_toast, (ViewGroup) ctx.findViewById(R.id.info_toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.info_toast_text);
			text.setText(msg);
			s_oldInfoToast.setGravity(gravity, dx, dy);
			s_oldInfoToast.setView(layout);
		}
		s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
		s_oldInfoToast.show();
		s_lastToastType = 1;
		s_lastToastDuration = duration;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	private static long getToastTime(String toastText) {
		// 150 ms per character, then clamped: a 5-character text gives 750 and is raised to 1500,
		// while a 60-character text gives 9000 and is cut to 6000.
		int txtLen = toastText.length();
		Long rv = Long.valueOf(txtLen * 100 + txtLen * 50);
		if (rv < 1500L) {
			rv = Long.valueOf(1500L);
		} else if (rv > 6000L) {
			rv = Long.valueOf(6000L);
		}
		return rv.longValue();
	}

	/**
	 * Returns an icon name, "train" followed by '_'-joined positions, for the segment that starts
	 * at iRoute, or null when iRoute does not start a ridden segment or no position data is found.
	 */
	public static String getTrainIcon(Way iRoute) {
		Long oneId, twoId;
		StationType last;
		// Route start: a segment begins here only when the next step is a ride (nextWalkTransit
		// false); null or a walk gives no icon.
		if (iRoute.getStation().equals(iRoute.getFirst().getStation())) {
			if (iRoute.getNextWalkTransit() == null || iRoute.getNextWalkTransit() == true) {
				return null;
			}
			Way tmp = iRoute;
			last = tmp.getLast().getStation();
			// Scans forward for the point that leaves this segment, either a walking transfer with
			// a matching transit entry or the route's final station, and builds the icon from the
			// positions recorded there.
			while (tmp != null) {
				if (tmp.getPrevWalkTransit() != null && tmp.getPrevWalkTransit() == true) {
					// A walking transfer arriving at tmp means tmp.getPrevious() is the station
					// left on foot and the element before it fixes the travel direction, so two
					// predecessors are required; the transit entry whose toLine equals tmp's line
					// supplies the positions.
					oneId = tmp.getPrevious().getPrevious().getStation().getId().getId();
					twoId = tmp.getPrevious().getStation().getId().getId();
					Set<TransitType> tts = tmp.getPrevious().getStation().getTransit();
					if (tts == null || tts.isEmpty()) {
						return null;
					}
					Long curLineId = tmp.getLine().getId().getId();
					for (TransitType tt : tts) {
						Long toLine = tt.getToLine();
						if (curLineId.equals(toLine)) {
							Set<Integer> poses = tt.getPositions();
							if (poses == null || poses.isEmpty()) {
								return null;
							}
							StringBuilder rv = new StringBuilder("train");
							// Travel towards a higher station id keeps positions in the set's
							// iteration order; the other direction mirrors each one as 6 - pos and
							// reverses the order. Example with positions iterated as 1 then 2:
							// ascending gives train_1_2, descending builds _5, then _4_5, giving
							// train_4_5.
							if (oneId < twoId) {
								for (Integer pos : poses) {
									rv.append('_').append(pos);
								}
							} else {
								StringBuilder bld = new StringBuilder("");
								for (Integer pos : poses) {
									bld.insert(0, (6 - pos));
									bld.insert(0, '_');
								}
								rv.append(bld);
							}
							return rv.toString();
						}
					}
					// no transit to the current line: go on with the last station check
				}
				// At the route's final station the exit entry is used instead, with the direction
				// taken from the previous and current station ids and mirrored the same way.
				if (tmp.getStation().equals(last)) {
					oneId = tmp.getPrevious().getStation().getId().getId();
					twoId = tmp.getStation().getId().getId();
					TransitType exit = tmp.getStation().getExit();
					if (exit == null) {
						return null;
					}
					Set<Integer> poses = exit.getPositions();
					if (poses == null || poses.isEmpty()) {
						return null;
					}
					StringBuilder rv = new StringBuilder("train");
					if (oneId < twoId) {
						for (Integer pos : poses) {
							rv.append('_').append(pos);
						}
					} else {
						StringBuilder bld = new StringBuilder("");
						for (Integer pos : poses) {
							bld.insert(0, (6 - pos));
							bld.insert(0, '_');
						}
						rv.append(bld);
					}
					return rv.toString();
				}
				tmp = tmp.getNext();
			}
		}
		// Also reached when the route-start scan found nothing. Otherwise only an element reached
		// by a walking transfer begins a new segment: null returns at once and false falls through
		// to the final null.
		if (iRoute.getPrevWalkTransit() == null) {
			return null;
		} else if (iRoute.getPrevWalkTransit() == true) {
			last = iRoute.getLast().getStation();
			// No icon when the transfer lands on the final station or is followed by another walk,
			// since no ride follows.
			if (iRoute.getStation().equals(last) || iRoute.getNextWalkTransit() == null
					|| iRoute.getNextWalkTransit() == true) {
				return null;
			}
			// The scan starts after iRoute because iRoute's own prevWalkTransit is true and would
			// match the transfer test immediately.
			Way tmp = iRoute.getNext();
			while (tmp != null) {
				if (tmp.getPrevWalkTransit() != null && tmp.getPrevWalkTransit() == true) {
					oneId = tmp.getPrevious().getPrevious().getStation().getId().getId();
					twoId = tmp.getPrevious().getStation().getId().getId();
					Set<TransitType> tts = tmp.getPrevious().getStation().getTransit();
					if (tts == null || tts.isEmpty()) {
						return null;
					}
					Long curLineId = tmp.getLine().getId().getId();
					for (TransitType tt : tts) {
						Long toLine = tt.getToLine();
						if (curLineId.equals(toLine)) {
							Set<Integer> poses = tt.getPositions();
							if (poses == null || poses.isEmpty()) {
								return null;
							}
							StringBuilder rv = new StringBuilder("train");
							if (oneId < twoId) {
								for (Integer pos : poses) {
									rv.append('_').append(pos);
								}
							} else {
								StringBuilder bld = new StringBuilder("");
								for (Integer pos : poses) {
									bld.insert(0, (6 - pos));
									bld.insert(0, '_');
								}
								rv.append(bld);
							}
							return rv.toString();
						}
					}
					// no transit to the current line: go on with the last station check
				}
				if (tmp.getStation().equals(last)) {
					oneId = tmp.getPrevious().getStation().getId().getId();
					twoId = tmp.getStation().getId().getId();
					TransitType exit = tmp.getStation().getExit();
					if (exit == null) {
						return null;
					}
					Set<Integer> poses = exit.getPositions();
					if (poses == null || poses.isEmpty()) {
						return null;
					}
					StringBuilder rv = new StringBuilder("train");
					if (oneId < twoId) {
						for (Integer pos : poses) {
							rv.append('_').append(pos);
						}
					} else {
						StringBuilder bld = new StringBuilder("");
						for (Integer pos : poses) {
							bld.insert(0, (6 - pos));
							bld.insert(0, '_');
						}
						rv.append(bld);
					}
					return rv.toString();
				}
				tmp = tmp.getNext();
			}
		}
		return null;
	}

	/**
	 * Shows an address dialog on the main screen. With poiNearStation null it searches stations by
	 * address; otherwise it searches places near that station. The App's alerted-dialog marker is
	 * DLG_SEL_NEAREST_STAT while the dialog is open and is reset to NONE by OK, Cancel and
	 * back-cancel alike.
	 */
	@SuppressWarnings("deprecation")
	public static void showEditCityObj(final MainScreen ctx, String address, final String addressHint,
			final StationType poiNearStation) {
		final boolean nearbySearch = poiNearStation != null;
		final App app = (App) ctx.getApplication();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(nearbySearch ? R.string.metro_by_address_edit_dlg_title2
				: R.string.metro_by_address_edit_dlg_title);
		builder.setMessage(nearbySearch ? ctx.getString(R.string.metro_by_address_edit_dlg_text2)
				+ poiNearStation.getName().getName() + ":" : ctx.getString(R.string.metro_by_address_edit_dlg_text));
		final EditText input = new EditText(ctx);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		input.setSingleLine();
		TextView txtv = new TextView(ctx);
		txtv.setText(nearbySearch ? R.string.metro_by_address_edit_dlg_hint2 : R.string.metro_by_address_edit_dlg_hint);
		txtv.setTextColor(Color.parseColor("#ff666666"));
		// Both branches fill the field with address or empty text; they differ only in the grey
		// placeholder, which is addressHint when one is given.
		if (addressHint == null) {
			input.setText(address == null ? "" : address);
			input.setHint("");
		} else {
			input.setText(address == null ? "" : address);
			input.setHint(addressHint);
		}
		LinearLayout lla = new LinearLayout(ctx);
		lla.setOrientation(LinearLayout.VERTICAL);
		// One LayoutParams object is shared by the input and the hint text, giving both 20 px side
		// margins and 5 px below.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = 20;
		lp.leftMargin = 20;
		lp.bottomMargin = 5;
		input.setLayoutParams(lp);
		txtv.setLayoutParams(lp);
		lla.addView(input);
		lla.addView(txtv);
		builder.setView(lla);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				app.setAlertedDialog(AlertedDialog.NONE);
				if (poiNearStation == null) {
					// Blank input falls back to addressHint, so OK on an empty field searches the
					// suggested address; without a hint the raw text, possibly empty, is used.
					ctx.metroAddress = (addressHint == null || input.getText().toString().trim().length() > 0) ? input
							.getText().toString() : addressHint;
					ctx.searchMetroByAddress();
				} else {
					String s = (addressHint == null || input.getText().toString().trim().length() > 0) ? input.getText()
							.toString() : addressHint;
					PoiPlacesRedirector.redirectCustom(0, 0, ctx, s, poiNearStation);
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				app.setAlertedDialog(AlertedDialog.NONE);
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialogInterface) {
				app.setAlertedDialog(AlertedDialog.NONE);
			}
		});
		// ctx.alert keeps the dialog reachable from MainScreen, and the marker is set before
		// show() so it is in place while the dialog is visible.
		ctx.alert = builder.create();
		app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
		ctx.alert.show();
	}

	/**
	 * Maps a city id to its example-address string resource; several ids share one resource, such
	 * as 101, 110 and 111. Unlisted ids fall back to the subway's own POI hint. cityId is unboxed,
	 * so it must not be null, and subwayType is read only in the default case.
	 */
	public static String buildMetroByObjSearchHint(Long cityId, Resources res, SubwayType subwayType) {
		String rv = "";
		switch (cityId.intValue()) {
		case -804:
			rv = res.getString(R.string.metro_address_example_guangzhou);
			break;
		case -803:
			rv = res.getString(R.string.metro_address_example_shanghai);
			break;
		case -802:
			rv = res.getString(R.string.metro_address_example_beijing);
			break;
		case -801:// hk
			rv = res.getString(R.string.metro_address_example_hk);
			break;
		case -701:
			rv = res.getString(R.string.metro_address_example_athens);
			break;
		case -601:
			rv = res.getString(R.string.metro_address_example_seoul);
			break;
		case -502:
			rv = res.getString(R.string.metro_address_example_osaka);
			break;
		case -501:
			rv = res.getString(R.string.metro_address_example_tokyo);
			break;
		case -401:
			rv = res.getString(R.string.metro_address_example_prague);
			break;
		case -301:
			rv = res.getString(R.string.metro_address_example_spaulo);
			break;
		case -201:
			rv = res.getString(R.string.metro_address_example_mexico);
			break;

		case -102:
			rv = res.getString(R.string.metro_address_example_munich);
			break;
		case -101:
			rv = res.getString(R.string.metro_address_example_berlin);
			break;

		case 101:// moscow
		case 111:
		case 110:
			rv = res.getString(R.string.metro_address_example_moscow);
			break;
		case 102:// piter
		case 109:
			rv = res.getString(R.string.metro_address_example_piter);
			break;
		case 103:// ekb
			rv = res.getString(R.string.metro_address_example_ekb);
			break;
		case 104:// kazan
			rv = res.getString(R.string.metro_address_example_kaz);
			break;
		case 105:// nn
			rv = res.getString(R.string.metro_address_example_nn);
			break;
		case 106:// novosib
			rv = res.getString(R.string.metro_address_example_novosib);
			break;
		case 107:// samara
			rv = res.getString(R.string.metro_address_example_samara);
			break;

		case 201:
			rv = res.getString(R.string.metro_address_example_kiev);
			break;
		case 202:
			rv = res.getString(R.string.metro_address_example_dnpr);
			break;
		case 203:
			rv = res.getString(R.string.metro_address_example_harkov);
			break;

		case 301: // minsk
			rv = res.getString(R.string.metro_address_example_minsk);
			break;

		case 401: // los angeles
			rv = res.getString(R.string.metro_address_example_la);
			break;
		case 402: // nyc
			rv = res.getString(R.string.metro_address_example_nyc);
			break;
		case 403: // dc
			rv = res.getString(R.string.metro_address_example_dc);
			break;

		case 501: // london
		case 502:
			rv = res.getString(R.string.metro_address_example_london);
			break;

		case 601: // madrid
			rv = res.getString(R.string.metro_address_example_madrid);
			break;
		case 602:
			rv = res.getString(R.string.metro_address_example_barcelona);
			break;
		case 603:
			rv = res.getString(R.string.metro_address_example_valencia);
			break;
		case 604:
			rv = res.getString(R.string.metro_address_example_seville);
			break;

		case 701: // toronto
			rv = res.getString(R.string.metro_address_example_toronto);
			break;

		case 801: // paris
			rv = res.getString(R.string.metro_address_example_paris);
			break;

		case 901: // singapore
			rv = res.getString(R.string.metro_address_example_singapore);
			break;

		default:
			rv = subwayType.getPoiHint();
		}
		return rv;
	}

	/**
	 * Returns the device default locale with no matching step.
	 */
	public static Locale matchBestLocale() {
		return Locale.getDefault();
	}

	/**
	 * Timetables and direction names travel in App fields rather than in the intent, so each call
	 * overwrites them. A null first timetable adds the isLondon extra set to true; otherwise that
	 * extra is absent.
	 */
	public static void showTimetablesForLa(final MainScreen ms, List<Date> timeTable1, List<Date> timeTable2,
			String dir1Name, String dir2Name) {
		App app = (App) ms.getApplication();
		app.laTimeTable1 = timeTable1;
		app.laTimeTable2 = timeTable2;
		app.laDirName1 = dir1Name;
		app.laDirName2 = dir2Name;

		Intent myIntent = new Intent(ms, TimeTablesLa.class);
		if (timeTable1 == null) {
			myIntent.putExtra("isLondon", true);
		}
		startActivity(ms, myIntent);
	}

	/**
	 * A null cityName switches the bar to route mode: the station finder hides, and the route info
	 * panel shows the four texts and opens the route dialog when tapped. A non-null cityName
	 * restores the finder with the city name as its hint and hides the panel. The keyboard is
	 * hidden either way.
	 */
	public static void updateStatusBar(final MainScreen ms, String cityName, String routeTime, String routeWalks,
			String routeNum, String fromToTime) {
		LinearLayout llRouteInfo = (LinearLayout) ms.findViewById(R.id.id_route_info_lo);
		if (cityName == null) {
			ms.hideKeyboard();
			ms.stationFinder.setVisibility(View.GONE);
			llRouteInfo.setVisibility(View.VISIBLE);
			llRouteInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ms.showIfNeededRouteInfo2Dialog(true);
				}
			});
			TextView tvRouteTime = (TextView) ms.findViewById(R.id.id_sel_route_time);
			TextView tvRouteTOFTime = (TextView) ms.findViewById(R.id.id_sel_route_tof_time);
			TextView tvRouteWalks = (TextView) ms.findViewById(R.id.id_sel_route_walks);
			TextView tvRouteNum = (TextView) ms.findViewById(R.id.id_sel_route_number);
			tvRouteTime.setText(routeTime);
			tvRouteWalks.setText(routeWalks);
			tvRouteNum.setText(routeNum);
			tvRouteTOFTime.setText(fromToTime);
		} else {
			ms.stationFinder.setVisibility(View.VISIBLE);
			ms.hideKeyboard();
			llRouteInfo.setVisibility(View.GONE);
			ms.stationFinder.setHint(cityName);
		}
	}

	/**
	 * Treats a null country list in App as lost application data: it launches StartupScreen,
	 * finishes ctx and returns true so the caller can stop its own setup; otherwise nothing
	 * happens and false is returned.
	 */
	public static boolean isRestartOnDied(Activity ctx) {
		boolean rv = false;
		App app = (App) ctx.getApplication();
		rv = app.getCountries() == null;

		if (rv) {
			Intent myIntent = new Intent(ctx, StartupScreen.class);
			startActivity(ctx, myIntent);
			ctx.finish();
		}

		return rv;
	}

	/**
	 * Same restart as isRestartOnDied but without the check.
	 */
	public static void restartDied(Activity ctx) {
		Intent myIntent = new Intent(ctx, StartupScreen.class);
		startActivity(ctx, myIntent);
		ctx.finish();
	}

	/**
	 * Renders the selected route as a list image and saves it. Returns false with an error toast
	 * when no route is selected or the folder cannot be made, and false without a toast on file
	 * errors.
	 */
	public static boolean hasGeneratedRouteBitmap(App app, MainScreen act) {
		Way selectedRoute = app.getSelectedRoute();
		if (selectedRoute == null) {
			showErrToast(act, act.getResources().getString(R.string.route_info_route_not_selected_msg),
					Gravity.TOP | Gravity.LEFT, 5, 5);
			return false;
		}

		// Image width is the shorter screen side, capped at 360 dp; at density 2.0 a 1080 px side
		// is cut to 720 px.
		int minSide = Math.min(act.getResources().getDisplayMetrics().widthPixels,
				act.getResources().getDisplayMetrics().heightPixels);
		if (minSide > 360.0F * act.getResources().getDisplayMetrics().density) {
			minSide = Math.round(360.0F * act.getResources().getDisplayMetrics().density);
		}

		int dpi = act.getResources().getDisplayMetrics().densityDpi;
		// The row height is a third of an inch in pixels; at 480 dpi that gives 165 px. The total
		// height has one row per listed row: station, walking transfer or line header.
		int oneRowHeight = Double.valueOf(dpi / 2.9d).intValue();
		Way iRoute = selectedRoute.getFirst();
		String trainIcon;
		String lineName;
		// stats and timesToCurrent are parallel lists given to SmallStationAdapter: each row adds
		// one entry to both, with 0 seconds for the added header and walk rows.
		List<StationType> stats = new ArrayList<StationType>();
		List<Long> timesToCurrent = new ArrayList<Long>();

		while (iRoute != null) {
			trainIcon = getTrainIcon(iRoute);
			lineName = UICommons.getLineName(iRoute);
			// A segment start gets a header row before its station: with a train icon when
			// positions exist, otherwise as text only when getLineName gives a name. The header
			// text is the line name plus the terminus suffix.
			if (trainIcon != null) {
				// When SubwaySearch.isMayRouteBuild is false the icon is replaced by one of
				// train_1 to train_5, chosen from the current time modulo 5.
				if (!SubwaySearch.isMayRouteBuild(act)) {
					trainIcon = "train_" + String.valueOf((System.currentTimeMillis() % 5L) + 1L);
				}
				StationType walkSt = new StationType();
				NameType nt = new NameType();
				nt.setName("   ");
				walkSt.setName(nt);
				walkSt.setIcon(trainIcon);
				if (lineName != null) {
					String terminusName = getLineTerminusName(iRoute, act);
					walkSt.setFavName(lineName + terminusName);
				}
				stats.add(walkSt);
				timesToCurrent.add(Long.valueOf(0L));
			} else if (lineName != null) {
				StationType walkSt = new StationType();
				NameType nt = new NameType();
				nt.setName("   ");
				walkSt.setName(nt);
				String terminusName = getLineTerminusName(iRoute, act);
				walkSt.setFavName(lineName + terminusName);
				stats.add(walkSt);
				timesToCurrent.add(Long.valueOf(0L));
			}
			stats.add(iRoute.getStation());
			timesToCurrent.add(iRoute.getRouteTimeSecsToCurrent());
			// A walking transfer after this station adds a walk-icon row, using the dark variant
			// when isDracula is set.
			if (iRoute.getNextWalkTransit() != null && iRoute.getNextWalkTransit()) {
				StationType walkSt = new StationType();
				NameType nt = new NameType();
				nt.setName("   ");
				walkSt.setName(nt);
				walkSt.setIcon(app.isDracula() ? "ic_list_walk_dr" : "ic_list_walk");
				stats.add(walkSt);
				timesToCurrent.add(Long.valueOf(0L));
			}
			iRoute = iRoute.getNext();
		}
		// Example: a 6-station route with one transfer gives 2 headers, 6 stations and 1 walk row,
		// so 9 rows; at 480 dpi that is 9 x 165 = 1485 px.
		int totalHeight = stats.size() * oneRowHeight;
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.route_info_dlg2, (ViewGroup) act.findViewById(R.id.route_info2));
		ListView stationList = (ListView) layout.findViewById(R.id.id_small_station_list);
		if (stationList != null) {
			stationList.setAdapter(new SmallStationAdapter(act, R.layout.small_custom_list_row, stats, app, timesToCurrent));
		}

		// The layout is never attached to a window, so it is measured with EXACTLY specs and laid
		// out at the origin by hand before draw can produce pixels.
		int specW = View.MeasureSpec.makeMeasureSpec(minSide, View.MeasureSpec.EXACTLY);
		int specH = View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.EXACTLY);

		layout.setBackgroundColor(app.isDracula() ? 0xFF333333 : 0xFFffffff);
		layout.measure(specW, specH);
		layout.layout(0, 0, minSide, totalHeight);

		Bitmap bottomImage = Bitmap.createBitmap(minSide, totalHeight, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(bottomImage);
		// Translating by the negative scroll offsets draws the content from its top-left even if
		// the view reports a scroll.
		comboImage.translate(-layout.getScrollX(), -layout.getScrollY());
		layout.draw(comboImage);
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.metro24";
		File metro24dir = new File(folder);
		// mkdir creates only the last path component, so the external storage root must already
		// exist.
		if (!metro24dir.exists()) {
			if (!metro24dir.mkdir()) {
				showErrToast(act, act.getResources().getString(R.string.err_sd_access),
						Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				layout.destroyDrawingCache();
				bottomImage.recycle();
				return false;
			}
		}
		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.metro24";
			// An empty .nomedia file is created in the folder when missing; the result of
			// createNewFile is not checked.
			File nomedia = new File(path, ".nomedia");
			if (!nomedia.exists() || !nomedia.isFile()) {
				nomedia.createNewFile();
			}
			// Each call overwrites the same lastSentRoute.png, and the saved file is also inserted
			// into MediaStore as an image titled and described by its file name.
			File file = new File(path, "lastSentRoute.png");
			OutputStream fOut = new FileOutputStream(file);

			try {
				bottomImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
			} finally {
				// The stream is closed even if compress or flush throws; the bitmap is still
				// recycled on every return path.
				fOut.close();
			}
			MediaStore.Images.Media.insertImage(act.getContentResolver(), file.getAbsolutePath(), file.getName(),
					file.getName());
		} catch (FileNotFoundException e) {
			layout.destroyDrawingCache();
			bottomImage.recycle();
			return false;
		} catch (IOException e) {
			layout.destroyDrawingCache();
			bottomImage.recycle();
			return false;
		}
		layout.destroyDrawingCache();
		bottomImage.recycle();
		return true;
	}

	/**
	 * isWalking selects the travel mode parameter: null adds none, true adds dirflg=w and false
	 * adds dirflg=r. The intent names the maps app's activity class explicitly, so when that app
	 * is absent ActivityNotFoundException is caught and an error toast is shown instead.
	 */
	public static void buildWalkRoute(String from, String to, Activity ctx, Boolean isWalking) {
		String flags = "";
		if (isWalking == null) {
			flags = "";
		} else {
			if (isWalking) {
				flags = "&dirflg=w";
			} else {
				flags = "&dirflg=r";
			}
		}
		Intent routeIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?saddr=" + from + "&daddr=" + to + flags));
		routeIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		try {
			startActivity(ctx, routeIntent);
		} catch (ActivityNotFoundException e) {
			showErrToast(ctx, ctx.getResources().getString(R.string.poi_google_maps_absent), Gravity.TOP | Gravity.LEFT, 5, 5);
		}
	}

	/**
	 * Returns the line name only where a segment starts, at the route's first station or right
	 * after a walking transfer; every other element gives null, which limits header rows to
	 * segment starts.
	 */
	public static String getLineName(Way iRoute) {
		if ((!iRoute.getStation().equals(iRoute.getFirst().getStation()))
				&& ((iRoute.getPrevWalkTransit() == null) || (iRoute.getPrevWalkTransit().booleanValue() != true))) {
			return null;
		}
		return iRoute.getLine().getName().getName();
	}

	/**
	 * For a segment start, returns a newline, the terminusDir label and the name of the station
	 * that ends this line in the travel direction. Otherwise, or when no following element is on
	 * the same line, it returns an empty string.
	 */
	public static String getLineTerminusName(Way iRoute, Context ctx) {
		if (iRoute.getStation().equals(iRoute.getFirst().getStation())
				|| (iRoute.getPrevWalkTransit() != null && iRoute.getPrevWalkTransit() == true)) {
			Way terminusNow = iRoute.getNext();
			Way terminusPrev = iRoute;
			boolean atLeastOneIterationCompleted = false;
			// Advances while the next element is on the same line, leaving terminusPrev at the
			// last element ridden on this line.
			while (terminusNow != null) {
				if (!terminusNow.getLine().equals(iRoute.getLine())) {
					break;
				}
				terminusPrev = terminusNow;
				terminusNow = terminusNow.getNext();
				atLeastOneIterationCompleted = true;
			}
			if (!atLeastOneIterationCompleted) {
				return "";
			}
			Way lastOnThisLine = terminusPrev;
			Way preLastOnThisLine = terminusPrev.getPrevious();
			List<LinkType> lastLinks = lastOnThisLine.getStation().getLinkedToStation();

			// A last station with more than two links is a junction, and one whose single link
			// leads back to the previous station is a line end; in both cases that station itself
			// is named as the terminus.
			if (lastLinks.size() > 2) {
				return "\n" + ctx.getString(R.string.terminusDir) + ": " + lastOnThisLine.getStation().getName().getName();
			}

			if (lastLinks.size() == 1 && lastLinks.get(0).getLinkedTo().getId().equals(preLastOnThisLine.getStation().getId().getId())) {
				return "\n" + ctx.getString(R.string.terminusDir) + ": " + lastOnThisLine.getStation().getName().getName();
			}

			// find the station linked to the last one on this line, on the side away from the previous one,
			// and follow the line from there up to its terminus
			Long lastLink1 = lastLinks.get(0).getLinkedTo().getId();
			Long lastLink2 = (lastLinks.size() < 2) ? lastLink1 : lastLinks.get(1).getLinkedTo().getId();
			Long preLastId = preLastOnThisLine.getStation().getId().getId();
			// nextId is the neighbour that is not preLast; for example, links to stations 12 and
			// 14 with preLast 12 give nextId 14. If preLast is neither of two links, or both links
			// point to preLast, the walk stops at the last station.
			Long nextId = preLastId.equals(lastLink1) ? lastLink2 : lastLink1;
			if (nextId.equals(preLastId)
					|| (lastLinks.size() == 2 && !preLastId.equals(lastLink1) && !preLastId.equals(lastLink2))) {
				return "\n" + ctx.getString(R.string.terminusDir) + ": " + lastOnThisLine.getStation().getName().getName();
			}

			StationType nextOnThisLine, preNextOnThisLine;
			// Continues along the line by id through SubwaySearch.findStationByIdAtLine until a
			// junction or a dead end is named; a null lookup ends the loop and yields the empty
			// string.
			nextOnThisLine = SubwaySearch.findStationByIdAtLine(nextId, iRoute.getLine());
			preNextOnThisLine = lastOnThisLine.getStation();
			while (nextOnThisLine != null) {
				// Coming back to the last ridden station or to the segment's start means the line
				// closes on itself, so the last ridden station is named.
				if (nextOnThisLine.equals(lastOnThisLine.getStation()) || nextOnThisLine.equals(iRoute.getStation())) {
					return "\n" + ctx.getString(R.string.terminusDir) + ": " + lastOnThisLine.getStation().getName().getName();
				}
				lastLinks = nextOnThisLine.getLinkedToStation();
				if (lastLinks.size() > 2 || (lastLinks.size() == 1 && lastLinks.get(0).getLinkedTo().getId().equals(preLastId))) {
					return "\n" + ctx.getString(R.string.terminusDir) + ": " + nextOnThisLine.getName().getName();
				}
				lastLink1 = lastLinks.get(0).getLinkedTo().getId();
				lastLink2 = (lastLinks.size() < 2) ? lastLink1 : lastLinks.get(1).getLinkedTo().getId();
				// preLastId now holds the station just left, so the neighbour chosen next points
				// away from it.
				preLastId = preNextOnThisLine.getId().getId();
				if (preLastId.equals(lastLink1)) {
					nextId = lastLink2;
				} else {
					nextId = lastLink1;
				}
				if (nextId.equals(preLastId) || (lastLinks.size() == 2 && !preLastId.equals(lastLink1) && !preLastId.equals(lastLink2))) {
					return "\n" + ctx.getString(R.string.terminusDir) + ": " + nextOnThisLine.getName().getName();
				}
				preNextOnThisLine = nextOnThisLine;
				nextOnThisLine = SubwaySearch.findStationByIdAtLine(nextId, iRoute.getLine());
			}
		}
		return "";
	}

	/**
	 * From API 16 (JELLY_BEAN) the new activity opens with the fade_in and disappear animation
	 * pair; older versions start it plainly.
	 */
	public static void startActivity(Context ctx, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bundle bundle = ActivityOptions.makeCustomAnimation(ctx, R.anim.fade_in, R.anim.disappear).toBundle();
			ctx.startActivity(intent, bundle);
		} else {
			ctx.startActivity(intent);
		}
	}

	/**
	 * Passing 0 for both animation resources suppresses the transition on API 16 and later.
	 */
	public static void startActivityNoAnim(Context ctx, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bundle bundle = ActivityOptions.makeCustomAnimation(ctx, 0, 0).toBundle();
			ctx.startActivity(intent, bundle);
		} else {
			ctx.startActivity(intent);
		}
	}

	/**
	 * Index of the colour last returned by getNextMapLineColor; -1 means none yet, so the next
	 * call returns the first colour.
	 */
	static int lastColorIdx = -1;

	/**
	 * Cycles through seven line colours: the index goes -1, 0, 1, ..., 6 and then back to 0,
	 * because only values above 5 wrap. The colour list is rebuilt from resources on each call.
	 */
	public static int getNextMapLineColor(Context ctx) {
		List<Integer> colorsSet = new ArrayList<Integer>(7);
		colorsSet.add(ctx.getResources().getColor(R.color.map_line_blue));
		colorsSet.add(ctx.getResources().getColor(R.color.map_line_cyan));
		colorsSet.add(ctx.getResources().getColor(R.color.map_line_green));
		colorsSet.add(ctx.getResources().getColor(R.color.map_line_magnetta));
		colorsSet.add(ctx.getResources().getColor(R.color.map_line_orange));
		colorsSet.add(ctx.getResources().getColor(R.color.map_line_red));
		colorsSet.add(ctx.getResources().getColor(R.color.map_line_yellow));
		if (lastColorIdx > 5) {
			lastColorIdx = 0;
		} else {
			lastColorIdx++;
		}
		return colorsSet.get(lastColorIdx);
	}

	/**
	 * Restarts the colour cycle so the next line drawn gets the first colour again.
	 */
	public static void resetMapColor() {
		lastColorIdx = -1;
	}
}
