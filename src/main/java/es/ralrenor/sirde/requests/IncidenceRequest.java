/*
 * Uploads pending incidences in one authorised POST and reports the per-item outcome as an
 * ApiItemsResponse, the type the JsonApiItemsRequest base delivers to the success listener. The
 * list-based constructor serialises at most 75 incidences into {"incidences":[...]} and delegates
 * to the JSONObject constructor, which callers can also use with a body built elsewhere. On top of
 * the base this class adds the callbacks, a 60-second timeout and the token header read from
 * preferences at send time.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidenceRequest extends JsonApiItemsRequest
{
    /**
     * Kept so getHeaders can read the token after construction.
     */
    private Context context;
    public IncidenceRequest(Context _context, ArrayList<Incidence> pendingIncidnces, final IncidenceRequestListener listener)
    {
        // The cap and the skipping of unserialisable items in buildPendingIncidencesJSON apply
        // only to this path; the other constructor sends its body as given.
        this(_context, buildPendingIncidencesJSON(pendingIncidnces), listener);
    }
    public IncidenceRequest(Context _context, JSONObject jsonBody, final IncidenceRequestListener listener)
    {
        super(Method.POST, ServiceURLs.URL_INCIDENCES, jsonBody,
                new Response.Listener<ApiItemsResponse>()
                {
                    @Override
                    public void onResponse(ApiItemsResponse response)
                    {
                        Log.d("SUCCESS INCIDENCE", ""+response);
                        listener.onIncidenceSuccess(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.d("ERROR INCIDENCE", ""+error);
                        listener.onIncidenceError(error);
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
        // Read per send, so a token saved after the request was built is still used.
        headers.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        return headers;
    }

    /**
     * 
     * Construye el JSON de peticion de incidencias (como máximo 75)
     */

    public static JSONObject buildPendingIncidencesJSON(ArrayList<Incidence> incidents) {
        // A null list throws at size(); an empty list still produces {"incidences":[]}.
        JSONArray jsonArray = new JSONArray();
        int itemQuantity = incidents.size();
        // Only the first 75 entries are sent: with 100 pending, indexes 0 to 74 go out and the
        // other 25 have to go in a later request.
        if (itemQuantity > 75) {
            itemQuantity = 75;
        }
        for (int i = 0; i < itemQuantity; i ++) {
            Incidence incidence = incidents.get(i);
            // An incidence that fails to serialise, for example one whose coordinate is null, is
            // logged and left out, so the array can be shorter than itemQuantity while the skipped
            // item still counts toward the 75.
            try {
                JSONObject incidentJSON = new JSONObject();
                incidentJSON.put(JSONFields.FIELD_INCIDENCE_ID, incidence.getIncidenceId());
                incidentJSON.put(JSONFields.FIELD_INCIDENCE_TYPE, incidence.getType());
                incidentJSON.put(JSONFields.FIELD_INCIDENCE_DESCRIPTION, incidence.getDescription());
                incidentJSON.put(JSONFields.FIELD_DATE, incidence.getDate());
                incidentJSON.put(JSONFields.FIELD_TRIP_ID, incidence.getTripId());
                // Latitude and longitude are written as separate numeric fields; a NaN value makes
                // put throw and drops the whole item through the catch.
                incidentJSON.put(JSONFields.FIELD_POSITION_LATITUDE, incidence.getCoordinate().latitude);
                incidentJSON.put(JSONFields.FIELD_POSITION_LONGITUDE, incidence.getCoordinate().longitude);

                jsonArray.put(incidentJSON);

            } catch (Exception e) {
                Log.e("INCIDENCE_REQUEST", "Creación de petición de incidencia", e);
            }
        }
        JSONObject requestJSON = new JSONObject();
        try {
            // The array is wrapped under "incidences" because that is the single key the endpoint
            // receives.
            requestJSON.put("incidences", jsonArray);
        } catch (JSONException e) {
            Log.e("INCIDENCE_REQUEST", "Error al generar array de tickets", e);
        }
        return requestJSON;
    }

    class JSONFields {
        public static final String FIELD_INCIDENCE_ID = "id_incidencia";
        public static final String FIELD_INCIDENCE_TYPE = "tipo_incidencia";
        public static final String FIELD_INCIDENCE_DESCRIPTION = "descripcion";
        public static final String FIELD_DATE = "fecha";
        public static final String FIELD_TRIP_ID = "id_viaje";
        public static final String FIELD_POSITION_LATITUDE = "latitud";
        public static final String FIELD_POSITION_LONGITUDE = "longitud";
    }

    public interface IncidenceRequestListener
    {
        void onIncidenceError(VolleyError error);
        /**
         * Receives the ApiItemsResponse exactly as the base request produced it.
         */
        void onIncidenceSuccess(ApiItemsResponse apiResponse);
    }
}
