/*
 * Posts device, app and credential details to the inspector login activation state service and
 * reports the outcome to an ActivationRequest.ActivationRequestListener. The convenience
 * constructor gathers the details with buildActivationJSON. The other constructor sends that JSON
 * as a string body with a 15 second initial timeout. parseNetworkResponse turns every response
 * that reaches it into an error, so the listener learns the state from the status code inside the
 * VolleyError passed to onActivationError, not from a parsed body.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;

import es.ralrenor.sirde.constants.ServiceURLs;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivationStateRequest extends JsonRequest {


    /**
     * The context is used only to read the app version, and NameNotFoundException comes from that
     * package lookup.
     */
    public LoginActivationStateRequest(Context context, String login, String pass, String deviceId, final ActivationRequest.ActivationRequestListener listener) throws JSONException, PackageManager.NameNotFoundException {

        this(buildActivationJSON(context, login, pass, deviceId), listener);

    }

    /**
     * String.valueOf turns the JSON into the body text; a null json would become the
     * four-character body "null".
     */
    public LoginActivationStateRequest(JSONObject json, final  ActivationRequest.ActivationRequestListener listener) {

        super(Method.POST, ServiceURLs.URL_LOGIN_ACTIVATION_STATE_INSPECTOR,
                String.valueOf(json), new Response.Listener() {
                    @Override
                    public void onResponse(Object s) {
                        Log.d("SUCCESS AUTHENTICATION", "" + s);
                        listener.onActivationSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR AUTHENTICATION", "" + error);
                        listener.onActivationError(error);
                    }
                });
        // Starts with a 15000 ms timeout and uses Volley's default retry count and backoff
        // multiplier; with the defaults of one retry and multiplier 1, the second attempt waits
        // 30000 ms.
        setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }


    // The activation state is reported through the status code of the error
    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A 200 reply becomes an AuthFailureError carrying status 401, and any other status
            // reaching this method becomes one carrying 402, each with an empty body and no
            // headers; callers tell them apart through error.networkResponse.statusCode.
            if (response.statusCode == 200) {
                return Response.error(new com.android.volley.AuthFailureError(new NetworkResponse(
                        401, new byte[0], false, 0l, Collections.emptyList())));

            } else {
                return Response.error(new com.android.volley.AuthFailureError(new NetworkResponse(
                        402, new byte[0], false, 0l, Collections.emptyList())));
            }
        } catch (Exception e){
            // Any exception while building those errors is reported as a ClientError with status
            // 500 rather than thrown to Volley.
            return Response.error(new ClientError(new NetworkResponse(
                    500, new byte[0], false, 0l, Collections.emptyList())));
        }
    }

    public static JSONObject buildActivationJSON(Context context, String login, String pass, String deviceId) throws JSONException, PackageManager.NameNotFoundException {

        // Reads the versionName of this app's own package; a failed lookup throws
        // NameNotFoundException, which goes to the caller.
        String appVersion = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        JSONObject json = new JSONObject();

        json.put(JSONFields.FIELD_DEVICE_ID, deviceId);
        // Model, manufacturer and OS release come from android.os.Build, so they describe the
        // device the app runs on.
        String deviceModel = android.os.Build.MODEL;
        String deviceManufacturer = android.os.Build.MANUFACTURER;
        String deviceSOVersion = android.os.Build.VERSION.RELEASE;
        json.put(JSONFields.FIELD_DEVICE_MODEL, deviceModel);
        json.put(JSONFields.FIELD_DEVICE_MANUFACTURER, deviceManufacturer);
        json.put(JSONFields.FIELD_DEVICE_SO_VERSION, deviceSOVersion);
        json.put(JSONFields.FIELD_APP_VERSION, appVersion);
        json.put(JSONFields.FIELD_LOGIN,login);
        json.put(JSONFields.FIELD_PASSWORD, pass);

        return json;
    }


    /**
     * Key names that buildActivationJSON writes into the activation body.
     */
    class JSONFields {

        public static final String FIELD_DEVICE_ID = "device_id";
        public static final String FIELD_DEVICE_MODEL = "device_model";
        public static final String FIELD_DEVICE_MANUFACTURER = "device_manufacturer";
        public static final String FIELD_DEVICE_SO_VERSION = "so_version";
        public static final String FIELD_APP_VERSION = "app_version";
        public static final String FIELD_LOGIN = "login";
        public static final String FIELD_PASSWORD = "pass";

    }
}
