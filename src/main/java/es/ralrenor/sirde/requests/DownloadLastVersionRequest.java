/*
 * Downloads the latest app build as raw bytes with a body-less POST to
 * URL_SERVER_DOWNLOAD_LAST_VERSION, carrying the stored token and the device ID as headers.
 * parseNetworkResponse passes the reply bytes to the listener untouched, so nothing here reads
 * them as JSON despite the JsonRequest base. No retry policy is set, so Volley's default timeout
 * and retry count apply to the whole download.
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

import java.util.HashMap;
import java.util.Map;

public class DownloadLastVersionRequest extends JsonRequest<byte[]>
{

    /**
     * Kept so getHeaders can read the token and device ID at send time.
     */
    private Context context;
    private static final String TAG = DownloadLastVersionRequest.class.getSimpleName();

    public DownloadLastVersionRequest(Context _context, final DownloadLastVersionRequestListener listener)
    {
        // The null body means the POST carries no payload; the server identifies the caller only
        // through the headers.
        super(Method.POST , ServiceURLs.URL_SERVER_DOWNLOAD_LAST_VERSION , null,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {

                        // Only fixed text is logged, never the byte payload.
                        Log.d(TAG,"DownloadLastVersionRequest OK");
                        listener.onDownloadLastVersionSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d(TAG,"DownloadLastVersionRequest ERROR");
                        listener.onDownloadLastVersionError(error);

                    }
                });

        context = _context;

    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        // The device ID travels as a header, since the request has no body to carry it.
        headers.put("id_device", IDUtils.getDeviceID(context));
        return headers;
    }
    private Map<String, String> responseHeaders;

    @Override
    protected com.android.volley.Response<byte[]> parseNetworkResponse(NetworkResponse response)
    {
        Log.d(TAG, "response");


            responseHeaders = response.headers;
            // The body bytes go out exactly as received; the cache entry is derived from the
            // reply's headers.
            return com.android.volley.Response.success(response.data,
                    HttpHeaderParser.parseCacheHeaders(response));


    }

    public interface DownloadLastVersionRequestListener
    {
        void onDownloadLastVersionError(VolleyError error);
        /**
         * Receives the full file contents in memory as one array.
         */
        void onDownloadLastVersionSuccess(byte[] response);
    }
}
