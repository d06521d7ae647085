/*
 * Posts the device identifier, login and password as a JSON body to the last-version service, then
 * hands the parsed JSON reply or the Volley error to a LastVersionRequestListener. The public
 * constructor builds that body with buildAuthenticationJSON and delegates to the protected one.
 * The protected constructor wires both Volley callbacks to the listener and keeps the Context.
 * When the request is sent, getHeaders uses that Context to add the stored token and the device
 * identifier, so the body and the header carry the same identifier.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LastVersionRequest extends JsonObjectRequest{


    /**
     * Only getHeaders uses it, to read the token preference and the device identifier when Volley
     * sends the request.
     */
    private Context context;

    public LastVersionRequest(Context context, String login, String pass, final LastVersionRequestListener listener) throws JSONException, PackageManager.NameNotFoundException{

        this(context, buildAuthenticationJSON(context, login, pass), listener);

    }


    /**
     * Takes a ready body so a caller can send a JSON it built itself; the context is stored after
     * super because Java allows no statement before that call.
     */
    protected LastVersionRequest(Context context, JSONObject json, final  LastVersionRequestListener listener) {

        super(Method.POST, ServiceURLs.URL_SERVER_LAST_VERSION,
                json,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object s) {
                        Log.d("SUCCESS LAST VERSION ", "" + s);
                        listener.onLastVersionSuccess(s);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR LAST VERSION", "" + error);
                        listener.onLastVersionError(error);
                    }
                });

        this.context = context;

    }

    /**
     * Volley calls this when it sends the request, not at construction, so the token read here is
     * whatever is stored at that moment.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        params.put("id_device", IDUtils.getDeviceID(context));
        return params;
    }

    /**
     * Builds a three-key object, e.g. login "user1" and pass "x" give {"device_id": <device id>,
     * "login": "user1", "pass": "x"}; a null login or pass is left out, because org.json removes a
     * key that is put with null.
     */
    public static JSONObject buildAuthenticationJSON(Context context, String login, String pass) throws JSONException, PackageManager.NameNotFoundException {

        JSONObject json = new JSONObject();

        json.put(JSONFields.FIELD_DEVICE_ID, IDUtils.getDeviceID(context));
        json.put(JSONFields.FIELD_LOGIN,login);
        json.put(JSONFields.FIELD_PASSWORD, pass);

        return json;
    }


    public interface LastVersionRequestListener {


        public void onLastVersionSuccess(Object response);

        public void onLastVersionError(VolleyError error);

    }


    class JSONFields {

        public static final String FIELD_DEVICE_ID = "device_id";
        public static final String FIELD_LOGIN = "login";
        public static final String FIELD_PASSWORD = "pass";

    }
}
