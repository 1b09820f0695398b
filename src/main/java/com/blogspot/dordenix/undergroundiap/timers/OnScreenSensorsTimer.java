package com.blogspot.dordenix.undergroundiap.timers;

import android.os.CountDownTimer;

import com.blogspot.dordenix.undergroundiap.control.OnScreenSensors;

/**
 * Repaints the on-screen GSM, Wi-Fi and GPS indicators once a second, on the UI thread, until
 * cancel2() is called.
 */
public final class OnScreenSensorsTimer extends CountDownTimer {
	/** Refresh period, ms. */
	private static final long PERIOD_MS = 1000L;
	/** Length of one run, ms; the timer starts again when a run ends. */
	private static final long RUN_MS = 60000L;

	/** Indicators to refresh. */
	private final OnScreenSensors sensors;
	/** Set by cancel2 so that a tick or finish already queued does nothing. */
	private boolean canceled = false;

	/**
	 * @param onScreenSensors - indicators to refresh.
	 */
	public OnScreenSensorsTimer(final OnScreenSensors onScreenSensors) {
		// Each 60 s run ticks once a second; onFinish starts the next run, so refreshing goes on
		// until cancel2.
		super(RUN_MS, PERIOD_MS);
		sensors = onScreenSensors;
	}

	/** {@inheritDoc} */
	@Override
	public void onTick(final long millisUntilFinished) {
		if (!canceled) {
			sensors.isUpdateSensors();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onFinish() {
		// Without this check a finish already queued would start the timer again after cancel2.
		if (!canceled) {
			start();
		}
	}

	/**
	 * Stops the refreshing for good.
	 */
	public void cancel2() {
		canceled = true;
		cancel();
	}
}
