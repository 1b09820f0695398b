/*
 * Drives the visibility and enabled state of the main screen's floating buttons, and hides the
 * route navigation bar once a countdown ends. The constructor looks up every button from the
 * activity and lays them out once. The layout depends on the app's selected route and routes list,
 * the screen width and the orientation. start2 runs the timer; onFinish swaps the route controls
 * back to the search buttons and clears inProgress, so the next showZoomButtons call lays them out
 * again. initListeners wires the clicks, and the status button shows a dialog listing one
 * placeholder station per shown line.
 */
package com.blogspot.dordenix.undergroundiap.timers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;
import com.blogspot.dordenix.undergroundiap.compatability.LocaleCpb;
import com.blogspot.dordenix.undergroundiap.enums.AlertedDialog;
import com.blogspot.dordenix.undergroundiap.gmaps.GMapsMainActivity;
import com.blogspot.dordenix.undergroundiap.jaxb.LineType;
import com.blogspot.dordenix.undergroundiap.jaxb.NameType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;
import com.blogspot.dordenix.undergroundiap.view.SmallStationAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The countdown length given to the constructor is how long the route controls stay up after
 * start2 before onFinish hides them; ticks are ignored.
 */
public final class ZoomButtons extends CountDownTimer {
	
	/**
	 * Status text shown for a line that has no problem recorded.
	 */
	public static final String GOOD_SERVICE = "Good service";
	
	/**
	 * Status text shown when no bad lines are known and the status data is not ready yet.
	 */
	public static final String DATA_UNAVAILABLE = "Data not available now.";
	
	MainScreen mainActivity = null;
	
	ImageButton clearRouteButton = null;
	
	ImageButton listRoutesButton = null;
	
	ImageButton menuPanelBtn = null;
	
	ImageButton locatePanelBtn = null;
	
	ImageButton voiceSearchButton = null;
	
	ImageButton prevRouteButton = null;
	
	ImageButton nextRouteButton = null;
	
    ImageButton btnGetRoute = null; 
    
    ImageButton btnFindStat = null;
    
    ImageButton btnGMaps = null;
    
    ImageButton btnTubeStatus = null;
	
	LinearLayout bgRtBt = null;
	
	/**
	 * True while the panel counts as shown; showZoomButtons does nothing until onFinish or
	 * setInProgress(false) clears it.
	 */
	boolean inProgress = true;
	
	/**
	 * Starts true, so onFinish has no effect unless the timer was started through start2; cancel2
	 * sets it again.
	 */
	private boolean canceled = true; 
	
	/**
	 * Read once in the constructor; when false, the status button stays hidden in every layout
	 * path.
	 */
	private boolean isStatusEnabled = false;
	
	public ZoomButtons(final long millisInFuture,
                      final long countDownInterval, final MainScreen mActivity) {
        super(millisInFuture, countDownInterval);
        
        // Every later step reads the activity, so a null is rejected here rather than failing at
        // the first view lookup.
        if (mActivity == null) {
        	throw new IllegalArgumentException("mActivity is null !!!");
        }
        
        mainActivity = mActivity;
        
        isStatusEnabled = LocaleCpb.hasLinesServiceStatuses(
        		(App)mainActivity.getApplication());
        
        clearRouteButton = (ImageButton) 
	    	mainActivity.findViewById(R.id.id_btn_clear_route);
		
		listRoutesButton = (ImageButton) 
				mainActivity.findViewById(R.id.id_btn_list_routes);
		
		menuPanelBtn = (ImageButton) mainActivity.findViewById(R.id.id_btn_menu_call);
		
		locatePanelBtn = (ImageButton) 
				mainActivity.findViewById(R.id.id_btn_locate_call);
		
		voiceSearchButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_voice_search);
		
		prevRouteButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_prev_route);
		
		nextRouteButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_next_route);
		
		btnGetRoute = (ImageButton) mActivity.findViewById(R.id.id_btn_get_route);
	    
	    btnFindStat = (ImageButton) mActivity.findViewById(R.id.id_btn_find_stat);
	    
	    btnGMaps = (ImageButton) mActivity.findViewById(R.id.id_btn_gmaps);
	    
	    btnTubeStatus = (ImageButton) mActivity.findViewById(R.id.id_btn_tube_status_bad);
		
		bgRtBt = (LinearLayout) mActivity.findViewById(R.id.id_rbbtn);
		
		// Navigation stays disabled until enableNavyRouteButtons checks where the selected route
		// sits in the list.
		prevRouteButton.setEnabled(false);
		
	    nextRouteButton.setEnabled(false);

	    listRoutesButton.setVisibility(View.VISIBLE); 

	    voiceSearchButton.setVisibility(View.VISIBLE);
            
        if (!isStatusEnabled) {
        	btnTubeStatus.setVisibility(View.GONE);
        }
        
        // Route mode means a route is selected and the routes list is non-empty; the route bar
        // then replaces the search and status buttons.
        boolean rVis = isRouteButtonsMustBeVisible();
            
        if (rVis) {
        	btnGetRoute.setVisibility(View.GONE);
        	
        	btnFindStat.setVisibility(View.GONE);
        	
        	btnTubeStatus.setVisibility(View.GONE);
        	
        	bgRtBt.setVisibility(View.VISIBLE);
            
            locatePanelBtn.setVisibility(View.GONE);
            
            clearRouteButton.setVisibility(View.VISIBLE);
            
            prevRouteButton.setVisibility(View.VISIBLE);
            
            nextRouteButton.setVisibility(View.VISIBLE);
            
            // if route exists then check its position.
            enableNavyRouteButtons();
        }
        
        // Example: 600 pixels wide in portrait is the narrow case, where menu shows only outside
        // route mode and locate is always hidden; at 1080 pixels or in any landscape, menu shows
        // and locate shows only outside route mode for premium users.
        if (mActivity.getResources().getDisplayMetrics().widthPixels <= 700 && 
        	mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        	menuPanelBtn.setVisibility(rVis ? View.GONE : View.VISIBLE);
        	locatePanelBtn.setVisibility(View.GONE);
        } else {
        	menuPanelBtn.setVisibility(View.VISIBLE);
            if (!rVis && mainActivity.isPremium()) {
            	locatePanelBtn.setVisibility(View.VISIBLE);
            }
        }
	}
	
	@Override
    public void onTick(final long millisUntilFinished) {
    	// nothing to do here.
    }
	
	@Override
    public void onFinish() {
    	
		// Skipped after cancel2, or when the activity is not in the foreground, so the views of a
		// hidden screen are left alone.
		if (mainActivity != null && mainActivity.isForeground() && !canceled) {
			 prevRouteButton.setVisibility(View.GONE);
			 
			 nextRouteButton.setVisibility(View.GONE);
			 
			 prevRouteButton.setEnabled(false);
			 
			 nextRouteButton.setEnabled(false);
			 
			 btnGetRoute.setVisibility(View.VISIBLE);
        	 
        	 btnFindStat.setVisibility(View.VISIBLE);
        	 
        	 if (isStatusEnabled) {
        		 btnTubeStatus.setVisibility(View.VISIBLE);
        	 }
        	 
        	 bgRtBt.setVisibility(View.GONE);
        	 
			 // Clearing this lets the next showZoomButtons call rebuild the layout.
			 inProgress = false;
		 }
    }
	
	public void showZoomButtons() {
		// Calls made while the panel is shown are ignored; the flag is set first so the layout is
		// applied once per hide cycle.
		if (!inProgress) {
			inProgress = true;
	        listRoutesButton.setVisibility(View.VISIBLE);
	        
	        voiceSearchButton.setVisibility(View.VISIBLE);
	        
	        if (!isStatusEnabled) {
	        	btnTubeStatus.setVisibility(View.GONE);
	        }
	        
	        if (isRouteButtonsMustBeVisible()) {
	            btnGetRoute.setVisibility(View.GONE);
	        	
	        	btnFindStat.setVisibility(View.GONE);
	        	
	        	btnTubeStatus.setVisibility(View.GONE);
	        	
	        	bgRtBt.setVisibility(View.VISIBLE);
	            
	            clearRouteButton.setVisibility(View.VISIBLE);
	            
	            locatePanelBtn.setVisibility(View.GONE);
	            
	            prevRouteButton.setVisibility(View.VISIBLE);
	                
	            nextRouteButton.setVisibility(View.VISIBLE);
                    
	            // Same width rule as the constructor: menu is visible when wider than 700 pixels
	            // or in landscape, hidden otherwise.
	            menuPanelBtn.setVisibility(mainActivity.getResources()
	            	.getDisplayMetrics().widthPixels > 700 || 
	            	mainActivity.getResources().getConfiguration().orientation == 
	            		Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
	                
	                // if route exists then check its position.
	            enableNavyRouteButtons();
             } else {
	            clearRouteButton.setVisibility(View.GONE);
	                
	            menuPanelBtn.setVisibility(View.VISIBLE);
	            if ((mainActivity.getResources().getDisplayMetrics().widthPixels > 700 || 
	            	mainActivity.getResources().getConfiguration().orientation == 
	            		Configuration.ORIENTATION_LANDSCAPE) && mainActivity.isPremium()) {
	                locatePanelBtn.setVisibility(View.VISIBLE);
	            }
	                
	            prevRouteButton.setVisibility(View.GONE);
	                
	            nextRouteButton.setVisibility(View.GONE);
                
            	btnGetRoute.setVisibility(View.VISIBLE);
            	
            	btnFindStat.setVisibility(View.VISIBLE);
            	
            	if (isStatusEnabled) {
            		btnTubeStatus.setVisibility(View.VISIBLE);
            	}
            	
            	bgRtBt.setVisibility(View.GONE);
        	}
		}
    }
	
	/**
	 * The route and voice listeners come from the caller; the other buttons are bound here to
	 * activity calls. Until this runs, clicks on these buttons do nothing.
	 */
	public void initListeners(final OnClickListener clearRouteListener, 
							 final OnClickListener listRoutesListener, 
							 final OnClickListener prevRouteListener, 
							 final OnClickListener nextRouteListener, 
							 final OnClickListener voiceSearchListener) {
		
        clearRouteButton.setOnClickListener(clearRouteListener);
		
		listRoutesButton.setOnClickListener(listRoutesListener);
		
		voiceSearchButton.setOnClickListener(voiceSearchListener);
		
		prevRouteButton.setOnClickListener(prevRouteListener); 
		
		nextRouteButton.setOnClickListener(nextRouteListener);
		
		btnGetRoute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.startStationSearch(true);
			}
		});
		
		btnFindStat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.startStationSearch(false);
			}
		});
		
		btnGMaps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UICommons.startActivity(mainActivity, new Intent(mainActivity,
						GMapsMainActivity.class));
			}
		});
		
		btnTubeStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showIfNeededTubeStatusesDialog();
			}
		});
		
		menuPanelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.openOptionsMenu();
			}
		});
		
		locatePanelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.locateMe();
			}
		});
	}
	
	public void disablePrevRouteButton() {
		prevRouteButton.setEnabled(false);
	}
	
	public void enablePrevRouteButton() {
		prevRouteButton.setEnabled(true);
	}
	
	public void disableNextRouteButton() {
		nextRouteButton.setEnabled(false);
	}
	
	public void enableNextRouteButton() {
		nextRouteButton.setEnabled(true);
	}
	
	/**
	 * Needs both a selected route and a non-empty routes list; a selection left over with an empty
	 * list still counts as no route.
	 */
	public boolean isRouteButtonsMustBeVisible() {	
		App app = (App)mainActivity.getApplication();
        
		return (app.getSelectedRoute() != null && 
				app.getRoutes() != null && !app.getRoutes().isEmpty());
	}
    
    public void enableNavyRouteButtons() {
    	App app = (App)mainActivity.getApplication();
    	
    	Way curSelectedRoute = app.getSelectedRoute();
    	
    	List<Way> allRoutes = app.getRoutes();
    	
    	if (curSelectedRoute == null || allRoutes == null || allRoutes.isEmpty()) {
    		disablePrevRouteButton();
    		
    		disableNextRouteButton();
    		
    		return;
    	} else {
    		// indexOf compares with equals, so a selected route missing from the list gives -1 and
    		// both buttons are disabled.
    		int curIdx = allRoutes.indexOf(curSelectedRoute);
    		
    		if (curIdx < 0) {
    			disablePrevRouteButton();
        		
        		disableNextRouteButton();
        		return;
    		}
    		
    		// Example: with three routes, index 0 disables prev and enables next, index 1 enables
    		// both, and index 2 disables next; a single route disables both.
    		if (curIdx == 0) {
    			disablePrevRouteButton();
    		} else {
    			enablePrevRouteButton();
    		}
    		
    		if (curIdx == (allRoutes.size() - 1)) {
    			disableNextRouteButton();
    		} else {
    			enableNextRouteButton();
    		}
    	}
    }
    
    /**
     * Lets the caller mark the panel as shown or hidden, so the next showZoomButtons call is
     * skipped or runs.
     */
    public void setInProgress(final boolean inProgres) {
    	this.inProgress = inProgres;
    }
    
    /**
     * The flag is set before cancelling, so onFinish leaves the layout unchanged.
     */
    public void cancel2() {
    	canceled = true;
    	
    	cancel();
    }
    
    /**
     * The flag is cleared before starting, so the coming onFinish may hide the route bar.
     */
    public void start2() {
    	canceled = false;
    	
    	start();
    }
    
    void showIfNeededTubeStatusesDialog() {
    	App app = (App)mainActivity.getApplication();
    	
    	// Each Way links to the next; the loop walks the chain from its first element and copies
    	// the stations, in order, into the list the adapter shows.
    	Way iRoute = buildLineStatusesRoute(app).getFirst();
		
    	List<StationType> stats = new ArrayList<StationType>();
		
    	while (iRoute != null) {
	    	stats.add(iRoute.getStation());
				
	    	iRoute = iRoute.getNext();
		}
		
		LayoutInflater inflater = (LayoutInflater)mainActivity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.route_info_dlg2,
			(ViewGroup)mainActivity.findViewById(R.id.route_info2));
		
		ListView stationList = (ListView)layout.findViewById(R.id.id_small_station_list);
		
		// If the list view is not found in the inflated layout, the dialog still shows, just
		// without rows.
		if (stationList != null) {
			stationList.setWillNotDraw(true);
		
			stationList.setAdapter(new SmallStationAdapter(mainActivity, R.layout.
				small_custom_list_row, stats, app, null));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		
		builder.setView(layout);
		
		builder.setTitle(R.string.london_service_updates_dlg_title);
		
		builder.setIcon(R.drawable.subway);
		
		builder.setCancelable(true);
		
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				
				app.setAlertedDialog(AlertedDialog.NONE);
			}
		});
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int i) {
				
				app.setAlertedDialog(AlertedDialog.NONE);
			}
		});
		
		mainActivity.alert = builder.create();
		
		// Marks this dialog as showing in the app state; cancel and OK both reset it to NONE.
		app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
		
		mainActivity.alert.show();
    }
    
    /**
     * Builds a linked chain of Way entries, one placeholder station per shown line, whose name is
     * the line name and whose favourite-name field carries the status text.
     */
    private Way buildLineStatusesRoute(final App app) {
		List<LineType> allLines = app.getCity().getSubway().getLine();
		
		Map<LineType, String> badLines = app.getBadLines();
		
		Way rv = null;
		
		boolean isNyc = LocaleCpb.isNewYork(app);
		
		Way jfk = null;
		
		Way sir = null;
		
		boolean wasS = false;
		
		for (LineType line : allLines) {
			
			// For New York only the first line with icon "s" is kept; later lines with that icon
			// are skipped.
			if (isNyc && wasS && "s".equalsIgnoreCase(line.getIcon())) {
				continue;
			}
			
			if (isNyc && !wasS && "s".equalsIgnoreCase(line.getIcon())) {
				wasS = true;
			}
			
			// Keeps every line for New York or Washington; otherwise only lines whose id passes
			// isLondonTubeOnlyLine.
			if (!(isNyc || LocaleCpb.isLondonTubeOnlyLine(line.getId().getId()) || 
					LocaleCpb.isWashington(app))) {
				continue;
			}
			
			StationType fakeSt = new StationType();
			
			NameType fakeStName = new NameType();

			fakeStName.setName(isNyc ? "Route " + line.getName().getName() : 
				line.getName().getName());
			
			fakeSt.setName(fakeStName);
			
			fakeSt.setIcon(line.getIcon());
			
			// A non-empty map means status data has arrived, so a line absent from it is reported
			// as good service.
			if (badLines != null && !badLines.isEmpty()) { 
				String desc = badLines.get(line);
				
				if (desc == null) {
					fakeSt.setFavName(GOOD_SERVICE);
				} else {
					// Keeps only the text after the first '='; for example "a=b" gives "b", while
					// "abc=" stays whole because nothing follows the sign.
					int eqIdx = desc.indexOf('=');
					
					if (eqIdx != -1 && eqIdx + 1 < desc.length()) {
						desc = desc.substring(eqIdx + 1);
					}
					
					fakeSt.setFavName(desc);
				}
			} else if (!app.isStatusDataReady) {
		
				fakeSt.setFavName(DATA_UNAVAILABLE);
			} else {
				
				fakeSt.setFavName(GOOD_SERVICE);
			}
			
			// these two lines are appended at the end of the list
			if (isNyc && "jfk".equalsIgnoreCase(line.getIcon())) {
				jfk = new Way(fakeSt, line);
					
				continue;
			}
			
			if (isNyc && "sir".equalsIgnoreCase(line.getIcon())) {
				sir = new Way(fakeSt, line);
				
				continue;
			}
			
			// The first kept line starts the chain, and each later line is attached after the
			// current last element, so the order follows the city's line list.
			if (rv == null) {
				rv = new Way(fakeSt, line);
			} else {
				rv.getLast().addNextForce(new Way(fakeSt, line));
			}
		}
		
		// Appends the held-back entries after all the others, sir first and then jfk.
		if (isNyc) {
			rv.getLast().addNextForce(sir);
			
			rv.getLast().addNextForce(jfk);
		}
		
		return rv;
	} 
}
