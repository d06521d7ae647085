/*
 * Lists the stored concessions, lets the user confirm one, downloads that concession's route data
 * and then opens trip settings once the location and camera permissions allow it. onResume fills
 * the list from the application database, or jumps straight to the permission check when a
 * concession is already selected and the intent action is not "change_concession". A confirmed
 * choice stores company data, shows a progress dialog and runs launchRequest, whose network
 * callbacks chain through extended routes into setConcession and the permission checks. An
 * expired-token error sends an AuthenticationRequest whose success replays launchRequest. The same
 * ConfirmDialog also confirms closing the session, told apart by the action string it returns.
 */
package es.ralrenor.sirde.activities.responsible;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.FixedDrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.ExitConfirmActivity;
import es.ralrenor.sirde.activities.driver.TripSettingsActivity;
import es.ralrenor.sirde.adapters.ConcessionAdapter;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.constants.PreVersion;
import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.dialogs.AboutPopupDialog;
import es.ralrenor.sirde.dialogs.ConfirmDialog;
import es.ralrenor.sirde.dialogs.ConnectionErrorDialog;
import es.ralrenor.sirde.dialogs.ProgressDialogFragment;
import es.ralrenor.sirde.model.Concessions;
import es.ralrenor.sirde.requests.AuthenticationRequest;
import es.ralrenor.sirde.requests.ConcessionCityRequest;
import es.ralrenor.sirde.requests.ConcessionRouteExtendedRequest;
import es.ralrenor.sirde.requests.ConcessionRouteRequest;
import es.ralrenor.sirde.requests.CustomRequestQueue;
import es.ralrenor.sirde.services.PendingRegistersService;
import es.ralrenor.sirde.utils.JsonParserUtils;
import es.ralrenor.sirde.utils.PermissionUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements one listener interface per request type, so each queued request reports back to
 * callbacks on this activity.
 */
