/*
 * Requests, with an authorised GET, the routes matching one origin-destination pair and passes the
 * raw JSON array to a RouteExtendedRequestListener without inspecting it. The pair's ID is
 * appended to URL_ROUTE_ORIGDEST, the reply or the VolleyError is logged and forwarded, and the
 * token header is looked up from preferences when the request is actually sent.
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

public class ConcessionRouteExtendedRequest extends JsonArrayRequest
{
    /**
     * Kept only so getHeaders can reach preferences after construction.
     */
    private Context context;

    public ConcessionRouteExtendedRequest(Context _context, final RouteExtendedRequestListener listener, String origDestID)
    {
        // The ID is concatenated straight onto the base URL, so it must already be in the form the
        // path expects.
        super(Method.GET, ServiceURLs.URL_ROUTE_ORIGDEST + origDestID, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("SUCCESS ORIGDEST ROUTES", "" + response);
                        listener.onRouteExtendedSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR ORIGDEST ROUTES", "" + error);
                        listener.onRouteExtendedError(error);
                    }
                });

        // 60-second initial timeout with Volley's default retry count and backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        context = _context;
    }


    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Looked up on every send, so a token refreshed after construction is used.
        headers.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        return headers;
    }

    /**
     * Interfaz interna para gestionar el resultado obtenido al realizar la petición de rutas por origen y destino
     */
    public interface RouteExtendedRequestListener
    {
        void onRouteExtendedError(VolleyError error);
        /**
         * Receives the JSONArray typed as Object; callers cast it back.
         */
        void onRouteExtendedSuccess(Object response);
    }
}
