/*
 * Holds the key names and typed read/write helpers for the app's default SharedPreferences, so
 * every caller shares one store. Setters use commit, which writes synchronously before the method
 * returns. Getters fall back to defaults when a key is absent: false, null, -1, a caller-given
 * date, or fixed values for the GPS, pending and expiration intervals. Dates are kept as strings
 * converted by DateUtils.
 */
package es.ralrenor.sirde.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class PreferenceUtils {

    public static final String PREF_IS_TICKET_SCANNED = "isTicketScanned";
    public static final String PREF_TRIP_ID = "trip_id";

    public static final String PREF_IS_LOGGED = "isLogged";
    public static final String PREF_IS_TRIP_STARTED = "isTripStarted";
    public static final String PREF_IS_CONCESSION_SELECTED = "isConcessionSelected";

    public static final String PREF_USERNAME = "username";
    public static final String PREF_USING_URL = "Actual_Url";

    public static final String PREF_NUM_ROUTE = "num_route";

    public static final String PREF_COMPANY_ID = "company_id";
    public static final String PREF_COMPANY_NAME = "company_name";

    public static final String PREF_COMPANY_TITLE = "title";

    public static final String PREF_PROVIDER_ID = "provider_id";

    public static final String PREF_PASSWORD = "password";
    public static final String PREF_TOKEN = "token";
    public static final String PREF_REFRESH_TOKEN = "refresh_token";

    public static final String PREF_CONCESSION_ID = "concession_id";

    public static final String PREF_GPS_INTERVAL = "t_gps";
    public static final String T_MIN_SEND_DATA = "t_min_send_data";

    public static final String PREF_DATA_EXPIRATION = "t_perm_datos";
    public static final String PREF_PENDING_INTERVAL = "t_sync_off";

    public static final String PREF_MAX_MIN_PREREGISTRATION = "config_max_min_preregistration";

    public static final String PREF_MAX_HOURS = "max_hours";

    public static final String PREF_MAX_HOURS_DELIVERY = "config_max_hours";

    public static final String PREF_MAX_DAYS_SYNC = "config_max_day_sync";
    public static final String PREF_MAX_DAYS_SYNC_MANUAL = "max_day_sync";


    /**
     * These four keys equal the server config field names that JsonParserUtils.parseConfiguration
     * stores under them.
     */
    public static final String PREF_VAC_VALIDATION = "validar_VAC";
    public static final String PREF_SHOW_ALERTS = "mostrar_alertas";
    public static final String PREF_DATE_VALIDATION = "validar_fecha";
    public static final String PREF_ROUTE_INPUT_TYPE = "tipo_entrada_rutas";

    public static final String PREF_REFRESH_TOKEN_LAST_TIME = "refresh_token_last_time";
    public static final String PREF_REFRESH_TOKEN_REQUESTS = "refresh_token_request_number";

    public static final int ROUTE_INPUT_TYPE_GENERAL = 0;
    public static final int ROUTE_INPUT_TYPE_CONCESSION_CITY = 1;
    public static final int ROUTE_INPUT_TYPE_CONCESSION_ROUTE = 2;

    public static final String DATE_QR_PREV_UNTIL = "max_fecha_validez_qr_previo";

    /**
     * An absent key reads as false.
     */
    public static boolean getBooleanPreference(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean value = sp.getBoolean(key, false);
        return value;
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean(key, value);
        prefs.commit();
    }

    /**
     * Returns null when the key was never written.
     */
    public static String getStringPreference(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sp.getString(key, null);
        return value;
    }

    public static void setStringPreference(Context context, String key, String value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(key, value);
        prefs.commit();
    }

    /**
     * Stores the date as DateUtils text, so it must be read back with getDatePreference, which
     * parses it with the matching converter.
     */
    public static void setDatePreference(Context context, String key, Date value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String str = DateUtils.convertFromDateObjToString(value);
        prefs.putString(key, str);
        prefs.commit();
    }

    /**
     * Returns the caller's fallback when the key is missing or blank, or when DateUtils returns
     * null for the stored text.
     */
    public static Date getDatePreference(Context context, String key, Date value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String str = sp.getString(key, null);

        if (str == null || str.isBlank()) return value;

        Date date = DateUtils.convertFromStringToDateObj(str);

        if (date == null) return value;

        return date;
    }

    /**
     * An absent key reads as -1, which cannot be told apart from a stored -1.
     */
    public static long getLongPreference(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long value = sp.getLong(key, -1L);
        return value;
    }

    public static void setLongPreference(Context context, String key, long value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putLong(key, value);
        prefs.commit();
    }

    /**
     * An absent key reads as -1. If the key holds a non-int, getInt throws, and the value is
     * parsed from a stored string instead, with 0 when that fails too. Example: a stored string
     * "15" gives 15, and "x" gives 0.
     */
    public static int getIntPreference(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int value;
        try {
            value = sp.getInt(key, -1);
        } catch (Exception e) {
            try {
                value = Integer.parseInt(sp.getString(key, "-1"));
            } catch (Exception ee) {
                value = 0;
            }
        }
        return value;
    }

    public static void setIntPreference(Context context, String key, int value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt(key, value);
        prefs.commit();
    }

    /**
     * Returns 120 only when no GPS interval was ever saved. Unlike getIntPreference, this throws
     * if the key holds a non-int.
     */
    public static int getLocationInterval(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(PREF_GPS_INTERVAL, 120);
    }

    /**
     * Returns 2 when no pending interval was ever stored.
     */
    public static int getPendingRegisterInterval(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(PREF_PENDING_INTERVAL, 2);
    }

    /**
     * Returns 7 when no data expiration value was ever stored.
     */
    public static int getDataExpirationDelay(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(PREF_DATA_EXPIRATION, 7);
    }
}
