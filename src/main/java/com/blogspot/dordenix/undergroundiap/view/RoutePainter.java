/*
 * Draws the selected route over the metro map as extra image views in the map's objects layer: a
 * stretched, rotated arrow bitmap for each leg, a circle at each joint and at the last station,
 * and a walking marker at stations where the next move is on foot. draw walks the route's linked
 * stations and asks the workaround object for bend points between each pair of station ids. It
 * converts map (source) coordinates to screen positions through the map view. Every created view
 * is kept in routePictures and every generated arrow bitmap in routeBitmaps. draw does nothing
 * while views are held, so clear must run before a repaint, and destroy releases everything.
 */
package com.blogspot.dordenix.undergroundiap.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.Way;

import java.util.ArrayList;
import java.util.List;

public final class RoutePainter {
	
	/**
	 * Source bitmaps that paint2D crops as 32 by 32 pixel images; replaced and recycled by
	 * initBitmaps according to the theme.
	 */
	private Bitmap routeLineBmp;
	private Bitmap inlineCircleBmp;
	
	@SuppressWarnings("null") private MainScreen mainScr = null;
	@SuppressWarnings("null") private RelativeLayout layer = null;
	/**
	 * Every view this class has added to layer; a non-empty list makes draw a no-op and tells
	 * clear what to remove.
	 */
	@SuppressWarnings("null") private List<ImageView> routePictures = null;
	/**
	 * Rotated arrow bitmaps created by paint2D and recycled by clear2; the circle bitmap is not
	 * listed because every circle view shares it.
	 */
	@SuppressWarnings("null") private List<Bitmap> routeBitmaps = null;
	@SuppressWarnings("null") App app = null;
	@SuppressWarnings("null") private RoutePainterWorkArounds wa;
	
	public RoutePainter(final MainScreen mainScreen) {
		
		// Supplies extra bend points between pairs of station ids, used by draw.
		wa = ((App)mainScreen.getApplication()).getWa();
		
		mainScr = mainScreen;
		
		app = (App)mainScr.getApplication();
		
		// All route views are inserted into this layer, which must already exist in the screen's
		// layout.
		layer = (RelativeLayout) mainScr.findViewById(R.id.map_objects_layer);
		routePictures = new ArrayList<ImageView>();
		routeBitmaps = new ArrayList<Bitmap>();
		
		initBitmaps();
		
		dpi = MainScreen.fixDensity(mainScr.getResources().getDisplayMetrics().densityDpi);
		
	}
	
	/**
	 * Removes the route views and recycles the owned bitmaps; afterwards the lists are null, so
	 * draw and clear must not be called again on this instance.
	 */
	public void destroy(){
		
		clear();
		clear2();
		
		if(routeLineBmp!=null){
			routeLineBmp.recycle();
			routeLineBmp = null;
		}
		if(inlineCircleBmp!=null){
			inlineCircleBmp.recycle();
			inlineCircleBmp = null;
		}
		
		routePictures = null;
		routeBitmaps = null;
		
		wa = null;
	}
	
	/**
	 * Theme-dependent sources: the arrow is stretched into route segments, and the circle marks
	 * joints and the final station. The ones decoded before are recycled.
	 */
	void initBitmaps(){
		if(routeLineBmp!=null)
			routeLineBmp.recycle();
		if(inlineCircleBmp!=null)
			inlineCircleBmp.recycle();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Purgeable, input-shared decoding lets the system drop the pixel data under memory
		// pressure and decode it again on demand; dithering is off.
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inDither = false;	
		
		routeLineBmp = BitmapFactory.decodeResource(
    			mainScr.getResources(), 
    			app.isDracula() ? R.drawable.navy_arrow_dr : R.drawable.navy_arrow, 
    			opt);
		inlineCircleBmp = BitmapFactory.decodeResource(
    			mainScr.getResources(), 
    			app.isDracula() ? R.drawable.hide_jop_dr : R.drawable.hide_jop, 
    			opt);
	}
	
	/**
	 * Display density bucket normalised by MainScreen.fixDensity; the low, medium and high buckets
	 * get fixed sizes below, and any other value is scaled with MainScreen.scaleToDensity.
	 */
	final int dpi;
	
