package com.blogspot.dordenix.undergroundiap.commons;

import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;

import java.util.Calendar;

/**
 * Pop-up window shown over the centre of an anchor view's window: the wait window, the purchase
 * hint and the route time selector. Its content is one of the layouts custom_progress_bar,
 * purchase_hint or time_select_dlg (text cww_text, buttons cww_ok/cww_cancel, time cww_time,
 * departure/arrival cww_departure/cww_arrival).
 */
public final class CustomWaitWindow {
	/** View whose window shows the pop-up. */
	private final View anchor;
	/** The pop-up. */
	private final PopupWindow window;
	/** Content view, null until a layout is set. */
	private View content = null;
	/** Text for the content's message view. */
	private String text = null;
	/** Whether Back should close this window (time selector, purchase hint). */
	private boolean timeSelector = false;

	/**
	 * Creates the window; nothing is shown yet.
	 * @param anchorView - a view attached to the window to show over.
	 */
	public CustomWaitWindow(final View anchorView) {
		anchor = anchorView;
		// Width and height wrap the content, so the window is as large as the inflated layout.
		window = new PopupWindow(anchorView.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Sets the message; it is shown once a content layout is set.
	 * @param msg - message text.
	 */
	public void setText(final String msg) {
		text = msg;
		// Before a layout is set there is no view to update. setContentView applies the stored
		// text later.
		if (content != null) {
			((TextView) content.findViewById(R.id.cww_text)).setText(msg);
		}
	}

	/**
	 * Inflates a layout as the window's content.
	 * @param layoutRes - layout resource id.
	 */
	public void setContentView(final int layoutRes) {
		// Each call replaces the previous content. Every layout used here needs a cww_text view,
		// because setText looks it up immediately.
		content = LayoutInflater.from(anchor.getContext()).inflate(layoutRes, null);
		window.setContentView(content);
		setText(text);
	}

	/**
	 * Sets the window background.
	 * @param background - drawable behind the content.
	 */
	public void setBackgroundDrawable(final Drawable background) {
		window.setBackgroundDrawable(background);
	}

	/**
	 * Shows the window at the centre of the anchor's window.
	 */
	public void show() {
		// Gravity.CENTER with zero offsets centres the window in the anchor's window. The anchor
		// must already be attached to a window.
		window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	/**
	 * Closes the window; does nothing when it is not showing.
	 */
	public void dismiss() {
		// This check lets both OK and Back close the window without a second dismiss call reaching
		// the pop-up.
		if (window.isShowing()) {
			window.dismiss();
		}
	}

	/**
	 * @return true while the window is shown.
	 */
	public boolean isShowing() {
		return window.isShowing();
	}

	/**
	 * @return true when Back should close this window.
	 */
	public boolean isTimeSelector() {
		return timeSelector;
	}

	/**
	 * @param isTimeSelector - true when Back should close this window.
	 */
	public void setIsTimeSelector(final boolean isTimeSelector) {
		timeSelector = isTimeSelector;
	}

	/**
	 * Wires the OK and Cancel buttons of the content.
	 * @param okListener - OK button action.
	 * @param cancelListener - Cancel button action.
	 */
	public void setButtonsListeners(final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
		// This needs a content layout holding both cww_ok and cww_cancel to have been set first.
		content.findViewById(R.id.cww_ok).setOnClickListener(okListener);
		content.findViewById(R.id.cww_cancel).setOnClickListener(cancelListener);
	}

	/**
	 * Makes this window the route time selector: the user picks a departure or arrival time, and
	 * OK stores it in the app and builds the route.
	 * @param layoutRes - the time selector layout.
	 * @param ms - main screen that builds the route.
	 */
	public void prepareTimeSelectDialog(final int layoutRes, final MainScreen ms) {
		setContentView(layoutRes);
		timeSelector = true;
		final TimePicker picker = (TimePicker) content.findViewById(R.id.cww_time);
		final RadioButton departure = (RadioButton) content.findViewById(R.id.cww_departure);
		final Calendar now = Calendar.getInstance();
		picker.setIs24HourView(DateFormat.is24HourFormat(ms));
		// The picker starts at the current hour and minute.
		picker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(now.get(Calendar.MINUTE));
		// This replaces any OK listener set earlier. Calling setButtonsListeners afterwards would
		// replace this one instead.
		content.findViewById(R.id.cww_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The chosen time is today's date at the picked hour and minute, with seconds and
				// milliseconds zeroed. For example, 08:15 gives today at 08:15:00.000, even when
				// that moment has already passed.
				final Calendar time = Calendar.getInstance();
				time.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
				time.set(Calendar.MINUTE, picker.getCurrentMinute());
				time.set(Calendar.SECOND, 0);
				time.set(Calendar.MILLISECOND, 0);
				final App app = (App) ms.getApplication();
				// These values are stored before buildRoute runs; the route search reads curTime
				// and curTimeDeparture from the app.
				app.curTime = time.getTimeInMillis();
				app.curTimeDeparture = departure.isChecked();
				dismiss();
				ms.buildRoute();
			}
		});
	}
}
