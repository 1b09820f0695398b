package com.blogspot.dordenix.undergroundiap.timers;

import android.content.Context;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.enums.TouchState;

/**
 * Long-press detector of the map: when a finger rests on the map long enough without moving it,
 * the full menu of the pressed place opens. While the finger is down, the tap circle marks the
 * pressed point. Started through initStartXY() and start(), stopped through cancel2(boolean).
 */
public final class ContextMenuTimer extends CountDownTimer {
	/** Press time that makes a long press, ms. */
	private static final long LONG_PRESS_MS = 600L;
	/** Interval of the movement checks, ms. */
	private static final long CHECK_MS = 100L;
	/** Map movement, in screen pixels, that ends the press (the same as a tap allows). */
	private static final float MOVE_SLOP = 20f;
	/** Time the tap circle stays after the finger is lifted, ms (the double-tap window). */
	private static final long CIRCLE_AFTER_UP_MS = 300L;

	/** Main screen. */
	private final MainScreen ms;
	/** Map centre (source coordinates) when the press began, null if the map was not ready. */
	private PointF startCenter = null;
	/** Map scale when the press began. */
	private float startScale = 0f;
	/** Set by cancel2 so that a finish already queued does nothing. */
	private boolean canceled = true;
	/** Hides the tap circle. */
	private final Runnable circleHider = new Runnable() {
		public void run() {
			if (ms.tapCircle != null) {
				ms.tapCircle.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * @param mainScreen - main screen whose map is watched.
	 */
	public ContextMenuTimer(final MainScreen mainScreen) {
		super(LONG_PRESS_MS, CHECK_MS);
		ms = mainScreen;
	}

	/**
	 * Records the map position at the press point ms.start and shows the tap circle there; call
	 * it before start().
	 */
	public void initStartXY() {
		// The flag starts true, so a finish that comes before any press does nothing.
		canceled = false;
		startCenter = ms.metroMapView.getCenter();
		startScale = ms.metroMapView.getScale();
		final ImageView circle = ms.tapCircle;
		if (circle != null) {
			// Drops a pending hide from the previous press so it cannot hide this new circle.
			circle.removeCallbacks(circleHider);
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) circle.getLayoutParams();
			// Centres the circle on the press point, for example x 200 with a 40 px circle gives a
			// left margin of 180.
			lp.leftMargin = (int) ms.start.x - circle.getWidth() / 2;
			lp.topMargin = (int) ms.start.y - circle.getHeight() / 2;
			circle.setLayoutParams(lp);
			circle.setVisibility(View.VISIBLE);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onTick(final long millisUntilFinished) {
		// Checked every 100 ms; a pan or zoom abandons the press and hides the circle at once.
		if (!canceled && isMapMoved()) {
			cancel2(true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onFinish() {
		if (canceled) {
			return;
		}
		// One-shot: a second finish of the same press does nothing.
		canceled = true;
		circleHider.run();
		// Rechecks the movement, because up to 100 ms may have passed since the last tick; DRAG
		// means the finger is still down.
		if (ms.isForeground() && ms.mode == TouchState.DRAG && !isMapMoved()) {
			final Vibrator v = (Vibrator) ms.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(40L);
			ms.processSingleClick(ms.start.x, ms.start.y, true);
		}
	}

	/**
	 * Stops the timer; a finish already queued does nothing.
	 * @param hideNow - true hides the tap circle at once (the press was abandoned); false leaves
	 * it for the double-tap window (the finger was lifted, perhaps as a tap).
	 */
	public void cancel2(final boolean hideNow) {
		canceled = true;
		// cancel() alone can leave a finish already queued; the flag set above turns that finish
		// into a no-op.
		cancel();
		if (ms.tapCircle != null) {
			ms.tapCircle.removeCallbacks(circleHider);
			if (hideNow) {
				circleHider.run();
			} else {
				ms.tapCircle.postDelayed(circleHider, CIRCLE_AFTER_UP_MS);
			}
		}
	}

	/**
	 * @return true if the map was panned or zoomed since initStartXY(), or cannot be read.
	 */
	private boolean isMapMoved() {
		// An unreadable map counts as moved, so a press on a map that is not ready never opens the
		// menu.
		final PointF center = ms.metroMapView == null ? null : ms.metroMapView.getCenter();
		if (center == null || startCenter == null) {
			return true;
		}
		final float scale = ms.metroMapView.getScale();
		// The centre shift is in source units, so it is scaled to screen pixels: 10 units at scale
		// 2.5 is 25 px, more than MOVE_SLOP.
		final float dx = (center.x - startCenter.x) * scale;
		final float dy = (center.y - startCenter.y) * scale;
		// A scale change of more than 1% counts as a zoom.
		return Math.abs(scale - startScale) > startScale * 0.01f
				|| Math.sqrt(dx * dx + dy * dy) > MOVE_SLOP;
	}
}
