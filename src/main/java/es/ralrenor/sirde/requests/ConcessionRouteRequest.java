/*
 * Requests, with an authorised GET, every route of one concession and hands the JSON array to a
 * RouteRequestListener unchanged. The concession ID is appended to URL_ROUTES, each outcome is
 * logged and forwarded, and the token header is read from preferences when Volley sends the
 * request, not when it is built.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ConcessionRouteRequest extends JsonArrayRequest
{
    /**
     * Kept only so getHeaders can reach preferences after construction.
     */
    private Context context;

    public ConcessionRouteRequest(Context _context, final RouteRequestListener listener, String concessionID)
    {
        // The concession ID is appended with no separator or encoding added here.
        super(Method.GET, ServiceURLs.URL_ROUTES + concessionID, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("SUCCESS ROUTES", "" + response);
                        listener.onRouteSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR ROUTES", "" + error);
                        listener.onRouteError(error);
                    }
                });

        // 60-second initial timeout with Volley's default retries and backoff.
        setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        context = _context;
    }


    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Reading the token per send means a token saved after construction is still honoured.
        headers.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        return headers;
    }

    /**
     * Interfaz interna para gestionar el resultado obtenido al realizar la petición de rutas de una concesión
     */
    public interface RouteRequestListener
    {
        void onRouteError(VolleyError error);
        /**
         * Receives the JSONArray typed as Object, so callers must cast it back.
         */
        void onRouteSuccess(Object response);

    }
}
