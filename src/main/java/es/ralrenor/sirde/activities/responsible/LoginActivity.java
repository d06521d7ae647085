/*
 * Runs the sign-in screen and, for users already logged in, an update check before opening
 * ConcessionListActivity. A submitted login sends an activation request, then an authentication
 * request, and on success stores the token, config limits and credentials before moving to the
 * concession list. Errors from both requests go through manageError: a first 401 triggers a
 * login-activation-state request, a second one shows the error dialog, and a 409 repeats
 * authentication. On resume, a logged-in user whose stored base URL still matches either goes
 * straight to the list (company change) or through the manifest-gated version check, which may
 * download an APK and open the installer. The steps share the username/password fields, the 401
 * counter and a progress dialog found by its "ProgressDialogFragment" tag.
 */
package es.ralrenor.sirde.activities.responsible;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.ExitConfirmActivity;
import es.ralrenor.sirde.constants.PreVersion;
import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.dialogs.ConnectionErrorDialog;
import es.ralrenor.sirde.dialogs.ProgressDialogFragment;
import es.ralrenor.sirde.requests.ActivationRequest;
import es.ralrenor.sirde.requests.AuthenticationRequest;
import es.ralrenor.sirde.requests.CustomRequestQueue;
import es.ralrenor.sirde.requests.DownloadLastVersionRequest;
import es.ralrenor.sirde.requests.LastVersionRequest;
import es.ralrenor.sirde.requests.LoginActivationStateRequest;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.JsonParserUtils;
import es.ralrenor.sirde.utils.PermissionUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for activation, authentication, last-version and download requests, so
 * every network reply lands back in one of the callbacks below.
 */
public class LoginActivity extends ExitConfirmActivity implements ActivationRequest.ActivationRequestListener, AuthenticationRequest.AuthenticationRequestListener, LastVersionRequest.LastVersionRequestListener, DownloadLastVersionRequest.DownloadLastVersionRequestListener {

    /**
     * Name of the preferences file that holds Token, MaxHours and MaxDaySync.
     */
    public static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";
    /**
     * Separate preferences file that only holds the Device_id sent with the activation request.
     */
    public static final String SHARED_PREFERENCES_SEND_DEVICE_ID = "SEND_DEVICE_ID";
    /**
     * Device ID read when the activation request is built; it is both stored and sent with that
     * request.
     */
    public String error_device_id = "";
    /**
     * Points at whichever of the two preference files was opened last: launchActivationRequest
     * switches it to the device-id file and onAuthenticationSuccess switches it back, and onResume
     * hands its current value to the permission check.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Stays empty unless the authentication response holds a "token" key; the empty value is still
     * written to PreferenceUtils in that case.
     */
    public String token = "";
    /**
     * Hours limit kept as text from the response; it is converted to whole days before going into
     * PreferenceUtils.
     */
    private String maxHours;
    private String maxDaySync;

    private String username;
    private String password;
    /**
     * Counts 401 replies: 0 means the next 401 starts the login-state check, any other value means
     * the next 401 is shown to the user and the count returns to 0.
     */
    private int unauthorizedNumber = 0;

    private static final String TAG = "LoginActivity";

    /**
     * Request code matched in onRequestPermissionsResult to find the phone-state permission reply.
     */
    private static final int REQUEST_READ_PHONE_STATE = 110;
    /**
     * Preference key handed to PermissionUtils along with the permission request.
     */
    public static final String USER_ASKED_PHONE_PERMISSION_BEFORE = "user_asked_phone_before";


    /**
     * Base URL the app runs against now; checkUrl sets it and onResume stores it as "Actual_Url".
     */
    private String savedUrl = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Opened here so onResume can pass a non-null reference to checkPhonePermission before any
        // login has happened.
        sharedPreferences =  getApplicationContext().getSharedPreferences(SHARED_PREFERENCES,   Context.MODE_PRIVATE);//Servira para mantener el token y fecha en cualquier parte de la app.

