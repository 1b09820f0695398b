package com.blogspot.dordenix.undergroundiap.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.StartupScreen;
import com.blogspot.dordenix.undergroundiap.commons.Prefs;
import com.blogspot.dordenix.undergroundiap.enums.AppPreference;
import com.blogspot.dordenix.undergroundiap.timers.RouteFollowerTimer;

/**
 * Keeps following the traced route while the map screen is away: an ongoing notification that
 * reopens the app shows the last prompt, and each prompt is spoken, or with set_silent_phones
 * only notified with a vibration. It stops itself at the trace end; the map screen stops it when it
 * comes back.
 */
public final class RouteTracker extends Service {

	/** Id of the ongoing notification. */
	private static final int NOTIFICATION_ID = 24;

	/**
	 * Null until the first start command builds it; a non-null value means the trace is being
	 * followed, so repeated starts do not add a second follower.
	 */
	private RouteFollowerTimer follower = null;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final App app = (App) getApplication();
		if (this.follower == null) {
			// With no running trace there is nothing to follow, so the service ends at once and is
			// not restarted.
			if (!app.isTraceRoute() || app.getNavyRoute() == null) {
				stopSelf();
				return START_NOT_STICKY;
			}
			// The foreground notification comes first; every later prompt replaces it by posting
			// under the same NOTIFICATION_ID.
			startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.online_tracking_title), false));
			// No map screen and resume true: the running trace goes on with its stored start and
			// end times.
			this.follower = new RouteFollowerTimer(null, app.getNavyRoute(), true, this);
			this.follower.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (this.follower != null) {
			// cancel3 stops only the timer; the trace itself stays running for the map screen to
			// take back.
			this.follower.cancel3();
			this.follower = null;
		}
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Gives a prompt of the route: spoken, or with set_silent_phones a vibrating notification.
	 *
	 * @param text - the prompt
	 */
	public void prompt(final String text) {
		final boolean silent = Prefs.readBoolean(AppPreference.SET_SILENT_PHONES, this);
		if (!silent) {
			((App) getApplication()).sayByVoice(text);
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
				buildNotification(text, silent));
	}

	/**
	 * @param alert - vibrate when it is shown
	 * @return the ongoing notification with the text, opening the app on a tap
	 */
	@SuppressWarnings("deprecation")
	private Notification buildNotification(final String text, final boolean alert) {
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent.
		final PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, StartupScreen.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		final Notification.Builder b = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.online_tracking_title))
				.setContentText(text)
				.setContentIntent(open)
				.setOngoing(true);
		if (alert) {
			b.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		return b.getNotification();
	}
}
