package com.blogspot.dordenix.undergroundiap.enums;

import java.io.Serializable;

/**
 * ENUM PREFERENCES VALUES
 *
 */
public enum AppPreference implements Serializable {

    /**
     * SET_SEL_COUNTRY - SELECTED COUNTRY
     */
    SET_SEL_COUNTRY("set_sel_country"),
    /**
     * SET_SEL_CITY - SELECTED CITY
     */
    SET_SEL_CITY("set_sel_city"),

    /**
     * SET_FULL_SCREEN - FULL SCREEN MODE IS SET
     */
    SET_FULL_SCREEN("set_full_screen"),

    /**
     * SET_LAST_ZOOM - LAST ZOOM LEVEL
     */
    SET_LAST_ZOOM("set_last_zoom"),

    /**
     * SET_LAST_X - LAST UI MAP X-ORIGIN
     */
    SET_LAST_X("set_last_x"),
    /**
     * SET_LAST_Y - LAST UI MAP Y-ORIGIN
     */
    SET_LAST_Y("set_last_y"),

    /**
     * SET_RASH_HOURS - IF RASHOD HOURS MODE IS ON
     */
    SET_RASH_HOURS("set_rash_hours"),

    /**
     * SET_UI_THEME - UI THEME
     */
    SET_UI_THEME("set_ui_theme"),

    /**
     * SET LONG TAP MENU
     */
    SET_LONG_TAP_MENU("set_long_tap_menu"),

    /**
     * SET WHETHER NO GPS NAVY IS ALLOWED
     */
    SET_ALLOW_NO_GPS_NAVY("set_allow_no_gps_navy"),

    /**
     * WAS FIRST REMINDER ALREADY PERFORMED 
     */
    SET_1_ST_REMINDER("set_1_st_reminder"),

    /**
     * AUTO ROUTING START POINT ON GSM UPDATE 
     */
    SET_AUTO_ROUTE_START_POINT_ON_GSM("set_auto_route_start_point_on_gsm"),

    /**
     * HOW MANY TIMES SAVE GSM REMINDER DIALOG WAS SHOWED
     */
    SET_SAVE_GSM_DLG_SHOWED_CNT("set_save_gsm_dlg_showed_cnt"),

    /**
     * HOW MANY TIMES GO ROUTE REMINDER DIALOG WAS SHOWED
     */
    SET_GO_ROUTE_DLG_SHOWED_CNT("set_go_route_dlg_showed_cnt"),

    /**
     * IF ROUTE TRACKING IS DONE BY VOICE MESSAGES
     */
    SET_VOICE_ROUTE_TRACKING("set_voice_route_tracking"),

    /**
     * IF GSM EXPORT IS BY EMAIL
     */
    SET_EMAIL_EXPORT_GSM("set_email_export_gsm"),

    /**
     * NO ROUTE OPTIMIZATION 
     */
    SET_NO_ROUTE_OPTIMIZE("set_no_route_optimize"),

    /**
     * DISABLE ROUTE TIME SELECTOR OR NOT 
     */
    DISABLE_ROUTE_TIME_SELECTION("disable_route_time_selection"),

    /**
     * IF SILENT PHONE NOTIFICATIONS ENABLED
     */
    SET_SILENT_PHONES("set_silent_phones"),
    ;

    /**
     * The value is the key string for the stored preference. Renaming it changes which saved
     * setting is read.
     */
    private String value = null;

    /**
     * CONSTRUCTOR
     *
     * @param val
     */
    AppPreference(final String val) {
        value = val;
    }

    @SuppressWarnings("unused")
    public String getValue() {
        return value;
    }

    @SuppressWarnings("unused")
    public void setValue(final String val) {
        value = val;
    }

    /**
     *
     * @return name
     */
    @SuppressWarnings("unused")
    public String getName() {
        return name();
    }

}
