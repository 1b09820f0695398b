package com.blogspot.dordenix.undergroundiap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.blogspot.dordenix.undergroundiap.commons.ContextMenuBuilder;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.enums.AlertedDialog;
import com.blogspot.dordenix.undergroundiap.exception.NotUniqueException;
import com.blogspot.dordenix.undergroundiap.jaxb.ClosedWalk;
import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.view.ClosedWalksListAdapter;
import com.blogspot.dordenix.undergroundiap.view.FavRoutesListAdapter;
import com.blogspot.dordenix.undergroundiap.view.FavStatListAdapter;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Favourites: tabs of favourite routes, favourite stations and the walking transfers closed now.
 * A tap on an item marks it and opens its menu (ContextMenuBuilder.showFavItemCtxMenu): show on
 * the map, edit, home-screen shortcut, delete.
 */
public final class FavouritesScreen extends TabActivity {
	/** Tab of favourite routes. */
	static final String TAB_ROUTES = "fav_routes";
	/** Tab of favourite stations. */
	static final String TAB_STATIONS = "fav_stations";
	/** Tab of closed transfers. */
	static final String TAB_WALKS = "fav_walks";
	/** Calendar days in the order of the auto route week-day mask digits, from the right. */
	private static final int[] MASK_DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

	/** The tabs; the item menu posts its actions on it. */
	public TabHost tabHost = null;
	/** Dialog or menu shown now. */
	public Dialog alert = null;

