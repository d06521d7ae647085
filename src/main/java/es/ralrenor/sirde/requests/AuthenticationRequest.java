/*
 * Posts credentials to the authentication service and hands the whole JSON reply to an
 * AuthenticationRequestListener. Two public entry points build the body: one takes the login and
 * password from the caller, the other rebuilds them from stored preferences and adds the stored
 * refresh token. Both bodies carry the device ID from IDUtils and both funnel into the protected
 * constructor, which sets the callbacks and a 15-second timeout. Unlike the other token-using
 * requests here, it adds no Authorization header.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationRequest extends JsonObjectRequest
{

    class JSONFields
    {
        public static final String FIELD_DEVICE_ID = "device_id";
        public static final String FIELD_LOGIN = "login";
        public static final String FIELD_PASSWORD = "pass";
        public static final String FIELD_REFRESH_TOKEN = "refresh";
    }

    public AuthenticationRequest(Context _context, String username, String password, final AuthenticationRequestListener listener) throws JSONException, PackageManager.NameNotFoundException
    {
        // Credentials come from the caller; this path sends no refresh field.
        this(buildAuthenticationJSON(_context, username, password), listener);
    }

    public AuthenticationRequest(Context _context, final AuthenticationRequestListener listener) throws JSONException, PackageManager.NameNotFoundException
    {
        // Refresh path: every value is read from preferences now, at construction, so anything
        // saved after this request is built is not picked up by it.
        this(buildRefreshBody(_context), listener);
    }

    /***
     *
     * Constructor usado por los constructores públicos a partir del cuerpo JSON ya construido
     */
    protected AuthenticationRequest(JSONObject jsonBody, final AuthenticationRequestListener listener)
    {
        // The JSONObject body is handed to JsonObjectRequest, which serialises it when the request
        // is sent.
        super(Method.POST, ServiceURLs.URL_AUTHENTICATION , jsonBody,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only "OK" is logged here, never the reply body.
                        Log.d("SUCCESS AUTHENTICATION", "OK");
                        // The reply arrives typed as Object, so listeners must cast it back to
                        // JSONObject to read its fields.
                        listener.onAuthenticationSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR AUTHENTICATION", "" + error);
                        listener.onAuthenticationError(error);
                    }
                });

        setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public static JSONObject buildRefreshBody(Context _context) throws JSONException {
        JSONObject jsonBody = new JSONObject();
        // Preference keys "username", "password" and "refresh_token" must match the keys they were
        // stored under; if a lookup yields null, JSONObject.put drops that field from the body.
        jsonBody.put(JSONFields.FIELD_DEVICE_ID, IDUtils.getDeviceID(_context));
        jsonBody.put(JSONFields.FIELD_LOGIN, PreferenceUtils.getStringPreference(_context, "username"));
        jsonBody.put(JSONFields.FIELD_PASSWORD, PreferenceUtils.getStringPreference(_context, "password"));
        jsonBody.put(JSONFields.FIELD_REFRESH_TOKEN, PreferenceUtils.getStringPreference(_context, "refresh_token"));

        return jsonBody;
    }
    public static JSONObject buildAuthenticationJSON(Context _context, String username, String password) throws JSONException, PackageManager.NameNotFoundException {
        // Creacion del objeto con los datos a enviar al servicio
        JSONObject jsonBody = new JSONObject();
        // The same device ID source is used as in the refresh body, so both paths identify the
        // device identically.
        jsonBody.put(JSONFields.FIELD_DEVICE_ID, IDUtils.getDeviceID(_context));
        jsonBody.put(JSONFields.FIELD_LOGIN, username);
        jsonBody.put(JSONFields.FIELD_PASSWORD, password);

        return jsonBody;
    }

    /**
     * Interfaz interna para gestionar el resultado obtenido al realizar la petición de autenticación
     */
    public interface AuthenticationRequestListener
    {
        /**
         * Gets the raw VolleyError, including timeouts after the 15-second policy runs out.
         */
        void onAuthenticationError(VolleyError error);
        void onAuthenticationSuccess(Object response);
    }
}
