/*
 * Fetches the origin and destination cities of one concession with an authorised GET and screens
 * them before reporting success. The success callback scans the "origenes" and "destinos" arrays
 * for any entry whose "sid" is "#:"; if one is found, the listener gets onCityErrorCustom with
 * ConnectionErrorDialog.ERROR_CUSTOM_CONCESSION instead of the data. Transport and HTTP failures
 * go straight to onCityError, and the token header is read from preferences each time Volley asks
 * for headers.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.dialogs.ConnectionErrorDialog;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcessionCityRequest extends JsonObjectRequest
{
    /**
     * Kept only so getHeaders can reach preferences after construction.
     */
    private Context context;
    public String custom_concession_error = "Los datos de rutas para esta concesion no están completos y no pudo seleccionarse";

    public ConcessionCityRequest(Context _context, final CityRequestListener listener, String concessionID)
    {
        // The concession ID is appended to URL_CITIES as is, with no separator or encoding added
        // here.
        super(Method.GET, ServiceURLs.URL_CITIES+concessionID, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("SUCCESS CITIES", "" + response);
                        // Both flags start false, so a reply that cannot be parsed at all ends up
                        // reported as success.
                        boolean found_invalid_origin = false;
                        boolean found_invalid_dest = false;
                        try {
                            JSONObject res = new JSONObject(String.valueOf(response));
                            // A missing "origenes" or "destinos" key, or an entry without "sid",
                            // throws here or in the loops; the catch only prints the trace and
                            // keeps any flag already set, so an origin match followed by a missing
                            // "destinos" still yields the custom error.
                            JSONArray valid_origins = res.getJSONArray("origenes");
                            JSONArray valid_dests = res.getJSONArray("destinos");

                            for (int i=0; i < valid_origins.length(); i++)
                            {
                                // Stops at the first match: origins with sids "12", "#:", "30" set
                                // the flag at index 1 and never read index 2.
                                if (valid_origins.getJSONObject(i).getString("sid").equals("#:"))
                                {
                                    found_invalid_origin = true;
                                    break;
                                }
                            }

                            for (int j=0; j < valid_dests.length(); j++)
                            {
                                if (valid_dests.getJSONObject(j).getString("sid").equals("#:"))
                                {
                                    found_invalid_dest = true;
                                    break;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A "#:" entry in either list is enough to withhold the data from the
                        // listener.
                        if (!found_invalid_origin && !found_invalid_dest) {
                            listener.onCitySuccess(response);
                        } else {
                            // The only custom code sent from this class.
                            listener.onCityErrorCustom(ConnectionErrorDialog.ERROR_CUSTOM_CONCESSION);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR CITIES", "" + error);
                        listener.onCityError(error);
                    }
                });

        // 60-second initial timeout with Volley's default retries and backoff, four times the 15
        // seconds used by the login-type requests.
        setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        context = _context;
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Read at send time, not at construction, so a token saved after this request was built is
        // still used.
        headers.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        return headers;
    }

    /**
     * Interfaz interna para gestionar el resultado obtenido al realizar la petición de ciudades de una concesión
     */
    public interface CityRequestListener
    {
        void onCityError(VolleyError error);

        void onCitySuccess(Object response);

        /**
         * Receives an app-defined code rather than a VolleyError; this class only ever sends
         * ERROR_CUSTOM_CONCESSION.
         */
        void onCityErrorCustom(int code_ret);
    }
}
