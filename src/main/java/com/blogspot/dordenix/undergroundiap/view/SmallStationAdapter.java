/*
 * Binds station entries to list rows in one of two modes. With a times list, holding seconds per
 * row parallel to items and with the route's total in its last entry, each named station shows a
 * signed offset such as +02'05" and a clock time, coloured red or green while the selected route
 * is traced. Without it, each row shows the station's favourite text, cut at 110 characters and
 * expanded by a tap. Rows with a blank name become line headings, and the icon is themed or
 * hidden. Row views are recycled through a ViewHolder kept in the view's tag.
 */
package com.blogspot.dordenix.undergroundiap.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.commons.Painter;
import com.blogspot.dordenix.undergroundiap.commons.Strings;
import com.blogspot.dordenix.undergroundiap.compatability.LocaleCpb;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

import java.util.Calendar;
import java.util.List;

public final class SmallStationAdapter extends ArrayAdapter<StationType> {

    private MainScreen ctx = null;
    private final List<StationType> items;
    private final List<Long> times;
    private final App appLink;
    /**
     * Colours for a traced route's remaining time, red for negative values and green otherwise,
     * picked by the isDracula theme flag.
     */
    private final int colorRed;
    private final int colorGreen;

    public SmallStationAdapter(MainScreen context, int textViewResourceId, List<StationType> itemz, App app, List<Long> timesSecs) {
        super(context, textViewResourceId, itemz);
        
        this.items = itemz;
        this.times = timesSecs;
        
        this.appLink = app;
        if(appLink.isDracula()){
        	this.colorRed = Color.parseColor("#ffc11f00");
        	this.colorGreen = Color.parseColor("#ff81c00b");
        } else {
        	this.colorRed = Color.parseColor("#ffaa4444");
        	this.colorGreen = Color.parseColor("#ff116611");
        }
        
        this.ctx = context;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView textView = null;
        public TextView timeView = null;
        /** The time's colours from the layout, for rows not traced. */
        public ColorStateList timeColors = null;
        public ImageView img = null;
        public ImageView imgExp = null;
        public TextView lineName = null;
        public LinearLayout mainAdapter = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.small_custom_list_row, null);
            
            holder = new ViewHolder();
            holder.textView = (TextView) v.findViewById(R.id.small_custom_list_row_text);
                holder.timeView = (TextView) v.findViewById(R.id.small_custom_list_row_time);
                // Captured once per inflated row, before any red or green is applied, so a
                // recycled row can return to the layout's colours.
                holder.timeColors = holder.timeView.getTextColors();
            
            holder.img = (ImageView) v.findViewById(R.id.small_custom_list_icon);
            holder.imgExp = (ImageView) v.findViewById(R.id.expand_text_btn);
            
            holder.lineName = (TextView) v.findViewById(R.id.line_name);
            
            holder.mainAdapter = (LinearLayout) v.findViewById(R.id.main_adapter);
            
