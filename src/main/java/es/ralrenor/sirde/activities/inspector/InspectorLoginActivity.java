/*
 * Handles inspector login. Either the login button or Enter in the password field runs
 * checkFields. It trims both fields, warns if either is empty, and otherwise shows a progress
 * dialog and queues an InspectorLoginRequest on the shared CustomRequestQueue. The request reports
 * back through onLoginSuccess or onLoginError. When the error status equals
 * ConnectionErrorDialog.ERROR_TOKEN_EXPIRED, the device is re-authenticated first and the same
 * stored credentials are sent again, with the progress dialog kept open throughout. Every other
 * outcome closes the dialog and then opens InspectorMainActivity, shows a toast, or shows a
 * ConnectionErrorDialog carrying the error code.
 */
package es.ralrenor.sirde.activities.inspector;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.dialogs.ConnectionErrorDialog;
import es.ralrenor.sirde.dialogs.ProgressDialogFragment;
import es.ralrenor.sirde.requests.AuthenticationRequest;
import es.ralrenor.sirde.requests.CustomRequestQueue;
import es.ralrenor.sirde.requests.InspectorLoginRequest;
import es.ralrenor.sirde.utils.JsonGeneratorUtils;
import es.ralrenor.sirde.utils.JsonParserUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla principal de login de inspectores, sin más funcionalidad.
 */
public class InspectorLoginActivity extends Activity implements InspectorLoginRequest.InspectorLoginRequestListener, AuthenticationRequest.AuthenticationRequestListener {
    /**
     * Kept as fields rather than locals so that launchLoginRequest can resend the same credentials
     * after re-authentication, and onLoginSuccess can pass the username on.
     */
    private String username;
    private String password;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_inspector);
        // Iniciar sesión
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkFields();
            }
        });
        // Salir
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Submit de password con ENTER
        ((EditText) findViewById(R.id.edit_password)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN is handled, so one Enter press starts a single login instead of
                // one on key down and another on key up. Returning true consumes the key, while
                // false lets every other key reach the field.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER) {
                    checkFields();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Se comprueba que se hayan rellenado los campos y se lanza el LoginRequest
     */
    private void checkFields() {
        // Both values are trimmed before the empty check. A field holding only spaces counts as
        // empty, and spaces at either end of the password are not sent.
        username = ((EditText) findViewById(R.id.edit_username)).getText().toString().trim();
        password = ((EditText) findViewById(R.id.edit_password)).getText().toString().trim();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_warning_empty_fields, Toast.LENGTH_LONG).show();
        } else {
            // Mostramos el dialog de cargando
            FragmentManager manager = getFragmentManager();
            ProgressDialogFragment pFragment = new ProgressDialogFragment();
            Bundle pArgs = new Bundle();
            pArgs.putInt("message", R.string.starting_inspector);
            pFragment.setArguments(pArgs);
            // The tag "ProgressDialogFragment" must match the lookup in closeProgressDialog, or
            // the dialog would never be dismissed.
            pFragment.show(manager, "ProgressDialogFragment");
            launchLoginRequest();
        }
    }

    /**
     * Lanza el login desde cero
     */
    private void launchLoginRequest() {
        JSONObject jsonObject = null;
        try {
            jsonObject = JsonGeneratorUtils.buildLoginInspectorJSON(username, password);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This activity is both the context and the listener, so the answer comes back to
        // onLoginSuccess or onLoginError.
        InspectorLoginRequest request = new InspectorLoginRequest(this, jsonObject, this);
        CustomRequestQueue.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onLoginSuccess(Object results) {
        // The dialog is closed before the result is read, so it disappears on wrong credentials
        // too. If "success" is missing, the JSONException is only printed and the user stays on
        // this screen with no message.
        closeProgressDialog();
        JSONObject result = (JSONObject) results;
        try {
            // The value is compared as a string ignoring case, so "true" and "TRUE" both count as
            // success. Any other value is treated as wrong credentials.
            if (result.getString("success").equalsIgnoreCase("true")) {
                Intent intent = new Intent(this, InspectorMainActivity.class);
                intent.putExtra("username", username);
                startActivity(intent);
                // Finishing here removes the login screen, so Back from the main screen leaves the
                // app flow instead of returning to login.
                finish();
            } else {
                // Si success = false -> credenciales erróneas
                Toast.makeText(this, R.string.error_wrong_credentials, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginError(VolleyError volleyError) {
        // PreconditionFailed: se autentica de nuevo el dispositivo antes de repetir el login
        NetworkResponse response = volleyError.networkResponse;
        // A missing networkResponse, as on a timeout or with no connection, is mapped to
        // ERROR_SERVICE_NOT_FOUND. Otherwise the HTTP status is used as is; for example, a 500
        // answer puts 500 into the dialog arguments.
        int errorCode = response != null ? response.statusCode : ConnectionErrorDialog.ERROR_SERVICE_NOT_FOUND;
        // On this branch the progress dialog is deliberately left open. It is closed later by the
        // retried login's callbacks or by onAuthenticationError.
        if (errorCode == ConnectionErrorDialog.ERROR_TOKEN_EXPIRED) {
            try {
                AuthenticationRequest request = new AuthenticationRequest(this, this);
                CustomRequestQueue.getInstance(this).addToRequestQueue(request);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            closeProgressDialog();
            FragmentManager manager = getFragmentManager();
            ConnectionErrorDialog dialog = new ConnectionErrorDialog();
            Bundle args = new Bundle();
            args.putInt("error_code", errorCode);
            dialog.setArguments(args);
            dialog.show(manager, "ConnectionErrorDialog");
        }
    }

    /**
     * Looks the dialog up by tag because no reference to it is kept. The null check covers the
     * case where no dialog is showing.
     */
    private void closeProgressDialog() {
        FragmentManager manager = getFragmentManager();
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) manager.findFragmentByTag("ProgressDialogFragment");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs after onLoginError queued an AuthenticationRequest. The refreshed values must be stored
     * before launchLoginRequest runs so that the retry uses them.
     */
    @Override
    public void onAuthenticationSuccess(Object results) {
        // Guardamos las credenciales nuevas
        JsonParserUtils.parseRefreshResponse(this, (JSONObject) results);
        // Ahora lanzamos el login de nuevo
        launchLoginRequest();
    }

    @Override
    public void onAuthenticationError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        // Uses the same status mapping as onLoginError. Because re-authentication has already
        // failed, the flow stops here, closes the dialog and shows the error.
        int errorCode = response != null ? response.statusCode : ConnectionErrorDialog.ERROR_SERVICE_NOT_FOUND;
        closeProgressDialog();
        FragmentManager manager = getFragmentManager();
        ConnectionErrorDialog dialog = new ConnectionErrorDialog();
        Bundle args = new Bundle();
        args.putInt("error_code", errorCode);
        dialog.setArguments(args);
        dialog.show(manager, "ConnectionErrorDialog");
    }
}