	public void draw(){
			// Repaints only when nothing is drawn yet, so callers run clear first to redraw; the
			// theme bitmaps are decoded again each time, which picks up a theme change.
			if(routePictures.isEmpty()){
				// reload the route bitmaps
				initBitmaps();
				
				float mapScale = mainScr.metroMapView.getScale();
				// A null selected route leaves the layer untouched.
				Way selectedRoute = ((App)mainScr.getApplication()).getSelectedRoute();
				
				if(selectedRoute != null){
					List<MapPositionType> route = new ArrayList<MapPositionType>();
					List<Long> pointsIds = new ArrayList<Long>();
					List<Integer> walkStationsNums = new ArrayList<Integer>();
					
					{
						// Flattens the linked Way chain into parallel lists indexed by station
						// position: ids for the workaround lookup, map positions for drawing, and
						// the positions whose next move is a walk; a null getNextWalkTransit
						// counts as not walking.
						Way curWayPoint = selectedRoute;
						Integer num = 0;
						while(curWayPoint != null){
							pointsIds.add(curWayPoint.getStation().getId().getId());
							route.add(curWayPoint.getStation().getMap());
							
							// If we detected that the next move is walking move
							if(curWayPoint.getNextWalkTransit()!=null && curWayPoint.getNextWalkTransit())
								walkStationsNums.add(num);
							
							curWayPoint = curWayPoint.getNext();
							
							num++;
						}
					}
					
					// A single station has no leg to draw, so fewer than two positions is treated
					// as an invalid route.
					if(route.size()<2){
						throw new IllegalStateException("Can't draw the route! Route is wrong!");
					} else {
						// counter trails the loop by one: the first pass only raises it to -1 and
						// is skipped, after which counter is the index of fromPoint and toPoint is
						// route.get(counter+1). For stations A, B, C the passes draw A to B with
						// counter 0 and B to C with counter 1.
						Integer counter = -2;
						for(MapPositionType toPoint : route){
							counter++;
							if(counter!=-1){
								MapPositionType fromPoint = route.get(counter);
								// Bend points, if any, split the leg into a chain of shorter
								// arrows, with a circle at the start of each.
								List<MapPositionType> waPoints = wa.getAdditionalWaPoints(pointsIds.get(counter), pointsIds.get(counter+1));
								
								if(waPoints!=null){
									MapPositionType waFromPoint = fromPoint;
									for(MapPositionType waToPoint : waPoints){
										paint2D(waFromPoint, waToPoint, mapScale);
										paintCircle(waFromPoint);
										waFromPoint = waToPoint;
									}
									paint2D(waFromPoint, toPoint, mapScale);
									paintCircle(waFromPoint);
								} else {
									paint2D(fromPoint, toPoint, mapScale);
									paintCircle(fromPoint);
								}
								
								// Paint walk station follower
								if(counter>0){
									// Skipped for the first station (counter 0); a walking marker
									// goes at fromPoint when the move from that station to the
									// next is on foot.
									PointF vc = mainScr.metroMapView.sourceToViewCoord(
											fromPoint.getX(), 
											fromPoint.getY());
									
									float targetX = vc.x;
									float targetY = vc.y;
									if(walkStationsNums.contains(counter)){
										
										float picWidth;
										if(dpi==DisplayMetrics.DENSITY_LOW)
											picWidth = 32.0f;
										else if(dpi==DisplayMetrics.DENSITY_MEDIUM)
											picWidth = 40.0f;
										else if(dpi==DisplayMetrics.DENSITY_HIGH)
											picWidth = 48.0f;
										else
											picWidth = MainScreen.scaleToDensity(48.0f, dpi);
										// The marker is centred on the station, so it is added
										// while its square can still overlap the screen, that is
										// while its centre lies within half a marker width outside
										// the edges.
										if(targetX> - picWidth /2 && targetX < mainScr.screenWidth + picWidth /2 
										&& targetY> - picWidth /2 && targetY < mainScr.screenHeight + picWidth /2)
										{
											ImageView wayFollower = new ImageView(mainScr);
											wayFollower.setAdjustViewBounds(false);
											wayFollower.setVisibility(View.VISIBLE);
											wayFollower.setImageResource(app.isDracula() ? R.drawable.walk_route_dr : R.drawable.walk_route);
											RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( 
													(int)picWidth,
													(int)picWidth);
											// These margins centre a picWidth square on the
											// station; right and bottom are measured from the
											// screen's right and bottom edges.
											rlp.setMargins(
													(int)(targetX - picWidth /2), 
													(int)(targetY - picWidth /2),
													(int)(mainScr.screenWidth - targetX - picWidth /2),
													(int)(mainScr.screenHeight - targetY - picWidth /2)
													);
											rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
											wayFollower.setLayoutParams(rlp);
											
											routePictures.add(wayFollower);
											
											// Inserted eight places before the end of the layer's
											// children, so the layer's last eight views stay drawn
											// over the marker, while arrows sit below everything
											// at index 0.
											layer.addView(wayFollower, layer.getChildCount()-8, rlp);
										}
									}
								}
							}
						}					
						
						// Paint the terminate route point
						paintCircle(route.get(route.size()-1));
					}
				}
				
			}
	}