            v.setTag(holder);
            
        } else {
        	holder = (ViewHolder) v.getTag();
        }

        // A null entry leaves the row, new or recycled, as it was.
        final StationType station = items.get(position);
        if (station != null) {
        	
        	
        	// Station schemes open only in route mode where the locale supports them, and only for
        	// premium users; a station without an id falls back to the next entry and then the one
        	// after, stopping at the list's end.
        	if(times!=null && LocaleCpb.hasSchemesOfStations(appLink)){
        		v.setOnClickListener(new OnClickListener(){

        			@Override
        			public void onClick(View v) {
        				if(ctx.isPremium()){
	        				if(station.getId()!=null && station.getId().getId()!=null)
	        					ctx.ctxBuilder.showMetroStationScheme(station, ctx);
	        				else {
	        					// station without id: fall back to the next entries
	        					if(items.size()>(position+1)){
	        						StationType st = items.get(position+1);
	        						if(st!=null && st.getId()!=null && st.getId().getId()!=null)
	        		   					ctx.ctxBuilder.showMetroStationScheme(st, ctx);
	        						else {
	        							if(items.size()>(position+2)){
		        							st = items.get(position+2);
		        	        				if(st!=null && st.getId()!=null && st.getId().getId()!=null)
		        	        					ctx.ctxBuilder.showMetroStationScheme(st, ctx);
	        							}
	        						}
	        					}
	        				}
	        			}
        			}
                });
            }
        	
        	// A blank name marks a heading row, handled in the else branch.
        	if(station.getName().getName()!=null && station.getName().getName().trim().length()!=0){
	            holder.lineName.setVisibility(View.GONE);
	            holder.textView.setVisibility(View.VISIBLE);
	            holder.textView.setText(station.getName().getName());
	            if(times!=null){
	            	// Seconds from the route's start to this station, indexed like items.
	            	Long longTime = times.get(position);
	            	final boolean isExtTimes;
	            	
	            	// Tracing counts only when the navigation route equals the selected one; times
	            	// then become remaining seconds measured from the trace start.
	            	if(appLink.isTraceRoute() && appLink.getNavyRoute()!=null 
	            			&& appLink.getSelectedRoute()!=null && appLink.getNavyRoute().equals(appLink.getSelectedRoute()))
	            	{
	            		isExtTimes = true;
	            	} else
	            		isExtTimes = false;
	            	
	            	if(isExtTimes){
		            	long startTime = appLink.getTraceRouteStartTime();
		            	long diffTimeSec = (System.currentTimeMillis()-startTime)/1000;
		            	// E.g. an offset of 600 s with 900 s elapsed gives -300, shown in red.
		            	longTime = longTime - diffTimeSec;
	            	}
	            	
		            String humanTime;
		            // Formats the absolute value as minutes and seconds, each padded to two
		            // digits, with minutes taken modulo 60.
		            if(longTime<0){
		            	humanTime = new StringBuilder()
		            		.append((-longTime/60%60)>9 ? "" : "0")
		            		.append(Long.valueOf(-longTime/60%60).toString()).append('\'')
		            		.append((-longTime%60)>9 ? "" : "0")
		            		.append(Long.valueOf(-longTime%60).toString()).append('"')
		            		.toString();
		            } else {
			            humanTime = new StringBuilder()
			            .append((longTime/60%60)>9 ? "" : "0")
			            .append(Long.valueOf(longTime/60%60).toString()).append('\'')
			            .append((longTime%60)>9 ? "" : "0")
			            .append(Long.valueOf(longTime%60).toString()).append('"')
			            .toString();
		            }
		            // From 3600 seconds on, whole hours are prefixed, then a sign is added: -3725
		            // gives 02'05", then 1:02'05", then -1:02'05".
		            if(Math.abs(longTime)/60>59){
		            	if(longTime<0)
		            		humanTime = new StringBuilder()
		            		.append(String.valueOf(-longTime/60/60))
		            		.append(':').append(humanTime)
		            		.toString();
		            	else
		            		humanTime = new StringBuilder()
		            			.append(String.valueOf(longTime/60/60))
		            			.append(':').append(humanTime)
		            			.toString();
		            }
		            if(longTime<0)
		            	humanTime = new StringBuilder().append("-").append(humanTime).toString();
		            else 
		            	humanTime = new StringBuilder().append("+").append(humanTime).toString();
		            
		            holder.timeView.setVisibility(View.VISIBLE);
		            // The bracketed clock time comes from timeDiffToStrTime, with the last entry
		            // of times as the route's total length.
		            holder.timeView.setText(humanTime+"  ( "+this.timeDiffToStrTime(longTime.intValue(), isExtTimes, times.get(times.size()-1))+" )");
		            // Colours apply only while tracing; otherwise the colours saved at inflation
		            // are restored, since a recycled row may carry red or green.
		            if(isExtTimes){
		            	if(longTime<0)
		            		holder.timeView.setTextColor(colorRed);
		            	else
		            		holder.timeView.setTextColor(colorGreen);
		            } else
		            	holder.timeView.setTextColor(holder.timeColors);
	            } else {
	            	holder.timeView.setVisibility(View.VISIBLE);
	            	// Without times the text comes from getFavName, which must be non-null here;
	            	// texts over 110 characters are cut and get the expand icon.
	            	final int favNameLength = station.getFavName().length();
	            	if(favNameLength > 110) {
	            		holder.timeView.setText(station.getFavName().substring(0, 110) + "....");
		            	holder.imgExp.setVisibility(View.VISIBLE);
	            	} else {
	            		holder.timeView.setText(station.getFavName());
		            	holder.imgExp.setVisibility(View.GONE);
	            	}
	            	
	            	final ViewHolder favHolder = holder;
	            	// A tap shows the full text; this listener replaces any set earlier on the
	            	// same view.
	            	v.setOnClickListener(new OnClickListener(){

	        			@Override
	        			public void onClick(View view) {
	        				if(favNameLength > 110){
	            				favHolder.timeView.setText(station.getFavName());
	        	            	favHolder.imgExp.setVisibility(View.GONE);
	        				}
	        			}});
                }
        	} else {
        		holder.textView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                
                // Heading rows show favName as the line name, or nothing when it is null.
                if(station.getFavName()==null)
                	holder.lineName.setVisibility(View.GONE);
                else {
	                holder.lineName.setVisibility(View.VISIBLE);
	                holder.lineName.setText(station.getFavName());
                }
	        }
        	
            
            // A null icon hides the whole main_adapter layout, and a later icon on a recycled row
            // makes it visible again.
            String iconName = station.getIcon();
			if(iconName == null) {
				holder.img.setImageDrawable(null);
				holder.mainAdapter.setVisibility(View.GONE);
			} else {
				holder.mainAdapter.setVisibility(View.VISIBLE);
				if(iconName.startsWith("train_")){
					if(appLink.isDracula()){
						// mutate gives this drawable its own state, so the filter does not change
						// other drawables loaded from the same resource; the matrix maps each
						// colour channel c to alpha - c + 1 and keeps alpha, inverting opaque
						// colours.
						Drawable bdr = Painter.readDrawable(iconName, ctx).mutate();
						bdr.setColorFilter(new ColorMatrixColorFilter(
								new ColorMatrix(new float[] { 
									-1,  0,  0, 1, 1,
									 0, -1,  0, 1, 1,
									 0,  0, -1, 1, 1,
									 0,  0,  0, 1, 0 })) );
						holder.img.setImageDrawable(bdr);
					} else
						holder.img.setImageDrawable(Painter.readDrawable(iconName, ctx));
				}
				else
					holder.img.setImageDrawable(Painter.getIconFromStr(iconName, ctx));
			}
        }
        return v;

    }
    
	/**
	 * Clock time at diffSecs from a base: while tracing the base is now, otherwise curTime, moved
	 * back by totalTimeSecs when curTimeDeparture is false. E.g. with curTime 18:00, a 1800 s
	 * route and a 600 s offset, the base is 17:30 and the result 17:40.
	 */
	public String timeDiffToStrTime(int diffSecs, boolean isTraceRoute, long totalTimeSecs) {
		Calendar arriveStationTime = Calendar.getInstance();
		if(!isTraceRoute)
			arriveStationTime.setTimeInMillis(appLink.curTimeDeparture ? appLink.curTime : appLink.curTime-totalTimeSecs*1000);
		arriveStationTime.add(Calendar.SECOND, diffSecs);
		
		return Strings.formatDateHhMm(arriveStationTime.getTime());
	}
}