public class ConcessionListActivity extends ExitConfirmActivity implements AdapterView.OnItemClickListener,
        ConfirmDialog.ConfirmDialogListener, View.OnClickListener, ConcessionRouteRequest.RouteRequestListener,
        AuthenticationRequest.AuthenticationRequestListener, ConcessionCityRequest.CityRequestListener, ConcessionRouteExtendedRequest.RouteExtendedRequestListener {

	/**
	 * Rebuilt in each onResume from the database, and onItemClick reads the tapped concession from
	 * it by position.
	 */
	private ConcessionAdapter adapter;
	private ListView list;

	/**
	 * Set on item click, set again from the dialog arguments in onPositiveClicked, read by all
	 * three requests and finally stored by setConcession.
	 */
	private String concessionId;
	private String concessionTitle;
	private FixedDrawerLayout drawer;
	/**
	 * Both action strings travel under the "#1" key of the ConfirmDialog arguments and come back
	 * as the action parameter of onPositiveClicked.
	 */
	private static String ACTION_CHOOSE_CONCESION = "choose_concesion";
	private static String ACTION_CLOSE_SESSION = "close_session";
    private static final String TAG  = "ConcessionListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concession_list);
		list = (ListView) findViewById(R.id.concession_list);
		list.setOnItemClickListener(this);
		((TextView) findViewById(R.id.text_company_name))
				.setText(PreferenceUtils.getStringPreference(ConcessionListActivity.this,
                        "company_name"));

		drawer = (FixedDrawerLayout) findViewById(R.id.drawer_layout);
		findViewById(R.id.text_show_about).setOnClickListener(this);
		findViewById(R.id.text_close_session).setOnClickListener(this);
		findViewById(R.id.button_drawer).setOnClickListener(this);
        if (ServiceURLs.ARE_PRE) {
            findViewById(R.id.button_drawer).setBackgroundColor(PreVersion.HEADER_BG_COLOR);
            ((TextView) findViewById(R.id.sirde_title)).setText("SIRDE PRUEBAS ***");
            findViewById(R.id.left_drawer).setBackgroundColor(PreVersion.HEADER_BG_COLOR);
        }
        // Handed to PermissionUtils.requestPermission together with the "asked before" keys
        // declared further down.
        sharedPreferences = getApplicationContext().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A concession that is already chosen skips the list, unless the intent action is
		// "change_concession", which reopens the list to pick another one.
		if (PreferenceUtils.getBooleanPreference(ConcessionListActivity.this, "isConcessionSelected")) {
			if (!"change_concession"
					.equals(getIntent().getAction())) {
                // Returns before any adapter is built, so the list stays empty while the
                // permission flow runs.
                checkLocationPermission();
				return;
			}
		}
		ArrayList<Concessions> concessionList = ((FomentoApplication) getApplication())
				.getDatabase().getConcession();
		adapter = new ConcessionAdapter(this, concessionList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Concessions concession = adapter.getItem(position);
		concessionId = concession.getConcesionId();
		concessionTitle = concession.getConcessionTitle();
		FragmentManager fm = getFragmentManager();
		ConfirmDialog confirmDialog = new ConfirmDialog();
		Bundle args = new Bundle();
		// For example, concession "123" titled "Line A" gives the dialog text, a space, "123", a
		// newline and " Line A?".
		args.putString("message", getString(R.string.confirm_concession_dialog) + " " + concessionId + "\n "
						+ concessionTitle + "?");
		// The concession data is copied into the arguments so onPositiveClicked can read it back
		// from the bundle the dialog returns.
		args.putString("#1", ACTION_CHOOSE_CONCESION);
        args.putString("concessionId", concession.getConcesionId());
		args.putInt("companyId", concession.getCompanyId());
		args.putString("companyName", concession.getCompanyName());
		args.putString("concessionName", concession.getConcessionTitle());
		confirmDialog.setArguments(args);
		confirmDialog.show(fm, "ConfirmDialog");
	}

	@Override
	public void onPositiveClicked(String action, Bundle arguments) {
		// Any action other than close_session is treated as choosing a concession.
		if (ACTION_CLOSE_SESSION.equals(action)) {
            PreferenceUtils.setBooleanPreference(ConcessionListActivity.this, "isLogged", false);
            // Clearing isConcessionSelected makes a later onResume here show the list again
            // instead of skipping to the permission check.
            PreferenceUtils.setBooleanPreference(ConcessionListActivity.this, "isConcessionSelected", false);
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.setAction(ACTION_CLOSE_SESSION);
			startActivity(loginIntent);
			// Finishing removes this screen from the back stack, so pressing back on the login
			// screen does not return here.
			finish();
			// ------ CHOOSE CONCESSION ------
		} else {
			FragmentManager fm = getFragmentManager();
			ProgressDialogFragment progressDialog = new ProgressDialogFragment();
			// Each value starts at an empty or zero default and is overwritten only if its key is
			// present in the arguments.
			concessionId = "";
			int companyId = 0;
			String companyName = "";
			String concessionTitle = "";
			if (arguments.containsKey("concessionId")) {
				concessionId = arguments.getString("concessionId", "");
			}
			if (arguments.containsKey("companyId")) {
				companyId = arguments.getInt("companyId", 0);
			}
			if (arguments.containsKey("companyName")) {
				companyName = arguments.getString("companyName","");
			}
			if (arguments.containsKey("concessionName")) {
				concessionTitle = arguments.getString("concessionName", "");
			}
			PreferenceUtils.setIntPreference(ConcessionListActivity.this, "company_id", companyId);
			PreferenceUtils.setStringPreference(ConcessionListActivity.this, "company_name", companyName);
			PreferenceUtils.setStringPreference(ConcessionListActivity.this, "title", concessionTitle);
			Bundle bProgressDialog = new Bundle();
			// The progress dialog is shown under the tag "ProgressDialogFragment", which
			// closeProgressDialog later looks up to dismiss it.
			bProgressDialog.putInt("message", R.string.starting_routes);
			bProgressDialog.putInt("companyId", companyId);
			progressDialog.setArguments(bProgressDialog);
			progressDialog.show(fm,	"ProgressDialogFragment");
			// The progress dialog stays open until setConcession or an error path dismisses it.
			launchRequest();
		}
	}
	
	/**
	 * Preference 2 fetches routes and 1 fetches cities; both success callbacks then fetch extended
	 * routes before setConcession. Any other value stores the concession at once with no request.
	 * These requests use the concessionId field, which onPositiveClicked sets from the dialog
	 * arguments.
	 */
	private void launchRequest(){
		// Review the type of routes request to launch the corresponding request
		int tipoEntradaRutas = PreferenceUtils.getIntPreference(this,"tipo_entrada_rutas");
		if (tipoEntradaRutas == 2) {
			launchRoutesRequest();
		} else if (tipoEntradaRutas == 1) {
			launchCityRequest();
		} else {
			setConcession();
		}
	}

	private void launchRoutesRequest(){
		ConcessionRouteRequest concessionRouteRequest = new ConcessionRouteRequest(this, this, concessionId);
        // Queued on the shared CustomRequestQueue instance; onRouteSuccess or onRouteError
        // continues the chain.
        CustomRequestQueue.getInstance(this).addToRequestQueue(concessionRouteRequest);
	}

	private void launchCityRequest(){
		ConcessionCityRequest concessionCityRequest = new ConcessionCityRequest(this, this, concessionId);
        CustomRequestQueue.getInstance(this).addToRequestQueue(concessionCityRequest);
	}

	private void launchRouteExtendedRequest(){
		ConcessionRouteExtendedRequest concessionExtendedRouteRequest = new ConcessionRouteExtendedRequest(this, this, concessionId);
        CustomRequestQueue.getInstance(this).addToRequestQueue(concessionExtendedRouteRequest);
	}

	@Override
	public void onBackPressed() {
		// When the screen was opened to change concession, back just closes it instead of using
		// the inherited back handling.
		if ("change_concession".equals(getIntent().getAction())) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.text_show_about) {
			FragmentManager fm = getFragmentManager();
			AboutPopupDialog aboutDialog = new AboutPopupDialog();
			aboutDialog.show(fm, "AboutDialog");
			// The drawer is closed so it is not left open behind the about dialog.
			drawer.closeDrawer(findViewById(R.id.left_drawer));
		} else if (view.getId() == R.id.button_drawer) {
			// The drawer button toggles the left drawer between open and closed.
			if (drawer.isDrawerOpen(findViewById(R.id.left_drawer))) {
				drawer.closeDrawer(findViewById(R.id.left_drawer));
			} else
				drawer.openDrawer(findViewById(R.id.left_drawer));
		} else if (view.getId() == R.id.text_close_session) {
			FragmentManager fm = getFragmentManager();
			ConfirmDialog confirmDialog = new ConfirmDialog();
			Bundle args = new Bundle();
			args.putString("message", getString(R.string.confirm_close_session_dialog));
			// The session-closing dialog carries only a message and the action, so
			// onPositiveClicked reads no concession keys on this path.
			args.putString("#1", ACTION_CLOSE_SESSION);
			confirmDialog.setArguments(args);
			confirmDialog.show(fm, "ConfirmDialog");
			drawer.closeDrawer(findViewById(R.id.left_drawer));
		}
	}
	
	/**
	 * Dismisses the progress dialog, stores the selected concession and checks the permissions
	 * needed to go to the next activity
	 */
	private void setConcession(){
        // Dismissed before navigating; if no progress dialog is showing, the lookup finds nothing
        // and this does nothing.
        closeProgressDialog();
		PreferenceUtils.setStringPreference(ConcessionListActivity.this, "concession_id", concessionId);
        // Setting this flag makes the next onResume skip the list and go to the permission check.
        PreferenceUtils.setBooleanPreference(ConcessionListActivity.this, "isConcessionSelected", true);
        checkLocationPermission();
	}

	@Override
	public void onRouteSuccess(Object response) {
		// The route response is a JSONArray, and only after it is parsed are the extended routes
		// requested.
		JsonParserUtils.parseConcessionRoutes(ConcessionListActivity.this, (JSONArray) response);
		launchRouteExtendedRequest();
	}

	@Override
	public void onRouteError(VolleyError error) {
		handleError(error);
	}

	@Override
	public void onCitySuccess(Object response) {
		// The city response is a JSONObject, unlike the route responses, and it also leads on to
		// the extended routes.
		JsonParserUtils.parseConcessionCities(ConcessionListActivity.this, (JSONObject) response);
		launchRouteExtendedRequest();
	}

	@Override
	public void onCityError(VolleyError error) {
		handleError(error);
	}

	/**
	 * Shows the error code supplied by the city request directly, without the token-refresh path
	 * that handleError has.
	 */
	@Override
	public void onCityErrorCustom(int errorCode) {
		closeProgressDialog();
		FragmentManager fm = getFragmentManager();
		ConnectionErrorDialog errorDialog = new ConnectionErrorDialog();
		Bundle args = new Bundle();
		args.putInt("error_code", errorCode);
		errorDialog.setArguments(args);
		errorDialog.show(fm, "ConnectionErrorDialog");
	}

	@Override
	public void onRouteExtendedSuccess(Object response) {
        Log.d(TAG, "ok");
		// Parsing the extended routes is the last network step, after which the concession is
		// stored.
		JsonParserUtils.parseConcessionRouteExtended(ConcessionListActivity.this, (JSONArray) response);
		setConcession();
	}

	@Override
	public void onRouteExtendedError(VolleyError error) {
		handleError(error);
	}

	/**
	 * With no networkResponse the code falls back to ERROR_SERVICE_NOT_FOUND; otherwise the HTTP
	 * status is compared against the dialog's error constants.
	 */
	private void handleError(VolleyError error) {
		// We check the type of error
		int errorCode = ConnectionErrorDialog.ERROR_SERVICE_NOT_FOUND;
		if (error.networkResponse != null) {
			errorCode = error.networkResponse.statusCode;
		}
		// On an expired token the progress dialog stays open while credentials are refreshed, and
		// onAuthenticationSuccess then restarts the chain.
		if (errorCode == ConnectionErrorDialog.ERROR_TOKEN_EXPIRED) {
			try {
				// If construction throws, the stack trace is printed and neither a request nor an
				// error dialog follows.
				AuthenticationRequest loginRequest = new AuthenticationRequest(this, this);
                CustomRequestQueue.getInstance(this).addToRequestQueue(loginRequest);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			closeProgressDialog();
			FragmentManager fm = getFragmentManager();
			ConnectionErrorDialog errorDialog = new ConnectionErrorDialog();
			Bundle args = new Bundle();
			args.putInt("error_code", errorCode);
			errorDialog.setArguments(args);
			errorDialog.show(fm, "ConnectionErrorDialog");
		}
	}

	@Override
	public void onAuthenticationSuccess(Object response) {
		// launchRequest replays the whole chain from the first request, using the concessionId
		// still held in the field.
		JsonParserUtils.parseRefreshResponse(ConcessionListActivity.this, (JSONObject) response);
		launchRequest();
	}

	@Override
	public void onAuthenticationError(VolleyError error) {
		// The progress dialog is dismissed first, on both branches below.
		closeProgressDialog();
		// We check the type of error
		int errorCode = ConnectionErrorDialog.ERROR_SERVICE_NOT_FOUND;
		if (error.networkResponse != null) errorCode = error.networkResponse.statusCode;
		// An unauthorized status clears isLogged and opens the login screen with the close_session
		// action; this activity is not finished here.
		if (errorCode == ConnectionErrorDialog.ERROR_UNAUTHORIZED) {
            PreferenceUtils.setBooleanPreference(getApplicationContext(), "isLogged", false);
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.setAction("close_session");
			startActivity(loginIntent);
		} else {
			FragmentManager fm = getFragmentManager();
			ConnectionErrorDialog errorDialog = new ConnectionErrorDialog();
			Bundle args = new Bundle();
			args.putInt("error_code", errorCode);
			errorDialog.setArguments(args);
			errorDialog.show(fm, "ConnectionErrorDialog");
		}
	}

	private void closeProgressDialog(){
		FragmentManager fm = getFragmentManager();
		// The tag matches the one used when the dialog was shown in onPositiveClicked.
		ProgressDialogFragment prev = (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialogFragment");
		if (prev != null) {
			prev.dismiss();
		}
	}

    //------ *****   LOCATION PERMISSION REQUEST   ***** ------//
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1000;
    /**
     * The request codes tell the two permission results apart in onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1111;
    public static final String USER_ASKED_LOCATION_PERMISSION_BEFORE = "user_asked_location_permission_before";
    public static final String USER_ASKED_CAMERA_PERMISSION_BEFORE = "user_asked_camera_permission_before";

    /**
     * Both state fields use -1 for not yet handled, -2 for request sent, 0 for denied and 1 for
     * granted.
     */
    private int LocationPermission = -1;
    private int CameraPermission = -1;

    private SharedPreferences sharedPreferences;
    public static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";

    /**
     * Checks FINE_LOCATION Permission.
     * If it is not granted, the permission is requested only the first time this is called.
     *
     * @return true if Permission is granted,
     *         otherwise the result of the permission request (false if no request was made)
     */
    private boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationPermission = 1;
            goToNextActivityIfPermissionsSet();
            return true;
        } else {
            // Only the -1 state sends a request, so after a request or a denial, later calls such
            // as another onResume return false without asking again.
            if (LocationPermission == -1) {
                LocationPermission = -2;
                // The outcome of the request arrives later in onRequestPermissionsResult.
                return PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, USER_ASKED_LOCATION_PERMISSION_BEFORE, sharedPreferences);
            }
        }
        return false;
    }

    /**
     * Checks CAMERA Permission.
     * If it is not granted, the permission is requested.
     *
     * @return true if Permission is granted,
     *         otherwise the result of the permission request
     */
    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            CameraPermission = 1;
            goToNextActivityIfPermissionsSet();
            return true;
        } else {
            // This method keeps no request guard of its own; goToNextActivityIfPermissionsSet
            // moves CameraPermission off -1 before calling it.
            return PermissionUtils.requestPermission(this, CAMERA_PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA, USER_ASKED_CAMERA_PERMISSION_BEFORE, sharedPreferences);
        }
    }

    /**
     * Launches TripSettingsActivity once the location permission has been handled and the CAMERA
     * permission is granted; asks for the CAMERA permission the first time if needed
     */
    private void goToNextActivityIfPermissionsSet() {
        // Only the unhandled state stops here; the callers reach this method after
        // LocationPermission has been set to 1.
        if (LocationPermission == -1) {
            return;
        }
        // Trace: with CameraPermission at -1 it becomes -2 and checkCameraPermission runs; if the
        // camera is already granted, that sets 1 and calls this method again, which launches the
        // next screen, and the outer call then returns here.
        if (CameraPermission <= 0){
            if (CameraPermission == -1){
                CameraPermission = -2;
                checkCameraPermission();
            }
            return;
        }

        Intent i = new Intent(ConcessionListActivity.this, TripSettingsActivity.class);
        // PendingRegistersService is started just before leaving for TripSettingsActivity.
        startService(new Intent(this, PendingRegistersService.class));
        startActivity(i);
        // Finishing removes this screen, so back from trip settings does not return to the list.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationPermission = 1;
                Log.i(TAG, "Location Permission Granted");
                goToNextActivityIfPermissionsSet();
            }
            else {
                // With the state at 0, checkLocationPermission sends no new request and the flow
                // stops after the alert.
                LocationPermission = 0;
                PermissionUtils.AlertDialogForUnsetPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, true);
                Log.w(TAG, "Location Permission Denied");
            }

        }
        else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CameraPermission = 1;
                Log.i(TAG, "CAMERA Permission Granted");
                goToNextActivityIfPermissionsSet();
            }
            else {
                // A denied camera keeps CameraPermission at 0, so goToNextActivityIfPermissionsSet
                // returns without launching the next screen.
                CameraPermission = 0;
                PermissionUtils.AlertDialogForUnsetPermission(this, Manifest.permission.CAMERA, true);

                Log.w(TAG, "CAMERA Permission Denied");
            }
        }
        else {
            // Results for any other request code are only logged.
            Log.i(TAG, "Requested Permission incorrect: " + requestCode);
        }
    }
}
