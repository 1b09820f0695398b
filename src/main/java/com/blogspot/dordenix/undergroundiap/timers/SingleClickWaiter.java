package com.blogspot.dordenix.undergroundiap.timers;

import android.os.CountDownTimer;

import com.blogspot.dordenix.undergroundiap.MainScreen;

/**
 * Waits out the double-tap window after a tap on the map; if no second tap came (the main screen
 * still holds the single-click flag), the tap is handled as a single click.
 */
public final class SingleClickWaiter extends CountDownTimer {
	/** Wait, ms: longer than the 301 ms double-tap window counted from the press. */
	private static final long WAIT_MS = 310L;

	/** Main screen. */
	private final MainScreen ms;
	/** Tap x on the map view. */
	private final float x;
	/** Tap y on the map view. */
	private final float y;

	/**
	 * @param mainScreen - main screen that handles the click.
	 * @param tapX - tap x on the map view.
	 * @param tapY - tap y on the map view.
	 */
	public SingleClickWaiter(final MainScreen mainScreen, final float tapX, final float tapY) {
		// The interval equals the length, so only onFinish matters.
		super(WAIT_MS, WAIT_MS);
		ms = mainScreen;
		x = tapX;
		y = tapY;
	}

	/** {@inheritDoc} */
	@Override
	public void onTick(final long millisUntilFinished) {
		// nothing to do here.
	}

	/** {@inheritDoc} */
	@Override
	public void onFinish() {
		// A second tap within the wait clears the single-click flag and nothing is done here.
		// Clearing it here handles the click only once; false marks it as not a long press.
		if (ms.isForeground() && ms.isSingleClick()) {
			ms.setSingleClick(false);
			ms.processSingleClick(x, y, false);
		}
	}
}
