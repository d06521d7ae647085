/*
 * Sends a batch of trips to the server as one authenticated POST and relays the outcome to a
 * listener. The public constructor turns the trip list into a body of the form {"trips": [...]}
 * through buildPendingTripsJSON, which builds each entry with buildTripItem and the JSONFields
 * keys. The protected constructor wires Volley's success and error callbacks to the listener and
 * lengthens the timeout. getHeaders reads the stored token through the context field when Volley
 * sends the request, which is after the constructor has set that field.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripRequest extends JsonApiItemsRequest {

    /**
     * Server-side key names for each trip object; a key that differs from the server's field is
     * silently sent under the wrong name.
     */
    class JSONFields
    {
        public static final String FIELD_COMPANY_ID = "id_empresa";
        public static final String FIELD_CONCESSION_ID = "id_concesion";
        public static final String FIELD_TRIP_ARRIVAL_DATE = "fecha_llegada";
        public static final String FIELD_TRIP_DEPARTURE_DATE = "fecha_salida";
        public static final String FIELD_IS_OVER = "is_over";
        public static final String FIELD_TRIP_ID = "id_viaje";
        public static final String FIELD_PROVIDER_PLATE = "matricula";
        public static final String FIELD_PROVIDER_COLLABORATION = "colaboracion";
        public static final String FIELD_PROVIDER_SUBSCRIPTION = "adscrito";
        public static final String FIELD_TRIP_ORIGIN_ID = "id_origen";
        public static final String FIELD_TRIP_ORIGIN = "origen";
        public static final String FIELD_TRIP_DESTINY_ID = "id_destino";
        public static final String FIELD_TRIP_DESTINY = "destino";
        public static final String FIELD_TRIP_ROUTE_ID = "id_ruta";
        public static final String FIELD_TRIP_ROUTE_NAME = "ruta_nombre";
        public static final String FIELD_NUM_ROUTE = "NumRuta";
    }

    private Context context;

    /**
     * Implemented by the caller; each Volley callback ends by calling exactly one of these
     * methods.
     */
    public interface TripRequestListener
    {
        void onTripSuccess(ApiItemsResponse response);
        void onTripError(VolleyError error);
    }

    public TripRequest(Context context, ArrayList<Trip> trips, final TripRequestListener listener) {
        this(context, buildPendingTripsJSON(trips), listener);
    }

    protected TripRequest(Context context, JSONObject params, final TripRequestListener listener) {
        super(Request.Method.POST, ServiceURLs.URL_TRIPS, params, new Response.Listener<ApiItemsResponse>() {
            @Override
            public void onResponse(ApiItemsResponse response) {
                Log.d("SUCCESS TRIP", response + "");
                listener.onTripSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reading the error body is only for logging; any failure here, for example when
                // there is no network response to read, is swallowed so that onTripError is still
                // called.
                try {
                    //DEBUG para mostras los errores del servidor
                    String jsonError = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                    Log.d("ERROR TRIP", jsonError);
                } catch (Exception ex){}
                listener.onTripError(error);
            }
        });

        // Each attempt waits up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        this.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.context = context;
    }

    /**
     * Returns a new map, so only this Authorization header is sent, made from the "schema " prefix
     * followed by the token stored in preferences.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        return params;
    }

    /**
     * Caps the batch at 75 trips, the same limit the sending service uses when it reads pending
     * trips; for example, 120 trips give an array of the first 75. A trip whose entry cannot be
     * built is logged and skipped, so the array can hold fewer items than the cap. An empty list
     * gives {"trips": []}, and a null list throws on size().
     */
    public static JSONObject buildPendingTripsJSON(ArrayList<Trip> trips)
    {
        JSONArray json_array = new JSONArray();
        int trip_count = trips.size();
        if (trip_count > 75)
            trip_count = 75;

        for (int i = 0; i < trip_count; i++)
        {
            try {
                Trip trip = trips.get(i);
                JSONObject json_trip = buildTripItem(trip);
                json_array.put(json_trip);
            }
            catch (Exception ex)
            {
                Log.e("TRIP_REQUEST","Error al generar el trip", ex);
            }
        }

        JSONObject json_main = new JSONObject();
        try {
            json_main.put("trips", json_array);
        } catch (JSONException e) {
            Log.e("TRIP_REQUEST","Error al generar array de tickets", e);
        }
        return json_main;
    }

    /**
     * The departure date is parsed and then reformatted through DateUtils, while the arrival date
     * is sent exactly as stored.
     */
    private static JSONObject buildTripItem(Trip trip) throws JSONException {
        JSONObject json_trip= new JSONObject();
        json_trip.put(JSONFields.FIELD_TRIP_ID, trip.getTripId());
        json_trip.put(JSONFields.FIELD_COMPANY_ID, trip.getCompanyId());
        json_trip.put(JSONFields.FIELD_CONCESSION_ID, trip.getConcessionId());
        json_trip.put(JSONFields.FIELD_TRIP_DEPARTURE_DATE, DateUtils.getFormattedTime(DateUtils.convertFromStringToDate(trip.getDepartureDate())));
        json_trip.put(JSONFields.FIELD_TRIP_ARRIVAL_DATE, trip.getArrivalDate());
        json_trip.put(JSONFields.FIELD_IS_OVER, trip.getIsOver());
        json_trip.put(JSONFields.FIELD_PROVIDER_PLATE, trip.getProviderPlateNumber());
        json_trip.put(JSONFields.FIELD_PROVIDER_COLLABORATION, trip.getProviderCollaboration());
        json_trip.put(JSONFields.FIELD_PROVIDER_SUBSCRIPTION, trip.getProviderSubscribed());
        json_trip.put(JSONFields.FIELD_TRIP_ORIGIN_ID, trip.getOriginId());
        json_trip.put(JSONFields.FIELD_TRIP_ORIGIN, trip.getOrigin());
        json_trip.put(JSONFields.FIELD_TRIP_DESTINY_ID, trip.getDestinyId());
        json_trip.put(JSONFields.FIELD_TRIP_DESTINY, trip.getDestiny());
        json_trip.put(JSONFields.FIELD_TRIP_ROUTE_ID, trip.getRouteIdRaw());
        json_trip.put(JSONFields.FIELD_TRIP_ROUTE_NAME, trip.getRouteNameRaw());

        // A route number of -1 marks that no route number is set; org.json's put with a null value
        // removes the key, so NumRuta is then left out of the entry instead of being sent.
        if (trip.getNum_route() == -1)
        {
            json_trip.put(JSONFields.FIELD_NUM_ROUTE, null);
        }
        else
        {
            json_trip.put(JSONFields.FIELD_NUM_ROUTE, trip.getNum_route());
        }

        return json_trip;
    }

}
