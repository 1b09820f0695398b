/*
 * Puts one marker image for each cached closed-walk coordinate from App onto MainScreen's
 * map_objects_layer, placed through the map view's source-to-view conversion. draw builds markers
 * only while none are held, so calling it again does nothing until clear removes them; showing
 * markers at a new map position needs clear and then draw. clear2 releases the one bitmap all
 * markers share, so it belongs after clear has taken the markers out of the layer.
 */
package com.blogspot.dordenix.undergroundiap.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ClosedWalksPainter {

    /**
     * Decoded once, from stop_dr when App.isDracula() is true and from stop otherwise, and set on
     * every marker view.
     */
    private Bitmap clsdPic;
    /**
     * Markers now in the layer; draw adds nothing while this list is non-empty.
     */
    private final List<ImageView> clsdPictures;
    private final RelativeLayout layer;
    private final MainScreen mainScr;
    /**
     * Density from MainScreen.fixDensity, compared with the DisplayMetrics constants in draw.
     */
    final int dpi;
    

    public ClosedWalksPainter(MainScreen mainScreen) {
	mainScr = mainScreen;
	// find layer
	layer = (RelativeLayout) mainScr
		.findViewById(R.id.map_objects_layer);
	clsdPictures = new ArrayList<ImageView>();
	boolean isDracule = ((App) mainScr.getApplication()).isDracula();
	clsdPic = BitmapFactory.decodeResource(mainScr.getResources(),
		isDracule ? R.drawable.stop_dr : R.drawable.stop);
	dpi = MainScreen.fixDensity(mainScr.getResources().getDisplayMetrics().densityDpi);
    }

    public void draw() {
	if (clsdPictures.isEmpty()) {
	    // Marker size in pixels, used to centre it on its point: 16 for low, 20 for medium, 24 for
	    // high density, and scaleToDensity(24, dpi) otherwise.
	    float sizeDefLabelFL = 24;
	    if (dpi == DisplayMetrics.DENSITY_LOW) {
		sizeDefLabelFL = 16;
	    } else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
		sizeDefLabelFL = 20;
	    } else if (dpi == DisplayMetrics.DENSITY_HIGH) {
		sizeDefLabelFL = 24;
	    } else {
		sizeDefLabelFL = MainScreen.scaleToDensity(24f, dpi) ;
	    }

	    App app = (App) mainScr.getApplication();
	    Set<MapPositionType> allCwCoords = app
		    .getCachedClosedWalksCoords();
	    if (allCwCoords != null && !allCwCoords.isEmpty()) {
		for (MapPositionType curPoint : allCwCoords) {
		    // Each margin is cut by half the size so the marker centres on the point. At view
		    // point (100, 200) with size 24 on a 480 by 800 screen: left 88, top 188, right 480 -
		    // 100 - 12 = 368, bottom 800 - 200 - 12 = 588.
		    int mLeft = getMarginLeft(curPoint)
			    - (int) (sizeDefLabelFL / 2);
		    int mTop = getMarginTop(curPoint)
			    - (int) (sizeDefLabelFL / 2);
		    int mRight = getMarginRight(curPoint)
			    - (int) (sizeDefLabelFL / 2);
		    int mBottom = getMarginBottom(curPoint)
			    - (int) (sizeDefLabelFL / 2);
		    // Skips the point when any margin exceeds the screen size: a point right of the screen
		    // makes left too large, and one more than half a marker left of zero makes right too
		    // large.
		    if (!((mRight > mainScr.screenWidth)
			    || (mBottom > mainScr.screenHeight)
			    || (mLeft > mainScr.screenWidth) || (mTop > mainScr.screenHeight))) {

			ImageView newFavImg = new ImageView(mainScr);
			newFavImg.setAdjustViewBounds(false);
			newFavImg.setImageBitmap(clsdPic);
			newFavImg.setVisibility(ImageView.VISIBLE);
			// FILL_PARENT with margins on all four sides bounds the view between them; in the
			// example it is 480 - 88 - 368 = 24 pixels wide.
			RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
			// looks like right and bottom should be
			// specified as
			// opposite from their relative sides
			defaultParams.setMargins(mLeft, mTop, mRight, mBottom);
			defaultParams
				.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// Index 0 makes the marker the first child of the layer, so it is drawn beneath the
			// layer's other children.
			newFavImg.setLayoutParams(defaultParams);
			// add this to list
			clsdPictures.add(newFavImg);
			// add to layer
			// specify its layout
			layer.addView(newFavImg, 0, defaultParams);
		    }

		}
	    }
	}
    }

    public void clear() {
	// remove all created views from layer
	if (!clsdPictures.isEmpty()) {
	    for (ImageView iv : clsdPictures) {
		layer.removeView(iv);
		// Recycles a drawing cache only if one was built, then drops the image references held by
		// the view.
		Bitmap bmp = iv.getDrawingCache();
		if (bmp != null) {
		    bmp.recycle();
		}
		iv.setImageBitmap(null);
		iv.setImageDrawable(null);
	    }
	    // Emptying the list lets the next draw build markers again.
	    clsdPictures.clear();
	}
    }
    public void clear2() {
	// release the shared marker bitmap
		if (clsdPic!=null) {
			clsdPic.recycle();
			// Later draws would pass this null to new markers, so the bitmap must be decoded again
			// before markers are drawn.
			clsdPic = null;
		}
    }
    
    
    

    /**
     * Each margin helper converts the point again, passing X and Y as long values; results follow
     * the map view's current position and scale.
     */
    private int getMarginLeft(MapPositionType aPoint) {
	PointF vc = mainScr.metroMapView.sourceToViewCoord(aPoint.getX()
		.longValue(), aPoint.getY().longValue());
	return (int) vc.x;
    }

    private int getMarginTop(MapPositionType aPoint) {
	PointF vc = mainScr.metroMapView.sourceToViewCoord(aPoint.getX()
		.longValue(), aPoint.getY().longValue());
	return (int) vc.y;
    }

    private int getMarginRight(MapPositionType aPoint) {
	PointF vc = mainScr.metroMapView.sourceToViewCoord(aPoint.getX()
		.longValue(), aPoint.getY().longValue());
	// Distance from the point to the right edge, the value RelativeLayout takes as a right margin.
	return (int) mainScr.screenWidth - (int) vc.x;
    }

    private int getMarginBottom(MapPositionType aPoint) {
	PointF vc = mainScr.metroMapView.sourceToViewCoord(aPoint.getX()
		.longValue(), aPoint.getY().longValue());

	return (int) mainScr.screenHeight - (int) vc.y;
    }

}
