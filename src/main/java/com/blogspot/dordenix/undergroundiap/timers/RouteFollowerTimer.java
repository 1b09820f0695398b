package com.blogspot.dordenix.undergroundiap.timers;

import android.os.CountDownTimer;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;
import com.blogspot.dordenix.undergroundiap.services.RouteTracker;

import java.util.Collections;

/**
 * Count-down timer that follows the traced ("navy") route: once a second it moves the current
 * position along the route by the route's times since the trace start, shows it on the map screen,
 * says the coming station or change when a station is passed, and ends the trace at the route's
 * end. Without a map screen it runs for the background tracker.
 */
public final class RouteFollowerTimer extends CountDownTimer {

	/** Update period, ms. */
	private static final long TICK_MS = 1000L;

	/** Longest run of one timer, ms; the trace end normally comes first. */
	private static final long HORIZON_MS = 24L * 3600L * 1000L;

	private final MainScreen ms;

	private final RouteTracker tracker;

	private final App app;

	/** Set by cancel2/cancel3 before cancel, so a tick already queued does nothing. */
	private boolean canceled = false;

	/** The route node passed last, whose prompt was said. */
	private Way lastNode;

	/**
	 * @param ms - the map screen that shows the position, or null in the background
	 * @param route - the route to follow: the selected one to start a trace, the navy one to resume
	 * @param resume - true to go on with the running trace, false to start tracing the route now
	 * @param tracker - the background service when there is no map screen, else null
	 */
	public RouteFollowerTimer(final MainScreen ms, final Way route, final boolean resume, final RouteTracker tracker) {
		// Ends after at most 24 h; onFinish updates once more but does not start again.
		super(HORIZON_MS, TICK_MS);
		this.ms = ms;
		this.tracker = tracker;
		// One of ms and tracker has to be non-null, or this line throws.
		this.app = (App) (ms != null ? ms.getApplication() : tracker.getApplication());
		if (!resume && route != null) {
			final long now = System.currentTimeMillis();
			this.app.setNavyRoute(route);
			this.app.setTraceRouteStartTime(now);
			// The end is the start plus the route time: a 900 s route ends 900000 ms after now.
			this.app.setTraceRouteEndTime(now + 1000L * route.getRouteTimeSecs().longValue());
			this.app.setTraceRoute(true);
		}
		// A new trace says its first prompt on the first tick; a resumed one said it already.
		this.lastNode = resume ? currentNode(this.app, System.currentTimeMillis()) : null;
	}

	/**
	 * The estimated current position of the traced route, in map coordinates: between the two
	 * stations the route's times put the traveller, in proportion to the time spent between them.
	 *
	 * @param app - the application
	 * @return the position, or null when no route is traced
	 */
	public static MapPositionType getNavyPointMapXY(final App app) {
		final long now = System.currentTimeMillis();
		final Way node = currentNode(app, now);
		if (node == null) {
			return null;
		}
		final MapPositionType a = node.getStation().getMap();
		final MapPositionType pos = new MapPositionType();
		final Way next = node.getNext();
		// The last node has no segment after it, so the position is its station.
		if (next == null) {
			pos.setX(a.getX());
			pos.setY(a.getY());
			return pos;
		}
		final MapPositionType b = next.getStation().getMap();
		final long t0 = app.getTraceRouteStartTime() + 1000L * node.getRouteTimeSecsToCurrent().longValue();
		final long t1 = app.getTraceRouteStartTime() + 1000L * next.getRouteTimeSecsToCurrent().longValue();
		// Share of the segment done, clamped to 0..1: t0 120 s, t1 240 s and now 180 s give 0.5,
		// halfway. Equal times give 1.
		final double f = t1 > t0 ? Math.max(0.0, Math.min(1.0, (now - t0) / (double) (t1 - t0))) : 1.0;
		pos.setX(Math.round(a.getX().longValue() + f * (b.getX().longValue() - a.getX().longValue())));
		pos.setY(Math.round(a.getY().longValue() + f * (b.getY().longValue() - a.getY().longValue())));
		return pos;
	}