	/** The application. */
	private App app = null;
	/** Builds the item menu. */
	private ContextMenuBuilder ctxBuilder = null;
	/** Marked route, or null. */
	private FavRoute selectedFavRoute = null;
	/** Id of the marked station, or null. */
	private Long selectedFavStation = null;
	/** Marked closed transfer, or null. */
	private ClosedWalk selectedClosedWalk = null;

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views built from here on.
		app = (App) getApplication();
		setTheme(app.isDracula() ? R.style.DarkMy : R.style.LightMy);
		super.onCreate(savedInstanceState);
		// When this returns early, tabHost stays null; onWindowFocusChanged checks for that.
		if (UICommons.isRestartOnDied(this)) {
			return;
		}
		setContentView(R.layout.screens_favourites);
		ctxBuilder = new ContextMenuBuilder(app);
		// The layout's own TabHost, which getTabHost() returns; the item menu posts on it.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.addTab(tabHost.newTabSpec(TAB_ROUTES).setIndicator(getString(R.string.screens_fav_tab_routes))
				.setContent(R.id.screens_fav_routes));
		tabHost.addTab(tabHost.newTabSpec(TAB_STATIONS).setIndicator(getString(R.string.screens_fav_tab_stations))
				.setContent(R.id.screens_fav_stations));
		tabHost.addTab(tabHost.newTabSpec(TAB_WALKS).setIndicator(getString(R.string.screens_fav_tab_walks))
				.setContent(R.id.screens_fav_walks));
		final AdapterView.OnItemClickListener lis = new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				// The item's type chooses the selection. Only that one changes, so each tab keeps
				// its own mark. Anything but a route or a station is taken as a ClosedWalk.
				final Object item = parent.getItemAtPosition(position);
				if (item instanceof FavRoute) {
					selectedFavRoute = (FavRoute) item;
				} else if (item instanceof StationType) {
					// The station is kept by id and looked up in App when used.
					selectedFavStation = ((StationType) item).getId().getId();
				} else {
					selectedClosedWalk = (ClosedWalk) item;
				}
				((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
				ctxBuilder.showFavItemCtxMenu(FavouritesScreen.this);
			}
		};
		// One listener serves all three lists.
		for (int id : new int[] {R.id.screens_fav_routes, R.id.screens_fav_stations, R.id.screens_fav_walks}) {
			((ListView) findViewById(id)).setOnItemClickListener(lis);
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(final String tabId) {
				showEmptyHint();
			}
		});
		refresh();
	}

	/**
	 * Fills the three lists again from App.
	 */
	void refresh() {
		// App gives null lists while no city is loaded, and they are shown as empty lists.
		final List<FavRoute> routes = app.getFavRoutes();
		final List<StationType> stations = app.getFavStations();
		final List<ClosedWalk> walks = app.getClosedWalks();
		// The marked route is kept as the list's own object, which carries its current name.
		if (selectedFavRoute != null) {
			// A route no longer in the list loses its mark.
			selectedFavRoute = routes != null && routes.contains(selectedFavRoute)
					? routes.get(routes.indexOf(selectedFavRoute)) : null;
		}
		((ListView) findViewById(R.id.screens_fav_routes)).setAdapter(new FavRoutesListAdapter(this,
				R.layout.custom_list_row, routes == null ? new ArrayList<FavRoute>() : routes));
		((ListView) findViewById(R.id.screens_fav_stations)).setAdapter(new FavStatListAdapter(this,
				R.layout.custom_list_row, stations == null ? new ArrayList<StationType>() : stations));
		((ListView) findViewById(R.id.screens_fav_walks)).setAdapter(new ClosedWalksListAdapter(this,
				R.layout.custom_list_row, walks == null ? new ArrayList<ClosedWalk>() : walks));
		showEmptyHint();
	}

	/**
	 * Shows the "nothing here" hint when the list of the current tab is empty.
	 */
	private void showEmptyHint() {
		final String tab = tabHost.getCurrentTabTag();
		// Any tag other than routes or stations falls to the walks list.
		final ListView list = (ListView) findViewById(TAB_ROUTES.equals(tab) ? R.id.screens_fav_routes
				: TAB_STATIONS.equals(tab) ? R.id.screens_fav_stations : R.id.screens_fav_walks);
		// A list with no adapter yet counts as empty.
		final boolean empty = list.getAdapter() == null || list.getAdapter().isEmpty();
		findViewById(R.id.screens_fav_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	/**
	 * @return the marked favourite route, or null
	 */
	public FavRoute getSelectedFavRoute() {
		return selectedFavRoute;
	}

	/**
	 * @return the id of the marked favourite station, or null
	 */
	public Long getSelectedFavStation() {
		return selectedFavStation;
	}

	/**
	 * Shows the marked item on the map screen: a route is built there, a station or the start of a
	 * closed transfer is centred as the search station.
	 */
	public void showOnMap() {
		final Intent myIntent = new Intent(this, MainScreen.class);
		final String tab = tabHost.getCurrentTabTag();
		// The current tab decides what is shown, not which selection is set. A mark on another tab
		// does nothing here.
		if (TAB_ROUTES.equals(tab) && selectedFavRoute != null) {
			final StationType from = app.getIdxStationById(selectedFavRoute.getStationAId());
			final StationType to = app.getIdxStationById(selectedFavRoute.getStationBId());
			// An end not in the loaded city fails with a toast, and the screen stays open.
			if (from == null || to == null) {
				UICommons.showErrToast(this, getString(R.string.shortcut_route_failed),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
				return;
			}
			app.setFromStation(from);
			app.setToStation(to);
			// Old routes are dropped so the map screen builds anew for build_route.
			app.setRoutes(null);
			myIntent.putExtra("build_route", true);
			// A fresh timestamp lets the map screen tell this intent from one it has already
			// handled.
			myIntent.putExtra("timeStamp", System.currentTimeMillis());
			// force it not to re-use old intent
			myIntent.setAction("");
		} else if (TAB_STATIONS.equals(tab) && selectedFavStation != null) {
			app.setSearchStation(app.getIdxStationById(selectedFavStation));
		} else if (TAB_WALKS.equals(tab) && selectedClosedWalk != null) {
			app.setSearchStation(selectedClosedWalk.getFrom());
		} else {
			return;
		}
		UICommons.startActivityNoAnim(this, myIntent);
		finish();
	}

	/**
	 * Edits the marked item: a station's favourite name, or a route's name and its auto route days
	 * and hours (no day ticked: no auto route). Closed transfers come from the data and are not
	 * edited.
	 */
	public void edit() {
		final String tab = tabHost.getCurrentTabTag();
		final boolean isRoute = TAB_ROUTES.equals(tab) && selectedFavRoute != null;
		final StationType station = TAB_STATIONS.equals(tab) && selectedFavStation != null
				? app.getIdxStationById(selectedFavStation) : null;
		// Tested before the null checks, so the toast shows even with no transfer marked.
		if (TAB_WALKS.equals(tab)) {
			UICommons.showInfoToast(this, getString(R.string.screens_fav_walk_fixed), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
			return;
		}
		if (!isRoute && station == null) {
			return;
		}
		final View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.screens_fav_edit, null);
		final EditText favName = (EditText) layout.findViewById(R.id.screens_fav_edit_name);
		final TimePicker start = (TimePicker) layout.findViewById(R.id.screens_fav_edit_start);
		final TimePicker end = (TimePicker) layout.findViewById(R.id.screens_fav_edit_end);
		final LinearLayout days = (LinearLayout) layout.findViewById(R.id.screens_fav_edit_days);
		// Indexed by Calendar day constants, 1 to 7, which is how MASK_DAYS is used below.
		final String[] dayNames = new DateFormatSymbols().getShortWeekdays();
		favName.setText(isRoute ? selectedFavRoute.getFavName() : station.getFavName());
		if (isRoute) {
			// Leading zeros vanish in the decimal text, hence the length check below: mask 11
			// gives "11", ticking Monday and Tuesday.
			final String mask = String.valueOf(selectedFavRoute.getAutoRouteWeekDays());
			for (int i = 0; i < MASK_DAYS.length; i++) {
				// Boxes go in MASK_DAYS order, so child 0 is Monday.
				final CheckBox day = new CheckBox(this);
				day.setText(dayNames[MASK_DAYS[i]]);
				day.setChecked(mask.length() > i && mask.charAt(mask.length() - 1 - i) == '1');
				days.addView(day);
			}
			start.setIs24HourView(true);
			end.setIs24HourView(true);
			// Pickers are preset only for an auto route. Otherwise they keep their own default
			// time.
			if (selectedFavRoute.isAutoRoute()) {
				start.setCurrentHour(selectedFavRoute.getAutoRouteStartTime().get(Calendar.HOUR_OF_DAY));
				start.setCurrentMinute(selectedFavRoute.getAutoRouteStartTime().get(Calendar.MINUTE));
				end.setCurrentHour(selectedFavRoute.getAutoRouteEndTime().get(Calendar.HOUR_OF_DAY));
				end.setCurrentMinute(selectedFavRoute.getAutoRouteEndTime().get(Calendar.MINUTE));
			}
		} else {
			layout.findViewById(R.id.screens_fav_edit_auto).setVisibility(View.GONE);
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.fav_menu_edit_route);
		builder.setPositiveButton(R.string.fav_stat_ok_button_txt, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				final String name = favName.getText().toString().trim();
				// The name is trimmed, and a blank one is refused with a toast.
				if (name.length() == 0) {
					UICommons.showErrToast(FavouritesScreen.this, getString(isRoute ? R.string.fav_route_wrong_name_msg
							: R.string.fav_stat_wrong_name_msg), Gravity.LEFT | Gravity.TOP, 5, 5);
					return;
				}
				try {
					if (isRoute) {
						long mask = 0L;
						// Read from the last box to the first, so Monday ends as the rightmost
						// digit: Monday and Friday ticked give 10001.
						for (int d = days.getChildCount() - 1; d >= 0; d--) {
							mask = mask * 10L + (((CheckBox) days.getChildAt(d)).isChecked() ? 1L : 0L);
						}
						app.getS24Database().putFavRoute(selectedFavRoute.getStationAId(), selectedFavRoute.getStationBId(),
								name, start.getCurrentHour(), start.getCurrentMinute(), end.getCurrentHour(),
								end.getCurrentMinute(), mask);
					} else {
						app.getS24Database().putFavStation(selectedFavStation, name);
					}
					refresh();
				} catch (NotUniqueException ex) {
					// A NotUniqueException from the database is shown with the entered name, and
					// nothing is refreshed.
					UICommons.showErrToast(FavouritesScreen.this, getString(R.string.fav_stat_wrong_name_msg2)
							+ " \"" + name + "\"!", Gravity.LEFT | Gravity.TOP, 5, 5);
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		alert = builder.create();
		alert.show();
	}

	/**
	 * Puts a home-screen shortcut that starts the app and builds the marked route.
	 */
	public void createShortcut() {
		// Only favourite routes get shortcuts.
		if (!TAB_ROUTES.equals(tabHost.getCurrentTabTag()) || selectedFavRoute == null) {
			UICommons.showInfoToast(this, getString(R.string.screens_fav_shortcut_routes_only),
					Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
			return;
		}
		final Intent shortcutIntent = new Intent();
		// The shortcut opens StartupScreen with the two station ids as long extras.
		shortcutIntent.setComponent(new ComponentName(getPackageName(), StartupScreen.class.getName()));
		shortcutIntent.putExtra("build_route", true);
		shortcutIntent.putExtra("route_from", selectedFavRoute.getStationAId().longValue());
		shortcutIntent.putExtra("route_to", selectedFavRoute.getStationBId().longValue());
		final Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedFavRoute.getFavName());
		final Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_list_route);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// The toast below is shown whether or not a launcher acts on this broadcast.
		getApplicationContext().sendBroadcast(intent);
		UICommons.showInfoToast(this, getString(R.string.screens_fav_shortcut_made), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
	}

	/**
	 * Asks before deleting the marked favourite. Without force, the question is shown again only if
	 * it was open when the screen was left.
	 * @param force true to ask now
	 */
	public void showIfNeededDelFavDlg(final boolean force) {
		// Without force it continues only when the saved dialog state says the question was open,
		// which restores it after returning.
		if (!force && app.getAlertedDialog() != AlertedDialog.DLG_DEL_FAV_CONFIRM) {
			return;
		}
		final String tab = tabHost.getCurrentTabTag();
		final boolean isRoute = TAB_ROUTES.equals(tab) && selectedFavRoute != null;
		final StationType station = TAB_STATIONS.equals(tab) && selectedFavStation != null
				? app.getIdxStationById(selectedFavStation) : null;
		// Closed transfers cannot be deleted. This is checked before the selection tests.
		if (TAB_WALKS.equals(tab)) {
			UICommons.showInfoToast(this, getString(R.string.screens_fav_walk_fixed), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
			return;
		}
		if (!isRoute && station == null) {
			// With nothing marked to delete, the saved state is reset so the question is not asked
			// again.
			app.setAlertedDialog(AlertedDialog.NONE);
			return;
		}
		final String name = isRoute ? selectedFavRoute.getFavName() : station.getFavName();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fav_scr_menu_del);
		builder.setMessage(getString(R.string.screens_fav_del_confirm) + " \"" + name + "\"?");
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				// Every way out of the dialog resets the state; otherwise onWindowFocusChanged
				// would ask again.
				app.setAlertedDialog(AlertedDialog.NONE);
				if (isRoute) {
					app.getS24Database().deleteFavRoute(selectedFavRoute.getStationAId(), selectedFavRoute.getStationBId());
					selectedFavRoute = null;
				} else {
					app.getS24Database().deleteFavStation(selectedFavStation);
					selectedFavStation = null;
				}
				refresh();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				app.setAlertedDialog(AlertedDialog.NONE);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialogInterface) {
				app.setAlertedDialog(AlertedDialog.NONE);
			}
		});
		alert = builder.create();
		// Set before showing, and cleared only by the listeners above.
		app.setAlertedDialog(AlertedDialog.DLG_DEL_FAV_CONFIRM);
		alert.show();
	}

	/** {@inheritDoc} */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Not while another dialog shows, so dialogs do not stack. tabHost is null when onCreate
		// returned early.
		if (hasFocus && tabHost != null && (alert == null || !alert.isShowing())) {
			showIfNeededDelFavDlg(false);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// Dismissing the item menu clears the alerted dialog; the delete question keeps it, so it
		// is asked again on return.
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		super.onPause();
	}
}
