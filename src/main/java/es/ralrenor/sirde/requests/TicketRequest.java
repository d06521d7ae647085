/*
 * Uploads up to 75 scanned tickets in one POST to the tickets service and passes the
 * ApiItemsResponse or the Volley error to a TicketRequestListener. buildPendingTicketsJSON walks
 * the list and buildTicket turns each Ticket into one JSON object. The result is wrapped as
 * {"tickets": [...]}. The protected constructor sends it with a 120 second initial timeout, and
 * getHeaders adds the stored token at send time. Tickets whose conversion throws are logged and
 * left out, and tickets beyond the 75th are left for a later request.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.model.AbonoCode;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketRequest extends JsonApiItemsRequest {


    /**
     * Set once in the constructor; getHeaders reads the token through it.
     */
    private final Context context;


    /**
     * The body is built right away, so changes made to the list after construction do not reach
     * this request.
     */
    public TicketRequest(Context context, ArrayList<Ticket> tickets, final TicketRequestListener listener) {

        this(context, buildPendingTicketsJSON(tickets), listener);
    }

    protected TicketRequest(Context context, JSONObject json, final TicketRequestListener listener) {

        super(Method.POST, ServiceURLs.URL_TICKETS,
                json,
                new Response.Listener<ApiItemsResponse>() {
                    @Override
                    public void onResponse(ApiItemsResponse response) {
                        Log.d("SUCCESS TICKETS", "" + response);
                        listener.onTicketSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error with no networkResponse makes reading its data throw, and the
                        // empty catch absorbs that, so only server replies get their body logged;
                        // the listener is called in both cases.
                        try {
                            String data = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                            Log.d("ERROR TICKETS", data);
                        } catch (Exception e) {
                        }
                        listener.onTicketError(error);
                    }
                });

        // Starts with a 120000 ms timeout, the longest of these requests, and uses Volley's
        // default retry count and backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.context = context;

    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("Authorization", "schema " +  PreferenceUtils.getStringPreference(context, "token"));
        return params;

    }


    /**
     * tickets must not be null, since its size is read first.
     */
    public static JSONObject buildPendingTicketsJSON(ArrayList<Ticket> tickets){

        // Generar lista con los tickets (máximo 75) en formato JSON para enviar al servidor
        JSONArray ticketsArray = new JSONArray();
        // Uses the same cap as PositionRequest: 80 tickets send indices 0 to 74, and an empty list
        // sends an empty array.
        int maxTickets = tickets.size();
        if(maxTickets > 75) maxTickets = 75;

        for (int i=0; i < maxTickets; i++) {
            Ticket ticket = tickets.get(i);

            // Any exception from buildTicket, such as one caused by a ticket with no position,
            // drops only that ticket.
            try{
                ticketsArray.put(buildTicket(ticket));
            } catch (Exception e) {
                Log.e("TICKET_REQUEST", "Error al incluir Ticket " + ticket.getTicketId(), e);
                e.printStackTrace();
            }

        }
        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("tickets", ticketsArray);
        } catch (JSONException e) {
            Log.e("TICKET_REQUEST", "Error al generar array de tickets", e);
        }

        return jsonBody;

    }

    /**
     * Writes every key unconditionally except the optional ones below, where a put with null
     * removes the key, so absent data leaves the key out of the object instead of sending a JSON
     * null.
     */
    private static JSONObject buildTicket(Ticket ticket) throws Exception {
        JSONObject jsonBody = new JSONObject();

        jsonBody.put(JSONFields.FIELD_TICKET_ID, ticket.getTicketId());
        jsonBody.put(JSONFields.FIELD_FORMAT_ID, ticket.getTicketFormat());
        jsonBody.put(JSONFields.FIELD_QR_ID, ticket.getQrId());

        jsonBody.put(JSONFields.FIELD_TICKET_TYPE, ticket.getTicketType());

        // The subscription id and type go out only when the id is non-null and non-empty;
        // otherwise neither id_abono nor tipo_abono appears in the body.
        AbonoCode abonoCode = ticket.getSubscriptionCode();
        if (abonoCode != null && abonoCode.getIdAbono() != null && !abonoCode.getIdAbono().isEmpty()){
            jsonBody.put(JSONFields.FIELD_TICKET_SUBSCRIPTION_ID, abonoCode.getIdAbono());
            jsonBody.put(JSONFields.FIELD_TICKET_SUBSCRIPTION_TYPE, abonoCode.getTipoAbonoForServer());

        } else {
            jsonBody.put(JSONFields.FIELD_TICKET_SUBSCRIPTION_ID, null);
        }

        // datos_abono is present only when the descriptive data is non-empty, and is left out
        // otherwise for the same reason.
        if (abonoCode != null && abonoCode.getDatosDescriptivosAbono() != null && !abonoCode.getDatosDescriptivosAbono().isEmpty()){

            jsonBody.put(JSONFields.FIELD_TICKET_SUBSCRIPTION_DATA, abonoCode.getDatosDescriptivosAbono());

        } else {

            jsonBody.put(JSONFields.FIELD_TICKET_SUBSCRIPTION_DATA, null);

        }

        jsonBody.put(JSONFields.FIELD_VAC, ticket.getVac());
        jsonBody.put(JSONFields.FIELD_TICKET_PRICE, ticket.getPrice());
        jsonBody.put(JSONFields.FIELD_ORIGIN, ticket.getOrigin());
        jsonBody.put(JSONFields.FIELD_DESTINY, ticket.getDestiny());
        jsonBody.put(JSONFields.FIELD_DEPARTURE_DATE, ticket.getDepartureDate());
        jsonBody.put(JSONFields.FIELD_SCANNING_DATE, ticket.getScanningDate());
        // Coordinates are sent as strings, e.g. latitude 40.5 becomes "40.5", unlike the numeric
        // ones in PositionRequest.
        jsonBody.put(JSONFields.FIELD_SCANNING_LAT, String.valueOf(ticket.getPosition().latitude)); // Latitud y longitud separados
        jsonBody.put(JSONFields.FIELD_SCANNING_LONG, String.valueOf(ticket.getPosition().longitude)); // Latitud y longitud separados
        jsonBody.put(JSONFields.FIELD_TICKET_TRIP_ID, ticket.getTripId());
        jsonBody.put(JSONFields.FIELD_COMPANY_ID, ticket.getCompanyId());

        // A use number of 0 or more is sent, e.g. 3 gives "num_uso": 3; a null or negative value
        // leaves the key out.
        Integer numUse = ticket.getSubscriptionUseNumber();
        if (numUse != null && numUse >= 0){

            jsonBody.put(JSONFields.FIELD_TICKET_USE_NUMBER, numUse);

        } else {

            jsonBody.put(JSONFields.FIELD_TICKET_USE_NUMBER, null);

        }

        jsonBody.put(JSONFields.FIELD_TICKET_PLATE_NUMBER, ticket.getBusPlateNumber());

        jsonBody.put(JSONFields.FIELD_TICKET_BUY_DATE, ticket.getBuyDate());
        jsonBody.put(JSONFields.FIELD_TICKET_TRIP_DEPARTURE_DATE, ticket.getTripDepartureDate());

        // -1 marks no route and leaves NumRuta out; any other value, including other negative
        // numbers, is sent as it is.
        if (ticket.getNum_route() == -1){

            jsonBody.put(JSONFields.FIELD_NUM_ROUTE, null);

        } else {

            jsonBody.put(JSONFields.FIELD_NUM_ROUTE, ticket.getNum_route());
        }

        return jsonBody;
    }


    public interface TicketRequestListener {


        public void onTicketSuccess(ApiItemsResponse response);

        public void onTicketError(VolleyError error);

    }


    /**
     * Key names that buildTicket writes for each ticket object.
     */
    class JSONFields {
        public static final String FIELD_TICKET_ID ="id_ticket";
        public static final String FIELD_FORMAT_ID ="id_formato";
        public static final String FIELD_QR_ID ="id_general";
        public static final String FIELD_TICKET_TYPE ="tipo";
        public static final String FIELD_TICKET_SUBSCRIPTION_ID ="id_abono";
        public static final String FIELD_TICKET_SUBSCRIPTION_TYPE ="tipo_abono";
        public static final String FIELD_TICKET_SUBSCRIPTION_DATA ="datos_abono";
        public static final String FIELD_TICKET_USE_NUMBER ="num_uso";
        public static final String FIELD_TICKET_SUBSCRIPTION_INCONSISTENT ="inconsistencia_abono";
        public static final String FIELD_VAC ="vac";
        public static final String FIELD_TICKET_PRICE ="ticket_price";
        public static final String FIELD_ORIGIN ="origin";
        public static final String FIELD_DESTINY ="destiny";
        public static final String FIELD_DEPARTURE_DATE ="departure_date";
        public static final String FIELD_SCANNING_DATE ="scanning_date";
        public static final String FIELD_SCANNING_LAT ="scanning_lat"; // Latitud y longitud separados
        public static final String FIELD_SCANNING_LONG ="scanning_long";
        public static final String FIELD_TICKET_TRIP_ID ="id_trip";
        public static final String FIELD_COMPANY_ID ="id_empresa";

        public static final String FIELD_TICKET_PLATE_NUMBER = "matricula";
        public static final String FIELD_TICKET_BUY_DATE = "fecha_compra";

        public static final String FIELD_NUM_ROUTE = "NumRuta";
        public static final String FIELD_TICKET_TRIP_DEPARTURE_DATE = "viaje_fecha_salida";

    }
}
