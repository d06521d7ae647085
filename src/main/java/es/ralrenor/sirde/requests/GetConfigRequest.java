/*
 * Fetches the server configuration with an authorised GET that also sends the device ID, and turns
 * the JSON reply into a ServerConfig before calling the listener. parseResponse never throws, so
 * success always delivers a config object, though possibly only partly filled. Failed requests log
 * the server's error body as UTF-8 text when one came back, otherwise the VolleyError itself. The
 * reply carries inspector credentials, so the success path logs only that a config arrived.
 */
package es.ralrenor.sirde.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.model.ServerConfig;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetConfigRequest extends JsonObjectRequest
{
    private Context context;

    public GetConfigRequest(Context _context, final GetConfigRequestListener listener)
    {
        super(Method.GET, ServiceURLs.URL_GET_CONFIG, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // La respuesta incluye credenciales, no se vuelca al log
                        Log.d("SUCCESS GET CONFIG ", "config received");
                        // Parsing runs on the callback, so the listener only ever sees the
                        // converted ServerConfig, never the raw JSON.
                        ServerConfig config = parseResponse(response);
                        listener.onGetConfigSuccess(config);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null for failures without an HTTP reply, such as
                        // timeouts, which is why the plain error is logged instead.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("ERROR GET CONFIG", new String(error.networkResponse.data, Charset.forName("UTF-8")));
                        } else {
                            Log.d("ERROR GET CONFIG", "" + error);
                        }
                        listener.onGetConfigError(error);
                    }
                });
        // Kept so getHeaders can read the token and device ID when the request is sent.
        context = _context;
    }

    class JSONFields
    {
        public static final String FIELD_DEVICE_ID = "device_id";
        public static final String FIELD_LOGIN = "login";
        public static final String FIELD_PASSWORD = "pass";
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "schema " + PreferenceUtils.getStringPreference(context, "token"));
        // Both headers are read at send time, so values saved after construction are used.
        headers.put("id_device", IDUtils.getDeviceID(context));
        return headers;
    }

    /**
     * Fields are set in the order below; the first missing key or wrongly typed value throws
     * JSONException, which is swallowed, so earlier fields keep their parsed values and later ones
     * keep whatever ServerConfig starts with. If "validar_ruta" is absent, for example, id through
     * validar_VAC are set and everything from validar_ruta on is left unset.
     */
    private static ServerConfig parseResponse(JSONObject response){
        ServerConfig config = new ServerConfig();
        try {
            // getInt also accepts a number sent as text, such as "30", because Android's
            // JSONObject coerces it.
            config.setId(response.getInt("id"));
            config.settGps(response.getInt("t_gps"));
            config.settPermDatos(response.getInt("t_perm_datos"));
            config.settSyncOff(response.getInt("t_sync_off"));
            config.setMostrarAlertas(response.getBoolean("mostrar_alertas"));
            config.setValidarVAC(response.getBoolean("validar_VAC"));
            config.setValidarRuta(response.getBoolean("validar_ruta"));
            config.setValidarFecha(response.getBoolean("validar_fecha"));
            config.setDesfaseHorario(response.getInt("desfase_horario"));
            config.settHorario(response.getInt("t_horario"));
            config.setTipoEntradaRutas(response.getInt("tipo_entrada_rutas"));
            config.setMaxHorasEntregas(response.getInt("max_horas_entregas"));
            config.setMaxMinPreregistro(response.getInt("max_min_preregistro"));
            config.setMaxDiasSyncmanual(response.getInt("max_dias_syncmanual"));
            config.setUrlBaseApi(response.getString("url_base_api"));
            config.setLoginInspector(response.getString("login_inspector"));
            config.setPassInspector(response.getString("pass_inspector"));
            // A missing key throws here and skips the fallback below; only a present but
            // unparseable value reaches it.
            Date dateFormatosQr = DateUtils.convertFromStringToDateObj(response.getString("expiracion_formatos_qr_prev"));
            if(dateFormatosQr == null){
                // Substitutes a fixed date so the expiry set on the config is never null.
                dateFormatosQr = new Date(126,1,15);
            }
            config.setExpiracionFormatosQrPrev(dateFormatosQr);
        } catch (JSONException e) {
        }
        return config;
    }

    /**
     * Interfaz interna para gestionar el resultado obtenido al realizar la petición de configuración del servidor
     */
    public interface GetConfigRequestListener
    {
        void onGetConfigError(VolleyError error);
        void onGetConfigSuccess(ServerConfig config);
    }
}
