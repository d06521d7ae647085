/*
 * Uploads up to 75 stored positions in one POST to the positions service and reports the
 * ApiItemsResponse or the Volley error to a PositionRequestListener. The list constructor turns
 * the positions into {"positions": [...]} with buildPendingPositionsJSON. The JSON constructor
 * sends any ready body with a 60 second initial timeout, and getHeaders adds the stored token when
 * the request is sent. Positions past the 75th are not in the body, so a caller with a longer list
 * must send the rest in a later request.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionRequest extends JsonApiItemsRequest {


    /**
     * Only getHeaders reads it, to fetch the token preference.
     */
    private Context context;

    public PositionRequest(Context context, ArrayList<Position> positions, final PositionRequestListener listener) {

        this(context,buildPendingPositionsJSON(positions), listener);

    }


    public PositionRequest(Context context, JSONObject json, final PositionRequestListener listener) {

        super(Method.POST, ServiceURLs.URL_POSITIONS,
                json,
                new Response.Listener<ApiItemsResponse>() {
                    @Override
                    public void onResponse(ApiItemsResponse response) {
                        Log.d("SUCCESS POSITION", "" + response);
                        listener.onPositionSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR POSITION", "" + error);
                        listener.onPositionError(error);
                    }
                });

        // Starts with a 60000 ms timeout and uses Volley's default retry count and backoff
        // multiplier.
        setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        this.context = context;

    }

    /**
     * Sets only the Authorization header; unlike LastVersionRequest, it sends no device identifier
     * header.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        return params;

    }

    /**
     * positions must not be null, since its size is read first.
     */
    public static JSONObject buildPendingPositionsJSON(ArrayList<Position> positions){

        // Generar lista con las posiciones (máximo 75) en formato JSON para enviar al servidor
        JSONArray positionsArray = new JSONArray();
        // Caps the count at 75: a list of 100 sends indices 0 to 74, a list of 20 sends all 20,
        // and an empty list sends an empty array.
        int maxPositions = positions.size();
        if(maxPositions > 75) maxPositions = 75;

        for (int i=0; i < maxPositions; i++) {
            Position pos = positions.get(i);

            // A position whose fields fail to serialize, such as one with a null coordinate or a
            // NaN latitude, is logged and skipped, so the array can hold fewer entries than
            // maxPositions.
            try{
                JSONObject posJSON = new JSONObject();

                posJSON.put(JSONFields.FIELD_POSITION_ID, pos.getPosId());
                // Latitude and longitude go out here as JSON numbers, while TicketRequest sends
                // its coordinates as strings.
                posJSON.put(JSONFields.FIELD_POSITION_LATITUDE, pos.getCoordinate().latitude);
                posJSON.put(JSONFields.FIELD_POSITION_LONGITUDE, pos.getCoordinate().longitude);
                posJSON.put(JSONFields.FIELD_DATE, pos.getDate());
                posJSON.put(JSONFields.FIELD_TRIP_ID, pos.getTripId());

                positionsArray.put(posJSON);

            } catch (Exception e) {
                Log.e("POSITION_REQUEST", "Error al crear posicion " + pos.getPosId(), e);
            }

        }
        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("positions", positionsArray);
        } catch (JSONException e) {
            Log.e("TICKET_REQUEST", "Error al generar array de tickets", e);
        }

        return jsonBody;

    }


    /**
     * The anonymous Volley listeners call at most one of these per request.
     */
    public interface PositionRequestListener {


        public void onPositionSuccess(ApiItemsResponse response);

        public void onPositionError(VolleyError error);

    }


    class JSONFields {
        public static final String FIELD_POSITION_ID ="id_posicion";
        public static final String FIELD_POSITION_LATITUDE ="latitud";
        public static final String FIELD_POSITION_LONGITUDE ="longitud";
        public static final String FIELD_DATE ="fecha";
        public static final String FIELD_TRIP_ID ="id_viaje";

    }
}
