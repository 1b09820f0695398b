/*
 * Colours three on-screen indicator views for GSM, Wi-Fi and GPS. The constructor looks the views
 * up once from the activity, so its layout must already contain them. Each call to isUpdateSensors
 * reads the latest cell values and Wi-Fi state from App and the GPS state from MainScreen. It then
 * sets each indicator to green, yellow, red or grey, picking between two palettes by isDracula.
 */
package com.blogspot.dordenix.undergroundiap.control;

import android.widget.TextView;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.MainScreen;
import com.blogspot.dordenix.undergroundiap.R;

/**
 * Handles On-Screen GSM, WI-FI and GPS sensor states
 *
 */
public final class OnScreenSensors {

    /** MAIN APP ACTIVITY */
    private final MainScreen ms;
    /** APPLICATION OBJECT */
    private final App app;

    /** WI-FI SENSOR */
    private final TextView wifiSensor;
    /** GSM SENSOR */
    private final TextView gsmSensor;
    /** GPS SENSOR */
    private final TextView gpsSensor;

    /**
     * CONSTRUCTOR
     * @param act - Main app activity
     */
    public OnScreenSensors(MainScreen act) {
        super();
        ms = act;
        // The cast requires the activity's application object to be an App; any other type throws
        // ClassCastException here.
        app = (App)ms.getApplication();
        // INIT SENSORS
        this.gsmSensor = (TextView)ms.findViewById(R.id.nav_state_gsm);
        this.wifiSensor = (TextView)ms.findViewById(R.id.nav_state_wifi);
        this.gpsSensor = (TextView)ms.findViewById(R.id.nav_state_gps);
    }


    /**
     * UPDATES SENSORS (GSM, WIFI, GPS)
     * @return updated OK, true or false
     */
    public boolean isUpdateSensors() {
        // When the activity is not in the foreground, no view is touched and false tells the
        // caller nothing was redrawn.
        if (!ms.isForeground()) {
            return false;
        }

        // UPDATE GSM/WIFI SENSOR STATES 
        int lac = app.getLastLac();
        int cid = app.getLastCid();
        int asu = app.getLastAsu();
        final boolean dr = app.isDracula();
        // GSM shows red if asu is 99, lac or cid is -1, or asu is below 6. Otherwise asu decides:
        // asu=12 with valid lac/cid gives yellow, and asu=20 gives green (above 17).
        if (asu!=99 && lac!=-1 && cid!=-1 && asu>=6) {
            if (asu>17) {
                gsmSensor.setBackgroundColor(
                        ms.getResources().getColor(dr?R.color.drOk:R.color.ok_green));
            } else {
                gsmSensor.setBackgroundColor(
                        ms.getResources().getColor(dr?R.color.map_line_orange:R.color.warn_yellow));
            }
        } else {
            gsmSensor.setBackgroundColor(
                    ms.getResources().getColor(dr?R.color.drErr:R.color.err_red));
        }
        // Wi-Fi
        int wifiState = app.getWifiState();
        // Wi-Fi mapping: -1 gives red, 0 gives grey, 1 gives yellow, and any other value (for
        // example 2) gives green.
        if (wifiState==-1) {
            wifiSensor.setBackgroundColor(ms.getResources().getColor(dr?R.color.drErr:R.color.err_red));
        } else if (wifiState==0) {
            wifiSensor.setBackgroundColor(ms.getResources().getColor(dr?R.color.drOff:R.color.disabled_grey));
        } else if (wifiState==1) {
            wifiSensor.setBackgroundColor(ms.getResources().getColor(dr?R.color.map_line_orange:R.color.warn_yellow));
        } else { // (wifiWorks)
            wifiSensor.setBackgroundColor(
                    ms.getResources().getColor(dr?R.color.drOk:R.color.ok_green));
        }

        // UPDATE GPS STATE (AND MODE)
        if (app.isListenGps()) {
            int gpsState = ms.getGpsSensorsState();
            // GPS states of 0 or below give red, 1 gives yellow, and 2 or more give green.
            if (gpsState<1) {
                gpsSensor.setBackgroundColor(ms.getResources().
                        getColor(dr?R.color.drErr:R.color.err_red));
            } else if (gpsState==1) {
                gpsSensor.setBackgroundColor(ms.getResources().
                        getColor(dr?R.color.map_line_orange:R.color.warn_yellow));
            } else {
                gpsSensor.setBackgroundColor(
                        ms.getResources().getColor(dr?R.color.drOk:R.color.ok_green));
            }
        } else {
            gpsSensor.setBackgroundColor(ms.getResources().
                    getColor(dr?R.color.drOff:R.color.disabled_grey));
        }

        return true;
    }

}