	/**
	 * @return the last node of the traced route reached at the time (the first before the start),
	 *         or null when no route is traced
	 */
	private static Way currentNode(final App app, final long time) {
		final Way route = app.getNavyRoute();
		if (!app.isTraceRoute() || route == null) {
			return null;
		}
		// Integer seconds, truncated; before the start the count is negative and the first node is
		// kept.
		final long secs = (time - app.getTraceRouteStartTime()) / 1000L;
		Way node = route.getFirst();
		// Advances while the next node's time has been reached, so the last reached node is
		// returned.
		while (node.getNext() != null && node.getNext().getRouteTimeSecsToCurrent().longValue() <= secs) {
			node = node.getNext();
		}
		return node;
	}

	@Override
	public void onTick(final long millisUntilFinished) {
		forceUpdate();
	}

	@Override
	public void onFinish() {
		forceUpdate();
	}

	/**
	 * Stops this timer for good; ending the trace is left to the caller.
	 */
	public void cancel2() {
		this.canceled = true;
		cancel();
	}

	/**
	 * Stops this timer as cancel2 does, where the trace goes on (the background tracker takes it
	 * over).
	 */
	public void cancel3() {
		cancel2();
	}

	/**
	 * Recomputes the position now and shows it (on the UI thread, at once).
	 */
	public void forceUpdate() {
		if (this.canceled) {
			return;
		}
		final long now = System.currentTimeMillis();
		// The cell fix runs first so that the node read below already reflects a fix made in this
		// tick.
		fixPositionToCell(now);
		final Way node = currentNode(this.app, now);
		if (node == null) {
			// the trace was ended elsewhere
			cancel2();
			if (this.tracker != null) {
				this.tracker.stopSelf();
			}
			return;
		}
		// Whichever comes first ends the trace: the last node reached or the stored end time.
		if (node.getNext() == null || now >= this.app.getTraceRouteEndTime()) {
			finishRoute(node.getLast());
			return;
		}
		// Identity comparison: each node is announced once, when it is first reached.
		if (node != this.lastNode) {
			this.lastNode = node;
			if (Boolean.TRUE.equals(node.getNextWalkTransit())) {
				say(String.format(this.app.getSpeakText(R.string.online_say_change),
						node.getNext().getLine().getName().getName()));
			} else {
				say(String.format(this.app.getSpeakText(R.string.online_say_next_station),
						node.getNext().getStation().getName().getName()));
			}
		}
		// Drawing needs a visible, ready map; without it the trace is still followed and prompts
		// are still said.
		if (this.ms != null && this.ms.isForeground() && this.ms.metroMapView != null && this.ms.metroMapView.isReady()) {
			this.ms.updateCurrentPosition(getNavyPointMapXY(this.app));
		}
	}

	/**
	 * Pins the traced position to the station that the serving cell is bound to, when that station
	 * is on the route and the good readings since the last fix outnumber the bad ones; the
	 * readings are then counted again from there.
	 */
	private void fixPositionToCell(final long now) {
		if (!this.app.isTraceRoute() || !this.app.isLastGsmOkForSave()
				|| this.app.goodSignalCounter <= this.app.badSignalCounter) {
			return;
		}
		final Long stationId = this.app.getS24Database().getGsmStationId(
				Collections.singletonList(Integer.valueOf(this.app.getLastCid())),
				Collections.singletonList(Integer.valueOf(this.app.getLastLac())),
				Collections.singletonList(Integer.valueOf(this.app.getLastAsu())));
		// The counters are reset only after a fix that succeeded, so readings keep adding up until
		// one does.
		if (stationId != null && this.app.fixNavyPositionToStation(stationId.longValue(), now, false)) {
			this.app.goodSignalCounter = 0;
			this.app.badSignalCounter = 0;
		}
	}

	/**
	 * Says the arrival and ends the trace.
	 */
	private void finishRoute(final Way last) {
		// Cancelled first so no further tick runs while the trace is being ended.
		cancel2();
		say(String.format(this.app.getSpeakText(R.string.online_say_route_end), last.getStation().getName().getName()));
		if (this.ms != null) {
			this.ms.disableCurPosAnimation();
		} else {
			// With no map screen the trace flags and times are cleared here; currentNode then
			// returns null.
			this.app.setTraceRoute(false);
			this.app.setTraceRouteStartTime(0L);
			this.app.setTraceRouteEndTime(0L);
		}
		if (this.tracker != null) {
			this.tracker.stopSelf();
		}
	}

	private void say(final String text) {
		// Background prompts go through the tracker, which honours set_silent_phones and updates
		// the notification.
		if (this.tracker != null) {
			this.tracker.prompt(text);
		} else {
			this.app.sayByVoice(text);
		}
	}
}
