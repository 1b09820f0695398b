/*
 * Builds the icon context menus that the map screen and the favourites screen show for stations,
 * map objects, search results, route points, the current position, recent routes, points of
 * interest and route sharing. Each public method collects IconContextMenuItem entries. Their
 * listeners write the selection state held in App (clicked, from, to and search stations, selected
 * route) and then call back into the calling screen to redraw markers, build a route or open the
 * next dialog. The built dialog is stored in the screen's alert field, and App's alerted-dialog
 * state is set to DLG_SEL_NEAREST_STAT just before it is shown. Follow-up dialogs are deferred
 * with postDelayed on the map view, and optional items depend on the premium flag and on the
 * LocaleCpb city checks.
 */
package com.blogspot.dordenix.undergroundiap.commons;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.FavouritesScreen;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.NYCNextTrain;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.undergroundiap.async.tasks.DcSchedulesLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.LaTimetablesLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.LondonSchedulesLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.LondonTubeInfoLoader;
import com.blogspot.dordenix.undergroundiap.compatability.LocaleCpb;
import com.blogspot.dordenix.undergroundiap.custom.ctxmenu.IconContextMenu;
import com.blogspot.dordenix.undergroundiap.custom.ctxmenu.IconContextMenuItem;
import com.blogspot.dordenix.undergroundiap.enums.AlertedDialog;
import com.blogspot.dordenix.undergroundiap.enums.AppPreference;
import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;
import com.blogspot.dordenix.undergroundiap.jaxb.MapObjects;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;
import com.blogspot.dordenix.undergroundiap.view.LocalTrains;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state of its own apart from the App reference; everything a menu acts on is read from
 * App or from the screen passed in at call time, so one instance can serve every menu.
 */
public final class ContextMenuBuilder {


    /**
     * Package and activity names of the external station-scheme apps, used as explicit intent
     * targets by showMetroStationScheme. Each PACKAGE constant pairs with the ACTIVITY constant of
     * the same prefix, and the package name alone also forms the store link offered when that app
     * is not installed.
     */
    public static final String PI_METRO_STATIONS_PACKAGE = "com.blogspot.dordenix.underground.other.piter.stations";
    public static final String PI_METRO_STATIONS_ACTIVITY = "com.blogspot.dordenix.underground.other.piter.stations.StationSchemeActivity";
    public static final String MOS_METRO_STATIONS_PACKAGE = "com.blogspot.dordenix.underground.other.moscow.stations";
    public static final String MOS_METRO_STATIONS_ACTIVITY = "com.blogspot.dordenix.underground.other.moscow.stations.StationSchemeActivity";
    public static final String MI_METRO_STATIONS_PACKAGE = "com.blogspot.dordenix.underground.other.minsk.stations";
    public static final String MI_METRO_STATIONS_ACTIVITY = "com.blogspot.dordenix.underground.other.minsk.stations.StationSchemeActivity";
    public static final String KI_METRO_STATIONS_PACKAGE = "com.blogspot.dordenix.underground.other.kiev.stations";
    public static final String KI_METRO_STATIONS_ACTIVITY = "com.blogspot.dordenix.underground.other.kiev.stations.StationSchemeActivity";

    /**
     * Shared application object: every listener reads and writes the stations, route and dialog
     * state through it, so a choice made in one menu is what the screens and later menus see.
     */
    final App app;

    public ContextMenuBuilder(App application) {
        this.app = application;
    }


