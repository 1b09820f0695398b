package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.async.AsyncCallback;
import com.blogspot.dordenix.undergroundiap.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.undergroundiap.async.tasks.DcMetroStatusLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.DcSchedulesLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.LaTimetablesLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.LondonSchedulesLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.LondonTubeInfoLoader;
import com.blogspot.dordenix.undergroundiap.async.tasks.NycMetroStatusLoader;
import com.blogspot.dordenix.undergroundiap.commons.ContextMenuBuilder;
import com.blogspot.dordenix.undergroundiap.commons.CustomWaitWindow;
import com.blogspot.dordenix.undergroundiap.commons.FileDialog;
import com.blogspot.dordenix.undergroundiap.commons.NewRouteBuilder;
import com.blogspot.dordenix.undergroundiap.commons.Painter;
import com.blogspot.dordenix.undergroundiap.commons.Prefs;
import com.blogspot.dordenix.undergroundiap.commons.Strings;
import com.blogspot.dordenix.undergroundiap.commons.SubwaySearch;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.compatability.LocaleCpb;
import com.blogspot.dordenix.undergroundiap.compatability.MyMenu;
import com.blogspot.dordenix.undergroundiap.compatability.MyMenuItem;
import com.blogspot.dordenix.undergroundiap.compatability.ViewFlipperBugs;
import com.blogspot.dordenix.undergroundiap.control.OnScreenSensors;
import com.blogspot.dordenix.undergroundiap.enums.AlertedDialog;
import com.blogspot.dordenix.undergroundiap.enums.TouchState;
import com.blogspot.dordenix.undergroundiap.exception.NotUniqueException;
import com.blogspot.dordenix.undergroundiap.iap.IAPHelper;
import com.blogspot.dordenix.undergroundiap.jaxb.FavRoute;
import com.blogspot.dordenix.undergroundiap.jaxb.FavStation;
import com.blogspot.dordenix.undergroundiap.jaxb.GpsPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.IdType;
import com.blogspot.dordenix.undergroundiap.jaxb.LatitudeType;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.LinkType;
import com.blogspot.dordenix.undergroundiap.jaxb.LongitudeType;
import com.blogspot.dordenix.undergroundiap.jaxb.MapObjects;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.NameType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.SubwayType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;
import com.blogspot.dordenix.undergroundiap.services.RouteTracker;
import com.blogspot.dordenix.undergroundiap.timers.ContextMenuTimer;
import com.blogspot.dordenix.undergroundiap.timers.OnScreenSensorsTimer;
import com.blogspot.dordenix.undergroundiap.timers.RouteFollowerTimer;
import com.blogspot.dordenix.undergroundiap.timers.SingleClickWaiter;
import com.blogspot.dordenix.undergroundiap.timers.ZoomButtons;
import com.blogspot.dordenix.undergroundiap.view.ClosedWalksPainter;
import com.blogspot.dordenix.undergroundiap.view.FavStationsPainter;
import com.blogspot.dordenix.undergroundiap.view.RoutePainter;
import com.blogspot.dordenix.undergroundiap.view.SmallStationAdapter;
import com.blogspot.dordenix.undergroundiap.view.StationAdapter;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.AnimFrameListener;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.AnimationBuilder;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.OnImageEventListener;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.PostTouchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_ALLOW_NO_GPS_NAVY;
import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_AUTO_ROUTE_START_POINT_ON_GSM;
import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_FULL_SCREEN;
import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_GO_ROUTE_DLG_SHOWED_CNT;
import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_LAST_X;
import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_LAST_Y;
import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_LAST_ZOOM;
import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_NO_ROUTE_OPTIMIZE;
import static com.blogspot.dordenix.undergroundiap.enums.AppPreference.SET_SAVE_GSM_DLG_SHOWED_CNT;
import static com.blogspot.dordenix.undergroundiap.enums.TouchState.DOUBLE_TAP;
import static com.blogspot.dordenix.undergroundiap.enums.TouchState.DRAG;
import static com.blogspot.dordenix.undergroundiap.enums.TouchState.NONE;
import static com.blogspot.dordenix.undergroundiap.enums.TouchState.ZOOM;

public final class MainScreen extends Activity implements PostTouchListener, AsyncCallback, AnimFrameListener {
    /**
     * Values for bgTask. executeBackgroundTask and onBackgroundTaskComlete both branch on that one
     * shared field, so it must be set before each BackgroundTaskExecutor run of this activity.
     */
    private static final int BG_TASK_ROUTE_BUILD = 1;
    private static final int BG_TASK_FIND_METRO_BY_ADDRESS = 2;

    /**
     * Age gap of 120000 ms. When a new fix differs in time from the stored one by more than this,
     * isBetterLocation decides by timestamp alone and ignores accuracy.
     */
    private static final long TWO_MINUTES = 1000L * 60 * 2;
    /**
     * Request code used for the speech-recognition activity. onActivityResult matches it so voice
     * results are told apart from results that iapHelper handles.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 12345;

    /**
     * Gesture state kept by postTouched. It is DRAG after a single down, DOUBLE_TAP when a down
     * follows the previous one within 301 ms, ZOOM once a second finger lands far enough away, and
     * NONE after the finger lifts. showRouteLater postpones route drawing until it is NONE again.
     */
    public TouchState mode = NONE;
    /**
     * start holds the down position that isScreenClicked compares with the up position. mid and
     * oldDist record the two-finger midpoint and spacing at the moment a zoom begins.
     */
    public final PointF start = new PointF();
    public final PointF mid = new PointF();
    public float oldDist = 1f;
    /**
     * Measured view size and source image size. The value -1 means not measured yet, and
     * initBounds runs its one-time setup only in that state; clearVars and onNewIntent put -1 back
     * to force it again.
     */
    public float screenWidth = -1;
    public float screenHeight = -1;
    public float imageWidth = -1;
    public float imageHeight = -1;
    public SubsamplingScaleImageView metroMapView = null;
    /**
     * Time of the last ACTION_DOWN in milliseconds. It starts at -1, so the first down can never
     * count as a double tap.
     */
    public long lastTapTime = -1;
    public ZoomButtons zoomButtonsHide = null;
    ContextMenuTimer ctxMenuTimer = null;
    public ViewFlipperBugs searchAnimation = null;
    private ViewFlipperBugs curPosAnimation = null;
    public ImageView routeStartPoint = null;
    public ImageView routeFinishPoint = null;
    public boolean moveToSearch = false;
    /**
     * Set when a short tap is confirmed and a SingleClickWaiter has been started. A double tap or
     * double-tap movement clears it, and the waiter side reads it back through isSingleClick.
     */
    private boolean singleClick = false;
    public CustomWaitWindow dlg = null;
    public RoutePainter routePainter = null;
    FavStationsPainter favPainter = null;
    ClosedWalksPainter cwPainter = null;

    /**
     * Last dialog built by the show…Dialog methods or the about box. onPause dismisses it, and
     * onWindowFocusChanged reopens pending dialogs only when this one is not showing.
     */
    public Dialog alert = null;

    /**
     * lastSyncTime stamps the last route-redraw attempt. pendingSync is true while a
     * showRouteLater chain is queued, so syncObjectLayerToMain never starts a second chain on top
     * of the first.
     */
    long lastSyncTime = 0;
    boolean pendingSync = false;

    LocationManager gpsLm = null;
    LocationListener locationLis = null;
    /**
     * Most recent fix that isBetterLocation accepted. Its time and accuracy set
     * getGpsSensorsState, and its coordinates feed the walk route and the distance text.
     */
    Location currentBestLocation = null;

    SensorManager sman = null;
    SensorEventListener magnetlistener = null;
    private ImageView nearestStation = null;
    volatile ImageView goDirection = null;
    public ImageView tapCircle = null;
    private TextView directionTxt = null;

    /**
     * Latest accelerometer and magnetic readings, kept between sensor callbacks. sensorReady is
     * set by each magnetic reading, so orientation is recomputed once per magnetic event using the
     * newest accelerometer values.
     */
    float[] magneticValues = new float[3];
    float[] accelerometerValues = new float[3];
    boolean sensorReady = false;
    /**
     * Compass sector of the bearing from the current fix to the nearest station: 1 is north,
     * stepping clockwise to 8 for north-west. syncObjectLayerToMain writes it and the sensor
     * callback reads it to rotate the arrow.
     */
    volatile int needGoDir = 1;
    /**
     * Result code from registerGpsSensors: 2 means location plus compass, 1 location without
     * compass, 0 no GPS provider, -1 GPS disabled, -2 no network provider. It is reset to 0 when
     * GPS is switched off. The nearest-station ring is drawn only above 0, and the arrow only at
     * 2.
     */
    int sensors = 0;
    /**
     * Arrow rotation in degrees that was last applied. The rotated arrow bitmap is rebuilt only
     * when a new reading changes this value.
     */
    int rotateDegree = 0;
    volatile Bitmap directionPic = null;
    public ContextMenuBuilder ctxBuilder = null;

    public RouteFollowerTimer curPosition = null;

    boolean foreground = false;
    /**
     * Retry counter for initStartPoint while cell data is not yet usable. Calls made with counts 0
     * to 6 each schedule one more try 500 ms later, so there are at most seven retries before the
     * counter resets.
     */
    int netTestCount = 0;

    /**
     * Time of the first back press. A second press within 5 seconds leaves the app.
     */
    private long backKeyTimestamp = 0L;

    int bgTask = BG_TASK_ROUTE_BUILD;
    /**
     * Address text taken from the address dialog or from voice search. It is used for geocoding
     * and as the default favourite name, and it is cleared when a new station search starts.
     */
    public String metroAddress = null;

    /**
     * Time the map was last auto-centred on the tracking position. postEachResume re-centres at
     * most once every 5 seconds.
     */
    private long lastNavyCenterTime = 0L;

    private OnScreenSensorsTimer sensorsTimer = null;

    private View mainRoot = null;
    private long lastClickTime = 0L;
    private Display defaultDisplay = null;

    App app = null;
    /**
     * dpi is the density bucket after fixDensity and selects the fixed overlay icon sizes. density
     * is the display scale factor used for pixel thresholds and margins.
     */
    int dpi = 0;
    public int apiLevel = 8;
    /**
     * Scale at which station animations show the map. It is 1, or larger when the view is bigger
     * than the image; initBounds computes it.
     */
    public float normScale = 1;

    float density = 1;

    public AutoCompleteTextView stationFinder = null;
    IAPHelper iapHelper = null;

    /**
     * Premium flag written by the IAPHelper callback in onCreate. Menus, dialogs and voice search
     * read it.
     */
    volatile boolean premium = false;

    /**
     * Set once onCreateOptionsMenu has run, so postEachResume builds the menu panel with a MyMenu
     * only when the system has not already done so.
     */
    boolean optionMenuCreated = false;

    /**
     * Returns current premium state
     */
    public boolean isPremium() {
        return premium;
    }

    /**
     * Start upgrade to premium flow
     */
    void upgradeToPremium() {
        // When the user is already premium, only the buttons are refreshed. Otherwise iapHelper
        // runs the purchase flow; its outcome comes back through the OnPremiumStateChanged
        // callback set in onCreate, and the activity results are forwarded to iapHelper in
        // onActivityResult.
        if (premium) {
            updateUi(true);
        } else {
            iapHelper.upgradeToPremium();
        }
    }


