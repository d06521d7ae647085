/*
 * Fetches a numeric value from the server date service with an authenticated GET and hands it to a
 * ServerDateRequestListener as a Long. The request has no body. getHeaders adds the stored token
 * and the device identifier. parseNetworkResponse reads the whole reply body as text in the
 * charset given by its headers and parses it as a decimal long. That Long is what
 * onServerDateSuccess receives, typed as Object.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ServerDateRequest extends JsonRequest<Long> {

    private static final String TAG = "ServerDateRequest";
    private Context context;

    public ServerDateRequest(Context context, final ServerDateRequestListener listener){
        // A null body makes this a GET with no payload.
        super(Method.GET, ServiceURLs.URL_SERVER_DATE,
                null,
                new Response.Listener<Long>() {
                    @Override
                    public void onResponse(Long date) {

                        Log.d("SERVER DATE OK", "" + date);
                        listener.onServerDateSuccess(date);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR SERVER DATE", "" + error);

                        listener.onServerDateError(error);
                    }
                });

        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // Sends the same two headers as LastVersionRequest, both read from the context when Volley
        // sends the request.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        params.put("id_device", IDUtils.getDeviceID(context));
        return params;
    }

    @Override
    protected Response<Long> parseNetworkResponse(NetworkResponse response) {

        String parsed = null;
        try {
            // parseCharset takes the charset from the Content-Type header, or Volley's default
            // when none is given.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The body must be a bare integer: "12345" gives 12345L, while quotes, spaces or JSON text
        // make Long.parseLong throw NumberFormatException, which this method does not catch; the
        // reply's cache headers are passed on for Volley's cache.
        return Response.success(Long.parseLong(parsed), HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Implemented by callers of ServerDateRequest, which get the parsed Long on success or the
     * VolleyError on failure.
     */
    public interface ServerDateRequestListener {

        public void onServerDateSuccess(Object response);
        public void onServerDateError(VolleyError error);

    }
}