	/**
	 * Adds one circle view centred on a map point, reusing inlineCircleBmp, with a size chosen by
	 * the density bucket.
	 */
	private void paintCircle(MapPositionType xy) {
		
		final float picWidth;
		if(dpi==DisplayMetrics.DENSITY_LOW)
			picWidth = 24.0f;
		else if(dpi==DisplayMetrics.DENSITY_MEDIUM)
			picWidth = 28.0f;
		else if(dpi==DisplayMetrics.DENSITY_HIGH)
			picWidth = 32.0f;
		else
			picWidth = MainScreen.scaleToDensity(36.0f, dpi);
		
		// Passing the same point twice makes the four margins the point's distances from the left,
		// top, right and bottom screen edges.
		int mLeft = getMarginLeft(xy, xy);
		int mTop = getMarginTop(xy, xy);
		int mRight = getMarginRight(xy, xy);
		int mBottom = getMarginBottom(xy, xy);
			
		// mRight above screenWidth means the point is left of the screen and mBottom above
		// screenHeight means it is above it; the last two checks catch points right of or below
		// the screen, with no half-width slack.
		if(mRight > mainScr.screenWidth)
			return;
		if(mBottom > mainScr.screenHeight)
			return;
		if(mLeft > mainScr.screenWidth)
			return;
		if(mTop > mainScr.screenHeight)
			return;
		
		ImageView wayFollower = new ImageView(mainScr);
		wayFollower.setAdjustViewBounds(false);
		wayFollower.setVisibility(View.VISIBLE);
		wayFollower.setImageBitmap(inlineCircleBmp);
		// Filling the parent and cutting picWidth/2 from each edge distance leaves a picWidth
		// square centred on the point: on a 480 pixel wide screen with x = 100 and picWidth 32 the
		// margins are 84 and 364, leaving 480 - 84 - 364 = 32.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( 
				LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT);
		rlp.setMargins(
				(int)(mLeft - picWidth /2), 
				(int)(mTop - picWidth /2), 
				(int)(mRight - picWidth /2), 
				(int)(mBottom - picWidth /2));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		wayFollower.setLayoutParams(rlp);
		