    /**
     * Applies premium visibility on the UI thread, so the IAP callback may call it from anywhere.
     */
    void updateUi(final boolean isPremium) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For non-premium users the maps button becomes INVISIBLE and keeps its layout
                // space, while the locate button becomes GONE.
                final int visibility = isPremium ? View.VISIBLE : View.INVISIBLE;
                final int routeButtonsVisibility = isPremium ? View.VISIBLE : View.GONE;
                findViewById(R.id.id_btn_gmaps).setVisibility(visibility);
                // For a premium user whose zoomButtonsHide reports that the route buttons must
                // stay visible, the locate button is left unchanged.
                if (!isPremium || zoomButtonsHide == null
                        || !zoomButtonsHide.isRouteButtonsMustBeVisible()) {
                    findViewById(R.id.id_btn_locate_call).setVisibility(routeButtonsVisibility);
                }
            }
        });
    }

    /**
     * Resets member variables to their initial values
     */
    private void clearVars() {
        // The timer is cancelled before its reference is dropped, because onResume creates a new
        // one only when this field is null.
        if (this.sensorsTimer != null) {
            this.sensorsTimer.cancel2();
            this.sensorsTimer = null;
        }
        this.metroAddress = null;
        this.bgTask = BG_TASK_ROUTE_BUILD;
        this.mode = NONE;
        this.oldDist = 1f;
        this.screenWidth = -1;
        this.screenHeight = -1;
        this.imageWidth = -1;
        this.imageHeight = -1;
        // Detaches App from the old map view before the reference is lost.
        if (this.metroMapView != null) {
            this.metroMapView.setApp(null);
        }
        this.metroMapView = null;
        this.lastTapTime = -1L;
        this.zoomButtonsHide = null;
        this.ctxMenuTimer = null;
        this.searchAnimation = null;
        this.curPosAnimation = null;
        this.routeStartPoint = null;
        this.routeFinishPoint = null;
        this.moveToSearch = false;
        this.singleClick = false;
        this.dlg = null;
        this.routePainter = null;
        this.favPainter = null;
        this.cwPainter = null;
        this.alert = null;
        this.lastSyncTime = 0L;
        this.pendingSync = false;
        this.gpsLm = null;
        this.locationLis = null;
        this.currentBestLocation = null;
        this.sman = null;
        this.magnetlistener = null;
        this.nearestStation = null;
        this.goDirection = null;
        this.tapCircle = null;
        this.directionTxt = null;

        // Fresh arrays, so no sensor reading from an earlier run is reused.
        this.magneticValues = new float[3];
        this.accelerometerValues = new float[3];
        this.sensorReady = false;
        this.needGoDir = 1;
        this.sensors = 0;
        this.rotateDegree = 0;
        this.directionPic = null;
        this.ctxBuilder = null;
        this.curPosition = null;
        this.foreground = false;

        this.netTestCount = 0;

        this.backKeyTimestamp = 0L;

        this.defaultDisplay = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Reset so that postEachResume builds the menu panel again for this instance.
        this.optionMenuCreated = false;
        // Releases painters, views and bitmaps and resets every field before the layout exists.
        // Both helpers check for null, so they are harmless on a fresh instance.
        clearBitmaps();
        clearVars();
        System.gc();
        System.runFinalization();
        System.gc();

        this.apiLevel = Build.VERSION.SDK_INT;
        this.app = (App) getApplication();
        // DENSITY_TV (213) is treated as high density (240), so icon sizes below use the
        // high-density values.
        this.dpi = fixDensity(getResources().getDisplayMetrics().densityDpi);
        this.density = getResources().getDisplayMetrics().density;
        this.foreground = false;
        this.backKeyTimestamp = 0L;
        this.moveToSearch = false;
        this.lastSyncTime = 0L;
        this.pendingSync = false;
        this.singleClick = false;

        // The theme must be chosen before super.onCreate and setContentView, or the layout would
        // inflate with the wrong one. The full-screen and dark variants come from preferences and
        // App.isDracula.
        if (Prefs.readBoolean(SET_FULL_SCREEN, this))
            setTheme(this.app.isDracula() ? R.style.DarkMyFs : R.style.LightMyFs);
        else
            setTheme(this.app.isDracula() ? R.style.DarkMy : R.style.LightMy);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);

        // If UICommons.isRestartOnDied reports true, onCreate stops here: no layout, listeners or
        // painters are set up.
        if (UICommons.isRestartOnDied(this)) return;

        setContentView(R.layout.main);
        WindowManager wndManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.defaultDisplay = wndManager.getDefaultDisplay();
        this.mainRoot = findViewById(R.id.main_root_id);
        // Purchase results arrive through this callback, which stores the flag and refreshes the
        // premium-only buttons. startChecking then begins the query.
        this.iapHelper = new IAPHelper(this, new IAPHelper.OnPremiumStateChanged() {
            public void onChanded(boolean isPremium) {
                premium = isPremium;
                updateUi(isPremium);
            }
        });
        this.iapHelper.startChecking();
        this.ctxBuilder = new ContextMenuBuilder(this.app);
        this.metroMapView = (SubsamplingScaleImageView) findViewById(R.id.map_id);
        this.metroMapView.setApp(this.app);

        this.stationFinder = (AutoCompleteTextView) findViewById(R.id.id_city_name);
        this.stationFinder.setAdapter(new StationAdapter(this, R.layout.custom_list_row,
                this.app.getStations(), this.app, null, true));
        // The first pick fills the from station and later picks replace the to station; a null
        // adapter item is ignored. Once both ends exist, the box is cleared, the keyboard hidden
        // and the route built 750 ms later with time selection allowed. Otherwise the map centres
        // on the picked station at normScale after 350 ms, using a 750 ms animation that cannot be
        // interrupted.
        this.stationFinder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                StationType curStat = null;
                if (app.getFromStation() == null) {
                    app.setFromStation((StationType) parent.getItemAtPosition(position));
                    curStat = app.getFromStation();
                    if (curStat == null) {
                        return;
                    } else {
                        enableRouteStartPoint();
                    }
                } else {
                    app.setToStation((StationType) parent.getItemAtPosition(position));
                    curStat = app.getToStation();
                    if (curStat == null) {
                        return;
                    } else {
                        enableRouteFinishPoint();
                    }
                }
                if (app.getFromStation() != null && app.getToStation() != null) {
                    stationFinder.setText("");
                    hideKeyboard();
                    metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            buildRouteIfNeeded(false);
                        }
                    }, 750L);
                } else {
                    stationFinder.setText("");
                    final StationType pickedStation = curStat;
                    metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            stationFinder.requestFocus();
                            zoomButtonsHide.cancel2();
                            AnimationBuilder ab = metroMapView.animateScaleAndCenter(normScale, new PointF(pickedStation.getMap().getX().longValue(), pickedStation.getMap().getY().longValue()));
                            if (ab != null) {
                                ab.withDuration(750L);
                                ab.withInterruptible(false);
                                ab.start();
                            }
                            moveToSearch = false;
                        }
                    }, 350L);
                }
            }
        });

        // Decoded once. The sensor listener builds scaled, rotated copies from its top-left 96 by
        // 96 pixels.
        this.directionPic = BitmapFactory.decodeResource(getResources(), this.app.isDracula() ?
                R.drawable.go_direction_dr : R.drawable.go_direction);
        this.searchAnimation = (ViewFlipperBugs) findViewById(R.id.map_obj_search_animation);
        this.searchAnimation.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showAnimatedSearchCtxMenu();
            }
        });
        this.curPosAnimation = (ViewFlipperBugs) findViewById(R.id.map_cur_pos_animation);
        this.curPosAnimation.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showAnimatedCurPosCtxMenu();
            }
        });
        this.routeStartPoint = (ImageView) findViewById(R.id.map_obj_route_start_point);
        // Tapping a pin records its station as the clicked station first, because
        // showRoutePointCtxMenu compares that with the from station to tell which pin was hit.
        this.routeStartPoint.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                app.setClickedStation(app.getFromStation());
                showRoutePointCtxMenu();
            }
        });
        this.routeFinishPoint = (ImageView) findViewById(R.id.map_obj_route_finish_point);
        this.routeFinishPoint.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                app.setClickedStation(app.getToStation());
                showRoutePointCtxMenu();
            }
        });
        this.nearestStation = (ImageView) findViewById(R.id.map_obj_nearest_station);
        this.directionTxt = (TextView) findViewById(R.id.map_obj_go_direction_txt);
        this.goDirection = (ImageView) findViewById(R.id.map_obj_go_direction);
        this.goDirection.setClickable(true);
        this.goDirection.setSoundEffectsEnabled(true);
        // Opens a walking route from the current fix to the nearest station, each end passed as
        // "lat,lon" text. Without both a fix and a nearest station, a hint toast is shown instead.
        this.goDirection.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (app.getNearestStation() != null && currentBestLocation != null) {
                    UICommons.buildWalkRoute(
                            String.valueOf(currentBestLocation.getLatitude()) + "," +
                                    String.valueOf(currentBestLocation.getLongitude()),
                            app.getNearestStation().getGps().getLatitude().getLatitude().toString()
                                    + "," + app.getNearestStation().getGps().getLongitude().getLongitude().toString(),
                            MainScreen.this, true);
                } else {
                    UICommons.showInfoToast(MainScreen.this, getResources().getString(R.string.near_stat_txt),
                            Gravity.LEFT | Gravity.TOP, 5, 5);
                }
            }
        });
        this.tapCircle = (ImageView) findViewById(R.id.map_obj_tap_circle);
        // Reads the subway of the first city of the first country. A null anywhere on that chain
        // raises NullPointerException, which restarts the app instead of continuing.
        SubwayType curSubway = null;
        try {
            curSubway = this.app.getCurCity().getCountry().get(0).getCity().get(0).getSubway();
        } catch (NullPointerException ex) {
            UICommons.restartDied(this);
            return;
        }
        // Maps flagged hi-res load the resource name with a "_hi" suffix from the package given by
        // getExtMapPackage.
        final String mapHiRes = curSubway.isHiResMap() ? "_hi" : "";

        // CENTER_CROP as the minimum scale type keeps the view from zooming out past the point
        // where the image fills it in both directions.
        metroMapView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
        int bgColor = getResources().getColor(this.app.isDracula() ? R.color.black : R.color.screenBackgroundColor);
        metroMapView.setTileBackgroundColor(bgColor);
        metroMapView.setBackgroundColor(bgColor);
        metroMapView.setImage(ImageSource.resource(curSubway.getExtMapPic() + mapHiRes, curSubway.getExtMapPackage()));

        // After the view handles a touch it calls postTouched. Animation frames reach
        // postAnimFrame and animFinished, and a long press opens onCreateContextMenu through the
        // registration below.
        metroMapView.setPostTouchListener(this);
        metroMapView.setAnimationListener(this);
        registerForContextMenu(metroMapView);

        // zoomButtonsHide is built with 10000 ms values; many map actions call cancel2 and then
        // start2 on it. ctxMenuTimer is started by postTouched on each single down.
        this.zoomButtonsHide = new ZoomButtons(10000L, 10000L, this);
        this.zoomButtonsHide.start2();
        this.ctxMenuTimer = new ContextMenuTimer(this);
        // Button handlers passed to zoomButtonsHide. Clear-route opens the detailed route list,
        // the list button opens favourites, and voice search is available to premium users only.
        final OnClickListener clearRouteListener = new OnClickListener() {
            public void onClick(View view) {
                showIfNeededRouteInfo2Dialog(true);
            }
        };
        final OnClickListener listRoutesListener = new OnClickListener() {
            public void onClick(View view) {
                startFavourites();
            }
        };
        // Steps back one route in app.getRoutes and moves both pins to its ends. At index 0, or
        // when indexOf gives -1, the selection stays, but the route is still redrawn, the title
        // refreshed and the map fitted without forcing a zoom-in.
        final OnClickListener prevRouteListener = new OnClickListener() {
            public void onClick(View view) {
                final Way curSelectedRoute = app.getSelectedRoute();
                final List<Way> allRoutes = app.getRoutes();
                if (curSelectedRoute != null && allRoutes != null && !allRoutes.isEmpty()) {
                    final int curIdx = allRoutes.indexOf(curSelectedRoute);
                    if (curIdx > 0) {
                        app.setSelectedRoute(allRoutes.get(curIdx - 1));
                        app.setFromStation(app.getSelectedRoute().getFirst().getStation());
                        app.setToStation(app.getSelectedRoute().getLast().getStation());
                        syncObjectLayerToMain(true);
                    }
                }
                hideRoute();
                showRoute();
                zoomButtonsHide.enableNavyRouteButtons();
                showInTitle();
                zoomButtonsHide.cancel2();
                zoomButtonsHide.start2();
                fitRouteToScreen(false);
            }
        };
        final OnClickListener nextRouteListener = new OnClickListener() {
            public void onClick(View view) {
                final Way curSelectedRoute = app.getSelectedRoute();
                final List<Way> allRoutes = app.getRoutes();
                if (curSelectedRoute != null && allRoutes != null && !allRoutes.isEmpty()) {
                    final int curIdx = allRoutes.indexOf(curSelectedRoute);
                    // At the last index the selection stays. An indexOf of -1 passes this test and
                    // selects the first route.
                    if (curIdx < allRoutes.size() - 1) {
                        app.setSelectedRoute(allRoutes.get(curIdx + 1));
                        app.setFromStation(app.getSelectedRoute().getFirst().getStation());
                        app.setToStation(app.getSelectedRoute().getLast().getStation());
                        syncObjectLayerToMain(true);
                    }
                }
                hideRoute();
                showRoute();
                zoomButtonsHide.enableNavyRouteButtons();
                showInTitle();
                zoomButtonsHide.cancel2();
                zoomButtonsHide.start2();
                fitRouteToScreen(false);
            }
        };
        // Non-premium users get the purchase dialog instead of voice search.
        final OnClickListener voiceSearchListener = new OnClickListener() {
            public void onClick(View view) {
                if (premium) {
                    startStationVoiceSearch();
                    zoomButtonsHide.cancel2();
                    zoomButtonsHide.start2();
                } else {
                    showBuyDlg();
                }
            }
        };

        // Volume keys on this screen adjust the media stream, which app.sayByVoice announcements
        // play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.zoomButtonsHide.initListeners(clearRouteListener, listRoutesListener, prevRouteListener, nextRouteListener,
                voiceSearchListener);
        // The painters are created last because they take this activity. hideRoute, showFavs and
        // the other helpers call clear and draw on them.
        this.routePainter = new RoutePainter(this);
        this.favPainter = new FavStationsPainter(this);
        this.cwPainter = new ClosedWalksPainter(this);
    }

    /**
     * If the station list was never loaded, StartupScreen opens instead and nothing else runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.app.getStations() == null) {
            UICommons.startActivity(this, new Intent(this, StartupScreen.class));
            return;
        }
        // Status loaders run in the background only when that city's data is still missing.
        // Washington also loads schedules.
        if (((this.app.getBadLines() == null) || this.app.getBadStations() == null)
                && LocaleCpb.isLondon(this.app)) {
            new BackgroundTaskExecutor().execute(new LondonTubeInfoLoader(this.app));
        }
        if (this.app.getBadLines() == null && LocaleCpb.isNewYork(this.app)) {
            new BackgroundTaskExecutor().execute(new NycMetroStatusLoader(this.app));
        }
        if (((this.app.getBadLines() == null) || this.app.getBadStations() == null)
                && LocaleCpb.isWashington(this.app)) {
            new BackgroundTaskExecutor().execute(new DcMetroStatusLoader(this.app));
            new BackgroundTaskExecutor().execute(new DcSchedulesLoader(this.app, null, null));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Stopping RouteTracker takes tracking back from the service that onPause may have
        // started.
        final Intent myIntent = new Intent(this, RouteTracker.class);
        stopService(myIntent);
        this.foreground = true;
        showInTitle();
        // The sensors timer is recreated only after onStop or clearVars dropped the previous one.
        if (this.sensorsTimer == null) {
            this.sensorsTimer = new OnScreenSensorsTimer(new OnScreenSensors(this));
            this.sensorsTimer.start();
        }
    }


    /**
     * Guesses the user's station while none is chosen: first from a saved Wi-Fi match, then from
     * the last GSM cell id, LAC and signal level looked up in the S24 database. When cell data is
     * not yet usable it retries every 500 ms while the screen is in front. A call at a count above
     * 6, or with a start station already set, resets the counter and stops.
     */
    void initStartPoint(final App app) {
        if (this.metroMapView != null && app.getFromStation() == null && this.netTestCount <= 6) {
            // A Wi-Fi hit returns only if initStartStation actually set a from station; otherwise
            // the GSM lookup is still tried.
            if (app.getWifiState() > 0) {
                final Long wifiStationId = app.getS24Database().getWifiStationId();
                if (wifiStationId != null) {
                    final StationType st = app.getIdxStationById(wifiStationId);
                    if (st != null) {
                        initStartStation(app, wifiStationId.longValue(), st);
                        if (app.getFromStation() != null) {
                            this.netTestCount = 0;
                            return;
                        }
                    }
                }
            }
            // Usable cell data ends the retries whether or not the database knows the cell.
            if (app.isLastGsmOkForSave()) {
                this.netTestCount = 0;
                final List<Integer> cellIds = new ArrayList<Integer>();

                final List<Integer> lacIds = new ArrayList<Integer>();

                final List<Integer> asus = new ArrayList<Integer>();
                cellIds.add(Integer.valueOf(app.getLastCid()));
                lacIds.add(Integer.valueOf(app.getLastLac()));
                asus.add(Integer.valueOf(app.getLastAsu()));
                final Long gsmStationId = app.getS24Database().getGsmStationId(cellIds, lacIds, asus);
                if (gsmStationId != null) {
                    final StationType stat = app.getIdxStationById(gsmStationId);
                    if (stat != null) initStartStation(app, gsmStationId.longValue(), stat);
                }
            } else {
                this.netTestCount++;
                this.metroMapView.postDelayed(new Runnable() {
                    public void run() {
                        if (foreground) initStartPoint(app);
                    }
                }, 500L);
            }
        } else this.netTestCount = 0;
    }

    /**
     * Normally sets stat as the from station and centres the map on it. If a favourite auto-route
     * begins at gsmStationId and matches the current time and weekday, both ends are set and the
     * route is built at once, skipping time selection.
     */
    private void initStartStation(final App app, final long gsmStationId, final StationType stat) {
        final List<FavRoute> favRoutes = app.getFavRoutes();
        if (favRoutes != null) {
            for (final FavRoute favRoute : favRoutes) {
                if (favRoute.isAutoRoute() && favRoute.getStationAId() == gsmStationId) {
                    // The window uses today's date with the favourite's start and end hour and
                    // minute. The current time must lie strictly between them; for example,
                    // 08:00–09:30 matches at 08:45.
                    final Calendar curTime = Calendar.getInstance(),
                            setStartTime = Calendar.getInstance(), setEndTime = Calendar.getInstance();
                    setStartTime.setTime(curTime.getTime());
                    setEndTime.setTime(curTime.getTime());
                    setStartTime.set(Calendar.HOUR_OF_DAY, favRoute.getAutoRouteStartTime().get(Calendar.HOUR_OF_DAY));
                    setEndTime.set(Calendar.HOUR_OF_DAY, favRoute.getAutoRouteEndTime().get(Calendar.HOUR_OF_DAY));
                    setStartTime.set(Calendar.MINUTE, favRoute.getAutoRouteStartTime().get(Calendar.MINUTE));
                    setEndTime.set(Calendar.MINUTE, favRoute.getAutoRouteEndTime().get(Calendar.MINUTE));
                    if (curTime.after(setStartTime) && curTime.before(setEndTime)) {
                        // Allowed weekdays are read as decimal digits of the number, counted from
                        // the right: Monday is the last digit, then Tuesday, up to Sunday as the
                        // seventh; the digit must be 1. For example, 11111 allows Monday to
                        // Friday, and on Saturday len - 6 is -1, so the test fails. Digits missing
                        // on the left count as not allowed.
                        final long dayOfWeek = favRoute.getAutoRouteWeekDays();
                        final String dayOfWeekStr = String.valueOf(dayOfWeek);
                        final int len = dayOfWeekStr.length();
                        final int curDayOfWeek = curTime.get(Calendar.DAY_OF_WEEK);
                        boolean allow = false;
                        switch (curDayOfWeek) {
                            case Calendar.SUNDAY:
                                if (len - 7 >= 0 && dayOfWeekStr.substring(len - 7, len - 6).equals("1"))
                                    allow = true;
                                break;
                            case Calendar.MONDAY:
                                if (len - 1 >= 0 && dayOfWeekStr.substring(len - 1).equals("1"))
                                    allow = true;
                                break;
                            case Calendar.TUESDAY:
                                if (len - 2 >= 0 && dayOfWeekStr.substring(len - 2, len - 1).equals("1"))
                                    allow = true;
                                break;
                            case Calendar.WEDNESDAY:
                                if (len - 3 >= 0 && dayOfWeekStr.substring(len - 3, len - 2).equals("1"))
                                    allow = true;
                                break;
                            case Calendar.THURSDAY:
                                if (len - 4 >= 0 && dayOfWeekStr.substring(len - 4, len - 3).equals("1"))
                                    allow = true;
                                break;
                            case Calendar.FRIDAY:
                                if (len - 5 >= 0 && dayOfWeekStr.substring(len - 5, len - 4).equals("1"))
                                    allow = true;
                                break;
                            case Calendar.SATURDAY:
                                if (len - 6 >= 0 && dayOfWeekStr.substring(len - 6, len - 5).equals("1"))
                                    allow = true;
                                break;
                            default:
                                break;
                        }
                        // Only the first matching favourite with a known station B is used; when B
                        // is unknown, the loop continues with the next favourite.
                        if (allow) {
                            final StationType toStationB = app.getIdxStationById(favRoute.getStationBId());
                            if (toStationB != null) {
                                app.setFromStation(stat);
                                enableRouteStartPoint();
                                app.setToStation(toStationB);
                                enableRouteFinishPoint();
                                buildRouteIfNeeded(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
        app.setFromStation(stat);
        enableRouteStartPoint();
        this.zoomButtonsHide.cancel2();
        final AnimationBuilder ab = this.metroMapView.animateScaleAndCenter(this.normScale,
                new PointF(stat.getMap().getX().longValue(), stat.getMap().getY().longValue()));
        if (ab != null) {
            ab.withDuration(750L);
            ab.withInterruptible(false);
            ab.start();
        }
        this.moveToSearch = false;
    }


    /**
     * Processes an accepted fix while the screen is in front or a route is being tracked. It
     * stores the nearest station and its distance in App and then either makes it the start
     * station (when no ends are chosen), snaps tracking to it, or pans to it. In any other state
     * it stops GPS and the compass and clears the nearest station.
     */
    void locationWasChanged(final Location location, final App app) {
        if (foreground || app.isTraceRoute()) {
            this.currentBestLocation = location;
            Map<Double, StationType> stDis = SubwaySearch.findNearestStationAndDistance(this.currentBestLocation,
                    app.getStations());
            if (stDis != null && !stDis.isEmpty()) {
                // The first key of the returned map is taken as the distance, and the station
                // stored under it as the nearest.
                final Double dis = stDis.keySet().toArray(new Double[0])[0];
                if (dis != null) {
                    final StationType st = stDis.get(dis);
                    if (st != null) {
                        final StationType oldSt = app.getNearestStation();
                        // When SubwaySearch.isMayRouteBuild is false, the first station of the
                        // list is stored instead of the one found.
                        if (SubwaySearch.isMayRouteBuild(this)) app.setNearestStation(st);
                        else app.setNearestStation(app.getStations().get(0));
                        app.setNearestStationDistance(dis);
                        if (this.foreground && app.getFromStation() == null && app.getToStation() == null) {
                            initStartStation(app, st.getId().getId().longValue(), st);
                        } else if (this.foreground && (oldSt == null || !oldSt.getId().equals(st.getId()))) {
                            if (app.isTraceRoute()) {
                                // Snapping needs a live fix (state above 0) and a padded distance
                                // under 500 m, which means a raw distance below about 476 m.
                                if (getGpsSensorsState() > 0 && 1.05 * dis < 500.0) {
                                    app.fixNavyPositionToStation(st.getId().getId().longValue(),
                                            System.currentTimeMillis(), true);
                                }
                            } else {
                                // A 500 ms interruptible pan to the new nearest station at
                                // normScale.
                                this.zoomButtonsHide.cancel2();
                                this.zoomButtonsHide.start2();
                                final AnimationBuilder ab = this.metroMapView.animateScaleAndCenter(this.normScale,
                                        new PointF(st.getMap().getX().longValue(), st.getMap().getY().longValue()));
                                if (ab != null) {
                                    ab.withDuration(500L);
                                    ab.withInterruptible(true);
                                    ab.start();
                                }
                            }
                        }
                    }
                }
            }
            // Overlays are re-placed without scheduling a route redraw.
            if (this.foreground) syncObjectLayerToMain(true);
        } else {
            app.setListenGps(false);
            unRegisterGps();
            app.setNearestStation(null);
            app.setNearestStationDistance(null);
            this.sensors = 0;
        }
    }

    /**
     * Creates the location listener if needed, requests updates and, when not tracking, registers
     * the compass sensors. It returns the code stored in sensors. Every failing path nulls the
     * manager and listener, so the next call starts over.
     */
    private int registerGpsSensors(final boolean silent2) {
        boolean silent = silent2;
        if (this.gpsLm == null || this.locationLis == null) {
            this.gpsLm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            this.locationLis = new LocationListener() {
                public void onLocationChanged(final Location location) {
                    // If listening is on and the last code was 2 but the compass objects are gone,
                    // listening is reset and gpsOnOff re-registers everything.
                    if (!app.isTraceRoute() && app.isListenGps() && sman == null && magnetlistener == null
                            && sensors == 2) {
                        app.setListenGps(false);
                        gpsOnOff(true);
                    }
                    // Fixes that isBetterLocation rejects are dropped without touching the screen.
                    if (isBetterLocation(location)) locationWasChanged(location, app);
                }

                public void onStatusChanged(final String provider, final int status, final Bundle bundle) {
                }

                public void onProviderEnabled(final String provider) {
                }

                public void onProviderDisabled(final String provider) {
                }
            };
        }
        // With no-GPS navigation allowed, only the network provider is used. Tracking forces that
        // mode and suppresses every toast.
        boolean allowNoGpsNavy = Prefs.readBoolean(SET_ALLOW_NO_GPS_NAVY, this);
        if (this.app.isTraceRoute()) {
            allowNoGpsNavy = true;
            silent = true;
        }
        int result;
        // Code 0 when the device has no GPS provider at all, and -1 when it has one that is
        // switched off. Both apply only when GPS is required.
        if (this.gpsLm.getProvider(LocationManager.GPS_PROVIDER) == null && !allowNoGpsNavy) {
            this.gpsLm = null;
            this.locationLis = null;
            result = 0;
        } else if (!this.gpsLm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !allowNoGpsNavy) {
            this.gpsLm = null;
            this.locationLis = null;
            result = -1;
        } else {
            // The network provider counts as assisted location. Missing it is fatal (-2) only in
            // no-GPS mode; otherwise it only produces a toast.
            final boolean isAGPSEnabled = this.gpsLm.getProvider(
                    LocationManager.NETWORK_PROVIDER) != null &&
                    this.gpsLm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isAGPSEnabled && allowNoGpsNavy) {
                this.gpsLm = null;
                this.locationLis = null;
                result = -2;
            } else {
                if (!allowNoGpsNavy) {
                    // The GPS last-known fix seeds currentBestLocation, and updates are requested
                    // every 10 s or 10 m.
                    this.currentBestLocation = this.gpsLm
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    this.gpsLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10f,
                            this.locationLis);
                }
                if (isAGPSEnabled) {
                    final Location currentAGPSLocation = this.gpsLm
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // Network updates are requested every 7.5 s or 10 m. The network's last-known
                    // fix replaces the seed only when isBetterLocation prefers it.
                    this.gpsLm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7500L, 10f,
                            this.locationLis);
                    if (isBetterLocation(currentAGPSLocation)) this.currentBestLocation = currentAGPSLocation;
                } else if (!silent) {
                    UICommons.showInfoToast(this, getResources().getString(R.string.agps_disabled),
                            Gravity.LEFT | Gravity.TOP, 5, 5);
                }
                // A seed fix is processed at once, so the nearest station appears before the first
                // update arrives.
                if (this.currentBestLocation != null) {
                    locationWasChanged(this.currentBestLocation, this.app);
                }

                // The compass is used only outside tracking, so tracking returns 2 here as soon as
                // location is set up.
                if (!this.app.isTraceRoute()) {
                    if (this.sman == null || this.magnetlistener == null) {
                        this.sman = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                        this.magnetlistener = new SensorEventListener() {
                            // Synchronized so that one reading's orientation math finishes before
                            // the next reading replaces the arrays.
                            public synchronized void onSensorChanged(final SensorEvent sensorEvent) {
                                if (foreground) {
                                    switch (sensorEvent.sensor.getType()) {
                                        case Sensor.TYPE_ACCELEROMETER:
                                            accelerometerValues = sensorEvent.values.clone();
                                            break;
                                        case Sensor.TYPE_MAGNETIC_FIELD:
                                            magneticValues = sensorEvent.values.clone();
                                            sensorReady = true;
                                            break;
                                        default:
                                            break;
                                    }

                                    if (sensorReady) {
                                        sensorReady = false;
                                        final float[] rotation = new float[16];
                                        final float[] inclination = new float[16];
                                        // Builds the rotation matrix from gravity and the magnetic
                                        // field. getOrientation then gives the azimuth in radians,
                                        // converted to degrees in the range -180 to 180 with 0 at
                                        // magnetic north.
                                        SensorManager.getRotationMatrix(rotation, inclination,
                                                accelerometerValues, magneticValues);
                                        final float[] northDirection = new float[3];
                                        SensorManager.getOrientation(rotation, northDirection);
                                        final double azimuth = Math.toDegrees(northDirection[0]);
                                        final int azDir;
                                        // Eight 45-degree sectors around the azimuth, numbered
                                        // counter-clockwise from north (1) to north-east (8). That
                                        // runs opposite to needGoDir's clockwise numbering.
                                        if ((azimuth < 22.5 && azimuth >= 0)
                                                || (azimuth > -22.5 && azimuth <= 0)) {
                                            // N
                                            azDir = 1;
                                        } else if (azimuth <= -22.5 && azimuth > -67.5) {
                                            // NW
                                            azDir = 2;
                                        } else if (azimuth <= -67.5 && azimuth > -112.5) {
                                            // W
                                            azDir = 3;
                                        } else if (azimuth <= -112.5 && azimuth > -157.5) {
                                            // SW
                                            azDir = 4;
                                        } else if ((azimuth <= -157.5 && azimuth >= -180)
                                                || (azimuth >= 157.5 && azimuth <= 180)) {
                                            // S
                                            azDir = 5;
                                        } else if (azimuth < 157.5 && azimuth >= 112.5) {
                                            // SE
                                            azDir = 6;
                                        } else if (azimuth < 112.5 && azimuth >= 67.5) {
                                            // E
                                            azDir = 7;
                                        } else {
                                            // NE
                                            azDir = 8;
                                        }
                                        // Because azDir runs counter-clockwise, azDegree is minus
                                        // the heading modulo 360, so the sum is the station's
                                        // bearing relative to where the device points. For
                                        // example, facing east (azDir 7, giving 270) with the
                                        // station north-east (needGoDir 2, giving 45) yields 315,
                                        // which is 45 degrees to the left.
                                        final int azDegree = (azDir - 1) * 45;
                                        final int goDegree = (needGoDir - 1) * 45;
                                        final int oldRotate = rotateDegree;
                                        rotateDegree = azDegree + goDegree;
                                        if (oldRotate != rotateDegree) {
                                            // 0 - no fix
                                            final int orient = defaultDisplay.getRotation();
                                            // Offset for display rotation: 90 in natural
                                            // orientation, 0 at ROTATION_90, 270 at ROTATION_180
                                            // and 180 at ROTATION_270.
                                            float delta = 90;
                                            if (orient == Surface.ROTATION_90)
                                                delta -= 90;
                                            else if (orient == Surface.ROTATION_180)
                                                delta += 180;
                                            else if (orient == Surface.ROTATION_270)
                                                delta += 90;
                                            final Matrix matrix = new Matrix();
                                            final float finalRotate = rotateDegree + delta;
                                            // The target size scales 96 px by density, giving 96
                                            // at 240 dpi and 128 at 320 dpi. lenDiff is 0.296 of
                                            // that, for example 28.4 px at 96.
                                            final float picWidth = scaleToDensity(96, dpi);
                                            final float scaleFactor = picWidth / 96;
                                            final float lenDiff = 1.296f * picWidth - picWidth;
                                            matrix.postScale(scaleFactor, scaleFactor);
                                            matrix.postRotate(finalRotate);
                                            // The matrix scales first and then rotates, applied to
                                            // the top-left 96 by 96 source pixels with filtering.
                                            final Bitmap rotatedBitmap = Bitmap.createBitmap(directionPic, 0, 0, 96, 96, matrix, true);
                                            BitmapDrawable rotatedDrawable = new BitmapDrawable(getResources(), rotatedBitmap);
                                            goDirection.setImageDrawable(rotatedDrawable);
                                            int mar = Math.round(30 * density);
                                            float dirLayoutWidth = lenDiff;
                                            // finalRotate is always a multiple of 45, so this
                                            // tenths test is true exactly for odd multiples: 45
                                            // gives 4 < 4.3 (true) and 90 gives 9 < 8.8 (false).
                                            // Diagonal arrows keep the full picWidth box and move
                                            // up and left by lenDiff/2; straight ones shrink by
                                            // lenDiff, for example 96 - 28.4 rounds to 68.
                                            if ((int) Math.abs(finalRotate) / 10 < Math.abs(finalRotate) / 10f - 0.2f) {
                                                dirLayoutWidth = 0;
                                                mar = mar - Math.round(lenDiff / 2);
                                            }
                                            RelativeLayout.LayoutParams dirParams = new RelativeLayout.LayoutParams(Math.round(picWidth - dirLayoutWidth), Math.round(picWidth - dirLayoutWidth));
                                            dirParams.setMargins(mar, mar, 0, 0);
                                            dirParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                            dirParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                            goDirection.setLayoutParams(dirParams);
                                        }
                                    }
                                }
                            }

                            public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
                            }
                        };
                    }
                    // Both sensor types must exist and both registrations must succeed. Otherwise
                    // location keeps working, the compass references are nulled and 1 is returned.
                    final List<Sensor> mSens = this.sman.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                    final List<Sensor> accSens = this.sman.getSensorList(Sensor.TYPE_ACCELEROMETER);
                    if (mSens == null || mSens.isEmpty() || accSens == null || accSens.isEmpty()) {
                        this.sman = null;
                        this.magnetlistener = null;
                        return 1;
                    }
                    final Sensor magnetfield = this.sman.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    final Sensor accelerometer = this.sman.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (!this.sman.registerListener(magnetlistener, magnetfield, SensorManager.SENSOR_DELAY_NORMAL)
                            || !this.sman.registerListener(magnetlistener, accelerometer,
                            SensorManager.SENSOR_DELAY_NORMAL)) {
                        this.sman = null;
                        this.magnetlistener = null;
                        return 1;
                    }
                }
                result = 2;
            }
        }
        return result;
    }


    /**
     * Removes whichever listeners exist and nulls their references. registerGpsSensors and several
     * callers test those nulls to decide that registration is needed again.
     */
    private void unRegisterGps() {
        if (this.gpsLm != null && this.locationLis != null) {
            this.gpsLm.removeUpdates(this.locationLis);
            this.gpsLm = null;
            this.locationLis = null;
        }
        if (this.sman != null && this.magnetlistener != null) {
            this.sman.unregisterListener(this.magnetlistener);
            this.sman = null;
            this.magnetlistener = null;
        }
    }


    /**
     * On each focus gain while in front: initBounds (which acts only while the sizes are -1),
     * postEachResume 500 ms later, and reopening a dialog recorded in app.getAlertedDialog.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && this.foreground) {
            initBounds();
            if (this.metroMapView != null) {
                this.metroMapView.postDelayed(new Runnable() {
                    public void run() {
                        if (foreground) postEachResume();
                    }
                }, 500L);
            }

            // Each showIfNeeded call reacts only to its own state and then sets that same state,
            // so at most one of the four dialogs opens.
            if (this.alert == null || !this.alert.isShowing()) {
                showIfNeededFavStationDialog(false);
                showIfNeededFavRouteDialog(false);
                showIfNeededRouteInfoDialog(false);
                showIfNeededRouteInfo2Dialog(false);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Dismisses the open dialog but keeps its alerted state so it can reopen on return. dismiss
     * does not fire the cancel listeners that would reset the state. The nearest-station/tracking
     * dialog state is the exception and is cleared.
     */
    @Override
    protected void onPause() {
        this.foreground = false;
        if (this.alert != null && this.app.getAlertedDialog() != AlertedDialog.NONE) {
            if (this.app.getAlertedDialog() == AlertedDialog.DLG_SEL_NEAREST_STAT) {
                this.app.setAlertedDialog(AlertedDialog.NONE);
            }
            this.alert.dismiss();
        }
        // Switches GPS off but sets the listening flag back to true. postEachResume then sees
        // listening with sensors at 0 and turns GPS on again.
        if (this.app.isListenGps() && !this.app.isTraceRoute()) {
            gpsOnOff(true);
            this.app.setListenGps(true);
        }
        if (this.searchAnimation != null) {
            this.searchAnimation.stopFlipping();
        }
        if (this.curPosAnimation != null) {
            this.curPosAnimation.stopFlipping();
        }
        // The follower timer is cancelled here; while tracking, postEachResume creates a new one.
        if (this.curPosition != null) {
            this.curPosition.cancel3();
            this.curPosition = null;
        }
        // Tracking with more than 3 s left keeps the device awake and continues in RouteTracker.
        // In every other case that service is stopped.
        if (this.app.isTraceRoute() && this.app.getTraceRouteEndTime() > System.currentTimeMillis() + 3000L) {
            this.app.lockPower();
            final Intent myIntent = new Intent(this, RouteTracker.class);
            startService(myIntent);
        } else {
            final Intent myIntent = new Intent(this, RouteTracker.class);
            stopService(myIntent);
        }
        super.onPause();
    }

    /**
     * Saves the map centre and zoom, which initBounds reads back to restore the view. commit
     * writes synchronously.
     */
    @Override
    protected void onStop() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putFloat(SET_LAST_X.getValue(), this.metroMapView.getCenter().x)
                .putFloat(SET_LAST_Y.getValue(), this.metroMapView.getCenter().y)
                .putFloat(SET_LAST_ZOOM.getValue(), this.metroMapView.getScale())
                .commit();
        if (this.dlg != null) {
            this.dlg.dismiss();
        }
        if (this.sensorsTimer != null) {
            this.sensorsTimer.cancel2();
            this.sensorsTimer = null;
        }
        super.onStop();
    }

    /**
     * Returns true only when the search box had focus. Callers then treat the touch or back press
     * as used up by closing the keyboard.
     */
    public boolean hideKeyboard() {
        boolean result = false;
        if (this.stationFinder != null && this.stationFinder.hasFocus()) {
            this.stationFinder.clearFocus();
            final InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null)
                mgr.hideSoftInputFromWindow(this.stationFinder.getWindowToken(), 0);
            result = true;
        }
        return result;
    }


    /**
     * Called after the map view has handled each touch. The action is masked so pointer-index bits
     * do not affect the switch.
     */
    public void postTouched(final MotionEvent event) {
        if (this.metroMapView != null) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A down that closes the keyboard does nothing else. Otherwise a down within
                    // 301 ms of the last one is a double tap, and a single down restarts the
                    // long-press menu timer from this point.
                    if (!hideKeyboard()) {
                        final long curTapTime = System.currentTimeMillis();
                        this.start.set(event.getX(), event.getY());
                        this.mode = curTapTime - this.lastTapTime < 301L ? DOUBLE_TAP : DRAG;
                        this.ctxMenuTimer.cancel2(true);
                        if (this.mode == DOUBLE_TAP) {
                            this.singleClick = false;
                        } else {
                            this.ctxMenuTimer.initStartXY();
                            this.ctxMenuTimer.start();
                        }
                        this.lastTapTime = curTapTime;
                        this.zoomButtonsHide.showZoomButtons();
                        this.zoomButtonsHide.cancel2();
                        this.zoomButtonsHide.start2();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    this.ctxMenuTimer.cancel2(false);
                    if (this.mode == DOUBLE_TAP) {
                        this.singleClick = false;
                    }
                    // A quick, short tap (see isScreenClicked) vibrates for 20 ms and passes its
                    // point to SingleClickWaiter. Any other lift re-places all overlays, including
                    // routes and favourites.
                    if (this.mode != DOUBLE_TAP && isScreenClicked(this.lastTapTime,
                            System.currentTimeMillis(), this.start.x, this.start.y,
                            event.getX(), event.getY())) {
                        final Vibrator v = (Vibrator) getSystemService(
                                Context.VIBRATOR_SERVICE);
                        v.vibrate(20L);
                        new SingleClickWaiter(this, this.start.x, this.start.y).start();
                        this.singleClick = true;
                    } else {
                        syncObjectLayerToMain(false);
                    }
                    this.mode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // While the map moves, overlays are hidden and only the pins and markers are
                    // re-placed (noRoute true). Routes and favourites return on the next lift or
                    // when the animation ends.
                    if (this.mode == DRAG) {
                        hideSearchAni();
                        hideRouteStartPoint();
                        hideRouteFinishPoint();
                        hideNearestStation();
                        hideRoute();
                        hideFavs();
                        hideCw();
                        syncObjectLayerToMain(true);
                    } else if (this.mode == ZOOM) {
                        hideSearchAni();
                        hideRouteStartPoint();
                        hideRouteFinishPoint();
                        hideNearestStation();
                        hideRoute();
                        hideFavs();
                        hideCw();
                        syncObjectLayerToMain(true);
                    } else if (this.mode == DOUBLE_TAP) {
                        this.singleClick = false;
                        this.ctxMenuTimer.cancel2(true);
                        hideSearchAni();
                        hideRouteStartPoint();
                        hideRouteFinishPoint();
                        hideNearestStation();
                        hideRoute();
                        hideFavs();
                        hideCw();
                        syncObjectLayerToMain(true);
                    }
                    break;

                // A second finger starts zoom mode only when the fingers are more than 20 dp
                // apart, for example 40 px at density 2. Closer fingers leave the mode unchanged.
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.oldDist = spacing(event);
                    if (this.oldDist > 20f * this.density) {
                        this.ctxMenuTimer.cancel2(true);
                        midPoint(this.mid, event);
                        this.mode = ZOOM;
                    }
                    break;
            }

        }
    }


    /**
     * Euclidean distance between pointers 0 and 1. Callers invoke it only on ACTION_POINTER_DOWN,
     * where two pointers exist.
     */
    private float spacing(final MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }


    /**
     * Writes the midpoint into the caller's point instead of allocating a new one.
     */
    private void midPoint(final PointF point, final MotionEvent event) {
        final float x = event.getX(0) + event.getX(1);
        final float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * One-time layout setup, guarded by screenWidth < 0 and needing a measured view.
     */
    private void initBounds() {
        if (this.screenWidth < 0 && this.metroMapView != null) {
            this.screenWidth = metroMapView.getMeasuredWidth();
            this.screenHeight = metroMapView.getMeasuredHeight();
            this.imageHeight = metroMapView.getSHeight();
            this.imageWidth = metroMapView.getSWidth();
            // If the view is bigger than the image in either direction, normScale becomes the
            // larger view/image ratio plus 0.1. For example, a 1080x1920 view over a 2000x1500
            // image gives max(0.64, 1.38) = 1.38.
            if (screenHeight > imageHeight || screenWidth > imageWidth) {
                float xk = screenWidth / imageWidth + 0.1f;
                float yk = screenHeight / imageHeight + 0.1f;
                normScale = Math.max(xk, yk);
            } else {
                normScale = 1;
            }
            float mx = Prefs.readFloat(SET_LAST_X, this);
            float my = Prefs.readFloat(SET_LAST_Y, this);
            float mz = Prefs.readFloat(SET_LAST_ZOOM, this);
            zoomButtonsHide.cancel2();
            zoomButtonsHide.start2();
            // Centre values at or below 1, or a zoom at or below 0.01, are treated as nothing
            // saved, and the view keeps its own start.
            if (mx > 1 && my > 1 && mz > 0.01f) {
                moveMap(mx, my, mz);
            }
            // Overlays are hidden until the image is ready, because positions computed before that
            // would be wrong.
            hideSearchAni();
            hideRouteStartPoint();
            hideRouteFinishPoint();
            hideNearestStation();
            hideRoute();
            hideFavs();
            hideCw();
            hideCurPosAni();
            // The image size is read again once the view reports ready. postCreateComplete then
            // acts on the launching intent, either now or from onReady.
            if (this.metroMapView.isReady()) {
                this.imageHeight = this.metroMapView.getSHeight();
                this.imageWidth = this.metroMapView.getSWidth();
                syncObjectLayerToMain(false);
                postCreateComplete();
            } else {
                this.metroMapView.setOnImageEventListener(new OnImageEventListener() {
                    public void onReady() {
                        imageHeight = metroMapView.getSHeight();
                        imageWidth = metroMapView.getSWidth();
                        syncObjectLayerToMain(false);
                        postCreateComplete();
                    }

                    public void onImageLoaded() {
                    }

                    public void onPreviewLoadError(Exception e) {
                    }

                    public void onImageLoadError(Exception e) {
                    }

                    public void onTileLoadError(Exception e) {
                    }
                });
            }
        }
    }


    /**
     * A trackball press opens the main map menu. Movement pans by the relative motion times its
     * precision times 20, then re-places the overlays. Always returns true, consuming the event.
     */
    @Override
    public boolean onTrackballEvent(final MotionEvent ev) {
        super.onTrackballEvent(ev);
        if (this.metroMapView != null) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.ctxBuilder.showMapMainCtxMenu(this);
                    break;

                case MotionEvent.ACTION_MOVE:
                    hideRoute();
                    hideFavs();
                    hideCw();
                    hideRouteFinishPoint();
                    hideRouteStartPoint();
                    hideNearestStation();
                    hideSearchAni();
                    float dx = ev.getX() * ev.getXPrecision() * 20f;
                    float dy = ev.getY() * ev.getYPrecision() * 20f;
                    this.dMoveMap(dx, dy, null);
                    this.lastSyncTime = System.currentTimeMillis();
                    syncObjectLayerToMain(false);
                    break;
            }
        }
        return true;
    }

    /**
     * Long-press menu listing every found route as minutes, seconds and the transfer count; for
     * example, 754 s with 2 walks reads 12 min 34 s (…: 2).
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, final ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final Resources res = getResources();
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.empty_menu, menu);
        final List<Way> rts = this.app.getRoutes();
        menu.setHeaderTitle(R.string.best_route_maual_sel_title);
        menu.setHeaderIcon(R.drawable.ic_tab_off_route);
        if (rts != null && !rts.isEmpty()) {
            int index = 0;
            for (final Way rt : rts) {
                final Long routeTime = rt.getRouteTimeSecs();
                final Integer routeWalks = rt.getRouteTransitWalksCount();
                final String strRouteWalks = res.getString(R.string.sel_route_trans_short);
                final String min = res.getString(R.string.minutes_trunc);
                final String sec = res.getString(R.string.secondes_trunc);
                final String humanTime = new StringBuilder(Long.valueOf(routeTime.longValue() / 60).toString())
                        .append(min).append(' ').append(Long.valueOf(routeTime.longValue() % 60).toString())
                        .append(sec).toString();
                final String displayedText = new StringBuilder(humanTime).append(" (").append(strRouteWalks)
                        .append(": ").append(routeWalks.toString())
                        .append(')').toString();
                // Item ids are the list index plus 1000, so the click handler subtracts 1000 to
                // get the index back.
                final MenuItem mi = menu.add(Menu.NONE, index + 1000, Menu.NONE, displayedText);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        // The index refers to rts, the list captured when the menu was built. The
                        // chosen route's first and last stations become the ends, and the map is
                        // fitted with force.
                        final int id = menuItem.getItemId() - 1000;
                        app.setSelectedRoute(rts.get(id));
                        app.setFromStation(app.getSelectedRoute().getFirst().getStation());
                        app.setToStation(app.getSelectedRoute().getLast().getStation());
                        syncObjectLayerToMain(true);
                        hideRoute();
                        showRoute();
                        zoomButtonsHide.enableNavyRouteButtons();
                        zoomButtonsHide.setInProgress(false);
                        showInTitle();
                        fitRouteToScreen(true);
                        return true;
                    }
                });
                index++;
            }
        }
    }

    /**
     * Toggles GPS according to app.isListenGps. Turning off clears the nearest station and its
     * text. Turning on registers and reports the result code by toast unless silent.
     */
    public void gpsOnOff(boolean silent) {
        // Tracking always runs silently.
        if (this.app.isTraceRoute()) {
            silent = true;
        }
        if (app.isListenGps()) {
            app.setListenGps(false);
            unRegisterGps();
            hideNearestStation();
            app.setNearestStation(null);
            app.setNearestStationDistance(null);
            this.directionTxt.setText(R.string.near_stat_txt);
            this.sensors = 0;
            if (!silent) {
                UICommons.showWarnToast(this, getResources().getString(R.string.gps_off),
                        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 5);
            }
        } else {
            // Codes 1 and 2 both count as on and set the listening flag. Code 0 and the negative
            // codes leave it off, so the next call tries to turn it on again.
            this.sensors = registerGpsSensors(silent);
            if (this.sensors == -2) {
                if (!silent) {
                    UICommons.showErrToast(this, getResources().getString(R.string.agps_disabled_and_gps_deny),
                            Gravity.LEFT | Gravity.TOP, 5, 5);
                }
            } else if (this.sensors == -1) {
                if (!silent) {
                    UICommons.showErrToast(this, getResources().getString(R.string.gps_present_but_disabled),
                            Gravity.LEFT | Gravity.TOP, 5, 5);
                }
            } else if (this.sensors == 0) {
                if (!silent) {
                    UICommons.showErrToast(this, getResources().getString(R.string.gps_absent),
                            Gravity.LEFT | Gravity.TOP, 5, 5);
                }
            } else {
                if (this.sensors == 1) {
                    if (!silent) {
                        UICommons.showInfoToast(this, getResources().getString(R.string.magn_accel_absent),
                                Gravity.LEFT | Gravity.TOP, 5, 5);
                    }
                } else {
                    if (!silent) {
                        UICommons.showWarnToast(this, getResources().getString(R.string.gps_on),
                                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 5);
                    }
                }
                app.setListenGps(true);
                if (!this.app.isTraceRoute()) {
                    this.directionTxt.setVisibility(View.VISIBLE);
                }
                syncObjectLayerToMain(false);
            }
        }
    }


    /**
     * Grades the current fix as 0, 1 or 2. syncObjectLayerToMain and locationWasChanged use the
     * result.
     */
    public int getGpsSensorsState() {
        int state = 0;
        if (this.currentBestLocation != null) {
            final long fixTime = this.currentBestLocation.getTime();
            final float accuracy = this.currentBestLocation.getAccuracy();
            final boolean hasAccuracy = this.currentBestLocation.hasAccuracy();
            final String provider = this.currentBestLocation.getProvider();
            final long nowTime = System.currentTimeMillis();
            // A fix older than 35 s scores 0.
            if (35000L + fixTime >= nowTime) {
                if (hasAccuracy) {
                    if (accuracy < 100.1f) {
                        state = 2;
                    } else if (accuracy < 500.1f) {
                        state = 1;
                    }
                } else {
                    // Without an accuracy value, the GPS provider scores 2 and any other named
                    // provider scores 1.
                    if (provider != null) {
                        state = provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) ? 2 : 1;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Assigns item ids by position for the MyMenu that is built outside the system menu. Positions
     * 0 to 7 must follow the order of R.menu.main_menu. Send route, GPS toggle and address search
     * are shown only to premium users.
     */
    void prepareHackedMenu(final MyMenu menu) {
        ((MyMenuItem) menu.getItem(0)).setId(R.id.main_menu_search);
        ((MyMenuItem) menu.getItem(1)).setId(R.id.main_menu_get_route);
        final MyMenuItem sendRoute = (MyMenuItem) menu.getItem(2);
        sendRoute.setId(R.id.main_menu_send_route);
        sendRoute.setVisible(this.premium);
        final MyMenuItem gpsOnOff = (MyMenuItem) menu.getItem(3);
        gpsOnOff.setId(R.id.main_menu_gps_on_off);
        gpsOnOff.setVisible(this.premium);
        final MyMenuItem findInCity = (MyMenuItem) menu.getItem(4);
        findInCity.setId(R.id.main_menu_find_metro_by_address);
        findInCity.setVisible(this.premium);
        ((MyMenuItem) menu.getItem(5)).setId(R.id.main_menu_settings);
        ((MyMenuItem) menu.getItem(6)).setId(R.id.help_menu_about2);
        ((MyMenuItem) menu.getItem(7)).setId(R.id.menu_id_nfc);
    }

    /**
     * Builds the menu and mirrors every visible, enabled item into a QuickAction popup whose
     * action id is the item's index, so a pick calls onOptionsItemSelected with menu.getItem(id).
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean hackedMenu = menu instanceof MyMenu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        if (hackedMenu) {
            prepareHackedMenu((MyMenu) menu);
        }
        final PackageManager pm = getPackageManager();
        final boolean hasNfc = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
        final boolean isMsk = LocaleCpb.isMapOfMoscow(this.app);
        boolean nfcInstalled = false;
        try {
            pm.getPackageInfo("com.blogspot.dordenix.underground.other.nfc", PackageManager.GET_ACTIVITIES);
            nfcInstalled = true;
        } catch (NameNotFoundException e1) {
        }
        // The NFC item is the last one and is shown only on NFC devices, for the Moscow map, when
        // the companion package is absent; getPackageInfo throws when it is not installed.
        if (hasNfc && isMsk && !nfcInstalled) {
            final MenuItem nfcMenu = menu.getItem(menu.size() - 1);
            nfcMenu.setVisible(true);
        }
        final ImageButton menuPanelBtn = (ImageButton) findViewById(R.id.id_btn_menu_call);
        final boolean icsPhone = menuPanelBtn.getVisibility() == View.VISIBLE;
        final QuickAction menuQuickAction = new QuickAction(MainScreen.this, 1);
        final int mSize = menu.size();
        for (int i = 0; i < mSize; ++i) {
            if (menu.getItem(i).isVisible() && menu.getItem(i).isEnabled()) {
                final ActionItem actionItem = new ActionItem(
                        i, menu.getItem(i).getTitle().toString(), menu.getItem(i).getIcon());
                actionItem.setDisabled(false);
                actionItem.setSticky(false);
                menuQuickAction.addActionItem(actionItem);
            }
        }
        menuQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(final QuickAction source, final int pos, final int actionId) {
                onOptionsItemSelected(menu.getItem(actionId));
            }
        });
        menuQuickAction.setAnimStyle(2);
        menuPanelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                menuQuickAction.show(menuPanelBtn);
            }
        });
        // With a real system Menu, from the menu key, the popup opens at once: on the panel button
        // when it is visible, otherwise at half the map width and 3 px above the bottom of the
        // display.
        if (!hackedMenu) {
            if (icsPhone) menuQuickAction.show(menuPanelBtn);
            else {
                final int scrTotalHeight = MainScreen.this.getResources().getDisplayMetrics().heightPixels;
                menuQuickAction.show((int) (MainScreen.this.screenWidth / 2f),
                        scrTotalHeight - 3, menuPanelBtn);
            }
        }
        this.optionMenuCreated = true;
        // Returning false keeps the system from showing its own options menu, so only the popup
        // appears.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.main_menu_search:
                startStationSearch(false);
                return true;

            case R.id.main_menu_get_route:
                startStationSearch(true);
                return true;

            case R.id.main_menu_send_route:
                this.ctxBuilder.showSendRouteCtxMenu(this);
                return true;

            case R.id.main_menu_gps_on_off:
                gpsOnOff(false);
                return true;

            // Opens the address dialog, prefilled with the last address and a hint built for the
            // current city.
            case R.id.main_menu_find_metro_by_address:
                final String addressHint = UICommons.buildMetroByObjSearchHint(this.app.getSelectCityId(),
                        getResources(), this.app.getCity().getSubway());
                UICommons.showEditCityObj(this, this.metroAddress, addressHint, null);
                return true;

            case R.id.main_menu_settings:
                startSettings();
                return true;

            case R.id.help_menu_about2:
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.id_about_wnd));
                final TextView appVer = (TextView) layout.findViewById(R.id.app_ver);
                // The version line ends with a premium or lite marker. The dialog is stored in
                // alert so onPause dismisses it.
                final String versionSuffix = this.premium ? "  ~  ★ PREMIUM ★" : "  ~  (lite)";
                appVer.setText(getString(R.string.version) + " " + App.getAppVersion(this) + versionSuffix);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.about_prof_name);
                builder.setIcon(R.drawable.small_ico);
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });
                builder.setPositiveButton(R.string.about_rate_btn_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
                                final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                                try {
                                    UICommons.startActivity(MainScreen.this, intent);
                                } catch (ActivityNotFoundException ex) {
                                    UICommons.showErrToast(MainScreen.this,
                                            getResources().getString(R.string.market_not_found_msg),
                                            Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 35);
                                }
                            }
                        });
                builder.setNegativeButton(R.string.about_other_apps_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final Uri marketUri = Uri.parse("market://search?q=pub:\"Sample Publisher\"");
                                final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                                try {
                                    UICommons.startActivity(MainScreen.this, intent);
                                } catch (ActivityNotFoundException ex) {
                                    UICommons.showErrToast(MainScreen.this,
                                            getResources().getString(R.string.market_not_found_msg),
                                            Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 35);
                                }
                            }
                        });
                this.alert = builder.create();
                this.alert.show();
                return true;

            case R.id.menu_id_nfc:
                final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.nfc_dwnld_dialog_title);
                builder2.setMessage(R.string.nfc_dwnld_dialog_msg);
                builder2.setCancelable(true);
                builder2.setPositiveButton(R.string.dialog_downl_map_ok_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                final Uri marketUri = Uri.parse("market://details?id=" + "com.blogspot.dordenix.underground.other.nfc");
                                final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                                try {
                                    UICommons.startActivity(MainScreen.this, intent);
                                } catch (ActivityNotFoundException ex) {
                                    UICommons.showErrToast(MainScreen.this,
                                            getResources().getString(R.string.market_not_found_msg),
                                            Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 5);
                                }
                            }
                        });
                builder2.setNegativeButton(R.string.dialog_downl_map_cancel_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alert2 = builder2.create();
                alert2.show();
                return true;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Converts source-image coordinates to absolute screen pixels by adding the root view's screen
     * offset to the view coordinates.
     */
    public PointF mapToScreenAbs(final float mapX, final float mapY) {
        final int[] scrXY = {0, 0};
        this.mainRoot.getLocationOnScreen(scrXY);
        final PointF rv = this.metroMapView.sourceToViewCoord(mapX, mapY);
        rv.x += scrXY[0];
        rv.y += scrXY[1];
        return rv;
    }

    private void enableSearchAnimation() {
        showSearchAni();
        if (this.searchAnimation != null) {
            this.searchAnimation.startFlipping();
        }
    }

    /**
     * Besides stopping the marker, this clears the search station and the address, so the next
     * syncObjectLayerToMain no longer places it.
     */
    public void disableSearchAnimation() {
        this.moveToSearch = false;
        if (this.searchAnimation != null) {
            this.searchAnimation.stopFlipping();
        }
        hideSearchAni();
        this.app.setSearchStation(null);
        this.metroAddress = null;
    }

    void enableCurPosAnimation() {
        showCurPosAni();
        if (this.curPosAnimation != null) {
            this.curPosAnimation.startFlipping();
        }
    }

    /**
     * Ends tracking: it clears the trace flag and times and cancels the follower timer, so onPause
     * and postEachResume no longer restart it.
     */
    public void disableCurPosAnimation() {
        if (this.curPosAnimation != null) {
            this.curPosAnimation.stopFlipping();
        }
        hideCurPosAni();
        this.app.setTraceRoute(false);
        this.app.setTraceRouteStartTime(0L);
        this.app.setTraceRouteEndTime(0L);
        if (this.curPosition != null) {
            this.curPosition.cancel2();
            this.curPosition = null;
        }
    }

    /**
     * The pin is placed by the sync that follows and is shown only if its station lies on screen.
     */
    public void enableRouteStartPoint() {
        showRouteStartPoint();
        syncObjectLayerToMain(false);
    }


    public void enableRouteFinishPoint() {
        showRouteFinishPoint();
        syncObjectLayerToMain(false);
    }

    /**
     * moveToSearch makes postEachResume centre on any search station chosen in favourites after
     * returning.
     */
    void startFavourites() {
        this.zoomButtonsHide.cancel2();
        final Intent myIntent = new Intent(this, FavouritesScreen.class);
        UICommons.startActivity(this, myIntent);
        this.moveToSearch = true;
    }


    /**
     * Passes the premium flag along. moveToSearch makes postEachResume animate to the chosen
     * station on return.
     */
    public void startStationSearch(final boolean forRoute) {
        this.zoomButtonsHide.cancel2();
        final Intent myIntent = new Intent(this, StationSearchScreen.class);
        myIntent.putExtra("premium", this.premium);
        // A route search first drops any existing routes and both ends and tags the intent with
        // the start_for extra.
        if (forRoute) {
            this.app.setRoutes(null);
            this.app.setSelectedRoute(null);
            this.app.setFromStation(null);
            this.app.setToStation(null);
            hideRouteStartPoint();
            hideRouteFinishPoint();
            hideRoute();
            this.zoomButtonsHide.enableNavyRouteButtons();
            this.zoomButtonsHide.setInProgress(false);
            showInTitle();
            myIntent.putExtra("start_for", "start_for_sta");
            myIntent.setAction("");
        }
        UICommons.startActivity(this, myIntent);
        this.metroAddress = null;
        this.moveToSearch = true;
    }


    /**
     * Checks that some activity handles speech recognition. The results come back in
     * onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
     */
    public void startStationVoiceSearch() {
        this.zoomButtonsHide.cancel2();
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.isEmpty()) {
            UICommons.showErrToast(this, getResources().getString(R.string.voice_search_absent),
                    Gravity.LEFT | Gravity.TOP, 5, 5);
        } else {
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.voice_search_talk_msg));
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        }
    }

    /**
     * Handles voice results. A single station match becomes the search station, which
     * postEachResume shows and centres. Otherwise a from/to pair is tried where
     * LocaleCpb.isGoodMatchedStations allows it. Any other request goes to iapHelper, then to the
     * superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first five candidates are matched.
            if (matches.size() > 5) {
                matches = matches.subList(0, 5);
            }
            StationType matchedStation = Strings.getBestVoiceStation(
                    matches, this.app.getStations(), this.app.getFavStations());
            if (matchedStation == null) {
                final StationType matchedFromStation = new StationType();
                final StationType matchedToStation = new StationType();
                if (LocaleCpb.isGoodMatchedStations(app)) {
                    Strings.getBestVoiceRouteStations(matchedFromStation, matchedToStation, matches,
                            this.app.getStations(), this.app.getFavStations(), this.app.getFavRoutes());
                }
                // With both ends filled, the route is built directly without time selection.
                if (matchedFromStation.getId() != null && matchedToStation.getId() != null) {
                    this.app.setFromStation(null);
                    this.app.setToStation(null);
                    app.setFromStation(matchedFromStation);
                    enableRouteStartPoint();
                    app.setToStation(matchedToStation);
                    enableRouteFinishPoint();
                    buildRouteIfNeeded(true);
                } else if (matches == null || matches.isEmpty()) {
                    UICommons.showErrToast(this, getResources().getString(R.string.voice_search_not_matches),
                            Gravity.LEFT | Gravity.TOP, 5, 5);
                } else if (!LocaleCpb.isGoodMatchedStations(app)) {
                    this.app.setAlertedDialog(AlertedDialog.NONE);
                    this.metroAddress = matches.get(0);
                    searchMetroByAddress();
                } else {
                    UICommons.showEditCityObj(this, matches.get(0), null, null);
                }
            } else {
                // The station is shown later by postEachResume, because this result arrives before
                // the activity is in front again.
                app.setSearchStation(matchedStation);
                this.metroAddress = null;
                this.moveToSearch = true;
            }
        } else if (!this.iapHelper.isHandledActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Finishing this screen means that returning from settings creates a fresh one.
     */
    public void startSettings() {
        final Intent myIntent = new Intent(this, SettingsScreen.class);
        myIntent.putExtra("premium", this.premium);
        UICommons.startActivity(this, myIntent);
        finish();
    }


    /**
     * Search opens station search. Back is handled in order: hide the keyboard; close a
     * time-selection dialog, dropping the route when both ends are set; otherwise require a second
     * press within 5 s to go home. Handled keys return true.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            startStationSearch(false);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hideKeyboard()) {
                // showBuyDlg also marks its dialog as a time selector, so back closes the purchase
                // dialog the same way.
                if (this.dlg != null && app.getFromStation() != null
                        && app.getToStation() != null && this.dlg.isTimeSelector() && this.dlg.isShowing()) {
                    this.app.setRoutes(null);
                    this.app.setSelectedRoute(null);
                    this.app.setFromStation(null);
                    this.app.setToStation(null);
                    hideRouteStartPoint();
                    hideRouteFinishPoint();
                    hideRoute();
                    this.zoomButtonsHide.enableNavyRouteButtons();
                    this.zoomButtonsHide.setInProgress(false);
                    showInTitle();
                    this.dlg.dismiss();
                } else if (this.dlg != null && this.dlg.isTimeSelector() && this.dlg.isShowing()) {
                    this.dlg.dismiss();
                } else {
                    // The first press only shows the exit notice and stamps the time.
                    if (this.backKeyTimestamp + 5000L < System.currentTimeMillis()) {
                        UICommons.showErrToastLowDuration(this, getResources().getString(R.string.exit_notifycation),
                                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 35);
                        this.backKeyTimestamp = System.currentTimeMillis();
                    } else {
                        openHome();
                        finish();
                    }
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Re-places every overlay from the map's current source-to-view transform. Each marker is
     * shown only when its anchor lies on screen, allowing about half an icon of margin. With
     * noRoute true, used during gestures and animation frames, route scheduling and favourite and
     * closed-walk drawing are skipped.
     */
    public void syncObjectLayerToMain(final boolean noRoute) {
        if (app.getSearchStation() != null) {
            final StationType searchStation = app.getSearchStation();
            final PointF targetCoords = this.metroMapView.sourceToViewCoord(
                    searchStation.getMap().getX().longValue(),
                    searchStation.getMap().getY().longValue());
            final float targetX = targetCoords.x;
            final float targetY = targetCoords.y;
            // Icon size is 32, 40 or 48 px for low, medium and high density; other densities scale
            // 48 from high, for example 64 at 320 dpi.
            final float picWidth = (this.dpi == DisplayMetrics.DENSITY_LOW) ? 32
                    : (this.dpi == DisplayMetrics.DENSITY_MEDIUM ? 40 : (this.dpi == DisplayMetrics.DENSITY_HIGH ? 48 : scaleToDensity(48, this.dpi)));
            if (targetX > -picWidth / 2f && targetX < this.screenWidth + picWidth / 2f
                    && targetY > -picWidth / 2f && targetY < this.screenHeight + picWidth / 2f) {
                final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        (int) picWidth, (int) picWidth);
                rlp.setMargins((int) (targetX - picWidth / 2f), (int) (targetY - picWidth / 2f), 0, 0);
                if (this.searchAnimation != null) {
                    this.searchAnimation.setLayoutParams(rlp);
                }
                showSearchAni();
            }
        }
        if (app.getFromStation() != null) {
            final StationType fromStation = app.getFromStation();
            final PointF targetCoords = this.metroMapView.sourceToViewCoord(
                    fromStation.getMap().getX().longValue(),
                    fromStation.getMap().getY().longValue());
            final float targetX = targetCoords.x;
            final float targetY = targetCoords.y;
            final float picWidth = this.dpi == DisplayMetrics.DENSITY_LOW ? 32
                    : (this.dpi == DisplayMetrics.DENSITY_MEDIUM ? 40 : (this.dpi == DisplayMetrics.DENSITY_HIGH ? 48 : scaleToDensity(48, this.dpi)));
            // Pins are anchored by their bottom centre on the station, hence the top margin of
            // targetY - picWidth and the vertical range 0 to screenHeight + picWidth.
            if (targetX > -picWidth / 2f && targetX < this.screenWidth + picWidth / 2f
                    && targetY > 0 && targetY < this.screenHeight + picWidth) {
                final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        (int) picWidth, (int) picWidth);
                rlp.setMargins((int) (targetX - picWidth / 2f), (int) (targetY - picWidth), 0, 0);
                this.routeStartPoint.setLayoutParams(rlp);
                showRouteStartPoint();
            }
        }
        if (app.getToStation() != null) {
            final StationType toStation = app.getToStation();
            final PointF targetCoords = this.metroMapView.sourceToViewCoord(
                    toStation.getMap().getX().longValue(),
                    toStation.getMap().getY().longValue());
            final float targetX = targetCoords.x;
            final float targetY = targetCoords.y;
            final float picWidth = this.dpi == DisplayMetrics.DENSITY_LOW ? 32
                    : (this.dpi == DisplayMetrics.DENSITY_MEDIUM ? 40 : (this.dpi == DisplayMetrics.DENSITY_HIGH ? 48 : scaleToDensity(48, this.dpi)));
            if (targetX > -picWidth / 2f && targetX < this.screenWidth + picWidth / 2f
                    && targetY > 0 && targetY < this.screenHeight + picWidth) {
                final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        (int) picWidth, (int) picWidth);
                rlp.setMargins((int) (targetX - picWidth / 2f), (int) (targetY - picWidth), 0, 0);
                this.routeFinishPoint.setLayoutParams(rlp);
                showRouteFinishPoint();
            }
        }
        // The nearest-station ring and text appear only while location is registered (sensors
        // above 0).
        if (app.getNearestStation() != null && sensors > 0) {
            final StationType nearStation = app.getNearestStation();
            final PointF targetCoords = this.metroMapView.sourceToViewCoord(
                    nearStation.getMap().getX().longValue(),
                    nearStation.getMap().getY().longValue());
            final float targetX = targetCoords.x;
            final float targetY = targetCoords.y;
            // The ring is larger: 80, 104 or 128 px, with other densities scaling 108 from high
            // density, for example 144 at 320 dpi.
            final float picWidth = (this.dpi == DisplayMetrics.DENSITY_LOW) ? 80
                    : (this.dpi == DisplayMetrics.DENSITY_MEDIUM ? 104 : (this.dpi == DisplayMetrics.DENSITY_HIGH ? 128 : scaleToDensity(108, this.dpi)));
            final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    (int) picWidth, (int) picWidth);
            rlp.setMargins((int) (targetX - picWidth / 2f), (int) (targetY - picWidth / 2f),
                    (int) -picWidth, (int) -picWidth);
            this.nearestStation.setLayoutParams(rlp);
            final boolean isMiles = LocaleCpb.isMilesInsteadMetres(this.app);
            // The distance is padded by 5 percent and truncated to two decimals in km or miles.
            // For example, 1234 m gives 1.29 km, or 0.8 miles.
            final double dist = ((long) ((isMiles ? 0.621371192 : 1) * 1.05 * app.getNearestStationDistance() / 10.0)) / 100D;

            final GpsPositionType curGps = new GpsPositionType();
            final LatitudeType lat = new LatitudeType();
            final LongitudeType lon = new LongitudeType();

            lat.setLatitude((float) this.currentBestLocation.getLatitude());
            lon.setLongitude((float) this.currentBestLocation.getLongitude());
            curGps.setLatitude(lat);
            curGps.setLongitude(lon);

            // Bearing sector to the station, which the sensor callback uses to rotate the arrow.
            this.needGoDir = NewRouteBuilder.getGpsDirectionFrom1to2(curGps,
                    nearStation.getGps());

            final String strDir;
            final Resources res = getResources();
            if (this.needGoDir == 1) {
                strDir = res.getString(R.string.dir_north);
            } else if (this.needGoDir == 2) {
                strDir = res.getString(R.string.dir_north_east);
            } else if (this.needGoDir == 3) {
                strDir = res.getString(R.string.dir_east);
            } else if (this.needGoDir == 4) {
                strDir = res.getString(R.string.dir_south_east);
            } else if (this.needGoDir == 5) {
                strDir = res.getString(R.string.dir_south);
            } else if (this.needGoDir == 6) {
                strDir = res.getString(R.string.dir_south_west);
            } else if (this.needGoDir == 7) {
                strDir = res.getString(R.string.dir_west);
            } else {
                // this.needGoDir == 8
                strDir = res.getString(R.string.dir_north_west);
            }
            String distStr = new StringBuilder(dist + "")
                    .append(getResources().getString(isMiles ? R.string.miles : R.string.km_trunc))
                    .append(' ')
                    .append(res.getString(R.string.dir_on))
                    .append(' ')
                    .append(strDir).toString();
            // Under 0.05 units the number is replaced by the zero-distance text.
            if (dist < 0.05D) {
                distStr = getResources().getString(R.string.near_stat_dist_zero);
            }
            final String navyTxt = new StringBuilder(nearStation.getName().getName())
                    .append(" ~ ").append(distStr).toString();
            this.directionTxt.setText(navyTxt);
            // If GPS listening is on but the sensor listener objects are gone while sensors == 2,
            // listening is marked off so that gpsOnOff registers them again.
            if (!this.app.isTraceRoute() && app.isListenGps() && sman == null
                    && magnetlistener == null && sensors == 2) {
                app.setListenGps(false);
                gpsOnOff(true);
            }
            showNearestStation();
        }
        // Route drawing is delayed through showRouteLater, and only one chain runs while
        // pendingSync is true.
        if (!noRoute && app.getFromStation() != null && app.getToStation() != null
                && app.getSelectedRoute() != null && !this.pendingSync) {
            this.pendingSync = true;
            showRouteLater();
        }
        if (!noRoute) {
            showFavs();
            showCw();
        }
        // While tracking, the follower recomputes the position animation for the new transform.
        if (this.app.isTraceRoute() && this.curPosition != null) {
            this.curPosition.forceUpdate();
        }
    }


    /**
     * Redraws the route once the map settles. The delay is 250 ms minus the time since
     * lastSyncTime, but at least 150 ms; 40 ms after a sync it waits 210 ms, and 200 ms after it
     * waits 150 ms.
     */
    void showRouteLater() {
        if (this.metroMapView != null) {
            long restartTimeout = 250L - (System.currentTimeMillis() - this.lastSyncTime);
            this.metroMapView.postDelayed(new Runnable() {
                public void run() {
                    if (foreground) {
                        // It draws only when no gesture is active, no animation is running and 150
                        // ms have passed since the last stamp; otherwise it re-stamps and tries
                        // again. pendingSync is cleared only after drawing.
                        if (mode == NONE && !metroMapView.isAnimating()
                                && System.currentTimeMillis() - lastSyncTime >= 150L) {
                            lastSyncTime = System.currentTimeMillis();
                            showRoute();
                            pendingSync = false;
                        } else {
                            lastSyncTime = System.currentTimeMillis();
                            showRouteLater();
                        }
                    }
                }
            }, restartTimeout < 150L ? 150L : restartTimeout);
        }
    }

    /**
     * These helpers switch between VISIBLE and INVISIBLE, never GONE, so overlays keep their
     * layout params while hidden.
     */
    public void hideSearchAni() {
        if (this.searchAnimation != null && this.searchAnimation.getVisibility() == View.VISIBLE) {
            this.searchAnimation.setVisibility(View.INVISIBLE);
        }
    }


    private void showSearchAni() {
        if (this.searchAnimation != null && this.searchAnimation.getVisibility() != View.VISIBLE) {
            this.searchAnimation.setVisibility(View.VISIBLE);
        }
    }


    public void hideCurPosAni() {
        if (this.curPosAnimation != null && this.curPosAnimation.getVisibility() == View.VISIBLE) {
            this.curPosAnimation.setVisibility(View.INVISIBLE);
        }
    }


    private void showCurPosAni() {
        if (this.curPosAnimation != null && this.curPosAnimation.getVisibility() != View.VISIBLE) {
            this.curPosAnimation.setVisibility(View.VISIBLE);
        }
    }

    public void hideRouteStartPoint() {
        if (this.routeStartPoint.getVisibility() == View.VISIBLE) {
            this.routeStartPoint.setVisibility(View.INVISIBLE);
        }
    }


    private void showRouteStartPoint() {
        if (this.routeStartPoint.getVisibility() != View.VISIBLE) {
            this.routeStartPoint.setVisibility(View.VISIBLE);
        }
    }

    public void hideNearestStation() {
        if (this.nearestStation.getVisibility() == View.VISIBLE) {
            this.nearestStation.setVisibility(View.INVISIBLE);
        }
        // The direction text and arrow hide only when listening is off; the ring itself always
        // hides.
        if (!this.app.isListenGps() && this.directionTxt.getVisibility() == View.VISIBLE) {
            this.directionTxt.setVisibility(View.INVISIBLE);
            this.goDirection.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The text shows only outside tracking, and the arrow only with full compass support (sensors
     * 2).
     */
    private void showNearestStation() {
        if (this.nearestStation.getVisibility() != View.VISIBLE) {
            this.nearestStation.setVisibility(View.VISIBLE);
            if (!this.app.isTraceRoute()) {
                this.directionTxt.setVisibility(View.VISIBLE);
                if (this.sensors == 2) {
                    this.goDirection.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The route painter may be null after clearVars, so both calls check for null.
     */
    public void hideRoute() {
        if (this.routePainter != null) this.routePainter.clear();
    }


    void showRoute() {
        if (this.routePainter != null) this.routePainter.draw();
    }

    public void hideFavs() {
        this.favPainter.clear();
    }


    void showFavs() {
        this.favPainter.draw();
    }

    public void hideCw() {
        this.cwPainter.clear();
    }

    public void showCw() {
        this.cwPainter.draw();
    }

    public void hideRouteFinishPoint() {
        if (this.routeFinishPoint.getVisibility() == View.VISIBLE) {
            this.routeFinishPoint.setVisibility(View.INVISIBLE);
        }
    }


    private void showRouteFinishPoint() {
        if (this.routeFinishPoint.getVisibility() != View.VISIBLE) {
            this.routeFinishPoint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the menu at the marker's centre, taken from its layout margins, with y shifted by the
     * root view's screen offset.
     */
    void showAnimatedSearchCtxMenu() {
        final RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) this.searchAnimation.getLayoutParams();
        final int x = lp.leftMargin + lp.width / 2,
                y = lp.topMargin + lp.height / 2;
        final int[] xy = new int[]{0, 0};
        this.mainRoot.getLocationOnScreen(xy);
        this.ctxBuilder.showFoundStationCtxMenu(this, false, x, y + xy[1], this.premium);
    }


    void showAnimatedCurPosCtxMenu() {
        final RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) this.curPosAnimation.getLayoutParams();
        final int x = lp.leftMargin + lp.width / 2,
                y = lp.topMargin + lp.height / 2;
        final int[] xy = new int[]{0, 0};
        this.mainRoot.getLocationOnScreen(xy);
        this.ctxBuilder.showCurPosCtxMenu(this, x, xy[1] + y);
    }


    /**
     * The pin is chosen by comparing the clicked station with the from station.
     */
    void showRoutePointCtxMenu() {
        if (this.app != null && this.app.getClickedStation() != null) {
            final boolean isStart = this.app.getClickedStation().equals(this.app.getFromStation());
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (
                    isStart ? this.routeStartPoint : this.routeFinishPoint).getLayoutParams();
            final int x = lp.leftMargin + lp.width / 2,
                    y = lp.topMargin + lp.height / 2;
            final int[] xy = new int[]{0, 0};
            this.mainRoot.getLocationOnScreen(xy);
            this.ctxBuilder.showRoutePointCtxMenu(this, x, xy[1] + y, this.premium);
        }
    }


    /**
     * True for a press shorter than 201 ms that moved less than 20.1 px. For example, 150 ms with
     * a 12 px drift is a click, but 250 ms or a 25 px drift is not.
     */
    private boolean isScreenClicked(final long downTimestamp, final long upTimestamp, final float downX, final float downY,
                                    final float upX, final float upY) {
        if (upTimestamp - downTimestamp < 201L) {
            final float dX = Math.abs(upX - downX),
                    dY = Math.abs(upY - downY);
            if ((float) Math.sqrt(dX * dX + dY * dY) < 20.1f) {
                return true;
            }
        }
        return false;
    }


    public boolean isSingleClick() {
        return this.singleClick;
    }

    public void setSingleClick(final boolean snglClick) {
        this.singleClick = snglClick;
    }


    /**
     * Resolves a confirmed tap at view point (x, y) into stations or map objects near it and opens
     * the matching menu or pin action. It ends by re-placing all overlays.
     */
    public void processSingleClick(final float x, final float y, final boolean forceMenu) {
        final long cur = System.currentTimeMillis();
        // Taps within 1000 ms of the previous one are dropped, and they still refresh the stamp.
        // Taps at 0, 800 and 1600 ms therefore keep only the first.
        if (this.lastClickTime + 1000L > cur) {
            this.lastClickTime = cur;
            return;
        }
        this.lastClickTime = cur;
        // The screen position of the map's origin and the scale are what SubwaySearch needs to
        // relate the tap to source coordinates.
        final PointF viCoords = this.metroMapView.sourceToViewCoord(0, 0);
        final float zoom = this.metroMapView.getScale();
        final float viewX = viCoords.x, viewY = viCoords.y;

        final List<StationType> clickedStations = SubwaySearch.findNearestClickedStations(x, y, zoom,
                viewX, viewY, this.app, this.density);
        final List<MapObjects> clickedObjects = SubwaySearch.findNearestClickedMapObjs(x, y, zoom, viewX,
                viewY, this.app.getCity(), this.density);
        int csSize = clickedStations.size(), moSize = 0;
        if (clickedObjects != null && !clickedObjects.isEmpty()) {
            moSize = clickedObjects.size();
        }

        // When both stations and objects are near the tap, only the kind whose best hit is closer
        // survives.
        if ((csSize > 0) && (moSize > 0)) {
            final StationType bestStat = clickedStations.get(0);
            final MapObjects bestObj = clickedObjects.get(0);
            final float statDist = SubwaySearch.getDist(x, y, zoom, viewX, viewY,
                    bestStat.getMap().getX().longValue(), bestStat.getMap().getY().longValue());
            final float objDist = SubwaySearch.getDist(x, y, zoom, viewX, viewY,
                    bestObj.getX().longValue(), bestObj.getY().longValue());
            if (objDist < statDist) {
                csSize = 0;
                clickedStations.clear();
            } else {
                moSize = 0;
                clickedObjects.clear();
            }
        }

        StationType clickedStation = null;
        MapObjects clickedObject = null;
        // With several candidates, objects are wrapped as placeholder stations (id 0, with their
        // name and icon) and a menu is shown at the tap. clickedStation stays null.
        if ((moSize + csSize) > 1) {
            if (moSize > 0) {
                for (final MapObjects clcObj : clickedObjects) {
                    final StationType tmp = new StationType();
                    final NameType nt = new NameType();
                    nt.setName(clcObj.getName());
                    tmp.setName(nt);
                    tmp.setIcon(clcObj.getIcon());
                    final IdType stationId = new IdType();
                    stationId.setId(0L);
                    tmp.setId(stationId);
                    clickedStations.add(tmp);
                }
            }
            final int[] xy = new int[]{0, 0};
            this.mainRoot.getLocationOnScreen(xy);
            this.ctxBuilder.showNearestClckStationsCtxMenu(this, clickedStations, forceMenu,
                    (int) x, (int) y + xy[1], this.premium);
        } else if (csSize == 1) {
            clickedStation = clickedStations.get(0);
        } else if (moSize == 1) {
            clickedObject = clickedObjects.get(0);
        }

        // If FileDialog.checkFileNameCorrect reports false, the activity finishes itself ten
        // seconds later.
        if (!FileDialog.checkFileNameCorrect(getApplicationContext())) {
            this.metroMapView.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 10000L);
        }
        // A single station reuses the click of the matching overlay (search marker, start pin or
        // finish pin), otherwise it opens the station menu. A single object opens its own menu.
        this.app.setClickedStation(clickedStation);
        if (clickedStation != null) {
            if (clickedStation.equals(this.app.getSearchStation())) {
                if (this.searchAnimation != null) {
                    this.searchAnimation.performClick();
                }
            } else if (clickedStation.equals(this.app.getFromStation())) {
                this.routeStartPoint.performClick();
            } else if (clickedStation.equals(this.app.getToStation())) {
                this.routeFinishPoint.performClick();
            } else {
                this.ctxBuilder.showStationCtxMenu(this, forceMenu, this.premium);
            }
        } else {
            if (clickedObject != null) {
                this.ctxBuilder.showMoCtxMenu(this, clickedObject);
            }
        }

        syncObjectLayerToMain(false);
    }

    /**
     * Does nothing unless both ends are set.
     */
    public void buildRouteIfNeeded(final boolean skipTimeSelection) {
        if (app.getFromStation() != null && app.getToStation() != null) {
            // Where the locale offers time selection and the caller did not skip it, the time
            // dialog is shown instead of building now.
            if (!skipTimeSelection && LocaleCpb.isTimeSelect(this.app)) {
                showTimeSelectDlg();
            } else {
                this.app.curTime = System.currentTimeMillis();
                this.app.curTimeDeparture = true;
                buildRoute();
            }
        }
    }

    /**
     * Transition times are computed for departure at curTime, or 40 minutes earlier when curTime
     * is an arrival time. Then the progress dialog opens and the route job runs on the background
     * executor.
     */
    public void buildRoute() {
        this.app.updateTransitionTime(null, new Date(this.app.curTimeDeparture ?
                this.app.curTime : this.app.curTime - 1000L * 60 * 40));
        showProgressDlg(R.string.routing_dialog_msg);
        hideRoute();
        this.bgTask = BG_TASK_ROUTE_BUILD;
        new BackgroundTaskExecutor().execute(this);
    }

    /**
     * The job reads metroAddress, so it must be set before this call.
     */
    public void searchMetroByAddress() {
        showProgressDlg(R.string.metro_by_address_searching);
        this.bgTask = BG_TASK_FIND_METRO_BY_ADDRESS;
        new BackgroundTaskExecutor().execute(this);
    }

    /**
     * Runs on the executor's thread at maximum priority, so every UI change here goes through
     * runOnUiThread.
     */
    public void executeBackgroundTask() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (this.bgTask == BG_TASK_ROUTE_BUILD) {
            final StationType from = this.app.getFromStation();
            final StationType to = this.app.getToStation();
            final List<StationType> fromOptions = new ArrayList<StationType>();
            final List<StationType> toOptions = new ArrayList<StationType>();
            final List<LinkType> fromLinks = from.getTransitionToStation();
            final List<LinkType> toLinks = to.getTransitionToStation();
            fromOptions.add(from);
            toOptions.add(to);
            boolean abort = true;
            // Alternative ends are tried only on big maps, unless the no-optimise preference is
            // set.
            if (LocaleCpb.isBigMap(this.app) && !Prefs.readBoolean(SET_NO_ROUTE_OPTIMIZE, this)) {
                abort = false;
            }
            if (fromLinks != null && !abort) {
                for (final LinkType lnk : fromLinks) {
                    // If the two ends are directly linked, the search for alternatives stops and
                    // the chosen ends are kept.
                    if (lnk.getLinkedTo().getId().equals(to.getId().getId())) {
                        abort = true;
                        break;
                    }
                    final StationType foundSt = this.app.getIdxStationById(lnk.getLinkedTo().getId());
                    // Linked stations whose names match the end's name by more than 75 percent,
                    // per Strings.dirtyEqualsPercents, become alternative ends.
                    if (foundSt != null && Strings.dirtyEqualsPercents(from.getName().getName(),
                            foundSt.getName().getName()) > 75) {
                        fromOptions.add(foundSt);
                    }
                }
            }
            if (toLinks != null && !abort) {
                for (final LinkType lnk : toLinks) {
                    if (lnk.getLinkedTo().getId().equals(from.getId().getId())) {
                        abort = true;
                        break;
                    }
                    final StationType foundSt = this.app.getIdxStationById(lnk.getLinkedTo().getId());
                    if (foundSt != null && Strings.dirtyEqualsPercents(to.getName().getName(),
                            foundSt.getName().getName()) > 75) {
                        toOptions.add(foundSt);
                    }
                }
            }

            if (!abort) {
                LineType fromLine = null;
                StationType bestFrom = from;
                StationType bestTo = to;
                int bestChangesCount = 100;
                boolean complete = false;
                for (StationType fromOption : fromOptions) {
                    if (complete) {
                        break;
                    }
                    fromLine = SubwaySearch.findLineOfStation(fromOption, this.app.getCurCity());
                    for (StationType toOption : toOptions) {
                        // Ends whose ids agree after integer division by 100 (1203 and 1217 both
                        // give 12) score zero changes and stop the search.
                        if (fromOption.getId().getId().longValue() / 100 == toOption.getId().getId().longValue() / 100) {
                            bestChangesCount = 0;
                            bestFrom = fromOption;
                            bestTo = toOption;
                            complete = true;
                            break;
                        } else {
                            final LineType toLine = SubwaySearch
                                    .findLineOfStation(toOption, this.app.getCurCity());
                            // A pair scores 1 when SubwaySearch.isIntersect says their lines meet,
                            // and 2 when a transit line exists. A later pair replaces the best
                            // only with a strictly lower score.
                            if (bestChangesCount > 1
                                    && SubwaySearch.isIntersect(fromLine, toLine)) {
                                bestChangesCount = 1;
                                bestFrom = fromOption;
                                bestTo = toOption;
                            }
                            if (bestChangesCount > 2
                                    && !SubwaySearch.getTransitsLinesIds(fromLine, toLine)
                                    .isEmpty()) {
                                bestChangesCount = 2;
                                bestFrom = fromOption;
                                bestTo = toOption;
                            }
                        }
                    }
                }
                // Ends are replaced only if some pair scored and the two chosen stations differ.
                if (bestChangesCount < 100 && !bestFrom.equals(bestTo)) {
                    app.setFromStation(bestFrom);
                    app.setToStation(bestTo);
                }
            }
            // Searches routes between the possibly replaced ends. onBackgroundTaskComlete reads
            // the stored list.
            final NewRouteBuilder routeBuilder = new NewRouteBuilder(
                    app.getFromStation(), app.getToStation(),
                    this.app, 70L, 4L, 8);
            app.setRoutes(routeBuilder.findRoutes());
        } else if (this.bgTask == BG_TASK_FIND_METRO_BY_ADDRESS && this.metroAddress != null) {
            final Locale locale = UICommons.matchBestLocale();
            Location loc = null;
            // Geocodes the filtered address joined with the city name, retrying once on
            // IOException. A second failure shows a network error and ends the job.
            try {
                loc = SubwaySearch.getLocationFromAddress(LocaleCpb.filterPoi(this.metroAddress, this.app) + ", "
                        + this.app.getCity().getName().getName(), this, locale);
            } catch (IOException ex) {
                try {
                    loc = SubwaySearch.getLocationFromAddress(LocaleCpb.filterPoi(this.metroAddress, this.app) + ", "
                            + this.app.getCity().getName().getName(), this, locale);
                } catch (IOException ex2) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.internet_problems_msg), Gravity.LEFT | Gravity.TOP, 5, 5);
                        }
                    });
                    return;
                }
            }
            if (loc != null) {
                final SortedMap<Double, StationType> stats = SubwaySearch
                        .findFiveNearestStationsAndDistances(loc, this.app.getStations());
                if (stats != null && !stats.isEmpty()) {
                    // Stores each distance on its station before the selection menu of up to five
                    // stations is shown.
                    for (final Double distance : stats.keySet()) {
                        final StationType station = stats.get(distance);
                        station.setDistance(distance);
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ctxBuilder.showSelectStationsCtxMenu(MainScreen.this, stats.values(), metroAddress);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.voice_search_not_matches),
                                    Gravity.LEFT | Gravity.TOP, 5, 5);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.voice_search_not_matches),
                                Gravity.LEFT | Gravity.TOP, 5, 5);
                    }
                });
            }
        }

    }

    /**
     * Called when a job ends. The progress dialog is dismissed through runOnUiThread, which also
     * works when the call comes from the executor's thread.
     */
    public void onBackgroundTaskComlete() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (dlg != null) {
                    dlg.dismiss();
                }
            }
        });
        // After a route job, and 150 ms later only if the screen is in front, the result is shown.
        if (this.bgTask == BG_TASK_ROUTE_BUILD && this.metroMapView != null) {
            this.metroMapView.postDelayed(new Runnable() {
                public void run() {
                    if (foreground) {
                        int foundRoutes = app.getRoutes().size();
                        // No routes: an error toast appears and the time dialog reopens, so
                        // another time can be tried.
                        if (foundRoutes == 0) {
                            UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.found_routes_msg),
                                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 50);
                            showTimeSelectDlg();
                        }
                        // The pair is saved as the last route, labelled with From and To lines and
                        // stamped with the current time.
                        if (app.getFromStation() != null && app.getToStation() != null) {
                            final long fromStationId = app.getFromStation().getId().getId().longValue(),
                                    toStationId = app.getToStation().getId().getId().longValue();
                            app.getS24Database().putLastRoute(
                                    fromStationId,
                                    toStationId,
                                    getString(R.string.word_from) + ": " + app.getFromStation().getName().getName() +
                                            "\n" + getString(R.string.word_to) + ": " + app.getToStation().getName().getName(),
                                    System.currentTimeMillis());
                        }
                        hideRoute();
                        showRoute();
                        zoomButtonsHide.enableNavyRouteButtons();
                        zoomButtonsHide.setInProgress(false);
                        zoomButtonsHide.showZoomButtons();

                        showInTitle();
                        fitRouteToScreen(true);
                    }
                }
            }, 150L);
        }
    }

    /**
     * Centres the selected route and scales it to fill about 70 percent of the view. For example,
     * an 800x400 route on a 1080x1920 view gives min(0.945, 3.36) = 0.945.
     */
    void fitRouteToScreen(final boolean force) {
        final Way selRoute = app.getSelectedRoute();
        if (selRoute != null) {
            final MapPositionType ap = new MapPositionType();
            final MapPositionType bp = new MapPositionType();
            final MapPositionType cp = new MapPositionType();
            // findBorderPoints fills ap and bp with opposite corners of the route's bounds; cp is
            // their midpoint.
            selRoute.findBorderPoints(ap, bp);
            cp.setX((ap.getX() + bp.getX()) / 2L);
            cp.setY((ap.getY() + bp.getY()) / 2L);

            final float onMapRouteWidth = bp.getX() - ap.getX();
            final float onMapRouteHeight = bp.getY() - ap.getY();
            final float xScale = this.screenWidth * 0.7f / onMapRouteWidth;
            final float yScale = this.screenHeight * 0.7f / onMapRouteHeight;
            float scale = Math.min(xScale, yScale);

            // The scale never shrinks the image below the view size plus 10 px, and never goes
            // above 3 times normScale. A zero-size route gives infinite ratios, which end at that
            // cap.
            if (this.imageWidth * scale < screenWidth + 10)
                scale = (screenWidth + 10) / this.imageWidth;

            if (this.imageHeight * scale < screenHeight + 10)
                scale = (screenHeight + 10) / this.imageHeight;

            if (scale > 3f * this.normScale)
                scale = 3f * this.normScale;

            // Unforced fits only ever zoom out.
            if (force || scale < this.metroMapView.getScale()) {
                this.zoomButtonsHide.cancel2();
                this.zoomButtonsHide.start2();
                final AnimationBuilder ab = this.metroMapView.animateScaleAndCenter(scale,
                        new PointF(cp.getX().longValue(), cp.getY().longValue()));
                if (ab != null) {
                    ab.withDuration(750L);
                    ab.withInterruptible(false);
                    ab.start();
                }
            }
        }
    }

    /**
     * Each call replaces dlg. onStop, onBackgroundTaskComlete and the back key dismiss whichever
     * dialog is current.
     */
    public void showProgressDlg(final int msgResId) {
        this.dlg = new CustomWaitWindow(this.metroMapView);
        this.dlg.setText(getResources().getString(msgResId));
        this.dlg.setContentView(R.layout.custom_progress_bar);
        this.dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
        this.dlg.show();
    }

    /**
     * The dialog's own views come from prepareTimeSelectDialog, which gets this activity.
     */
    public void showTimeSelectDlg() {
        this.dlg = new CustomWaitWindow(this.metroMapView);
        this.dlg.setText(getResources().getString(R.string.header_trip_time));
        this.dlg.prepareTimeSelectDialog(R.layout.time_select_dlg, this);
        this.dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
        this.dlg.show();
    }

    /**
     * The buy button dismisses the dialog and then starts upgradeToPremium.
     */
    public void showBuyDlg() {
        this.dlg = new CustomWaitWindow(this.metroMapView);
        this.dlg.setText(getResources().getString(R.string.purchase_ttl));
        this.dlg.setContentView(R.layout.purchase_hint);
        this.dlg.setButtonsListeners(new OnClickListener() {
            public void onClick(final View v) {
                dlg.dismiss();
                upgradeToPremium();
            }
        }, new OnClickListener() {
            public void onClick(final View v) {
                dlg.dismiss();
            }
        });
        this.dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
        // Marked as a time selector so the back key closes it.
        this.dlg.setIsTimeSelector(true);
        this.dlg.show();
    }

    /**
     * Shown when forced, or when the alerted state says it was open before a pause. It edits the
     * favourite for the clicked station.
     */
    public void showIfNeededFavStationDialog(final boolean force) {
        if (force || this.app.getAlertedDialog() == AlertedDialog.DLG_FAV_STATION) {
            final StationType clcStat = this.app.getClickedStation();
            if (clcStat != null) {
                final LineType clcLine = SubwaySearch.findLineOfStation(clcStat, this.app.getCurCity());
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.do_station_favourite_dlg,
                        (ViewGroup) findViewById(R.id.id_stat_fav));
                final ImageView linePic = (ImageView) layout.findViewById(R.id.fav_stat_line_picture);
                final ImageView statPic = (ImageView) layout.findViewById(R.id.fav_stat_picture);
                final TextView lineName = (TextView) layout.findViewById(R.id.fav_stat_line_name);
                final TextView statName = (TextView) layout.findViewById(R.id.fav_station_name);
                final CheckBox favCheckbox = (CheckBox) layout.findViewById(R.id.add_fav_checkbox);
                final EditText favName = (EditText) layout.findViewById(R.id.fav_stat_fav_name);
                final Resources res = getResources();
                linePic.setImageDrawable(Painter.getIconFromStr(clcLine.getIcon(), this));
                statPic.setImageDrawable(Painter.getIconFromStr(clcStat.getIcon(), this));
                lineName.setText(clcLine.getName().getName());
                statName.setText(clcStat.getName().getName());
                // The name defaults to the saved favourite name, else the trimmed address, else
                // the station name.
                final FavStation dbFavStat = this.app.getS24Database().getOneFavStation(clcStat.getId().getId());
                // The checkbox starts checked, so the block below always enables the name field;
                // after that the listener follows the box.
                favCheckbox.setChecked(true);
                if (dbFavStat != null) {
                    favName.setText(dbFavStat.getFavName());
                } else {
                    if (metroAddress == null || metroAddress.trim().length() == 0) {
                        favName.setText(clcStat.getName().getName());
                    } else {
                        favName.setText(metroAddress.trim());
                    }
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.fav_stat_dialog_title);
                builder.setIcon(R.drawable.ic_favorite_white);
                builder.setCancelable(true);
                if (!favCheckbox.isChecked()) {
                    favName.setEnabled(false);
                    favName.setFocusable(false);
                    favName.setFocusableInTouchMode(false);
                } else {
                    favName.setFocusable(true);
                    favName.setFocusableInTouchMode(true);
                    favName.setEnabled(true);
                }
                favCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                        if (isChecked) {
                            favName.setFocusable(true);
                            favName.setFocusableInTouchMode(true);
                            favName.setEnabled(true);
                        } else {
                            favName.setEnabled(false);
                            favName.setFocusable(false);
                            favName.setFocusableInTouchMode(false);
                        }

                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });
                builder.setPositiveButton(R.string.fav_stat_ok_button_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialogInterface,
                                                final int i) {
                                final boolean favourite = favCheckbox.isChecked();
                                final String favourName = favName.getText().toString();
                                // An empty name leaves the state at DLG_FAV_STATION, so the dialog
                                // opens again when the window next gains focus.
                                if (favourite && (favourName == null || favourName.trim().length() == 0)) {
                                    UICommons.showErrToast(MainScreen.this,
                                            res.getString(R.string.fav_stat_wrong_name_msg),
                                            Gravity.LEFT | Gravity.TOP, 5, 5);
                                } else {
                                    // A successful save resets the state and redraws the
                                    // favourites. A NotUniqueException from the database is shown
                                    // with the name quoted and keeps the state set.
                                    if (favourite) {
                                        try {
                                            app.getS24Database().putFavStation(clcStat.getId().getId(), favourName);
                                            app.setAlertedDialog(AlertedDialog.NONE);
                                            hideFavs();
                                            showFavs();
                                        } catch (NotUniqueException ex) {
                                            String msg = res.getString(R.string.fav_stat_wrong_name_msg2);
                                            msg = msg + " \"" + favourName + "\"!";
                                            UICommons.showErrToast(MainScreen.this, msg,
                                                    Gravity.LEFT | Gravity.TOP, 5, 5);
                                        }
                                    } else {
                                        // Unchecking removes the favourite.
                                        app.getS24Database().deleteFavStation(clcStat.getId().getId());
                                        app.setAlertedDialog(AlertedDialog.NONE);
                                        hideFavs();
                                        showFavs();
                                    }
                                }
                            }
                        }
                );
                builder.setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialogInterface,
                                                final int i) {
                                app.setAlertedDialog(AlertedDialog.NONE);
                            }
                        }
                );
                // The state is set before show, so a pause while the dialog is open brings it
                // back.
                this.alert = builder.create();
                this.app.setAlertedDialog(AlertedDialog.DLG_FAV_STATION);
                this.alert.show();
            }
        }
    }

    /**
     * Same pattern for the route between the two ends. The default name is "From - To", and equal
     * or missing ends give an error toast.
     */
    public void showIfNeededFavRouteDialog(final boolean force) {
        if (force || this.app.getAlertedDialog() == AlertedDialog.DLG_FAV_ROUTE) {
            final StationType fromStat = this.app.getFromStation();
            final StationType toStat = this.app.getToStation();
            if (fromStat != null && toStat != null && !fromStat.equals(toStat)) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.do_route_favorite,
                        (ViewGroup) findViewById(R.id.fav_route_dialog_layout));
                final ImageView stat1Pic = (ImageView) layout.findViewById(R.id.fav_route_from_img);
                final TextView stat1Name = (TextView) layout.findViewById(R.id.fav_route_from_st_name);
                final ImageView stat2Pic = (ImageView) layout.findViewById(R.id.fav_route_to_img);
                final TextView stat2Name = (TextView) layout.findViewById(R.id.fav_route_to_st_name);
                final CheckBox favCheckbox = (CheckBox) layout.findViewById(R.id.fav_route_is_fav);
                final EditText favName = (EditText) layout.findViewById(R.id.fav_route_edit_name);
                final ScrollView fackingScroll = (ScrollView) layout.findViewById(R.id.facking_scroll);
                // The scroll view returns to the top 100 ms after the layout is built.
                fackingScroll.postDelayed(new Runnable() {
                    public void run() {
                        fackingScroll.scrollTo(0, 0);
                    }
                }, 100);
                final Resources res = getResources();
                stat1Pic.setImageDrawable(Painter.getIconFromStr(fromStat.getIcon(), this));
                stat2Pic.setImageDrawable(Painter.getIconFromStr(toStat.getIcon(), this));
                stat1Name.setText(fromStat.getName().getName());
                stat2Name.setText(toStat.getName().getName());
                favCheckbox.setText(R.string.fav_route_checkbox_txt);
                favCheckbox.setChecked(true);
                // An existing favourite for this pair supplies the name.
                final FavRoute dbFavRoute = this.app.getS24Database().getOneFavRoute(
                        fromStat.getId().getId(), toStat.getId().getId());
                if (dbFavRoute != null) {
                    favName.setText(dbFavRoute.getFavName());
                } else {
                    favName.setText(fromStat.getName().getName() + " - " + toStat.getName().getName());
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.fav_route_dialog_title);
                builder.setIcon(R.drawable.ic_favorite_white);
                builder.setCancelable(true);
                if (!favCheckbox.isChecked()) {
                    favName.setEnabled(false);
                    favName.setFocusable(false);
                    favName.setFocusableInTouchMode(false);
                } else {
                    favName.setFocusable(true);
                    favName.setFocusableInTouchMode(true);
                    favName.setEnabled(true);
                }
                favCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                        if (isChecked) {
                            favName.setFocusable(true);
                            favName.setFocusableInTouchMode(true);
                            favName.setEnabled(true);
                        } else {
                            favName.setEnabled(false);
                            favName.setFocusable(false);
                            favName.setFocusableInTouchMode(false);
                        }

                    }
                });
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });
                builder.setPositiveButton(R.string.fav_stat_ok_button_txt, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        final boolean favourite = favCheckbox.isChecked();
                        final String favourName = favName.getText().toString();
                        if (favourite && (favourName == null || favourName.trim().length() == 0)) {
                            UICommons.showErrToast(MainScreen.this, res.getString(R.string.fav_route_wrong_name_msg),
                                    Gravity.LEFT | Gravity.TOP, 5, 5);
                        } else {
                            if (favourite) {
                                try {
                                    app.getS24Database().putFavRoute(fromStat.getId().getId(), toStat.getId().getId(),
                                            favourName, 0L, 0L, 0L, 0L, 0L);
                                    app.setAlertedDialog(AlertedDialog.NONE);
                                } catch (NotUniqueException ex) {
                                    String msg = res.getString(R.string.fav_stat_wrong_name_msg2);
                                    msg = msg + " \"" + favourName + "\"!";
                                    UICommons.showErrToast(MainScreen.this, msg, Gravity.LEFT | Gravity.TOP, 5, 5);
                                }
                            } else {
                                app.getS24Database().deleteFavRoute(fromStat.getId().getId(), toStat.getId().getId());
                                app.setAlertedDialog(AlertedDialog.NONE);
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });
                this.alert = builder.create();
                this.app.setAlertedDialog(AlertedDialog.DLG_FAV_ROUTE);
                this.alert.show();
            } else {
                UICommons.showErrToast(this, getResources().getString(R.string.route_add_to_fav_err),
                        Gravity.LEFT | Gravity.TOP, 5, 5);
            }
        }
    }

    /**
     * Summary of the selected route: ends, time, transfers, stop count and distance. Its negative
     * button switches to the station-list dialog.
     */
    public void showIfNeededRouteInfoDialog(final boolean force) {
        final Resources res = getResources();
        if (force || this.app.getAlertedDialog() == AlertedDialog.DLG_ROUTE_INFO) {
            final Way selectedRoute = this.app.getSelectedRoute();
            if (selectedRoute == null) {
                UICommons.showErrToast(this, getResources().getString(R.string.route_info_route_not_selected_msg),
                        Gravity.LEFT | Gravity.TOP, 5, 5);
            } else {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.route_info_dlg,
                        (ViewGroup) findViewById(R.id.route_info));
                final ImageView stat1Pic = (ImageView) layout.findViewById(R.id.ri_start_station_image);
                final TextView stat1Name = (TextView) layout.findViewById(R.id.ri_start_station_name);
                final ImageView stat2Pic = (ImageView) layout.findViewById(R.id.ri_end_station_image);
                final TextView stat2Name = (TextView) layout.findViewById(R.id.ri_end_station_name);
                final TextView rTime = (TextView) layout.findViewById(R.id.ri_time);
                final TextView rTrans = (TextView) layout.findViewById(R.id.ri_transitions);
                final TextView rStats = (TextView) layout.findViewById(R.id.ri_stations);
                final TextView rDist = (TextView) layout.findViewById(R.id.ri_km_distance);
                final StationType from = selectedRoute.getFirst().getStation();
                final StationType to = selectedRoute.getLast().getStation();
                final Long routeTime = selectedRoute.getRouteTimeSecs();
                final Integer routeWalks = selectedRoute.getRouteTransitWalksCount();
                final Integer routeStationsNumber = selectedRoute.getRouteSize();
                // Minutes and seconds are shown with leading zeros, for example 754 s as 12'34".
                String humanTime = new StringBuilder(routeTime / 60 % 60 > 9 ? "" : "0")
                        .append(Long.valueOf(routeTime / 60 % 60).toString())
                        .append('\'').append(routeTime % 60 > 9 ? "" : "0").append(Long.valueOf(routeTime % 60).toString()).append('\"')
                        .toString();
                // Hours are added only from 60 minutes on, for example 3725 s as 1:02'05".
                if (routeTime / 60 > 59) {
                    humanTime = new StringBuilder(routeTime / 60 / 60 + "").append(":").append(humanTime).toString();
                }
                final double routeDistance = selectedRoute.getRouteDistanceMetres();
                final String km = res.getString(R.string.km_trunc);
                final String miles = res.getString(R.string.miles);
                // The distance is padded by 20 percent and shown in km and miles to three
                // decimals. For example, 2500 m gives 3.0 km (1.864 miles).
                final String humanDistance = new StringBuilder((Math.round(routeDistance * 1.2) / 1000D) + km)
                        .append(" (")
                        .append((Math.round(routeDistance * 1.2 * 0.621371192) / 1000D) + miles)
                        .append(')').toString();
                stat1Pic.setImageDrawable(Painter.getIconFromStr(from.getIcon(), this));
                stat2Pic.setImageDrawable(Painter.getIconFromStr(to.getIcon(), this));
                stat1Name.setText(from.getName().getName());
                stat2Name.setText(to.getName().getName());
                rTime.setText(humanTime);
                rTrans.setText(routeWalks.toString());
                rStats.setText(routeStationsNumber.toString());
                rDist.setText(humanDistance);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.cur_route_msg);
                builder.setIcon(R.drawable.ic_tab_off_route);
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });
                builder.setPositiveButton(R.string.fav_stat_ok_button_txt, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });
                builder.setNegativeButton(R.string.more_route_info, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                        alert.dismiss();
                        showIfNeededRouteInfo2Dialog(true);
                    }
                });
                this.alert = builder.create();
                this.app.setAlertedDialog(AlertedDialog.DLG_ROUTE_INFO);
                this.alert.show();
            }
        }
    }

    /**
     * Puts the sizes back to -1 so the next focus gain reruns initBounds and postCreateComplete,
     * which reads the intent stored here.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.screenWidth = -1;
        this.screenHeight = -1;
        this.imageWidth = -1;
        this.imageHeight = -1;
    }

    /**
     * Station-list view of the selected route, built by walking its linked steps.
     */
    public void showIfNeededRouteInfo2Dialog(final boolean force) {
        if (force || this.app.getAlertedDialog() == AlertedDialog.DLG_ROUTE_INFO2) {
            final Way selectedRoute = this.app.getSelectedRoute();
            if (selectedRoute == null) {
                UICommons.showErrToast(this, getResources().getString(R.string.route_info_route_not_selected_msg),
                        Gravity.LEFT | Gravity.TOP, 5, 5);
            } else {
                Way iRoute = selectedRoute.getFirst();
                final List<StationType> stats = new ArrayList<StationType>();
                final List<Long> timesToCurrent = new ArrayList<Long>();
                // For each step: a line row when a train icon or line name exists, then the stop
                // with its cumulative time, then a walk row when the next step is a walk. Extra
                // rows use a three-space name and time 0, keeping the two lists parallel.
                while (iRoute != null) {
                    final String trainIcon = UICommons.getTrainIcon(iRoute);
                    final String lineName = UICommons.getLineName(iRoute);
                    if (trainIcon != null) {
                        String appendIcon = trainIcon;
                        // When SubwaySearch.isMayRouteBuild is false, the icon becomes train_1 to
                        // train_5, picked from the clock's milliseconds modulo 5.
                        if (!SubwaySearch.isMayRouteBuild(this))
                            appendIcon = "train_" + String.valueOf(System.currentTimeMillis() % 5L + 1);
                        final StationType walkSt = new StationType();
                        final NameType nt = new NameType();
                        nt.setName("   ");
                        walkSt.setName(nt);
                        walkSt.setIcon(appendIcon);
                        if (lineName != null) {
                            final String terminusName = UICommons.getLineTerminusName(iRoute, this);
                            walkSt.setFavName(lineName + terminusName);
                        }
                        stats.add(walkSt);
                        timesToCurrent.add(0L);
                    } else {
                        if (lineName != null) {
                            final StationType walkSt = new StationType();
                            final NameType nt = new NameType();
                            nt.setName("   ");
                            walkSt.setName(nt);
                            final String terminusName = UICommons.getLineTerminusName(iRoute, this);
                            walkSt.setFavName(lineName + terminusName);
                            stats.add(walkSt);
                            timesToCurrent.add(0L);
                        }
                    }
                    stats.add(iRoute.getStation());
                    timesToCurrent.add(iRoute.getRouteTimeSecsToCurrent());
                    if (iRoute.getNextWalkTransit() != null && iRoute.getNextWalkTransit().booleanValue()) {
                        final StationType walkSt = new StationType();
                        final NameType nt = new NameType();
                        nt.setName("   ");
                        walkSt.setName(nt);
                        walkSt.setIcon(this.app.isDracula() ? "ic_list_walk_dr" : "ic_list_walk");
                        stats.add(walkSt);
                        timesToCurrent.add(0L);
                    }
                    iRoute = iRoute.getNext();
                }
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.route_info_dlg2,
                        (ViewGroup) findViewById(R.id.route_info2));
                final ListView stationList = (ListView) layout.findViewById(R.id.id_small_station_list);
                if (stationList != null) {
                    stationList.setWillNotDraw(true);
                    stationList.setAdapter(new SmallStationAdapter(this, R.layout.small_custom_list_row, stats,
                            this.app, timesToCurrent));
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.cur_route_msg);
                builder.setIcon(R.drawable.ic_tab_off_route);
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });
                builder.setPositiveButton(R.string.fav_stat_ok_button_txt, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });
                builder.setNegativeButton(R.string.less_route_info, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                        alert.dismiss();
                        showIfNeededRouteInfoDialog(true);
                    }
                });
                this.alert = builder.create();
                this.app.setAlertedDialog(AlertedDialog.DLG_ROUTE_INFO2);
                this.alert.show();
            }
        }
    }

    /**
     * Decides whether a fix should replace currentBestLocation. Null is never better, and anything
     * beats having no fix.
     */
    boolean isBetterLocation(final Location location) {
        boolean result;
        if (location == null) {
            result = false;
        } else if (this.currentBestLocation == null) {
            result = true;
        } else {
            // A gap of more than two minutes decides by time alone.
            final long timeDelta = location.getTime() - this.currentBestLocation.getTime();
            final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            final boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                result = true;
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // Inside two minutes, the accuracy difference decides. A fix 30 s newer that is 30
                // m less accurate wins only from the same provider; more than 200 m worse never
                // wins.
                final int accuracyDelta = (int) (location.getAccuracy() - this.currentBestLocation.getAccuracy());
                final boolean isLessAccurate = accuracyDelta > 0;
                final boolean isMoreAccurate = accuracyDelta < 0;
                final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                final boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        this.currentBestLocation.getProvider());
                result = isMoreAccurate || (isNewer && !isLessAccurate)
                        || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
            }
        }
        return result;
    }

    /**
     * Compares provider names, treating two nulls as equal.
     */
    private boolean isSameProvider(final String provider1, final String provider2) {
        return (provider1 == null) ? provider2 == null : provider1.equals(provider2);
    }

    /**
     * Starts tracking the selected route. The explanation dialog counts its showings and is
     * skipped once it has been shown more than 10 times.
     */
    public void showTraceRouteDlg() {
        final Resources res = getResources();
        final Way selRoute = this.app.getSelectedRoute();
        if (selRoute == null) {
            UICommons.showErrToast(this, res.getString(R.string.route_info_route_not_selected_msg),
                    Gravity.LEFT | Gravity.TOP, 5, 5);
        } else {
            final long showedTimes = Prefs.readLong(SET_GO_ROUTE_DLG_SHOWED_CNT, this);
            // Tracking starts 1 s later if the screen is still in front: voice announcement,
            // position animation, a new RouteFollowerTimer, and GPS switched on if no listener
            // exists. disableCurPosAnimation first stops any earlier tracking.
            if (showedTimes > 10) {
                if (this.metroMapView != null) {
                    this.app.setAlertedDialog(AlertedDialog.NONE);
                    disableCurPosAnimation();
                    this.metroMapView.postDelayed(new Runnable() {
                        public void run() {
                            if (foreground) {
                                app.sayByVoice(app.getSpeakText(R.string.speach_engine_start_route_tracking));
                                enableCurPosAnimation();
                                curPosition = new RouteFollowerTimer(MainScreen.this, selRoute, false, null);
                                curPosition.start();
                                // The listening flag is cleared first, so gpsOnOff takes its
                                // turn-on branch.
                                if (gpsLm == null || locationLis == null) {
                                    app.setListenGps(false);
                                    gpsOnOff(true);
                                }
                            }
                        }
                    }, 1000L);
                }
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The counter rises each time the dialog is shown.
                prefs.edit().putLong(SET_GO_ROUTE_DLG_SHOWED_CNT.getValue(), 1 + showedTimes).commit();

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.trace_route_dlg_title);
                builder.setMessage(R.string.trace_route_dlg_msg);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.btn_continue_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (metroMapView != null) {
                                    app.setAlertedDialog(AlertedDialog.NONE);
                                    disableCurPosAnimation();
                                    metroMapView.postDelayed(new Runnable() {
                                        public void run() {
                                            if (foreground) {
                                                app.sayByVoice(app.getSpeakText(R.string.speach_engine_start_route_tracking));
                                                enableCurPosAnimation();
                                                curPosition = new RouteFollowerTimer(MainScreen.this, selRoute, false, null);
                                                curPosition.start();
                                                if (gpsLm == null || locationLis == null) {
                                                    app.setListenGps(false);
                                                    gpsOnOff(true);
                                                }
                                            }
                                        }
                                    }, 1000L);
                                    dialog.dismiss();
                                }
                            }
                        }
                );
                builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                app.setAlertedDialog(AlertedDialog.NONE);
                                dialog.dismiss();
                            }
                        }
                );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                        dialog.dismiss();
                    }
                });
                this.alert = builder.create();
                // onPause clears this state rather than reopening the dialog.
                this.app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
                this.alert.show();
            }
        }
    }

    /**
     * Moves the position animation to the given source point, centred, or hides it when the point
     * is off screen by more than half an icon.
     */
    public void updateCurrentPosition(final MapPositionType pos) {
        final PointF targetCoords = this.metroMapView.sourceToViewCoord(
                pos.getX().longValue(), pos.getY().longValue());
        final float targetX = targetCoords.x;
        final float targetY = targetCoords.y;
        final float picWidth;
        if (this.dpi == DisplayMetrics.DENSITY_LOW) picWidth = 32;
        else if (this.dpi == DisplayMetrics.DENSITY_MEDIUM) picWidth = 40;
        else if (this.dpi == DisplayMetrics.DENSITY_HIGH) picWidth = 48;
        else
            picWidth = scaleToDensity(48, this.dpi);
        if (targetX > -picWidth / 2f && targetX < this.screenWidth + picWidth / 2f
                && targetY > -picWidth / 2f && targetY < this.screenHeight + picWidth / 2f) {
            showCurPosAni();
            final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    (int) picWidth, (int) picWidth);
            rlp.setMargins((int) (targetX - picWidth / 2f), (int) (targetY - picWidth / 2f), 0, 0);
            if (this.curPosAnimation != null) {
                this.curPosAnimation.setLayoutParams(rlp);
            }
        } else {
            hideCurPosAni();
        }
    }


    /**
     * Returns the centre of the position animation in view pixels, read from its layout margins
     * after forcing a follower update. It returns null when the screen is not in front or no
     * layout exists.
     */
    public MapPositionType getNavyPointXy(final App app) {
        MapPositionType navyXy = null;
        if (this.foreground && this.curPosAnimation != null) {
            if (app.isTraceRoute() && this.curPosition != null) {
                this.curPosition.forceUpdate();
            }
            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) this.curPosAnimation.getLayoutParams();
            if (rlp != null) {
                final long x = rlp.width / 2 + rlp.leftMargin;
                final long y = rlp.height / 2 + rlp.topMargin;
                navyXy = new MapPositionType();
                navyXy.setX(x);
                navyXy.setY(y);
            }
        }
        return navyXy;
    }

    /**
     * Releases location listeners, bitmaps and fields. iapHelper is destroyed after
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        this.foreground = false;
        unRegisterGps();
        clearBitmaps();
        clearVars();
        // Reset so that the next instance's postCreateComplete can run station auto-detection
        // again.
        this.app.isAutodetectedStartGsmPoint = false;
        super.onDestroy();
        if (this.iapHelper != null) this.iapHelper.destroy();
        System.gc();
        System.runFinalization();
        System.gc();
    }

    /**
     * Releases the painters, the map view and the overlay images, recycling drawing caches where
     * present and the arrow bitmap. Every step checks for null, so it works both before views
     * exist (onCreate) and at destroy.
     */
    private void clearBitmaps() {
        if (this.routePainter != null) {
            this.routePainter.destroy();
        }
        if (this.favPainter != null) {
            this.favPainter.clear2();
        }
        if (this.cwPainter != null) {
            this.cwPainter.clear2();
        }
        if (metroMapView != null) {
            metroMapView.recycle();
            metroMapView.setApp(null);
            metroMapView = null;
        }
        if (this.tapCircle != null) {
            Bitmap bitmap = tapCircle.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            this.tapCircle.setImageBitmap(null);
            this.tapCircle.setImageDrawable(null);
            this.tapCircle = null;
        }
        if (this.goDirection != null) {
            Bitmap bitmap = goDirection.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            this.goDirection.setImageBitmap(null);
            this.goDirection.setImageDrawable(null);
            this.goDirection = null;
        }
        if (this.nearestStation != null) {
            Bitmap bitmap = nearestStation.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            this.nearestStation.setImageBitmap(null);
            this.nearestStation.setImageDrawable(null);
            this.nearestStation = null;
        }
        if (this.routeFinishPoint != null) {
            Bitmap bitmap = routeFinishPoint.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            this.routeFinishPoint.setImageBitmap(null);
            this.routeFinishPoint.setImageDrawable(null);
            this.routeFinishPoint = null;
        }
        if (this.routeStartPoint != null) {
            Bitmap bitmap = routeStartPoint.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            this.routeStartPoint.setImageBitmap(null);
            this.routeStartPoint.setImageDrawable(null);
            this.routeStartPoint = null;
        }
        if (this.directionPic != null) {
            this.directionPic.recycle();
            this.directionPic = null;
        }
        if (metroMapView != null) {
            Bitmap bitmap = metroMapView.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            metroMapView.setApp(null);
            metroMapView = null;
        }
        if (this.tapCircle != null) {
            Bitmap bitmap = tapCircle.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            this.tapCircle.setImageBitmap(null);
            this.tapCircle.setImageDrawable(null);
            this.tapCircle = null;
        }
        if (this.curPosAnimation != null) {
            this.curPosAnimation.stopFlipping();
            Bitmap bitmap = curPosAnimation.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            this.curPosAnimation = null;
        }
        if (this.searchAnimation != null) {
            this.searchAnimation.stopFlipping();
            Bitmap bitmap = searchAnimation.getDrawingCache();
            if (bitmap != null) bitmap.recycle();
            this.searchAnimation = null;
        }
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Offers to save or delete a station as a remembered location for cell or Wi-Fi detection.
     */
    public void showGsmStationSaveDlg(final StationType station) {
        if (station != null) {
            // A station saved for either cell or Wi-Fi gets the overwrite-or-delete dialog. Delete
            // removes both records.
            final boolean existStation = this.app.getGsmStations().contains(station) ||
                    this.app.getWifiStations().contains(station);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setIcon(R.drawable.ic_room_white);
            // Overwriting saves after 200 ms, if the screen is still in front: runNetTest for the
            // cell, plus Wi-Fi when the Wi-Fi state is above 0. Either success gives a saved
            // toast, and while tracking, navigation snaps to the station.
            if (existStation) {
                builder.setTitle(R.string.im_here_del_title);
                builder.setMessage(R.string.im_here_del_msg);
                builder.setPositiveButton(R.string.im_here_del_dlg_overwrite_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (metroMapView != null) {
                                    app.setAlertedDialog(AlertedDialog.NONE);
                                    netTestCount = 0;
                                    metroMapView.postDelayed(new Runnable() {
                                        public void run() {
                                            if (foreground) {
                                                boolean gsmSavedOk = runNetTest(station);
                                                boolean wifiSavedOk = false;
                                                if (app.getWifiState() > 0) {
                                                    app.getS24Database().putWifiStation(station.getId().getId().longValue());
                                                    wifiSavedOk = true;
                                                }
                                                if (!gsmSavedOk && !wifiSavedOk) {
                                                    UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.save_gsm_station_bad_signal), Gravity.LEFT | Gravity.TOP, 5, 5);
                                                } else {
                                                    UICommons.showWarnToast(MainScreen.this, getResources().getString(R.string.save_gsm_station_saved_ok) + " "
                                                            + station.getName().getName(), Gravity.LEFT | Gravity.TOP, 5, 5);
                                                }
                                                fixCurrentPositionIfNeeded(station.getId().getId());
                                            }
                                        }
                                    }, 200L);
                                    dialog.dismiss();
                                }
                            }
                        }
                );
                builder.setNegativeButton(R.string.im_here_del_dlg_del_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                app.getS24Database().deleteGsmStation(station.getId().getId());
                                app.getS24Database().deleteWifiStation(station.getId().getId());
                                app.setAlertedDialog(AlertedDialog.NONE);
                                dialog.dismiss();
                                UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.im_here_deleted) + " "
                                        + station.getName().getName(), Gravity.LEFT | Gravity.TOP, 5, 5);
                            }
                        }
                );
            } else {
                // For a new station the dialog is shown while the counter is 0 to 10, which is 11
                // times. After that the station is saved directly and no dialog is built.
                final long showedTimes = Prefs.readLong(SET_SAVE_GSM_DLG_SHOWED_CNT, this);
                if (showedTimes > 10) {
                    if (metroMapView != null) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                        netTestCount = 0;
                        metroMapView.postDelayed(new Runnable() {
                            public void run() {
                                if (foreground) {
                                    boolean gsmSavedOk = runNetTest(station);
                                    boolean wifiSavedOk = false;
                                    if (app.getWifiState() > 0) {
                                        app.getS24Database().putWifiStation(station.getId().getId().longValue());
                                        wifiSavedOk = true;
                                    }
                                    if (!gsmSavedOk && !wifiSavedOk) {
                                        UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.save_gsm_station_bad_signal), Gravity.LEFT | Gravity.TOP, 5, 5);
                                    } else {
                                        UICommons.showWarnToast(MainScreen.this, getResources().getString(R.string.save_gsm_station_saved_ok) + " "
                                                + station.getName().getName(), Gravity.LEFT | Gravity.TOP, 5, 5);
                                    }
                                    fixCurrentPositionIfNeeded(station.getId().getId());
                                }
                            }
                        }, 200L);
                    }
                    return;
                }
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putLong(SET_SAVE_GSM_DLG_SHOWED_CNT.getValue(), 1 + showedTimes).commit();
                builder.setTitle(R.string.dlg_im_here_title);
                builder.setMessage(R.string.dlg_im_here_msg);
                builder.setPositiveButton(R.string.btn_save_gsm_station,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (metroMapView != null) {
                                    app.setAlertedDialog(AlertedDialog.NONE);
                                    netTestCount = 0;
                                    metroMapView.postDelayed(new Runnable() {
                                        public void run() {
                                            if (foreground) {
                                                boolean gsmSavedOk = runNetTest(station);
                                                boolean wifiSavedOk = false;
                                                if (app.getWifiState() > 0) {
                                                    app.getS24Database().putWifiStation(station.getId().getId().longValue());
                                                    wifiSavedOk = true;
                                                }
                                                if (!gsmSavedOk && !wifiSavedOk) {
                                                    UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.save_gsm_station_bad_signal), Gravity.LEFT | Gravity.TOP, 5, 5);
                                                } else {
                                                    UICommons.showWarnToast(MainScreen.this, getResources().getString(R.string.save_gsm_station_saved_ok) + " "
                                                            + station.getName().getName(), Gravity.LEFT | Gravity.TOP, 5, 5);
                                                }
                                                fixCurrentPositionIfNeeded(station.getId().getId());
                                            }
                                        }
                                    }, 200L);
                                    dialog.dismiss();
                                }
                            }
                        }
                );
                builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                app.setAlertedDialog(AlertedDialog.NONE);
                                dialog.dismiss();
                            }
                        }
                );
            }
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    app.setAlertedDialog(AlertedDialog.NONE);
                    dialog.dismiss();
                }
            });
            this.alert = builder.create();
            // Shares the state that onPause clears, so this dialog does not reopen after a pause.
            this.app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            this.alert.show();
        }
    }

    /**
     * Stores the last cell id and LAC for the station when the last cell reading is good enough
     * and returns true. Otherwise it returns false and stores nothing.
     */
    boolean runNetTest(final StationType station) {
        boolean result = true;
        if (app.isLastGsmOkForSave()) {
            final List<Integer> cellIds = new ArrayList<Integer>();

            final List<Integer> lacIds = new ArrayList<Integer>();
            cellIds.add(Integer.valueOf(app.getLastCid()));
            lacIds.add(Integer.valueOf(app.getLastLac()));
            app.getS24Database().putGsmStation(station.getId().getId().longValue(), cellIds, lacIds, true);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only while tracking: resets the signal counters and snaps the navigation position to the
     * station now.
     */
    private void fixCurrentPositionIfNeeded(final long statId) {
        if (this.app.isTraceRoute()) {
            this.app.goodSignalCounter = 0;
            this.app.badSignalCounter = 0;
            this.app.fixNavyPositionToStation(statId, System.currentTimeMillis(), true);
        }
    }

    /**
     * Status bar shows the city name without a route. With a route it shows duration, transfers,
     * route number and clock times.
     */
    public void showInTitle() {
        final Way selRoute = this.app.getSelectedRoute();
        if (selRoute == null) {
            UICommons.updateStatusBar(this, this.app.getCity().getName().getName(),
                    null, null, null, null);
        } else {
            final Long routeTime = selRoute.getRouteTimeSecs();
            final Integer routeWalks = app.getSelectedRoute().getRouteTransitWalksCount();
            final List<Way> allRoutes = app.getRoutes();
            final int curRouteNum = allRoutes.indexOf(selRoute) + 1;
            final int totalRoutesNums = allRoutes.size();
            String humanTime = new StringBuilder(routeTime.longValue() / 60 % 60 > 9 ? "" : "0")
                    .append(Long.valueOf(routeTime.longValue() / 60 % 60).toString())
                    .append('\'').append(routeTime.longValue() % 60 > 9 ? "" : "0").append(Long.valueOf(routeTime.longValue() % 60).toString()).append('\"')
                    .toString();
            // Hours are always prefixed here, even 0; for example, 754 s shows as 0:12'34".
            humanTime = routeTime.longValue() / 60 / 60 + ":" + humanTime;
            long start, finish;
            // In departure mode the trip starts at curTime; in arrival mode it ends at curTime.
            // For example, a 754 s trip arriving at 09:00 spans 08:47-09:00 (the start's seconds
            // are dropped).
            if (this.app.curTimeDeparture) {
                start = this.app.curTime;
            } else {
                start = this.app.curTime - routeTime * 1000L;
            }
            if (this.app.curTimeDeparture) {
                finish = this.app.curTime + routeTime * 1000L;
            } else {
                finish = this.app.curTime;
            }
            final Calendar fromCal = Calendar.getInstance();
            final Calendar toCal = Calendar.getInstance();
            fromCal.setTimeInMillis(start);
            toCal.setTimeInMillis(finish);
            final int frHr = fromCal.get(Calendar.HOUR_OF_DAY);
            final int frMm = fromCal.get(Calendar.MINUTE);
            final int toHr = toCal.get(Calendar.HOUR_OF_DAY);
            final int toMm = toCal.get(Calendar.MINUTE);
            final String strFrom = new StringBuilder(frHr < 10 ? "0" : "").append(String.valueOf(frHr))
                    .append(":").append(frMm < 10 ? "0" : "").append(String.valueOf(frMm)).toString();
            final String strTo = new StringBuilder(toHr < 10 ? "0" : "").append(String.valueOf(toHr))
                    .append(":").append(toMm < 10 ? "0" : "").append(String.valueOf(toMm)).toString();
            // The route number is shown as position(total), for example 2(5), and the times as
            // HH:MM-HH:MM.
            UICommons.updateStatusBar(this, null,
                    humanTime, routeWalks.toString(), String.valueOf(curRouteNum) + "(" + String.valueOf(totalRoutesNums) + ")",
                    strFrom + "-" + strTo);
        }
    }

    /**
     * Acts on the launching intent once the map is ready.
     */
    private void postCreateComplete() {
        final Bundle extras = getIntent().getExtras();
        // Each intent carries a timeStamp. Acting only when it exceeds app.lastIntentTimestamp,
        // then storing it, keeps one intent from acting twice on later focus gains or recreation.
        if (extras != null && extras.getBoolean("build_route")
                && this.app.getFromStation() != null && this.app.getToStation() != null
                && this.app.lastIntentTimestamp < extras.getLong("timeStamp") && this.metroMapView != null) {
            this.app.lastIntentTimestamp = extras.getLong("timeStamp");
            if (foreground) {
                enableRouteStartPoint();
                enableRouteFinishPoint();
                buildRouteIfNeeded(false);
            }
        }
        // Auto-detection runs once until onDestroy resets the flag, and only with the preference
        // on.
        if (!this.app.isAutodetectedStartGsmPoint && Prefs.readBoolean(SET_AUTO_ROUTE_START_POINT_ON_GSM, this)) {
            this.app.isAutodetectedStartGsmPoint = true;
            this.netTestCount = 0;
            this.metroMapView.postDelayed(new Runnable() {
                public void run() {
                    if (foreground) initStartPoint(app);
                }
            }, 500L);
        }
        // A timetable request selects the station and loads London or Los Angeles timetables
        // behind a progress dialog. Other cities only set the clicked station.
        if (extras != null && extras.getLong("ttId") != 0L && extras.getString("ttName") != null
                && this.metroMapView != null && this.app.lastIntentTimestamp < extras.getLong("timeStamp")) {
            this.app.lastIntentTimestamp = extras.getLong("timeStamp");
            if (foreground) {
                final long ttStId = extras.getLong("ttId");
                StationType ttSt = app.getIdxStationById(ttStId);
                app.setClickedStation(ttSt);
                if (ttSt != null) {
                    if (LocaleCpb.isLondon(this.app)) {
                        showProgressDlg(R.string.please_wait);
                        final LondonSchedulesLoader loader = new LondonSchedulesLoader(this, ttSt);
                        new BackgroundTaskExecutor().execute(loader);
                    } else if (LocaleCpb.isLosAngeles(this.app)) {
                        showProgressDlg(R.string.please_wait);
                        final LaTimetablesLoader laLoader = new LaTimetablesLoader(this, ttStId);
                        new BackgroundTaskExecutor().execute(laLoader);
                    }
                }
            }
        }
    }

    /**
     * Work repeated shortly after each focus gain: restart tracking visuals, centre on tracking or
     * search, revive GPS, and build the menu panel.
     */
    void postEachResume() {
        // While tracking, a missing follower is recreated from app.getNavyRoute; an existing one
        // only gets its animation running again.
        if (this.app.isTraceRoute()) {
            if (this.curPosition == null && this.metroMapView != null) {
                if (foreground) {
                    enableCurPosAnimation();
                    this.curPosition = new RouteFollowerTimer(this, this.app.getNavyRoute(), true,
                            null);
                    this.curPosition.start();
                    if (this.gpsLm == null || this.locationLis == null) {
                        this.app.setListenGps(false);
                        gpsOnOff(true);
                    }
                }
            } else {
                if (this.curPosAnimation != null && !this.curPosAnimation.isFlipping()) {
                    this.curPosAnimation.startFlipping();
                }
                showCurPosAni();
            }
            // Re-centres on the tracking point at most once every 5 seconds.
            if (this.lastNavyCenterTime + 5000L < System.currentTimeMillis()) {
                final MapPositionType navyXy = RouteFollowerTimer.getNavyPointMapXY(this.app);
                if (navyXy != null) {
                    if (foreground) {
                        this.lastNavyCenterTime = System.currentTimeMillis();
                        this.zoomButtonsHide.cancel2();
                        final AnimationBuilder ab = this.metroMapView.animateScaleAndCenter(
                                this.normScale, new PointF(navyXy.getX().longValue(), navyXy.getY().longValue()));
                        if (ab != null) {
                            ab.withDuration(500L);
                            ab.withInterruptible(true);
                            ab.start();
                        }
                        this.moveToSearch = false;
                    }
                }
            }
        }
        // The search marker's flipping starts hidden, and the sync then places and shows it if it
        // is on screen. When moveToSearch is set, the map first centres on the station after 50
        // ms.
        final StationType stat = app.getSearchStation();
        if (stat != null) {
            if (this.moveToSearch && this.metroMapView != null) {
                this.metroMapView.postDelayed(new Runnable() {
                    public void run() {
                        if (foreground) {
                            zoomButtonsHide.cancel2();
                            final AnimationBuilder ab = metroMapView.animateScaleAndCenter(
                                    normScale, new PointF(stat.getMap().getX().longValue(), stat.getMap().getY().longValue()));
                            if (ab != null) {
                                ab.withDuration(750L);
                                ab.withInterruptible(false);
                                ab.start();
                            }
                            enableSearchAnimation();
                            hideSearchAni();
                            syncObjectLayerToMain(true);
                        }
                    }
                }, 50L);
                this.moveToSearch = false;
            } else {
                enableSearchAnimation();
                hideSearchAni();
                syncObjectLayerToMain(true);
            }
        }
        // Listening on with no sensors registered, as onPause leaves it, means GPS is turned on
        // again.
        if (this.app.isListenGps() && this.sensors <= 0 && !this.app.isTraceRoute()) {
            this.app.setListenGps(false);
            gpsOnOff(true);
        }
        // Builds the quick-action menu panel without showing it, since hacked menus do not open
        // the popup.
        if (!this.optionMenuCreated) {
            onCreateOptionsMenu(new MyMenu(getResources()));
        }
    }


    /**
     * Looks for the start station 250 ms later. gpsOnOff toggles, so when GPS is already on this
     * call turns it off.
     */
    public void locateMe() {
        metroMapView.postDelayed(new Runnable() {
            public void run() {
                if (foreground) initStartPoint(app);
            }
        }, 250L);
        gpsOnOff(false);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);
    }

    /**
     * DENSITY_TV (213) becomes DENSITY_HIGH (240); other values pass through unchanged.
     */
    public static int fixDensity(final int badDpi) {
        return badDpi == DisplayMetrics.DENSITY_TV ? DisplayMetrics.DENSITY_HIGH : badDpi;
    }

    /**
     * Scales a size given for high density (240 dpi), for example 48 to 64 at 320 dpi or 32 at 160
     * dpi.
     */
    public static float scaleToDensity(final float hdpiValue, final int ourDensity) {
        final float scale = (float) ourDensity / DisplayMetrics.DENSITY_HIGH;
        return hdpiValue * scale;
    }

    void openHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 16 the home screen opens with the same fade animation this screen uses
        // elsewhere.
        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = ActivityOptions.makeCustomAnimation(
                    this, R.anim.fade_in, R.anim.disappear).toBundle();
            startActivity(startMain, bundle);
        } else {
            startActivity(startMain);
        }
    }

    /**
     * Adds the deltas to the current centre (source coordinates) and scale. A null delta leaves
     * that component unchanged.
     */
    public void dMoveMap(Float dx, Float dy, Float dz) {
        PointF center = this.metroMapView.getCenter();
        float zoom = this.metroMapView.getScale();
        float newX = center.x, newY = center.y, newZ = zoom;
        if (dx != null) {
            newX = newX + dx;
        }
        if (dy != null) {
            newY = newY + dy;
        }
        if (dz != null) {
            newZ = newZ + dz;
        }
        this.metroMapView.setScaleAndCenter(newZ, new PointF(newX, newY));
    }

    /**
     * Sets absolute centre and scale, keeping the current value for any null argument.
     */
    public void moveMap(Float x, Float y, Float z) {
        float newX = x, newY = y, newZ = z;
        if (x == null) {
            newX = this.metroMapView.getCenter().x;
        }
        if (y == null) {
            newY = this.metroMapView.getCenter().y;
        }
        if (z == null) {
            newZ = this.metroMapView.getScale();
        }
        this.metroMapView.setScaleAndCenter(newZ, new PointF(newX, newY));
    }

    /**
     * On each animation frame the overlays are hidden and only pins and markers are re-placed.
     * animFinished then redraws everything, including routes and favourites.
     */
    public void postAnimFrame() {
        if (isForeground() && this.metroMapView != null) {
            hideSearchAni();
            hideRouteStartPoint();
            hideRouteFinishPoint();
            hideNearestStation();
            hideRoute();
            hideFavs();
            hideCw();
            hideCurPosAni();
            syncObjectLayerToMain(true);
        }
    }

    public void animFinished() {
        if (isForeground() && this.metroMapView != null) {
            syncObjectLayerToMain(false);
        }
    }
}
