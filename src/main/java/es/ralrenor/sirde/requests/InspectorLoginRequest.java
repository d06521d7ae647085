/*
 * Posts an inspector login body supplied by the caller to URL_LOGIN_INSPECTOR and passes the JSON
 * reply to an InspectorLoginRequestListener. Unlike AuthenticationRequest, it sends the stored
 * token in the Authorization header, read from preferences when the request goes out. The timeout
 * is 15 seconds, and the full reply is logged on success.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InspectorLoginRequest extends JsonObjectRequest {
    /**
     * Kept so getHeaders can reach preferences after construction.
     */
    private Context context;

    public InspectorLoginRequest(Context _context, JSONObject jsonBody, final InspectorLoginRequestListener listener) {
        // The body is sent as given, with no fields added here; a null body sends no payload.
        super(Method.POST, ServiceURLs.URL_LOGIN_INSPECTOR, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The whole reply is written to the log here, unlike the authentication
                        // and config requests.
                        Log.d("SUCCESS LOGIN_INSPECTOR", "" + response);
                        listener.onLoginSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR LOGIN_INSPECTOR", "" + error);
                        listener.onLoginError(error);
                    }
                });

        // Initial timeout of 15 seconds, with Volley's default retry count and backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        context = _context;
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Defers entirely to JsonObjectRequest, which decodes the body with the charset from the
        // response headers; a body that is not JSON becomes a ParseError on the error listener.
        return super.parseNetworkResponse(response);
    }

    /**
     * Interfaz interna para gestionar el resultado obtenido al realizar la petición de login del inspector
     */
    public interface InspectorLoginRequestListener
    {
        void onLoginError(VolleyError error);
        /**
         * Receives the JSONObject typed as Object, so callers cast it back.
         */
        void onLoginSuccess(Object response);
    }
}