		routePictures.add(wayFollower);
		// Nine places before the end, one deeper than the walk markers' insertion point, so
		// circles sit above the arrows at index 0.
		layer.addView(wayFollower, layer.getChildCount()-9, rlp);
		
	
	}

	/**
	 * Draws one leg as a copy of the arrow bitmap stretched to the leg's length and rotated to its
	 * direction, placed in the leg's screen bounding box.
	 */
	private void paint2D(MapPositionType from, MapPositionType to, float scale) {
		float calcDist = calcDistance(from, to);
		
		// Legs shorter than 3.1 map units are skipped; calcDistance reports 1 for points within
		// 1.1 on both axes, so coinciding points never reach calcAngle.
		if(calcDist  < 3.1f){
			return;
		}
		
		float calcAngle = calcAngle(from, to);
		ImageView newArrow = new ImageView(mainScr);
		newArrow.setAdjustViewBounds(false);
			
		int mLeft = getMarginLeft(from, to);
		int mTop = getMarginTop(from, to);
		int mRight = getMarginRight(from, to);
		int mBottom = getMarginBottom(from, to);
			
		// if the picture cannot be seen at the current screen area
		// -- do not draw it
		if(mRight > mainScr.screenWidth) return;
		if(mBottom > mainScr.screenHeight) return;
		if(mLeft > mainScr.screenWidth) return;
		if(mTop > mainScr.screenHeight) return;
			
		// ---------------------------------------------------------------
		// Because differences between map touch-dpi and pictures density
		// -- we determine new 'camera' height, if it necessary
		// ---------------------------------------------------------------
			
		final float newScaleHeight;
			
		// Vertical scale of the arrow bitmap: 32 source pixels become 24 at low, 28 at medium and
		// 32 at high density.
		if(dpi==DisplayMetrics.DENSITY_LOW)
			newScaleHeight = 0.75f;
		else if(dpi==DisplayMetrics.DENSITY_MEDIUM)
			newScaleHeight = 0.875f;
		else if(dpi==DisplayMetrics.DENSITY_HIGH)
			newScaleHeight = 1.f;
		else
			newScaleHeight = MainScreen.scaleToDensity(1.0f, dpi);
			
		// shift the margins by half of the arrow height, projected on the line angle
		mTop -= (int)Math.round(newScaleHeight * 16.0 * Math.abs(Math.cos(Math.toRadians(calcAngle)))) + 1;
		// Lowering a margin widens the box, and equal amounts on opposite sides keep it centred;
		// for a horizontal leg (angle 0 or -180) at high density, top and bottom each grow by 16 +
		// 1 = 17 pixels and left and right only by the extra 1.
		mBottom -= (int)Math.round(newScaleHeight * 16.0 * Math.abs(Math.cos(Math.toRadians(calcAngle)))) + 1;
		mLeft -= (int)Math.round(newScaleHeight * 16.0 * Math.abs(Math.sin(Math.toRadians(calcAngle)))) + 1;
		mRight -= (int)Math.round(newScaleHeight * 16.0 * Math.abs(Math.sin(Math.toRadians(calcAngle)))) + 1;
			
		// The x scale turns the 32 pixel arrow width into calcDist * scale pixels, e.g. a 100 unit
		// leg at map scale 1.5 gives a factor of 4.6875 and 150 pixels; rotation follows the
		// scaling so the stretched arrow turns as a whole.
		Matrix mtx = new Matrix();
		mtx.postScale(scale*
				calcDist/32.f
				, newScaleHeight /*default or by camera*/);
		mtx.postRotate(calcAngle);
			
		// Filtered copy of the whole 32 by 32 source, owned by this painter until clear2 recycles
		// it.
		Bitmap rotatedBMP = Bitmap.createBitmap(routeLineBmp, 
				0, 0, 
				32 /*32px is the default routeLineBmp width*/, 
				32  /*32px is the default routeLineBmp height*/, 
				mtx, 
				true);
		
			
		newArrow.setImageBitmap(rotatedBMP);
		
		routeBitmaps.add(rotatedBMP);
			
		newArrow.setVisibility(View.VISIBLE);
			
		RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams( 
				LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT);
		defaultParams.setMargins(mLeft, mTop, mRight, mBottom);
		defaultParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		newArrow.setLayoutParams(defaultParams);
			
		routePictures.add(newArrow);
			
		// Index 0 puts arrows under every other child of the layer, including the circles joining
		// them.
		layer.addView(newArrow, 0, defaultParams);
		
	}

	/**
	 * Removes every route view from the layer and empties both lists so the next draw repaints;
	 * when no view is held it does nothing, routeBitmaps included.
	 */
	public void clear(){
		if(!routePictures.isEmpty()){
			
			for(ImageView iv : routePictures){
				layer.removeView(iv);
				// A drawing cache exists only if one was built, so a null result is skipped.
				Bitmap bmp = iv.getDrawingCache();
				if(bmp!=null){
					bmp.recycle();
				}
				// Drops the view's reference to its image, whose arrow bitmap clear2 recycles
				// next.
				iv.setImageBitmap(null);
				iv.setImageDrawable(null);
			}
			
			routePictures.clear();
			clear2();
		}
	}
	
	/**
	 * Recycles every rotated arrow bitmap; destroy also calls it directly because clear runs it
	 * only when views were held.
	 */
	private void clear2() {
		if(!routeBitmaps.isEmpty()){
			for(Bitmap bp : routeBitmaps){
				bp.recycle();
			}
			
			routeBitmaps.clear();
		}
	}

	/**
	 * Euclidean distance in map units, except that offsets under 1.1 on both axes return 1, which
	 * paint2D then skips as too short.
	 */
	private float calcDistance(MapPositionType aPoint, MapPositionType bPoint) {
		double dX = Math.abs(aPoint.getX() - bPoint.getX());
		double dY = Math.abs(aPoint.getY() - bPoint.getY());
		
		if(dX<1.1 && dY<1.1){
			return 1;
		}
		
		return (float) Math.sqrt(dX*dX + dY*dY);
	}
	
	/**
	 * Rotation in degrees for a leg from aPoint to bPoint, built from alpha = atan(|sX|/|sY|) in
	 * 0..90 and the signs: sY <= 0 gives -(90 + alpha) for sX < 0 and alpha - 90 otherwise; sY > 0
	 * gives alpha + 90 for sX < 0 and 90 - alpha otherwise. E.g. (0,0) to (10,0) gives alpha 90
	 * and -180; (0,0) to (0,10) gives alpha 0 and -90.
	 */
	private float calcAngle(MapPositionType aPoint, MapPositionType bPoint) {
		float sX = aPoint.getX() - bPoint.getX();
		float sY = aPoint.getY() - bPoint.getY();
		
		float alpha = (float)(Math.atan(Math.abs(sX)/Math.abs(sY))/Math.PI)*180;
		float result = alpha;
		if (sY<=0) {
			result += 90;
		}
		if (sY>0) {
			result -= 2*alpha + 90;
		}
		if ((sX>=0) && (sY<=0)) {
			result -= 2*alpha;
		}
		if ((sX>=0) && (sY>0)) {
			result += 2*alpha;
		}
		return -result;
	}
	
	/**
	 * The four margin getters map the bounding box of two map points to screen pixels: left and
	 * top from its minimum corner, right and bottom from its maximum corner as distances to the
	 * screen's right and bottom edges.
	 */
	private int getMarginLeft(MapPositionType aPoint, MapPositionType bPoint) {
		PointF vc = mainScr.metroMapView.sourceToViewCoord(
				Math.min(aPoint.getX(), bPoint.getX()), 
				Math.min(aPoint.getY(), bPoint.getY()));
		
		return (int) vc.x;
	}

	private int getMarginTop(MapPositionType aPoint, MapPositionType bPoint) {
		PointF vc = mainScr.metroMapView.sourceToViewCoord(
				Math.min(aPoint.getX(), bPoint.getX()), 
				Math.min(aPoint.getY(), bPoint.getY()));
		
		return (int) vc.y;
	}
	
	private int getMarginRight(MapPositionType aPoint, MapPositionType bPoint) {
		PointF vc = mainScr.metroMapView.sourceToViewCoord(
				Math.max(aPoint.getX(), bPoint.getX()), 
				Math.max(aPoint.getY(), bPoint.getY()));
		
		return (int) mainScr.screenWidth - (int) vc.x;
	}
	
	private int getMarginBottom(MapPositionType aPoint, MapPositionType bPoint) {		
		PointF vc = mainScr.metroMapView.sourceToViewCoord(
				Math.max(aPoint.getX(), bPoint.getX()), 
				Math.max(aPoint.getY(), bPoint.getY()));
		
		return (int) mainScr.screenHeight - (int) vc.y;
	}

}
