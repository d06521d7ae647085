/*
 * Static builders for the JSON request bodies the app sends: device configuration, token refresh,
 * inspector login, clock-change report and connection status. The ones that identify the device
 * compute device_id through IDUtils on every call. The others read stored values through
 * PreferenceUtils or take them from their parameters.
 */
package es.ralrenor.sirde.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGeneratorUtils {

    /**
     * Reports the installed version name together with two configuration preferences and the
     * device id. Throws NameNotFoundException if the package lookup fails.
     */
    public static JSONObject buildConfigJSON(Context appContext) throws JSONException, PackageManager.NameNotFoundException {

        String versionName = appContext.getApplicationContext().getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;

        JSONObject config = new JSONObject();
        config.put("device_id", IDUtils.getDeviceID(appContext));
        config.put("config_max_hours", PreferenceUtils.getStringPreference(appContext, "config_max_hours"));
        config.put("config_max_day_sync", PreferenceUtils.getStringPreference(appContext, "config_max_day_sync"));
        config.put("app_version", versionName);

        return config;
    }

    /**
     * Sends the stored token under the key token and the stored refresh token under the key
     * refresh.
     */
    public static JSONObject buildUpdateAppJSON(Context appContext) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject config = new JSONObject();
        config.put("token", PreferenceUtils.getStringPreference(appContext, "token"));
        config.put("refresh", PreferenceUtils.getStringPreference(appContext, "refresh_token"));

        return config;
    }

    public static JSONObject buildLoginInspectorJSON(String username, String password) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject loginData = new JSONObject();
        loginData.put("usuario", username);
        loginData.put("password", password);

        return loginData;
    }

    /**
     * Both date keys start as empty strings and are replaced with the SQL-formatted date only when
     * the matching argument is non-null. A null oldDate therefore gives from_date as an empty
     * string, not a missing key.
     */
    public static JSONObject buildChangeDateJSON(Context appContext, Date oldDate, Date newDate) throws JSONException, PackageManager.NameNotFoundException {

        JSONObject object = new JSONObject();
        object.put("device_id", IDUtils.getDeviceID(appContext));
        object.put("from_date", "");
        object.put("to_date", "");

        if (oldDate != null)
            object.put("from_date", DateUtils.dateToStingSqlFormat(oldDate));

        if (newDate != null)
            object.put("to_date", DateUtils.dateToStingSqlFormat(newDate));

        return object;
    }

    /**
     * The status is sent as a JSON number under connectionStatus, not as text.
     */
    public static JSONObject buildStatusConnectionJSON(Context appContext, int status) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject data = new JSONObject();
        data.put("device_id", IDUtils.getDeviceID(appContext));
        data.put("connectionStatus", status);

        return data;
    }


}
