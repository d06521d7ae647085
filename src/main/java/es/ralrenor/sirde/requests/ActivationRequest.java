/*
 * Sends a device-activation POST whose JSON body pairs the caller's login and password with the
 * device ID, model, manufacturer, OS release and app version name. The public constructor builds
 * that body through buildActivationJSON and hands it to the protected constructor, which wires
 * Volley's success and error callbacks to an ActivationRequestListener. The server's reply body is
 * discarded: parseNetworkResponse keeps only the HTTP status code, and the listener is told of
 * success with no payload at all.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import es.ralrenor.sirde.constants.ServiceURLs;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationRequest extends JsonRequest<String>
{
	
	/**
	 * Key names the activation service reads from the body; buildActivationJSON is the only code
	 * here that uses them.
	 */
	class JSONFields
	{
		public static final String FIELD_DEVICE_ID = "device_id";
		public static final String FIELD_DEVICE_MODEL = "device_model";
		public static final String FIELD_DEVICE_MANUFACTURER = "device_manufacturer";
		public static final String FIELD_DEVICE_SO_VERSION = "so_version";
		public static final String FIELD_APP_VERSION = "app_version";
		public static final String FIELD_LOGIN = "login";
		public static final String FIELD_PASSWORD = "pass";
	}
	public ActivationRequest(Context _context, String username, String password,
			String uniqueIdOfDevice, ActivationRequestListener listener) throws JSONException, PackageManager.NameNotFoundException
	{
		// The body is built while the arguments to this(...) are evaluated, so a failed package
		// lookup or JSON error is thrown to the caller before any request object exists.
		this(buildActivationJSON(_context, username, password, uniqueIdOfDevice), listener);
	}
	
	/***
	 * 
	 * Constructor usado por el constructor público a partir del cuerpo JSON ya construido
	 */
	protected ActivationRequest(JSONObject jsonBody, final ActivationRequestListener listener)
	{
		// A null body becomes a null string, so the POST goes out with no payload; the public
		// constructor never passes null.
		super(Method.POST, ServiceURLs.URL_ACTIVATION , jsonBody == null ? null : jsonBody.toString(),
		        new Response.Listener<String>() {
		            @Override
	            	public void onResponse(String response) {
		                Log.d("SUCCESS ACTIVATION", "" + response);
		                listener.onActivationSuccess();
		            }
		        },
		        new Response.ErrorListener() {
		            @Override
	            	public void onErrorResponse(VolleyError error) {
		            	Log.d("ERROR ACTIVATION", "" + error);
		                listener.onActivationError(error);
		            }
		        });

		// Initial timeout of 15 seconds, with Volley's default retry count and backoff multiplier.
		setRetryPolicy(new DefaultRetryPolicy(
				15000,
			    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
			    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response)
	{
		// Only the status code survives, as text: a 200 reply reaches onResponse as the string
		// "200", which is just logged before the listener is called.
		return Response.success(String.valueOf(response.statusCode), HttpHeaderParser.parseCacheHeaders(response));
    }

	
	public static JSONObject buildActivationJSON(Context _context, String username, String password, String uniqueIdOfDevice) throws JSONException, PackageManager.NameNotFoundException {
    	String deviceModel = android.os.Build.MODEL;
    	String deviceManufacturer = android.os.Build.MANUFACTURER;
    	// getPackageInfo throws NameNotFoundException if the package lookup fails; the versionName
    	// found here is what the server receives as app_version.
    	String appVersion = _context.getApplicationContext().getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
    	String deviceSoVersion = android.os.Build.VERSION.RELEASE;
    	// Creacion del objeto con los datos a enviar al servicio
        JSONObject jsonBody = new JSONObject();
        // Android's JSONObject.put removes the key when the value is null, so a null device ID,
        // login or password leaves that field out of the body rather than sending it as null.
        jsonBody.put(JSONFields.FIELD_DEVICE_ID, uniqueIdOfDevice);
        jsonBody.put(JSONFields.FIELD_DEVICE_MODEL, deviceModel);
        jsonBody.put(JSONFields.FIELD_DEVICE_MANUFACTURER, deviceManufacturer);
        jsonBody.put(JSONFields.FIELD_DEVICE_SO_VERSION, deviceSoVersion);
        jsonBody.put(JSONFields.FIELD_APP_VERSION, appVersion);
        jsonBody.put(JSONFields.FIELD_LOGIN, username);
        jsonBody.put(JSONFields.FIELD_PASSWORD, password);
        return jsonBody;
    }
	
	/**
	 * Interfaz interna para gestionar el resultado obtenido al realizar la petición de generar una ticket de activación para la app de la Tablet
	 */
	public interface ActivationRequestListener
	{
		/**
		 * Receives the VolleyError unchanged, for example a timeout once the retry policy is used
		 * up.
		 */
		void onActivationError(VolleyError error);
		void onActivationSuccess();
	}
}
