/*
 * Lets the user pick the server base URL from a radio group and points the whole app at it. On
 * save, the checked button's text becomes the base. Every endpoint in ServiceURLs is rebuilt from
 * it, and it is stored under the "Actual_Url" preference. The "isLogged" and
 * "isConcessionSelected" preferences are reset to false. ServiceURLs.ARE_PRE is set to false only
 * when the text equals the one hard-coded production URL, and to true for any other choice.
 * LoginActivity is then opened and this screen finishes.
 */
package es.ralrenor.sirde.activities.inspector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.utils.PreferenceUtils;

public class InspectorEndpoints extends Activity {
    /**
     * Holds the text of the last saved radio button. It is only read inside the save listener that
     * sets it.
     */
    String baseurl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_endpoints);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiobuttongroup);
        // Guardar
        findViewById(R.id.button_endpoints_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int checkedId= radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = findViewById(checkedId);
                baseurl = radioButton.getText().toString();
                // The two branches differ only in the ARE_PRE value. Both store the URL and clear
                // the login and concession flags, so the user has to log in again against the new
                // server.
                if(baseurl.equals("https://transit-api.example/api/v3.1")){
                    setServiceUrls(baseurl);
                    PreferenceUtils.setStringPreference(InspectorEndpoints.this, "Actual_Url", baseurl);
                    ServiceURLs.ARE_PRE=false;
                    PreferenceUtils.setBooleanPreference(InspectorEndpoints.this, "isLogged", false);
                    PreferenceUtils.setBooleanPreference(InspectorEndpoints.this, "isConcessionSelected", false);

                }else{
                    setServiceUrls(baseurl);
                    PreferenceUtils.setStringPreference(InspectorEndpoints.this, "Actual_Url", baseurl);
                    //refresco
                    PreferenceUtils.setBooleanPreference(InspectorEndpoints.this, "isLogged", false);
                    PreferenceUtils.setBooleanPreference(InspectorEndpoints.this, "isConcessionSelected", false);
                    ServiceURLs.ARE_PRE=true;
                }

                // finish() removes this screen, so Back from the login screen does not return
                // here.
                Intent intent = new Intent(InspectorEndpoints.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Salir
        findViewById(R.id.button_endpoints_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Builds each endpoint by concatenating baseurl with a fixed path that starts with "/". The
     * base must therefore have no trailing slash. For example, a base of "X/api" gives
     * "X/api/Login", while "X/api/" would give "X/api//Login".
     */
    private void setServiceUrls(String baseurl){
        ServiceURLs.setBaseUrl(baseurl);
        ServiceURLs.setUrlActivation(baseurl + "/Device/Activar");
        ServiceURLs.setUrlAuthentication(baseurl + "/Device/Autenticar");
        ServiceURLs.setUrlLoginActivationStateInspector(baseurl + "/Device/EstadoActivacion");
        ServiceURLs.setUrlTickets(baseurl + "/TicketsAdv/RegistrarBilletes");
        ServiceURLs.setUrlTrips(baseurl + "/ViajesAdv/RegistrarViajes");
        ServiceURLs.setUrlIncidences(baseurl + "/IncidenciasAdv/RegistrarIncidencias");
        ServiceURLs.setUrlPositions(baseurl + "/PosicionesAdv/RegistrarPosiciones");
        ServiceURLs.setUrlLoginInspector(baseurl + "/Login");
        ServiceURLs.setUrlUserConcessionsInspector(baseurl + "/User/Concessions");
        // These three URLs end in an empty "concesion=" query parameter, left open so a concession
        // value can be appended after the URL.
        ServiceURLs.setUrlRoutes(baseurl + "/Rutas/Lista?concesion=");
        ServiceURLs.setUrlRouteOrigdest(baseurl + "/Rutas/OrigenesDestinos?concesion=");
        ServiceURLs.setUrlCities(baseurl + "/Rutas/Extremos?concesion=");
        ServiceURLs.setUrlMessages(baseurl + "/Message");
        ServiceURLs.setUrlServerDate(baseurl + "/FechaHora/GetFechaHora");
        ServiceURLs.setUrlServerLastVersion(baseurl + "/Apk/LastVersion");
        ServiceURLs.setUrlServerDownloadLastVersion(baseurl + "/Apk/DownloadLastVersion");
        ServiceURLs.setUrlChangeDate(baseurl + "/DeviceChanges/CambioHora");
        ServiceURLs.setUrlStatusConnection(baseurl + "/DeviceChanges/ActualizarEstadoConexion");
        ServiceURLs.setUrlGetConfig(baseurl + "/Config/GetConfig");
    }
}