    /**
     * Shows a "refine your choice" menu, anchored at the tap point x,y, when one tap hits several
     * stations or map objects. Each item's id is the station id, and the listener treats the index
     * it receives as that id: 0 is handled as a map object, any other value is looked up with
     * findStationById and becomes the clicked station. The chosen station then either replays a
     * tap on its search, start or finish marker, or opens the full station menu with the given
     * forceMenu and premium flags.
     */
    public void showNearestClckStationsCtxMenu(final MainScreen ctx, final List<StationType> clickedStations, final boolean forceMenu, final int x,
                                               final int y, boolean premium) {
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        final Resources res = ctx.getResources();
        for (StationType st : clickedStations) {
            // The item icon comes from the station's own icon string, so the entries look like the
            // markers the user tapped.
            Drawable drw = Painter.getIconFromStr(st.getIcon(), ctx);
            DialogInterface.OnClickListener clis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The state goes back to NONE first because picking an item closes this
                    // dialog, whichever branch follows.
                    app.setAlertedDialog(AlertedDialog.NONE);
                    StationType innerClickedStation = null;
                    if (i == 0) {
                        // item 0 is a map object: find it by name and icon
                        List<MapObjects> mojs = app.getCity().getMapObjects();
                        if (mojs != null) {
                            for (MapObjects moj : mojs) {
                                String mojName = moj.getName();
                                String mojIcon = moj.getIcon();
                                // A map object matches only when both its name and its icon equal
                                // the station entry's. The first match opens the map-object menu
                                // and returns at once, which also skips syncObjectLayerToMain
                                // below; with no match innerClickedStation stays null and only the
                                // sync runs.
                                if (mojName.equals(st.getName().getName()) && mojIcon.equals(st.getIcon())) {
                                    showMoCtxMenu(ctx, moj);
                                    return;
                                }
                            }
                        }
                    } else {
                        // The result is stored as the clicked station even when the lookup returns
                        // null, so a failed lookup clears the previous selection instead of
                        // keeping it.
                        innerClickedStation = SubwaySearch.findStationById((long) i, app.getStations());
                        app.setClickedStation(innerClickedStation);
                    }
                    if (innerClickedStation != null) {
                        // The checks run in a fixed order: search station first, then start, then
                        // finish. A station that is both the search result and the route start
                        // therefore replays the search marker, not the start marker.
                        if (innerClickedStation.equals(app.getSearchStation())) {
                            if (ctx.metroMapView == null) {
                                return;
                            }
                            // The 150 ms postDelayed runs the replayed click after this dialog
                            // callback has returned. When metroMapView is null the method returns
                            // before posting, which also skips syncObjectLayerToMain.
                            ctx.metroMapView.postDelayed(new Runnable() {
                                public void run() {
                                    // searchAnimation can be gone by the time the delayed runnable
                                    // runs, so it is checked inside the runnable rather than
                                    // before posting.
                                    if (ctx.searchAnimation != null) {
                                        ctx.searchAnimation.performClick();
                                    }
                                }
                            }, 150);
                        } else if (innerClickedStation.equals(app.getFromStation())) {
                            if (ctx.metroMapView == null) {
                                return;
                            }
                            ctx.metroMapView.postDelayed(new Runnable() {
                                public void run() {
                                    ctx.routeStartPoint.performClick();
                                }
                            }, 150);
                        } else if (innerClickedStation.equals(app.getToStation())) {
                            if (ctx.metroMapView == null) {
                                return;
                            }
                            ctx.metroMapView.postDelayed(new Runnable() {
                                public void run() {
                                    ctx.routeFinishPoint.performClick();
                                }
                            }, 150);
                        } else {
                            if (ctx.metroMapView == null) {
                                return;
                            }
                            ctx.metroMapView.postDelayed(new Runnable() {
                                public void run() {
                                    // showStationCtxMenu takes no station argument; it reads
                                    // app.getClickedStation(), which was set above before this
                                    // runnable was posted.
                                    showStationCtxMenu(ctx, forceMenu, premium);
                                }
                            }, 150);
                        }
                    } // if clicked Station != null
                    // Reached for every station branch once its runnable is posted, and when item
                    // 0 found no matching map object; not reached after any of the early returns.
                    ctx.syncObjectLayerToMain(false);
                }
            };
            // The item id is the station id, which the listener above receives back and resolves
            // with findStationById.
            IconContextMenuItem item = new IconContextMenuItem(st.getId().getId(), st.getName().getName(), drw, clis, null);
            iconicItems.add(item);
        }

        // createMenu can return null here, so the dialog state is set and the dialog shown only
        // when a dialog was actually built.
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.refine_your_choice), iconicItems, null,
                ctx.metroMapView, x, y);
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }


    /**
     * Shows the action menu for app.getClickedStation(), which callers must set first. When
     * forceMenu is false and the SET_LONG_TAP_MENU preference is on, no menu appears: the station
     * becomes the route start if none is set, otherwise the finish if none is set, and a route is
     * built; with both ends already set the tap changes nothing. Otherwise the menu is built from
     * the route, favourite and, for premium, city-specific items and placed at the station's
     * screen position.
     */
    public void showStationCtxMenu(final MainScreen ctx, boolean forceMenu, boolean premium) {
        final Resources res = ctx.getResources();
        final StationType clcStat = app.getClickedStation();
        final Boolean isFastStationSelect = Prefs.readBoolean(AppPreference.SET_LONG_TAP_MENU, ctx);
        if (!forceMenu && isFastStationSelect) {
            if (app.getFromStation() == null) {
                app.setFromStation(clcStat);
                ctx.enableRouteStartPoint();
                ctx.buildRouteIfNeeded(false);
            } else if (app.getToStation() == null) {
                app.setToStation(clcStat);
                ctx.enableRouteFinishPoint();
                ctx.buildRouteIfNeeded(false);
            }
        } else {
            // Station map coordinates are turned into absolute screen coordinates so the dialog
            // appears next to the station; intValue then drops the fraction, e.g. 412.8 becomes
            // 412.
            PointF vc = ctx.mapToScreenAbs(clcStat.getMap().getX().longValue(), clcStat.getMap().getY().longValue());
            int x = Float.valueOf(vc.x).intValue();
            int y = Float.valueOf(vc.y).intValue();
            final int scrH = ctx.getResources().getDisplayMetrics().heightPixels;
            // Example: with heightPixels 1920 the midpoint is 960; a station drawn at y 700 gives
            // yAtTop true and the two route buttons are put first, while one at y 1200 gets them
            // last.
            final boolean yAtTop = y < scrH / 2;
            // All listeners are created up front, but only those whose items pass the checks
            // further down are reachable from the menu.
            DialogInterface.OnClickListener poiLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                showPOIFirstCtxMenu(ctx);
                            }
                        }, 150);
                    }
                }
            };
            // Reads the clicked station from App at click time rather than the clcStat captured
            // when the menu was built, then shows the start marker and rebuilds the route.
            DialogInterface.OnClickListener fromLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    app.setFromStation(app.getClickedStation());
                    ctx.enableRouteStartPoint();
                    ctx.buildRouteIfNeeded(false);
                }
            };
            // Mirror of fromLis for the finish end: stores the clicked station as destination,
            // shows the finish marker and rebuilds the route.
            DialogInterface.OnClickListener toLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    app.setToStation(app.getClickedStation());
                    ctx.enableRouteFinishPoint();
                    ctx.buildRouteIfNeeded(false);
                }
            };
            DialogInterface.OnClickListener favLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                ctx.showIfNeededFavStationDialog(true);
                            }
                        }, 150);
                    }
                }
            };
            // Passes the station captured when this menu was built, not whatever App holds as
            // clicked station once the delay has elapsed.
            DialogInterface.OnClickListener imHereLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                ctx.showGsmStationSaveDlg(clcStat);
                            }
                        }, 150);
                    }
                }
            };
            // Looks the warning up again when the runnable runs; if the screen is no longer in the
            // foreground, or the map no longer holds a text for this station, nothing is shown.
            final DialogInterface.OnClickListener badLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                if (!ctx.isForeground()) {
                                    return;
                                }
                                Map<StationType, String> bads = app.getBadStations();
                                if (bads == null || bads.isEmpty() || bads.get(clcStat) == null) {
                                    return;
                                }
                                String desc = bads.get(clcStat);
                                // Example: a stored text "Line=Part closed" becomes "[Line] Part
                                // closed"; a text without "=" only gets the opening bracket in
                                // front.
                                String msg = "[" + desc.replaceFirst("=", "] ");
                                UICommons.showErrToast(ctx, msg, Gravity.TOP | Gravity.LEFT, 5, 5);
                            }
                        }, 150);
                    }
                }
            };
            // The progress dialog is shown before the loader is handed to a new
            // BackgroundTaskExecutor; the loader gets the screen and the station id.
            final DialogInterface.OnClickListener timeTablesLaLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                if (!ctx.isForeground()) {
                                    return;
                                }
                                ctx.showProgressDlg(R.string.please_wait);
                                LaTimetablesLoader ltl = new LaTimetablesLoader(ctx, clcStat.getId().getId());
                                new BackgroundTaskExecutor().execute(ltl);
                            }
                        }, 150);
                    }
                }
            };
            // Opens the NYCNextTrain screen with the station name, the name of the line
            // findLineOfStation finds for it in the current city, and the isSeoul flag, then
            // finishes the map screen.
            final DialogInterface.OnClickListener nextTrainNYLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                if (!ctx.isForeground()) {
                                    return;
                                }
                                Intent myIntent = new Intent(ctx, NYCNextTrain.class);
                                myIntent.putExtra("name", clcStat.getName().getName());
                                myIntent.putExtra("line",
                                        SubwaySearch.findLineOfStation(clcStat, app.getCurCity()).getName().getName());
                                myIntent.putExtra("isSeoul", LocaleCpb.isSeoul(app));
                                UICommons.startActivity(ctx, myIntent);
                                ctx.finish();
                            }
                        }, 150);
                    }
                }
            };
            // Same progress-then-load sequence as the timetable listener above, but the loader
            // receives the App object, the screen and the whole station.
            final DialogInterface.OnClickListener timeTablesDcLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                if (!ctx.isForeground()) {
                                    return;
                                }
                                ctx.showProgressDlg(R.string.please_wait);
                                DcSchedulesLoader dcdl = new DcSchedulesLoader(app, ctx, clcStat);
                                new BackgroundTaskExecutor().execute(dcdl);
                            }
                        }, 150);
                    }
                }
            };

            // London variant of the same pattern; it is only reachable when station2LineCode found
            // a line code for the station (see the checks further down).
            final DialogInterface.OnClickListener timeTablesLondonLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                if (!ctx.isForeground()) {
                                    return;
                                }
                                ctx.showProgressDlg(R.string.please_wait);
                                LondonSchedulesLoader lsl = new LondonSchedulesLoader(ctx, clcStat);
                                new BackgroundTaskExecutor().execute(lsl);
                            }
                        }, 150);
                    }
                }
            };

            // Delegates to showMetroStationScheme, which starts an external app or offers to
            // install it; skipped if the screen left the foreground during the delay.
            final DialogInterface.OnClickListener mosMetroStationSchemeLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (ctx.metroMapView != null) {
                        ctx.metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                if (!ctx.isForeground()) {
                                    return;
                                }
                                showMetroStationScheme(clcStat, ctx);
                            }
                        }, 150);
                    }
                }
            };
            // Runs immediately rather than through postDelayed because no further dialog of this
            // class follows; the station's schedules URL is opened with ACTION_VIEW. The item is
            // added only when that URL is non-null.
            final DialogInterface.OnClickListener schedulesLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clcStat.getSchedulesUrl()));
                    UICommons.startActivity(ctx, browserIntent);
                }
            };

            // создание пунктов меню
            IconContextMenuItem routeFromHere = new IconContextMenuItem(1L, res.getString(R.string.station_menu_route_from),
                    res.getDrawable(app.isDracula() ? R.drawable.start_dr : R.drawable.start), fromLis, null);
            // The two route buttons are flagged as big buttons, with routeFromHere marked as the
            // first of the pair; IconContextMenu reads these flags.
            routeFromHere.bigButton = true;
            routeFromHere.firstBigButton = true;
            IconContextMenuItem routeToHere = new IconContextMenuItem(2L, res.getString(R.string.station_menu_route_to),
                    res.getDrawable(app.isDracula() ? R.drawable.finish_dr : R.drawable.finish), toLis, null);
            routeToHere.bigButton = true;
            routeToHere.firstBigButton = false;
            IconContextMenuItem favStation = new IconContextMenuItem(3L, res.getString(R.string.station_menu_do_favorite),
                    res.getDrawable(R.drawable.ic_favorite_white), favLis, null);
            IconContextMenuItem poi = new IconContextMenuItem(5L, res.getString(R.string.st_menu_poi),
                    res.getDrawable(R.drawable.ic_business_white), poiLis, null);
            IconContextMenuItem imHere = new IconContextMenuItem(6L, res.getString(R.string.ctx_menu_im_here),
                    res.getDrawable(R.drawable.ic_room_white), imHereLis, null);
            IconContextMenuItem badSt = new IconContextMenuItem(7L, res.getString(R.string.london_show_warnings),
                    res.getDrawable(R.drawable.ic_warning_white), badLis, null);
            IconContextMenuItem timeTablesLa = new IconContextMenuItem(8L, res.getString(R.string.la_timetables),
                    res.getDrawable(R.drawable.ic_access_time_white), timeTablesLaLis, null);
            IconContextMenuItem timeTablesDc = new IconContextMenuItem(9L, res.getString(R.string.next_train),
                    res.getDrawable(R.drawable.ic_access_time_white), timeTablesDcLis, null);
            IconContextMenuItem mosMetroStationScheme = new IconContextMenuItem(10L, res.getString(R.string.station_scheme),
                    res.getDrawable(R.drawable.ic_games_white), mosMetroStationSchemeLis, null);
            IconContextMenuItem nextTrainNY = new IconContextMenuItem(11L, res.getString(R.string.next_train),
                    res.getDrawable(R.drawable.ic_access_time_white), nextTrainNYLis, null);
            // Uses the same label as the timetables item above but opens the station's own
            // schedules URL; the conditions below add at most one of the two for a station, since
            // one needs the URL null and the other non-null.
            IconContextMenuItem scheduled = new IconContextMenuItem(13L, res.getString(R.string.la_timetables),
                    res.getDrawable(R.drawable.ic_access_time_white), schedulesLis, null);
            IconContextMenuItem timeTablesLondon = new IconContextMenuItem(14L, res.getString(R.string.next_train),
                    res.getDrawable(R.drawable.ic_access_time_white), timeTablesLondonLis, null);

            // Item order: route buttons first when the station is in the upper half of the screen,
            // then favourite, then the premium extras in a fixed order, then the route buttons at
            // the end when the station is in the lower half.
            List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
            if (yAtTop) {
                iconicItems.add(routeFromHere);
                iconicItems.add(routeToHere);
            }
            iconicItems.add(favStation);
            if (premium) {
                iconicItems.add(poi);
            }
            // The station-scheme item is offered only when isMapOfMoscow is true.
            if (premium && LocaleCpb.isMapOfMoscow(app)) {
                iconicItems.add(mosMetroStationScheme);
            }
            if (premium) {
                iconicItems.add(imHere);
            }
            // The timetables loader is offered only for stations without their own schedules URL;
            // stations that have one get the scheduled item instead.
            if (premium && LocaleCpb.isLosAngeles(app) && clcStat.getSchedulesUrl() == null) {
                iconicItems.add(timeTablesLa);
            }
            if (premium && LocaleCpb.isWashington(app)) {
                iconicItems.add(timeTablesDc);
            }
            if (premium && LocaleCpb.isLondon(app)) {
                // A station for which station2LineCode returns null gets no London next-train
                // item.
                String lineCode = LondonTubeInfoLoader.station2LineCode(clcStat);
                if (lineCode != null) {
                    iconicItems.add(timeTablesLondon);
                } // metro of London
            }

            // The warning item needs both a city with bad-station info and an entry for this exact
            // station in the map.
            if (premium && LocaleCpb.hasStationsBadInfo(app)) {
                Map<StationType, String> bads = app.getBadStations();
                if (bads != null && bads.containsKey(clcStat)) {
                    iconicItems.add(badSt);
                }
            }
            // && binds tighter than ||, so this reads (premium && isNewYork) || (premium &&
            // isSeoul); both cities share the same NYCNextTrain item.
            if (premium && LocaleCpb.isNewYork(app) || premium && LocaleCpb.isSeoul(app)) {
                iconicItems.add(nextTrainNY);
            }
            if (premium && clcStat.getSchedulesUrl() != null) {
                iconicItems.add(scheduled);
            }
            if (!yAtTop) {
                iconicItems.add(routeFromHere);
                iconicItems.add(routeToHere);
            }

            // The header shows the station name and its marker icon, and the dialog is anchored at
            // the station's screen position computed above.
            ctx.alert = IconContextMenu.createMenu(ctx, clcStat.getName().getName(), iconicItems,
                    Painter.getIconFromStr(clcStat.getIcon(), ctx), ctx.metroMapView, x, y);
            if (ctx.alert != null) {
                app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
                ctx.alert.show();
            }
        }
    }


    /**
     * Shows the first-level point-of-interest menu with seven categories, titled from the
     * CATEGOTIES arrays for Russian, Spanish, French or German and from the English array for any
     * other language. Six items open the second-level list for their category index; the seventh
     * opens the edit dialog for a new city object near the clicked station. The dialog is not
     * anchored to a map position and is shown without a null check.
     */
    public void showPOIFirstCtxMenu(final MainScreen ctx) {
        final Resources res = ctx.getResources();
        final DialogInterface.OnClickListener myLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            // The clicked station can be cleared during the 150 ms delay; then the
                            // edit dialog is not opened.
                            if (app.getClickedStation() == null) {
                                return;
                            }
                            UICommons.showEditCityObj(ctx, null, ctx.getString(R.string.near_poi_hint),
                                    app.getClickedStation());
                        }
                    }, 150);
                }
            }
        };
        DialogInterface.OnClickListener otherLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            // The numbers passed here are category indexes into the CATEGOTIES and
                            // POIS arrays: sport 0, intert 1, food 2, shops 3, tourist 4, other 5.
                            // They must stay in step with those arrays and with the icon choice in
                            // showSecondLevelPOICtxMenu.
                            showSecondLevelPOICtxMenu(ctx, 5);
                        }
                    }, 150);
                }
            }
        };
        DialogInterface.OnClickListener sportLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            showSecondLevelPOICtxMenu(ctx, 0);
                        }
                    }, 150);
                }
            }
        };
        DialogInterface.OnClickListener intertLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            showSecondLevelPOICtxMenu(ctx, 1);
                        }
                    }, 150);
                }
            }
        };
        DialogInterface.OnClickListener foodLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            showSecondLevelPOICtxMenu(ctx, 2);
                        }
                    }, 150);
                }
            }
        };
        DialogInterface.OnClickListener shopsLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            showSecondLevelPOICtxMenu(ctx, 3);
                        }
                    }, 150);
                }
            }
        };
        DialogInterface.OnClickListener touristLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            showSecondLevelPOICtxMenu(ctx, 4);
                        }
                    }, 150);
                }
            }
        };

        String sportTitle;
        String intertTitle;
        String foodTitle;
        String shopTitle;
        String touristTitle;
        String otherTitle;
        String myTitle;

        // Only the language code of the configured locale is used, compared without case; a
        // Russian locale with any country picks the same titles, and every unlisted language falls
        // back to the English arrays.
        String lang = res.getConfiguration().locale.getLanguage();
        if ("ru".equalsIgnoreCase(lang)) {
            // Index 6 of each title array is the personal entry, so every CATEGOTIES array must
            // hold at least seven titles.
            sportTitle = PoiPlacesRedirector.CATEGOTIES[0];
            intertTitle = PoiPlacesRedirector.CATEGOTIES[1];
            foodTitle = PoiPlacesRedirector.CATEGOTIES[2];
            shopTitle = PoiPlacesRedirector.CATEGOTIES[3];
            touristTitle = PoiPlacesRedirector.CATEGOTIES[4];
            otherTitle = PoiPlacesRedirector.CATEGOTIES[5];
            myTitle = PoiPlacesRedirector.CATEGOTIES[6];
        } else if ("es".equalsIgnoreCase(lang)) {
            sportTitle = PoiPlacesRedirector.CATEGOTIES_ES[0];
            intertTitle = PoiPlacesRedirector.CATEGOTIES_ES[1];
            foodTitle = PoiPlacesRedirector.CATEGOTIES_ES[2];
            shopTitle = PoiPlacesRedirector.CATEGOTIES_ES[3];
            touristTitle = PoiPlacesRedirector.CATEGOTIES_ES[4];
            otherTitle = PoiPlacesRedirector.CATEGOTIES_ES[5];
            myTitle = PoiPlacesRedirector.CATEGOTIES_ES[6];
        } else if ("fr".equalsIgnoreCase(lang)) {
            sportTitle = PoiPlacesRedirector.CATEGOTIES_FR[0];
            intertTitle = PoiPlacesRedirector.CATEGOTIES_FR[1];
            foodTitle = PoiPlacesRedirector.CATEGOTIES_FR[2];
            shopTitle = PoiPlacesRedirector.CATEGOTIES_FR[3];
            touristTitle = PoiPlacesRedirector.CATEGOTIES_FR[4];
            otherTitle = PoiPlacesRedirector.CATEGOTIES_FR[5];
            myTitle = PoiPlacesRedirector.CATEGOTIES_FR[6];
        } else if ("de".equalsIgnoreCase(lang)) {
            sportTitle = PoiPlacesRedirector.CATEGOTIES_DE[0];
            intertTitle = PoiPlacesRedirector.CATEGOTIES_DE[1];
            foodTitle = PoiPlacesRedirector.CATEGOTIES_DE[2];
            shopTitle = PoiPlacesRedirector.CATEGOTIES_DE[3];
            touristTitle = PoiPlacesRedirector.CATEGOTIES_DE[4];
            otherTitle = PoiPlacesRedirector.CATEGOTIES_DE[5];
            myTitle = PoiPlacesRedirector.CATEGOTIES_DE[6];
        } else {
            sportTitle = PoiPlacesRedirector.CATEGOTIES_EN[0];
            intertTitle = PoiPlacesRedirector.CATEGOTIES_EN[1];
            foodTitle = PoiPlacesRedirector.CATEGOTIES_EN[2];
            shopTitle = PoiPlacesRedirector.CATEGOTIES_EN[3];
            touristTitle = PoiPlacesRedirector.CATEGOTIES_EN[4];
            otherTitle = PoiPlacesRedirector.CATEGOTIES_EN[5];
            myTitle = PoiPlacesRedirector.CATEGOTIES_EN[6];
        }

        // создание пунктов меню
        IconContextMenuItem sport = new IconContextMenuItem(0L, sportTitle,
                res.getDrawable(R.drawable.ic_directions_run_white), sportLis, null);
        IconContextMenuItem intert = new IconContextMenuItem(1L, intertTitle, res.getDrawable(R.drawable.ic_mood_white),
                intertLis, null);
        IconContextMenuItem food = new IconContextMenuItem(2L, foodTitle,
                res.getDrawable(R.drawable.ic_local_cafe_white), foodLis, null);
        IconContextMenuItem shops = new IconContextMenuItem(3L, shopTitle,
                res.getDrawable(R.drawable.ic_shopping_cart_white), shopsLis, null);
        IconContextMenuItem tourists = new IconContextMenuItem(4L, touristTitle,
                res.getDrawable(R.drawable.ic_local_see_white), touristLis, null);
        IconContextMenuItem another = new IconContextMenuItem(5L, otherTitle, res.getDrawable(R.drawable.ic_room_white),
                otherLis, null);
        // The personal entry is the only one built without an icon.
        IconContextMenuItem my = new IconContextMenuItem(6L, myTitle, null, myLis, null);

        // The display order puts intert ahead of sport, unlike the ids; each id still equals the
        // category index of its item.
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(intert);
        iconicItems.add(sport);
        iconicItems.add(food);
        iconicItems.add(shops);
        iconicItems.add(tourists);
        iconicItems.add(another);
        iconicItems.add(my);

        // All position arguments are null, so this dialog is not tied to a point on the map.
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.st_menu_poi), iconicItems, null, null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }


    /**
     * Shows the places of category m (0 to 5) as a list; selecting one calls
     * PoiPlacesRedirector.redirectCustom with the category and place index. The number of entries
     * comes from POIS[m], and the other language arrays are indexed with the same n, so their row
     * m must be at least as long.
     */
    public void showSecondLevelPOICtxMenu(final MainScreen ctx, final int m) {
        final Resources res = ctx.getResources();
        final int nSize = PoiPlacesRedirector.POIS[m].length;

        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();

        String lang = res.getConfiguration().locale.getLanguage();
        for (int i = 0; i < nSize; i++) {
            // A final copy of the loop counter is needed because the anonymous listener captures
            // it; the listener's own parameter i shadows the loop variable inside onClick.
            final int n = i; // anonymous cons.
            DialogInterface.OnClickListener poiLis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A false result from redirectCustom is reported with the toast saying the
                    // maps app is missing.
                    if (!PoiPlacesRedirector.redirectCustom(m, n, ctx, null, null)) {
                        UICommons.showErrToast(ctx, res.getString(R.string.poi_google_maps_absent), Gravity.TOP | Gravity.LEFT, 5, 5);
                    }
                }
            };

            // Same language chain as in the first-level menu: ru, es, fr and de have their own
            // arrays and every other language uses POIS_EN.
            String s = "ru".equalsIgnoreCase(lang) ? PoiPlacesRedirector.POIS[m][n]
                    : "es".equalsIgnoreCase(lang) ? PoiPlacesRedirector.POIS_ES[m][n]
                    : "fr".equalsIgnoreCase(lang) ? PoiPlacesRedirector.POIS_FR[m][n]
                    : "de".equalsIgnoreCase(lang) ? PoiPlacesRedirector.POIS_DE[m][n]
                    : PoiPlacesRedirector.POIS_EN[m][n];
            // The id equals the place index n, which is also the item's position in the list.
            IconContextMenuItem menuItem = new IconContextMenuItem((long) n, s, null, poiLis, null);
            iconicItems.add(menuItem);
        }

        String title = "ru".equalsIgnoreCase(lang) ? PoiPlacesRedirector.CATEGOTIES[m]
                : "es".equalsIgnoreCase(lang) ? PoiPlacesRedirector.CATEGOTIES_ES[m]
                : "fr".equalsIgnoreCase(lang) ? PoiPlacesRedirector.CATEGOTIES_FR[m]
                : "de".equalsIgnoreCase(lang) ? PoiPlacesRedirector.CATEGOTIES_DE[m]
                : PoiPlacesRedirector.CATEGOTIES_EN[m];
        // The header icon repeats the icon of the first-level category item: 0 sport, 1 intert, 2
        // food, 3 shops, 4 tourist, and any other m, including 5, gets the room icon.
        ctx.alert = IconContextMenu.createMenu(ctx, title, iconicItems,
                res.getDrawable(m == 0 ? R.drawable.ic_directions_run_white
                        : m == 1 ? R.drawable.ic_mood_white : m == 2 ? R.drawable.ic_local_cafe_white
                        : m == 3 ? R.drawable.ic_shopping_cart_white
                        : m == 4 ? R.drawable.ic_local_see_white : R.drawable.ic_room_white), null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }


    /**
     * Offers two ways to share the selected route: text only, or text with an attached route
     * picture. Both listeners check app.getSelectedRoute() again at click time and show an error
     * toast when no route is selected.
     */
    public void showSendRouteCtxMenu(final MainScreen ctx) {
        final Resources res = ctx.getResources();
        final DialogInterface.OnClickListener txtLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Way selRoute = app.getSelectedRoute();
                if (selRoute == null) {
                    UICommons.showErrToast(ctx, res.getString(R.string.route_info_route_not_selected_msg), Gravity.TOP | Gravity.LEFT, 5,
                            5);
                    return;
                }
                // buildSms turns the route into the message text, and it is sent with ACTION_SEND
                // as text/plain through a chooser so the user picks the app.
                String sms = selRoute.buildSms(res);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.send_route_email_subj));
                intent.putExtra(Intent.EXTRA_TEXT, sms);
                UICommons.startActivity(ctx,
                        Intent.createChooser(intent, res.getString(R.string.send_route_email_send_with)));
            }
        };
        final DialogInterface.OnClickListener picLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The warning toast appears at once, and the actual send runs 300 ms later, after
                // a foreground check, on the map view's queue.
                UICommons.showWarnToast(ctx, res.getString(R.string.local_trains_saving_to_cache), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                        50);
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            if (!ctx.isForeground()) {
                                return;
                            }

                            Way selRoute = app.getSelectedRoute();
                            if (selRoute == null) {
                                UICommons.showErrToast(ctx, res.getString(R.string.route_info_route_not_selected_msg),
                                        Gravity.TOP | Gravity.LEFT, 5, 5);
                                return;
                            }
                            String sms = selRoute.buildSms(res);

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.send_route_email_subj));
                            // Unlike the text-only option, this message gets the sent_with line
                            // appended after a blank line.
                            intent.putExtra(Intent.EXTRA_TEXT, sms + "\n\n" + ctx.getString(R.string.sent_with));

                            // The picture is attached only when hasGeneratedRouteBitmap reports it
                            // is available; otherwise the same message goes out with no
                            // attachment.
                            if (UICommons.hasGeneratedRouteBitmap(app, ctx)) {
                                // The attachment is a fixed file, lastSentRoute.png in a .metro24
                                // folder at the external storage root, passed as a file URI; this
                                // method only refers to that file and does not write it.
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.metro24";
                                File imageFile = new File(path, "lastSentRoute.png");
                                Uri imageUri = Uri.fromFile(imageFile);
                                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            }
                            UICommons.startActivity(ctx,
                                    Intent.createChooser(intent, res.getString(R.string.send_route_email_send_with)));
                        }
                    }, 300);
                }
            }
        };
        // создание пунктов меню
        IconContextMenuItem sendText = new IconContextMenuItem(1L, res.getString(R.string.txtRouteSend),
                res.getDrawable(R.drawable.ic_insert_comment_white), txtLis, null);
        IconContextMenuItem sendPicture = new IconContextMenuItem(2L, res.getString(R.string.picRouteSend),
                res.getDrawable(R.drawable.ic_email_white), picLis, null);

        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(sendText);
        iconicItems.add(sendPicture);

        // Not anchored to the map; the dialog is shown without a null check.
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.routeSendTtl), iconicItems, null, null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    } // sendRoute


    /**
     * Lists the recent routes stored in the S24 database; choosing one restores its start and end
     * stations and builds the route. A null or empty list shows an info toast instead of a dialog.
     */
    public void showMapMainCtxMenu(final MainScreen ctx) {
        final List<FavRoute> lastRoutes = app.getS24Database().getLastRoutesList();
        final Resources res = ctx.getResources();
        // если кэш пуст - выводим дружеское предупр.
        if (lastRoutes == null || lastRoutes.isEmpty()) {
            UICommons.showInfoToast(ctx, res.getString(R.string.msg_no_last_routes), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
            return;
        }
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        // The counter starts at -1 and is incremented before use, so ids run 0, 1, 2 and match
        // list positions. The listener uses i as an index into lastRoutes; for example the third
        // entry has id 2 and maps to lastRoutes.get(2).
        Long lc = -1L;
        for (FavRoute lastRoute : lastRoutes) {
            ++lc;
            DialogInterface.OnClickListener clis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    app.setAlertedDialog(AlertedDialog.NONE);
                    FavRoute clickedLastRoute = lastRoutes.get(i);
                    // Both ends are resolved by id against the current station list; each is
                    // written to App before its marker is enabled, and the route is built only
                    // after both are set.
                    StationType fromSta = SubwaySearch.findStationById(clickedLastRoute.getStationAId(), app.getStations());
                    StationType toSta = SubwaySearch.findStationById(clickedLastRoute.getStationBId(), app.getStations());
                    app.setFromStation(fromSta);
                    ctx.enableRouteStartPoint();
                    app.setToStation(toSta);
                    ctx.enableRouteFinishPoint();
                    ctx.buildRouteIfNeeded(false);
                }
            };
            Drawable drw = res.getDrawable(R.drawable.ic_swap_horiz_white);
            // Every entry uses the same swap icon and the route's stored favourite name as its
            // label; 14F is passed as the last argument where the other menus pass null.
            IconContextMenuItem item = new IconContextMenuItem(lc, lastRoute.getFavName(), drw, clis, 14F);
            iconicItems.add(item);
        }
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.last_routes_title), iconicItems, null, null, null,
                null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }


    /**
     * Shows the menu for the search result marker at x,y; nothing happens without a search station
     * or a map view. A plain station search goes straight to the station menu. An address search
     * (premium with a non-blank metroAddress) gets its own menu: clear the search, search again,
     * add the station to favourites, open the station menu, or build a walking route.
     */
    public void showFoundStationCtxMenu(final MainScreen ctx, final boolean forceMenu, final int x, final int y, boolean premium) {
        if (app.getSearchStation() == null || ctx.metroMapView == null) {
            return;
        }
        // Example: premium true with metroAddress "  " trims to empty, so poiSearch is false and
        // the plain station menu is used.
        final boolean poiSearch = premium && (ctx.metroAddress != null && ctx.metroAddress.trim().length() > 0);
        if (!poiSearch) {
            // The search station becomes the clicked station first because showStationCtxMenu
            // reads it from App; the search animation is turned off right after the menu is
            // opened.
            app.setClickedStation(app.getSearchStation());
            showStationCtxMenu(ctx, forceMenu, premium);
            ctx.disableSearchAnimation();
            return;
        }
        final Resources res = ctx.getResources();
        DialogInterface.OnClickListener clearSearchLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                ctx.disableSearchAnimation();
            }
        };
        DialogInterface.OnClickListener newSearchLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                ctx.startStationSearch(false);
            }
        };
        DialogInterface.OnClickListener gMapsPoiLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (poiSearch) {
                    // The walk route starts at the search station's GPS point written as "lat,lon"
                    // and ends at the searched address followed by ", " and the city name.
                    UICommons.buildWalkRoute(
                            app.getSearchStation().getGps().getLatitude().getLatitude().toString() + ","
                                    + app.getSearchStation().getGps().getLongitude().getLongitude().toString(),
                            ctx.metroAddress + ", " + app.getCity().getName().getName(), ctx, true);
                }
            }
        };
        DialogInterface.OnClickListener stationMenuLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    // The clicked station is set before posting, so the delayed station menu,
                    // which reads it from App, shows the search result.
                    app.setClickedStation(app.getSearchStation());
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            showStationCtxMenu(ctx, forceMenu, premium);
                        }
                    }, 150);
                }
            }
        };
        DialogInterface.OnClickListener stationFavLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    // Same as above for the favourites dialog, which also works on the clicked
                    // station.
                    app.setClickedStation(app.getSearchStation());
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            ctx.showIfNeededFavStationDialog(true);
                        }
                    }, 150);
                }
            }
        };
        // создание пунктов меню
        IconContextMenuItem clearSearch = new IconContextMenuItem(1L, res.getString(R.string.animated_search_clear),
                res.getDrawable(R.drawable.ic_close_white), clearSearchLis, null);
        IconContextMenuItem newSearch = new IconContextMenuItem(2L, res.getString(R.string.animated_search_new),
                res.getDrawable(R.drawable.ic_search_white), newSearchLis, null);
        IconContextMenuItem stationMenu = new IconContextMenuItem(3L, res.getString(R.string.animated_search_station_menu),
                res.getDrawable(R.drawable.ic_directions_subway_white), stationMenuLis, null);
        IconContextMenuItem stationFav = new IconContextMenuItem(4L, res.getString(R.string.station_menu_do_favorite),
                res.getDrawable(R.drawable.ic_favorite_white), stationFavLis, null);
        // This label is a literal string, not a resource, so it is not translated.
        IconContextMenuItem gMapsPoi = new IconContextMenuItem(5L, "Google Maps..", res.getDrawable(R.drawable.ic_map_white),
                gMapsPoiLis, null);

        // Display order is clear, new search, favourite, station menu, then the walk route item
        // only in the address-search case.
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(clearSearch);
        iconicItems.add(newSearch);
        iconicItems.add(stationFav);
        iconicItems.add(stationMenu);
        if (poiSearch) {
            iconicItems.add(gMapsPoi); // ONLY for POI
        }

        ctx.alert = IconContextMenu.createMenu(ctx,
                res.getString(R.string.animated_search_title) + ": " + app.getSearchStation().getName().getName(), iconicItems,
                res.getDrawable(R.drawable.ic_search_white), ctx.metroMapView, x, y);
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }


    /**
     * Shows the menu for the current-position marker at x,y, only while route tracing is on. It
     * offers to clear the position animation or to treat the tracked point as a tap, which shows
     * the objects near it.
     */
    public void showCurPosCtxMenu(final MainScreen ctx, final int x, final int y) {
        if (!app.isTraceRoute()) {
            return;
        }
        final Resources res = ctx.getResources();
        DialogInterface.OnClickListener clearCurPosLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                ctx.disableCurPosAnimation();
            }
        };
        DialogInterface.OnClickListener nearObjsLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // A null point means no tracked position is on the map, and the item does nothing;
                // otherwise its map coordinates go to processSingleClick with true.
                MapPositionType navyXy = ctx.getNavyPointXy(app);
                if (navyXy != null) {
                    // Navy MAP object is showing cur point
                    ctx.processSingleClick(navyXy.getX().longValue(), navyXy.getY().longValue(), true);
                }
            }
        };
        IconContextMenuItem clearCurPos = new IconContextMenuItem(1L, res.getString(R.string.ani_cur_pos_clear),
                res.getDrawable(R.drawable.ic_close_white), clearCurPosLis, null);
        IconContextMenuItem nearObjs = new IconContextMenuItem(2L, res.getString(R.string.navy_point_another_obj_nearby),
                res.getDrawable(R.drawable.ic_layers_white), nearObjsLis, null);
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(clearCurPos);
        iconicItems.add(nearObjs);
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.trace_route_dlg_title), iconicItems, null,
                ctx.metroMapView, x, y);
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    } // showCurPosCtxMenu


    /**
     * Shows the menu for a start or finish marker at x,y; the clicked station must be set,
     * otherwise nothing is shown. It offers swapping or clearing the route, route info, saving as
     * favourite, the station menu and, for premium, the position scan dialog.
     */
    public void showRoutePointCtxMenu(final MainScreen ctx, final int x, final int y, boolean premium) {
        if (app.getClickedStation() == null) {
            return;
        }
        final Resources res = ctx.getResources();
        final DialogInterface.OnClickListener onMapMyPosLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                ctx.showTraceRouteDlg();
            }
        };
        final DialogInterface.OnClickListener clearRouteLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clearing drops all computed routes and the selection and both ends in App, hides
                // both markers and the drawn route, re-enables the navigation buttons, ends their
                // progress state and refreshes the title.
                app.setRoutes(null);
                app.setSelectedRoute(null);
                app.setFromStation(null);
                app.setToStation(null);
                ctx.hideRouteStartPoint();
                ctx.hideRouteFinishPoint();
                ctx.hideRoute();
                ctx.zoomButtonsHide.enableNavyRouteButtons();
                ctx.zoomButtonsHide.setInProgress(false);
                ctx.showInTitle();
            }
        };
        final DialogInterface.OnClickListener backRouteLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both ends are read before they are overwritten, then both are cleared and the
                // swapped values written. Example: start A, finish B becomes start B, finish A;
                // with only A as start it becomes finish A with no start, so only the finish
                // marker is shown again before the route rebuild.
                StationType fromSt = app.getFromStation();
                StationType toSt = app.getToStation();
                app.setFromStation(null);
                app.setToStation(null);
                app.setFromStation(toSt);
                app.setToStation(fromSt);
                ctx.hideRouteStartPoint();
                ctx.hideRouteFinishPoint();
                if (app.getFromStation() != null) {
                    ctx.enableRouteStartPoint();
                }
                if (app.getToStation() != null) {
                    ctx.enableRouteFinishPoint();
                }
                ctx.buildRouteIfNeeded(false);
            }
        };
        final DialogInterface.OnClickListener routeInfoLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            ctx.showIfNeededRouteInfoDialog(true);
                        }
                    }, 150);
                }
            }
        };
        final DialogInterface.OnClickListener favRouteLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            ctx.showIfNeededFavRouteDialog(true);
                        }
                    }, 150);
                }
            }
        };
        // Passes forceMenu true so the fast-select preference cannot turn the tap into a route
        // change instead of the menu.
        DialogInterface.OnClickListener stationMenuLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ctx.metroMapView != null) {
                    ctx.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            showStationCtxMenu(ctx, true, premium);
                        }
                    }, 150);
                }
            }
        };
        IconContextMenuItem clearRoute = new IconContextMenuItem(2L, res.getString(R.string.route_point_clear_route),
                res.getDrawable(R.drawable.ic_close_white), clearRouteLis, null);
        IconContextMenuItem backRoute = new IconContextMenuItem(3L, res.getString(R.string.route_point_back_route),
                res.getDrawable(R.drawable.ic_swap_calls_white), backRouteLis, null);
        IconContextMenuItem routeInfo = new IconContextMenuItem(4L, res.getString(R.string.route_point_info),
                res.getDrawable(R.drawable.ic_swap_horiz_white), routeInfoLis, null);
        IconContextMenuItem favRoute = new IconContextMenuItem(5L, res.getString(R.string.route_point_fav_route),
                res.getDrawable(R.drawable.ic_favorite_white), favRouteLis, null);
        IconContextMenuItem onMapMyPos = new IconContextMenuItem(6L, res.getString(R.string.scan_my_position),
                res.getDrawable(R.drawable.ic_access_time_white), onMapMyPosLis, null);
        IconContextMenuItem stationMenu = new IconContextMenuItem(8L, res.getString(R.string.animated_search_station_menu),
                res.getDrawable(R.drawable.ic_directions_subway_white), stationMenuLis, null);

        // Display order: swap, info, the premium position scan, clear, station menu, favourite.
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(backRoute);
        iconicItems.add(routeInfo);
        if (premium) {
            iconicItems.add(onMapMyPos);
        }
        iconicItems.add(clearRoute);
        iconicItems.add(stationMenu);
        iconicItems.add(favRoute);
        // The header icon is the "from here" icon only when the clicked station equals the start;
        // every other case, including a station that is neither end, uses the "to here" icon, each
        // with a dracula variant.
        int iconRes = app.getClickedStation().equals(app.getFromStation()) ? app.isDracula() ? R.drawable.ic_list_route_from_here_dr
                : R.drawable.ic_list_route_from_here : app.isDracula() ? R.drawable.ic_list_route_to_here_dr
                : R.drawable.ic_list_route_to_here;
        ctx.alert = IconContextMenu.createMenu(ctx, app.getClickedStation().getName().getName(), iconicItems,
                res.getDrawable(iconRes), ctx.metroMapView, x, y);
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }

    }


    /**
     * Shows the actions for the selected entry on the favourites screen: show on map, edit, create
     * a shortcut, delete. Each action is posted on the screen's tabHost; show on map waits 450 ms,
     * the others 150 ms.
     */
    public void showFavItemCtxMenu(final FavouritesScreen ctx) {
        final Resources res = ctx.getResources();

        DialogInterface.OnClickListener createShortcutLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // !! Creating shortcut goes here..
                ctx.tabHost.postDelayed(new Runnable() {
                    public void run() {
                        ctx.createShortcut();
                    }
                }, 150);
            }
        };

        DialogInterface.OnClickListener showOnMapLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                ctx.tabHost.postDelayed(new Runnable() {
                    public void run() {
                        ctx.showOnMap();
                    }
                }, 450);
            }
        };
        DialogInterface.OnClickListener deleteLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                ctx.tabHost.postDelayed(new Runnable() {
                    public void run() {
                        ctx.showIfNeededDelFavDlg(true);
                    }
                }, 150);
            }
        };
        DialogInterface.OnClickListener editLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                ctx.tabHost.postDelayed(new Runnable() {
                    public void run() {
                        ctx.edit();
                    }
                }, 150);
            }
        };

        IconContextMenuItem showOnMap = new IconContextMenuItem(1L, res.getString(R.string.fav_scr_menu_show_on_map),
                res.getDrawable(R.drawable.ic_search_white), showOnMapLis, null);
        IconContextMenuItem edit = new IconContextMenuItem(2L, res.getString(R.string.fav_menu_edit_route),
                res.getDrawable(R.drawable.ic_mode_edit_white), editLis, null);
        IconContextMenuItem delete = new IconContextMenuItem(3L, res.getString(R.string.fav_scr_menu_del),
                res.getDrawable(R.drawable.ic_close_white), deleteLis, null);
        IconContextMenuItem createShortcut = new IconContextMenuItem(4L, res.getString(R.string.fav_menu_cr_shortcut),
                res.getDrawable(R.drawable.ic_beenhere_white), createShortcutLis, null);

        // Display order differs from the ids: create shortcut (id 4) comes before delete (id 3).
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(showOnMap);
        iconicItems.add(edit);
        iconicItems.add(createShortcut);
        iconicItems.add(delete);

        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.selected_item), iconicItems, null, null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }


    /**
     * Shows the menu for map object mo at its map position: one item per property, each opening
     * its URL, then a walk route from the current start station and a map search for the object.
     */
    public void showMoCtxMenu(final MainScreen ctx, final MapObjects mo) {
        // Property items get ids counting up from 1 in property order.
        Long l = 1L;
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        for (StationType st : mo.getProperties()) {
            final String name = st.getName().getName();
            final String icon = st.getIcon();
            final String url = st.getFavName(); // simple url stored in favName
            DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // If either the object or the property has the "elektrichka" icon, the URL
                    // opens in the LocalTrains screen with the object's name and the map screen
                    // finishes; any other URL opens with ACTION_VIEW.
                    if ("elektrichka".equals(mo.getIcon()) || "elektrichka".equals(icon)) {
                        Intent myIntent = new Intent(ctx, LocalTrains.class);
                        myIntent.putExtra("url", url);
                        myIntent.putExtra("name", mo.getName());
                        UICommons.startActivity(ctx, myIntent);
                        ctx.finish();
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        UICommons.startActivity(ctx, browserIntent);
                    }
                }
            };
            // создание пунктов меню
            IconContextMenuItem item = new IconContextMenuItem(l, name, Painter.getIconFromStr(icon, ctx), lis, null);
            iconicItems.add(item);
            ++l;
        }
        // walk route
        DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // A walk route needs a start station; without one an error toast is shown and
                // nothing else happens.
                if (app.getFromStation() == null) {
                    UICommons.showErrToast(ctx, ctx.getResources().getString(R.string.get_mo_route_no_start_point),
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
                    return;
                }
                // The prefix is added only for objects with the "elektrichka" icon; a stored geo
                // code replaces the name-based destination entirely.
                String prefix = "elektrichka".equals(mo.getIcon()) ? "Платформа " : "";
                String from = app.getFromStation().getGps().getLatitude().getLatitude().toString() + ","
                        + app.getFromStation().getGps().getLongitude().getLongitude().toString();
                UICommons.buildWalkRoute(from,
                        mo.getGeoCode() == null ? prefix + mo.getName() + ", " + app.getCity().getName().getName() : mo.getGeoCode(),
                        ctx, false);
            }
        };
        // Fixed ids keep the two trailing actions apart from the property ids that count up from
        // 1.
        IconContextMenuItem item = new IconContextMenuItem(485028L, ctx.getString(R.string.get_mo_route_to),
                ctx.getResources().getDrawable(R.drawable.ic_room_white), lis, null);
        iconicItems.add(item);
        // open map and search
        DialogInterface.OnClickListener mapSearchLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String prefix = "elektrichka".equals(mo.getIcon()) ? "Платформа " : "";
                // Example: with no geo code, a non-"elektrichka" object named X in city Y gives
                // "geo:0,0?z=23&q=X, Y", so the map searches by text rather than by coordinates.
                String to = "geo:0,0?z=23&q="
                        + (mo.getGeoCode() == null ? prefix + mo.getName() + ", " + app.getCity().getName().getName() : mo.getGeoCode());
                Intent googleMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(to));
                // The intent names an explicit package and class; when that activity is missing,
                // the ActivityNotFoundException is caught here and reported with a toast.
                googleMapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    UICommons.startActivity(ctx, googleMapIntent);
                } catch (ActivityNotFoundException e) {
                    UICommons.showErrToast(ctx, ctx.getResources().getString(R.string.poi_google_maps_absent), Gravity.TOP | Gravity.LEFT, 5, 5);
                }
            }
        };
        iconicItems.add(new IconContextMenuItem(485029L, ctx.getString(R.string.get_mo_map_search), ctx.getResources()
                .getDrawable(R.drawable.ic_map_white), mapSearchLis, null));
        // The menu is anchored at the object's own map coordinates converted to screen
        // coordinates, truncated to whole pixels.
        PointF vc = ctx.mapToScreenAbs(mo.getX().longValue(), mo.getY().longValue());
        int x = Float.valueOf(vc.x).intValue();
        int y = Float.valueOf(vc.y).intValue();
        ctx.alert = IconContextMenu.createMenu(ctx, mo.getName(), iconicItems, Painter.getIconFromStr(mo.getIcon(), ctx),
                ctx.metroMapView, x, y);
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }

    /**
     * Shows stations near an address with their distance; choosing one makes it the clicked and
     * the search station and sets moveToSearch on the screen, without opening another menu. The
     * address is the dialog title.
     */
    public void showSelectStationsCtxMenu(final MainScreen ctx, final Collection<StationType> clickedStations, String address) {
        List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        final Resources res = ctx.getResources();
        for (StationType st : clickedStations) {
            Drawable drw = Painter.getIconFromStr(st.getIcon(), ctx);
            DialogInterface.OnClickListener clis = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    app.setAlertedDialog(AlertedDialog.NONE);
                    // Item ids are station ids, and the received index is looked up as one; a null
                    // result still overwrites the clicked station but leaves the search station
                    // and the flag unchanged.
                    final StationType innerClickedStation = SubwaySearch.findStationById((long) i, app.getStations());
                    app.setClickedStation(innerClickedStation);
                    if (innerClickedStation != null) {
                        app.setSearchStation(innerClickedStation);
                        ctx.moveToSearch = true;
                    }
                }
            };

            boolean isMetres = !LocaleCpb.isMilesInsteadMetres(app);
            final String metresOrFootes = isMetres ? res.getString(R.string.txt_metres) : res.getString(R.string.funtes);

            // A null distance counts as 0; for feet the metres are divided by 0.3048 and
            // truncated. Example: 250 m shows as 250 metres, or as 820 feet because 250 / 0.3048
            // is about 820.2.
            final long distanceStd = Double.valueOf((st.getDistance() == null ? 0.0 : st.getDistance().doubleValue())
                    / (isMetres ? 1.0 : .3048)).longValue();
            // The title puts the station name on one line and the approximate distance with its
            // unit on the next.
            final String title = st.getName().getName() + "\n(~" + distanceStd + " " + metresOrFootes + ")";
            // создание пунктов меню
            IconContextMenuItem item = new IconContextMenuItem(st.getId().getId(), title, drw, clis, null);
            iconicItems.add(item);
        }
        ctx.alert = IconContextMenu.createMenu(ctx, address, iconicItems, null, null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }

    /**
     * Starts the external station-scheme app for the current city with the station id in the data
     * URI. Moscow, Piter and Minsk get their own package; any other city falls back to the KI
     * package. When no app handles the intent, a dialog offers the store page for that package.
     */
    public void showMetroStationScheme(StationType st, final MainScreen ctx) {
        String pkgName;
        if (LocaleCpb.isMapOfMoscow(app)) {
            pkgName = MOS_METRO_STATIONS_PACKAGE;
        } else if (LocaleCpb.isPiter(app)) {
            pkgName = PI_METRO_STATIONS_PACKAGE;
        } else if (LocaleCpb.isMinsk(app)) {
            pkgName = MI_METRO_STATIONS_PACKAGE;
        } else {
            pkgName = KI_METRO_STATIONS_PACKAGE;
        }
        // This chain must test the cities in the same order as the one above so the activity name
        // always belongs to the chosen package.
        String actName;
        if (LocaleCpb.isMapOfMoscow(app)) {
            actName = MOS_METRO_STATIONS_ACTIVITY;
        } else if (LocaleCpb.isPiter(app)) {
            actName = PI_METRO_STATIONS_ACTIVITY;
        } else if (LocaleCpb.isMinsk(app)) {
            actName = MI_METRO_STATIONS_ACTIVITY;
        } else {
            actName = KI_METRO_STATIONS_ACTIVITY;
        }
        Intent extViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("station://" + st.getId().getId()));
        extViewIntent.setClassName(pkgName, actName);
        try {
            UICommons.startActivity(ctx, extViewIntent);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.station_scheme_dwnld_dialog_title);
            builder.setMessage(R.string.station_scheme_dwnld_dialog_msg);
            builder.setCancelable(true);

            final String pkg = pkgName;
            builder.setPositiveButton(R.string.dialog_downl_map_ok_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // The store page is addressed by package name only; when no app handles the
                    // market URI, a toast reports it.
                    Uri marketUri = Uri.parse("market://details?id=" + pkg);
                    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                    try {
                        UICommons.startActivity(ctx, intent);
                    } catch (ActivityNotFoundException e1) {
                        UICommons.showErrToast(ctx, ctx.getResources().getString(R.string.market_not_found_msg),
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
