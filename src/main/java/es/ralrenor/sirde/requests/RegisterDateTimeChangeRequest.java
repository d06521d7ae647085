/*
 * Posts a JSON body built by the caller to the date change service with the stored token as an
 * Authorization header. It then passes the parsed JSON reply or the Volley error to a
 * RegisterDateTimeChangeRequestListener. The body is sent as given, and nothing here checks its
 * fields. The Context is held only so that getHeaders can read the token when Volley sends the
 * request.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterDateTimeChangeRequest extends JsonObjectRequest{

    private Context context;

    /**
     * No retry policy is set here, so Volley's default timeout and retries apply.
     */
    public RegisterDateTimeChangeRequest(Context context, JSONObject json, final RegisterDateTimeChangeRequestListener listener){

        super(Method.POST, ServiceURLs.URL_CHANGE_DATE,
                json,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object s) {
                        Log.d("SUCCESS CHANGE DATE", "" + s);
                        listener.onRegisterDateTimeChangeRequestSuccess(s);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR CHANGE DATE", "" + error);
                        listener.onRegisterDateTimeChangeRequestError(error);
                    }
                });

        this.context = context;

    }

    /**
     * The token is read each time Volley asks for headers, so a token saved after construction is
     * still used.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        return params;

    }



    /**
     * On success the listener gets the reply typed as Object, which JsonObjectRequest parses as a
     * JSONObject; on failure it gets the VolleyError unchanged.
     */
    public interface RegisterDateTimeChangeRequestListener {


        public void onRegisterDateTimeChangeRequestSuccess(Object response);

        public void onRegisterDateTimeChangeRequestError(VolleyError error);

    }
}
