/*
 * Overlays small marker images on the metro map, one for each closed station and each favourite
 * station, each centred on its station's map position. The constructor decodes two shared bitmaps
 * once, picking a variant by the app's isDracula flag, and fixes the screen density. draw converts
 * each station's source coordinates to view coordinates through the main screen's map view and
 * adds an ImageView to the overlay layer, recording it in one of two lists. clear removes those
 * views and empties the lists so draw can run again; clear2 recycles the shared bitmaps.
 */
package com.blogspot.dordenix.undergroundiap.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.jaxb.MapPositionType;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FavStationsPainter {

    private final MainScreen mainScr;
    private final RelativeLayout layer;
    /**
     * Views added by draw, kept so clear can remove them; while either list is non-empty, draw
     * does nothing.
     */
    private final List<ImageView> favPictures;
    private final List<ImageView> clsdPictures;
    /**
     * One decoded bitmap of each kind, shared by every marker view of that kind; only clear2
     * recycles them.
     */
    private Bitmap favPic, clsdPic;
    final int dpi;

    //--------------------------------------------------------------------------

    public FavStationsPainter(MainScreen mainScreen) {
        mainScr = mainScreen;
        layer = (RelativeLayout) mainScr.findViewById(R.id.map_objects_layer);
        favPictures = new ArrayList<ImageView>();
        clsdPictures = new ArrayList<ImageView>();

        final boolean isDracule = ((App) mainScr.getApplication()).isDracula();

        favPic = BitmapFactory.decodeResource(
                mainScr.getResources(),
                isDracule ? R.drawable.rate_star_small_on_dr : R.drawable.rate_star_small_on
        );

        clsdPic = BitmapFactory.decodeResource(
                mainScr.getResources(),
                isDracule ? R.drawable.stop_dr : R.drawable.stop
        );

        // Density fixed at construction; draw uses it to choose marker sizes in pixels.
        dpi = MainScreen.fixDensity(mainScr.getResources().getDisplayMetrics().densityDpi);
    }

    //--------------------------------------------------------------------------

    public void draw() {
        // Markers are placed with margins computed from the map's current view coordinates, so
        // after the map moves the caller must clear before drawing again.
        if (!favPictures.isEmpty() || !clsdPictures.isEmpty()) return;

        final float picWidth;
        // Low, medium and high densities use fixed pixel sizes; any other density scales a base
        // size through scaleToDensity. For example, at DENSITY_HIGH the width is 18, so half of it
        // is 9.
        if (dpi == DisplayMetrics.DENSITY_LOW)
            picWidth = 14f;
        else if (dpi == DisplayMetrics.DENSITY_MEDIUM)
            picWidth = 16f;
        else if (dpi == DisplayMetrics.DENSITY_HIGH)
            picWidth = 18f;
        else
            picWidth = MainScreen.scaleToDensity(21f, dpi);

        final float picHeight;
        if (dpi == DisplayMetrics.DENSITY_LOW)
            picHeight = 16f;
        else if (dpi == DisplayMetrics.DENSITY_MEDIUM)
            picHeight = 18f;
        else if (dpi == DisplayMetrics.DENSITY_HIGH)
            picHeight = 21f;
        else picHeight = MainScreen.scaleToDensity(24f, dpi);

        // The closed-station marker is square: this width is used for the vertical offsets as
        // well.
        final float clsdPicWidth;
        if (dpi == DisplayMetrics.DENSITY_LOW)
            clsdPicWidth = 16f;
        else if (dpi == DisplayMetrics.DENSITY_MEDIUM)
            clsdPicWidth = 20f;
        else if (dpi == DisplayMetrics.DENSITY_HIGH)
            clsdPicWidth = 24f;
        else
            clsdPicWidth = MainScreen.scaleToDensity(27f, dpi);

        final App app = (App) mainScr.getApplication();
        final List<StationType> allFavs = app.getFavStations();
        final Map<StationType, String> allClsds = app.getBadStations();

        //------------ first, add closed stations ------------------------------

        if (null != allClsds && !allClsds.isEmpty()) {

            // Only the station keys are used; the string values of the map play no part in
            // drawing.
            final Set<StationType> allBads = allClsds.keySet();

            final List<MapPositionType> favsCoordinates = new ArrayList<MapPositionType>();
            for (StationType station : allBads)
                favsCoordinates.add(station.getMap());

            for (MapPositionType curPoint : favsCoordinates) {

                // The view is MATCH_PARENT and is sized by its four margins alone. With
                // screenWidth 480, station x 100 and width 24, left is 100-12=88 and right is
                // 480-100-12=368, leaving a box 24 wide centred on x.
                final int mLeft = getMarginLeft(curPoint) - (int) (clsdPicWidth / 2.0f);
                final int mTop = getMarginTop(curPoint) - (int) (clsdPicWidth / 2.0f);
                final int mRight = getMarginRight(curPoint) - (int) (clsdPicWidth / 2.0f);
                final int mBottom = getMarginBottom(curPoint) - (int) (clsdPicWidth / 2.0f);
                // Drops markers that lie off the right or bottom edge. Points far enough left or
                // above the screen are dropped too, because their right or bottom margin then
                // exceeds the screen size.
                if (mRight > mainScr.screenWidth || mBottom > mainScr.screenHeight || mLeft > mainScr.screenWidth || mTop > mainScr.screenHeight)
                    continue;

                final ImageView newFavImg = new ImageView(mainScr);
                newFavImg.setAdjustViewBounds(false);
                newFavImg.setImageBitmap(clsdPic);
                newFavImg.setVisibility(View.VISIBLE);
                final RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                defaultParams.setMargins(mLeft, mTop, mRight, mBottom);
                defaultParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                newFavImg.setLayoutParams(defaultParams);

                clsdPictures.add(newFavImg);
                // Inserting at index 0 draws each new marker beneath the layer's earlier children,
                // so favourite markers, added later, sit under closed-station markers.
                layer.addView(newFavImg, 0, defaultParams);
            }
        }

        //------------ second, add fav stations ------------------------------

        if (null == allFavs) return;

        final List<MapPositionType> favsCoordinates = new ArrayList<MapPositionType>();
        for (StationType station : allFavs)
            favsCoordinates.add(station.getMap());

        // Same placement as for closed stations, but with separate width and height.
        for (MapPositionType curPoint : favsCoordinates) {
            // Setup layout for ImageView
            final int mLeft = getMarginLeft(curPoint) - (int) (picWidth / 2.0f);
            final int mTop = getMarginTop(curPoint) - (int) (picHeight / 2.0f);
            final int mRight = getMarginRight(curPoint) - (int) (picWidth / 2.0f);
            // The extra pixel trims the box height. At high density, picHeight 21 gives a half of
            // 10, top y-10 and bottom screenHeight-y-9, so the box is 20 pixels tall.
            final int mBottom = getMarginBottom(curPoint) - (int) (picHeight / 2.0f) + 1;
            if (mRight > mainScr.screenWidth || mBottom > mainScr.screenHeight || mLeft > mainScr.screenWidth || mTop > mainScr.screenHeight)
                continue;

            final ImageView newFavImg = new ImageView(mainScr);

            newFavImg.setAdjustViewBounds(false);
            newFavImg.setImageBitmap(favPic);
            newFavImg.setVisibility(View.VISIBLE);

            final RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            defaultParams.setMargins(mLeft, mTop, mRight, mBottom);
            defaultParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            newFavImg.setLayoutParams(defaultParams);

            favPictures.add(newFavImg);
            layer.addView(newFavImg, 0, defaultParams);

        }
    }

    //--------------------------------------------------------------------------

    public void clear() {
        // Each view is detached from the layer and its image references are dropped. The shared
        // bitmaps are left intact so a later draw can reuse them. Emptying the lists reopens
        // draw's guard.
        if (!favPictures.isEmpty()) {
            for (ImageView iv : favPictures) {
                layer.removeView(iv);
                // Recycles the view's drawing cache only when one exists; that cache is separate
                // from the shared marker bitmaps.
                final Bitmap bmp = iv.getDrawingCache();
                if (null != bmp) {
                    bmp.recycle();
                }
                iv.setImageBitmap(null);
                iv.setImageDrawable(null);
            }
            favPictures.clear();
        }

        if (!clsdPictures.isEmpty()) {
            for (ImageView iv : clsdPictures) {
                layer.removeView(iv);
                final Bitmap bmp = iv.getDrawingCache();
                if (null != bmp) {
                    bmp.recycle();
                }
                iv.setImageBitmap(null);
                iv.setImageDrawable(null);
            }
            clsdPictures.clear();
        }
    }

    //--------------------------------------------------------------------------

    public void clear2() {
        // Nulling each field after recycling keeps a second call from recycling the same bitmap
        // twice. A draw after this call gives its new views a null bitmap.
        if (null != clsdPic) {
            clsdPic.recycle();
            clsdPic = null;
        }
        if (null != favPic) {
            favPic.recycle();
            favPic = null;
        }
    }

    //--------------------------------------------------------------------------

    private int getMarginLeft(MapPositionType aPoint) {
        // Each margin helper repeats the same conversion of the point's X and Y (taken as long
        // values) and truncates the result to whole pixels.
        final PointF vc = mainScr.metroMapView.sourceToViewCoord(aPoint.getX().longValue(), aPoint.getY().longValue());
        return (int) vc.x;
    }

    //--------------------------------------------------------------------------

    private int getMarginTop(MapPositionType aPoint) {
        final PointF vc = mainScr.metroMapView.sourceToViewCoord(aPoint.getX().longValue(), aPoint.getY().longValue());
        return (int) vc.y;
    }

    //--------------------------------------------------------------------------

    private int getMarginRight(MapPositionType aPoint) {
        final PointF vc = mainScr.metroMapView.sourceToViewCoord(aPoint.getX().longValue(), aPoint.getY().longValue());
        // The right and bottom margins are measured from the main screen's stored width and
        // height, not from the layer's own size.
        return (int) mainScr.screenWidth - (int) vc.x;
    }

    //--------------------------------------------------------------------------

    private int getMarginBottom(MapPositionType aPoint) {
        final PointF vc = mainScr.metroMapView.sourceToViewCoord(aPoint.getX().longValue(), aPoint.getY().longValue());
        return (int) mainScr.screenHeight - (int) vc.y;
    }

    //--------------------------------------------------------------------------
}