        // Listener del boton "Iniciar sesion"
        View loginButton = findViewById(R.id.button_login);
        // The button and the Enter key on the password field both lead to checkFields, so
        // validation and request start live in one place.
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                checkFields();
            }
        });

        TextView textView = (TextView) findViewById(R.id.login_device_id);
        // Shows the same device ID that is later sent with the activation and login-state
        // requests.
        textView.setText(IDUtils.getDeviceID(this));

        TextView textView2 = (TextView) findViewById(R.id.login_device_version);
        // Fixed label text; the update check compares the installed package versionName instead,
        // so this label does not take part in that check.
        textView2.setText("1.4r02");


        final EditText edittext = (EditText) findViewById(R.id.edit_password);
        // Only the key-down half of Enter submits and is consumed; the matching key-up and every
        // other key return false and get the field's normal handling.
        edittext.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        checkFields();
                        return true;
                    }
                    return false;
            }
        });

        // Pre version theme
        if (ServiceURLs.ARE_PRE) {
            // When ServiceURLs.ARE_PRE is set, the header gets the PreVersion colour and a
            // different logo so that build can be told apart at a glance.
            LinearLayout header_container = (LinearLayout) findViewById(R.id.header_logo_container);
            header_container.setBackgroundColor(PreVersion.HEADER_BG_COLOR);
            ImageView header_product_image = (ImageView) findViewById(R.id.sirde_login_icon);
            header_product_image.setImageResource(R.drawable.icon_login_pruebas);
        }

    }

    /**
     * Runs on first display and again on each return to this screen, e.g. after the settings
     * screen opened from the no-connection dialog, so connectivity and login state are rechecked
     * each time.
     */
    protected void onResume() {
        super.onResume();

        // The phone-state permission is requested only below API level 26.
        if(Build.VERSION.SDK_INT<26) {
            checkPhonePermission(sharedPreferences);
        }

        // Without a connection neither the login-state logic nor the version check runs; only the
        // no-connection dialog is shown.
        if (isOnline()) {
            boolean isLogged = PreferenceUtils.getBooleanPreference(this, "isLogged");
            if (isLogged) {
                if(checkUrl()){
                    // Writes back the URL that already matched, so "Actual_Url" keeps following
                    // ServiceURLs.getBaseUrl().
                    PreferenceUtils.setStringPreference(LoginActivity.this, "Actual_Url", savedUrl);
                    // Sin cambio de empresa, la comprobacion de version de abajo abre la lista al acabar
                    if ("change_company".equals(getIntent().getAction())) {
                        // A company change skips the version check and goes straight to the
                        // concession list, which also finishes this activity.
                        launchConcessionListActivity();
                    }
                }
                else {


                    // The stored URL differs from the current base URL, so the saved session
                    // belongs to another server: the login and concession flags are cleared and
                    // the new URL recorded before the process ends.
                    PreferenceUtils.setBooleanPreference(this, "isLogged", false);
                    PreferenceUtils.setBooleanPreference(this, "isConcessionSelected", false);
                    PreferenceUtils.setStringPreference(LoginActivity.this, "Actual_Url", savedUrl);
                    System.exit(0);
                    Intent resolveIntent = new Intent(this, LoginActivity.class);
                    startActivity(resolveIntent);
                }

            }

            //comprueba si la aplicacion necesita actualizarse
            if (isLogged && !"change_company".equals(getIntent().getAction())) {

                // Example: isLogged true and an intent action other than "change_company" leads
                // here; isLogged false leaves the user on the login form.
                checkAplicationLastVersion();
            }
        } else {
            // The dialog's buttons decide whether the user goes to settings, to the concession
            // list, or leaves.
            showNoConnectionDialog();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads both fields trimmed, so input of only spaces counts as empty and shows a toast instead
     * of sending any request.
     */
    private void checkFields() {
        username = ((EditText) findViewById(R.id.edit_username)).getText().toString()
                .trim();
        password = ((EditText) findViewById(R.id.edit_password)).getText().toString()
                .trim();

        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_warning_empty_fields, Toast.LENGTH_LONG)
                    .show();
        } else {
            // The progress dialog is shown under a fixed tag so showErrorFragmentMessage and
            // closeProgressDialog can later find and dismiss it.
            FragmentManager fm = getFragmentManager();
            ProgressDialogFragment f = new ProgressDialogFragment();
            f.show(fm, "ProgressDialogFragment");
            Bundle args = new Bundle();
            args.putInt("message", R.string.starting_app);
            f.setArguments(args);

            // Starts the chain activation, then authentication; each step continues from its
            // listener callback.
            launchActivationRequest();
        }
    }


    /**
     * Returns true only when the current base URL equals the "Actual_Url" stored earlier; as a
     * side effect it records the current base URL in savedUrl.
     */
    private boolean checkUrl(){
        savedUrl = ServiceURLs.getBaseUrl();  //nueva url con la que se esta iniciando app (puede ser la de prod o la de pre dependiendo del valor definido --> constants/ServiceUrls)
        String actualUrl = PreferenceUtils.getStringPreference(this, "Actual_Url");

        if(savedUrl.equals(actualUrl))  //actualUrl se ira actualizando con el valor de savedUrl en onResume, asi si se cambia de servidor el valor cambiara
            return true;
        else
            return false;
    }


    /*
	 ***************************************************************************
	 * AuthenticationRequest LISTENER
	 ***************************************************************************
	 */

    @Override
    public void onActivationSuccess() {
        // Authentication reuses the trimmed credentials that checkFields stored in the fields.
        launchAuthenticationRequest(username, password);
        // Todas las comprobaciones a partir de aqui se haran en onAuthenticationSuccess()
    }

    @Override
    public void onActivationError(VolleyError error) {
        // Activation failures go through the same status-code handling as authentication failures.
        manageError(error, false);
    }

    @Override
    public void onAuthenticationSuccess(Object response) {
        // The shared parser runs first; the token and the two config limits are then read again
        // from the same JSON object.
        JsonParserUtils.parseAuthenticationResponse(this, (JSONObject) response);
        try {
            // Switches the field back from the device-id file that launchActivationRequest left it
            // pointing at, so the keys below go to SHARED_PREFERENCES.
            sharedPreferences =  getApplicationContext().getSharedPreferences(SHARED_PREFERENCES,   Context.MODE_PRIVATE);//Servira para mantener el token y fecha en cualquier parte de la app.
            token = ((JSONObject) response).getString("token");

            // Both limits come from the nested "config" object, as text.
            maxHours = ((JSONObject) response).getJSONObject("config")
                    .getString("max_horas_entregas");

            maxDaySync = ((JSONObject) response).getJSONObject("config")
                    .getString("max_dias_syncmanual");

            Editor  editor = sharedPreferences.edit();
            editor.putString("Token", token);
            editor.putString("MaxHours", maxHours);
            editor.putString("MaxDaySync", maxDaySync);
            // A missing key throws before this commit, so in that case none of the three values
            // reaches this file.
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Guardar estado de login: Positivo
        PreferenceUtils.setBooleanPreference(this, "isLogged", true);
        PreferenceUtils.setBooleanPreference(this, "isConcessionSelected", false);
        PreferenceUtils.setStringPreference(this, "token", token);
        // Hours are turned into whole days by integer division: "72" becomes "3" and "30" becomes
        // "1".
        PreferenceUtils.setStringPreference(this, "max_hours", String.valueOf(Integer.parseInt(maxHours)/24));
        PreferenceUtils.setStringPreference(this, "max_day_sync", maxDaySync);
        PreferenceUtils.setStringPreference(this, "username", username);
        PreferenceUtils.setStringPreference(this, "password", password);
        Log.d("SUCCESS Config","token");


        // Lanzar la ConcessionListActivity
        Intent resolveIntent = new Intent(this, ConcessionListActivity.class);
        // Finishing after the start keeps the login screen out of the back stack.
        startActivity(resolveIntent);
        finish();
    }

    @Override
    public void onAuthenticationError(VolleyError error) {

        // Marks the call as coming from authentication; both error callbacks end up in the same
        // switch.
        manageError(error, true);
    }

    /*
	 ***************************************************************************
	 * REQUESTS
	 ***************************************************************************
	 */

    private void launchActivationRequest() {
        // Guardar el device id en sus propias preferencias
        sharedPreferences =  getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_SEND_DEVICE_ID,   Context.MODE_PRIVATE);
        // From here on the sharedPreferences field points at the device-id file until
        // authentication succeeds.
        error_device_id= IDUtils.getDeviceID(this);

        Editor  editor = sharedPreferences.edit();
        editor.putString("Device_id", error_device_id);
        editor.commit();

        try {
            // If building the request throws, the exception is only printed and nothing is queued,
            // so no activation callback follows.
            ActivationRequest r = new ActivationRequest(this, username, password,error_device_id, this);
            // Every request in this activity goes through the one queue instance returned by
            // getInstance.
            CustomRequestQueue queue = CustomRequestQueue.getInstance(this);
            queue.addToRequestQueue(r);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameters shadow the fields of the same name; callers pass those fields.
     */
    private void launchAuthenticationRequest(String username, String password) {
        try {
            AuthenticationRequest r = new AuthenticationRequest(this, username, password, this);
            CustomRequestQueue queue = CustomRequestQueue.getInstance(this);
            queue.addToRequestQueue(r);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent after the first 401 with the stored credentials and the device ID, using this activity
     * as its listener.
     */
    private void launchLoginActivationStateRequest() {

        // Lanzar al servicio web el estado de login

        try {
            LoginActivationStateRequest r = new LoginActivationStateRequest(this, username, password, IDUtils.getDeviceID(this), this);

            CustomRequestQueue queue = CustomRequestQueue.getInstance(this);
            queue.addToRequestQueue(r);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The isFromAuthentication argument is not read here; activation and authentication errors
     * take the same path.
     */
    private void manageError(VolleyError error, boolean isFromAuthentication) {

        // Timeouts and lost connections carry no networkResponse, so they keep this default and
        // fall into the default branch.
        int status_code = ConnectionErrorDialog.ERROR_SERVICE_NOT_FOUND; // De primeras no tenemos acceso al status code tras un error de conexion y/o TimeOut

        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {

            // Almacenar el code para comprobaciones posteriores
            status_code = networkResponse.statusCode;
        }

        // Trace: first 401 makes the counter 1 and sends the login-state request; a further 401
        // through here shows the error and resets it to 0. 403 always shows the error, 409 reruns
        // authentication, and any other code is shown as is.
        switch (status_code) {
            case ConnectionErrorDialog.ERROR_UNAUTHORIZED: // Unauthorized

                // Las lineas de debajo de las llamadas a los Request indican el estado en el que se encuentra la aplicacion en esas llamadas
                if (unauthorizedNumber != 0) // AUTHENTICATION <--- AUTHENTICATION
                {
                    // Mostrarle el error al usuario
                    showErrorFragmentMessage(status_code);
                    // Poner a 0 el contador de 401
                    unauthorizedNumber = 0;
                } else // ACTIVATION <--- AUTHENTICATION
                {
                    // Comprobar el estado de Login (si hubiera sido sincronizado)
                    ++unauthorizedNumber;
                    launchLoginActivationStateRequest();
                }

                break;
            // A forbidden reply ends the sequence, so the 401 counter starts fresh for the next
            // attempt.
            case ConnectionErrorDialog.ERROR_FORBIDDEN: // Forbidden

                // Poner a 0 el contador de 401
                unauthorizedNumber = 0;

                // Mostrarle el error al usuario
                showErrorFragmentMessage(status_code);

                break;
            // A conflict reply is followed by a new authentication attempt with the same
            // credentials.
            case ConnectionErrorDialog.ERROR_CONFLICT:
                // Se lanza la autentication Request
                launchAuthenticationRequest(username, password);

                break;
            default:
                // Also covers ERROR_SERVICE_NOT_FOUND from a reply without a network response.
                showErrorFragmentMessage(status_code);
                break;
        }
    }

    /**
     * Dismisses the progress dialog first if it is still shown, then opens ConnectionErrorDialog
     * with the code under "error_code".
     */
    private void showErrorFragmentMessage(int responseCode) {

        FragmentManager fm = getFragmentManager();
        ProgressDialogFragment f = (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialogFragment");

        if (f != null)
            f.dismiss();

        ConnectionErrorDialog ed = new ConnectionErrorDialog();

        Bundle args = new Bundle();
        args.putInt("error_code", responseCode);

        ed.setArguments(args);

        ed.show(fm, "ConnectionErrorDialog");

    }

    public void showDeviceDisableDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.warning_forbidden);
        // OK opens the system settings screen.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Settings
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        builder.show();
    }

    /**
     * Cancelable, so back or a tap outside reaches the cancel listener.
     */
    public void showNoConnectionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.warning_network);
        // Leaves this activity running; coming back from settings runs onResume again and repeats
        // the connection check.
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Settings
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        // Goes back to the concession list only when a session exists and the screen was not
        // opened for a company change; the activity finishes either way.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Volver a la ciudad si esta logueado y no hay intent de cambio de empresa
                if (PreferenceUtils.getBooleanPreference(LoginActivity.this, "isLogged") && !"change_company".equals(getIntent().getAction())) {

                    Intent resolveIntent = new Intent(LoginActivity.this, ConcessionListActivity.class);
                    startActivity(resolveIntent);
                }

                finish();
            }
        });

        // Dismissing the dialog by back or an outside tap behaves exactly like the cancel button.
        builder.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Volver a la ciudad si esta logueado y no hay intent de cambio de empresa
                if (PreferenceUtils.getBooleanPreference(LoginActivity.this, "isLogged") && !"change_company".equals(getIntent().getAction())) {

                    Intent resolveIntent = new Intent(LoginActivity.this, ConcessionListActivity.class);
                    startActivity(resolveIntent);
                }

                finish();
            }
        });

        builder.show();
    }

    /**
     * Does nothing when no fragment with the tag is present, so it is harmless to call after the
     * dialog is already gone.
     */
    private void closeProgressDialog() {
        FragmentManager fm = getFragmentManager();
        ProgressDialogFragment pdf = (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialogFragment");
        if (pdf != null)
            pdf.dismiss();
    }

    /**
     * Also counts a connection still being set up, so true does not prove the server can be
     * reached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

/*
     ****************************************************************************
     ****************************************************************************
     ****************************************************************************


	CHECK ACTUALIZACION APLICACION Y LLAMADA AL SERVICIO WEB





     ****************************************************************************
     ****************************************************************************
     ****************************************************************************
     */

    private void checkAplicationLastVersion(){

        ApplicationInfo appInfo = null;

        try {
            // GET_META_DATA is needed for metaData to be filled; without manifest meta-data the
            // bundle is null and the NullPointerException branch below handles it.
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            // A missing "isCheckUpdatedEnabled" key reads as false from the Bundle, which skips
            // the check.
            Boolean isUpdateEnable = appInfo.metaData.getBoolean("isCheckUpdatedEnabled");

            // Only when enabled does a second progress dialog appear with the same tag, which
            // onLastVersionSuccess or onLastVersionError closes.
            if(isUpdateEnable){

                FragmentManager fm = getFragmentManager();
                ProgressDialogFragment f = new ProgressDialogFragment();

                Bundle args = new Bundle();
                args.putInt("message",R.string.validate_check_version);

                f.setArguments(args);
                f.show(fm, "ProgressDialogFragment");


                try {
                    LastVersionRequest r = new LastVersionRequest(this, username, password, this);
                    CustomRequestQueue queue = CustomRequestQueue.getInstance(this);
                    queue.addToRequestQueue(r);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }

            } else {
                // With the check turned off the user goes straight to the concession list.
                launchConcessionListActivity();
            }



        } catch (PackageManager.NameNotFoundException e) {
            // Every failure in reading the meta-data still continues to the concession list
            // instead of stopping on this screen.
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            launchConcessionListActivity();
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            launchConcessionListActivity();
        }



    }

    // LastVersion request listener

    @Override
    public void onLastVersionSuccess(Object response) {

        Log.d(TAG, "response" );

        JSONObject jsResponse = (JSONObject) response;


        try {
            // The installed versionName is compared as a string, so any difference triggers an
            // update, e.g. "1.4" installed and "1.5" from the server; equal strings go to the
            // list.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            String actualVersionName = packageInfo.versionName;
            String getVersionName = jsResponse.getString("version_name");

            // Closed before updateAplicationLastVersion opens its own dialog under the same tag.
            closeProgressDialog();

            if (!actualVersionName.equals(getVersionName)){

                Log.d(TAG, "actualizar" );

                updateAplicationLastVersion();

            } else {
                launchConcessionListActivity();
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            launchConcessionListActivity();
        }
    }

    @Override
    public void onLastVersionError(VolleyError error) {
        Log.d(TAG, "error" );
        // A failed version check does not block the user; it closes the progress dialog and opens
        // the list.
        closeProgressDialog();
        launchConcessionListActivity();
    }




    /*
     ****************************************************************************
     ****************************************************************************
     ****************************************************************************


	LLAMADA AL SERVICIO WEB PARA DESCARGAR EL FICHERO DE LA ULTIMA ACTUALIZACION Y EJECUTAR EL INSTALADOR





     ****************************************************************************
     ****************************************************************************
     ****************************************************************************
     */


    private void updateAplicationLastVersion(){


        // Download progress dialog, found later by closeProgressDialog through the shared tag.
        FragmentManager fm = getFragmentManager();
        ProgressDialogFragment f = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putInt("message",R.string.update_version_progress);

        f.setArguments(args);

        f.show(fm, "ProgressDialogFragment");

        JSONObject parameters = new JSONObject();


        // The request only gets this activity as context and listener; the reply arrives as raw
        // bytes in onDownloadLastVersionSuccess.
        DownloadLastVersionRequest r = new DownloadLastVersionRequest(this, this);
        CustomRequestQueue queue = CustomRequestQueue.getInstance(this);
        queue.addToRequestQueue(r);

    }


    // DownloadLastVersion request listener


    //aqui recibe el fichero apk, lo almacena en el directorio de descargas propio de la aplicacion
    //y luego lanza una aplicacion para que se instale la nueva version


    @Override
    public void onDownloadLastVersionSuccess(byte[] respData) {
        // Closes the download progress dialog before the file is written.
        Toast.makeText(LoginActivity.this,"Descarga de la actualizacion completada", Toast.LENGTH_LONG).show();
        closeProgressDialog();


        File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Naming by current milliseconds gives each download its own file name.
        File archivo = new File(folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".apk");

        // Carries on when the folder already exists or can be created; otherwise nothing is
        // written and no screen change follows.
        if(folder.exists() || folder.mkdir()){

            // Deletes earlier downloaded APKs only; the new file is not created yet, so it is not
            // removed by this loop.
            File[] files = folder.listFiles(); // obtenemos todos los archivos que haya dentro
            for(File f: files){
                if(f.getName().endsWith(".apk")){ // solo se borran los apk anteriores
                    f.delete();
                }
            }
            if (!archivo.exists()) {
                try {
                    archivo.createNewFile();
                    // Writes the whole reply body as the APK contents.
                    FileOutputStream fos = new FileOutputStream(archivo);
                    fos.write(respData);
                    fos.close();

                    // The concession list is started and this activity finished before the
                    // installer intent is sent.
                    launchConcessionListActivity();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The APK MIME type lets the system package installer handle the file.
                    intent.setDataAndType(Uri.fromFile(archivo), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    launchConcessionListActivity();
                }
            }


        }

        Log.d(TAG, "update" );
    }



    @Override
    public void onDownloadLastVersionError(VolleyError error) {
        // A failed download still lets the user continue to the concession list.
        Log.d(TAG, "onDownloadLastVersionError error" );
        closeProgressDialog();

        launchConcessionListActivity();
    }

    /**
     * Every path that leaves this screen for the list finishes it, so back does not return to
     * login.
     */
    private void launchConcessionListActivity(){

        Intent resolveIntent = new Intent(LoginActivity.this, ConcessionListActivity.class); //intent a la siguiente pantalla
        startActivity(resolveIntent);
        finish();
    }




/*************************************CHECK PERMISSIONS*****************************/



    private boolean checkPhonePermission(SharedPreferences sharedPreferences) {
        // Returns true at once when already granted; otherwise PermissionUtils handles the request
        // with this request code and the asked-before key.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return PermissionUtils.requestPermission(this, REQUEST_READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE, USER_ASKED_PHONE_PERMISSION_BEFORE, sharedPreferences);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // An empty result array, as when the request is interrupted, counts as a denial
                // and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("ConcessionListActivity", "Location Permission Granted");
                } else {
                    Log.w("ConcessionListActivity", "Location Permission Denied");
                    finish();
                }
                break;
            default:
                // Other request codes are only logged; the activity stays open.
                Log.i("ConcessionListActivity", "Requested Permission incorrect: " + requestCode);
                break;
        }
    }




}
