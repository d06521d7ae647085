/*
 * Runs the driver's pre-trip screen. On first creation it puts the provider form in the container,
 * and when that form reports a saved provider it swaps in a trip form chosen by the route-entry
 * preference. When the trip form reports a saved trip, the trip gets the provider's data, is
 * stored with a starting incidence, the isTripStarted flag is set, and the scanner replaces this
 * screen; onResume goes straight to the scanner when that flag is already set. Both paths need GPS
 * on, because checkGPSEnabled gates them and also starts the position service. A side drawer
 * offers about, concession and company changes, logout, upload of pending data, and export of
 * records to a spreadsheet saved through the system file picker.
 */
package es.ralrenor.sirde.activities.driver;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v4.widget.FixedDrawerLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.responsible.ConcessionListActivity;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.constants.PreVersion;
import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.AboutPopupDialog;
import es.ralrenor.sirde.dialogs.ConfirmDialog;
import es.ralrenor.sirde.fragments.driver.OriginDestinyFragment;
import es.ralrenor.sirde.fragments.driver.ProviderSettingsFragment;
import es.ralrenor.sirde.fragments.driver.RouteFragment;
import es.ralrenor.sirde.fragments.driver.TripSettingsFragment;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.services.PendingRegistersService;
import es.ralrenor.sirde.services.PendingSynchronizedManualService;
import es.ralrenor.sirde.services.PositionProviderService;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.ExcelGenerator;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.io.File;
import java.lang.reflect.Method;

/**
 * <h1>TripSettingsActivity</h1>
 * Lets the driver set up the provider and the trip (When no trip / isTripStarted = false)
 * When trip is started (isTripStarted = true) it launches the scanner
 */

public class TripSettingsActivity extends InspectorAccessActivity implements
	ProviderSettingsFragment.ProviderSettingsListener,
	TripSettingsFragment.TripSettingsListener,
	ConfirmDialog.ConfirmDialogListener,
	View.OnClickListener
{

	/**
	 * Name of the preferences file opened in private mode in onCreate and kept in
	 * sharedPreferences.
	 */
	public static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";

	public static final String USER_ASKED_STORAGE_PERMISSION_BEFORE = "user_asked_before";

	/**
	 * These action strings go on the intents to ConcessionListActivity and LoginActivity, and
	 * under the "#1" argument of ConfirmDialog, so onPositiveClicked can tell which confirmation
	 * came back.
	 */
	public static final String ACTION_CHANGE_CONCESSION = "change_concession";
	public static final String ACTION_CHANGE_COMPANY = "change_company";
	public static final String ACTION_CLOSE_SESSION = "close_session";

	/**
	 * Same pattern for the upload confirmation; onPositiveClicked compares against this string.
	 */
	public static final String ACTION_UPLOAD_CLOUD_ALL = "sincronizar_todo";

	private FixedDrawerLayout drawer;
	/**
	 * Request code sent with the fine location permission request in
	 * CheckForFineLocationPermission.
	 */
	public static final int MY_LOCATION_PERMISSION_REQUEST_CODE = 74576;
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

	public static final int MY_CAMERA_PERMISSION_REQUEST_CODE = 74565;

	private boolean storagePermissionGranted;
	private SharedPreferences sharedPreferences;

	/**
	 * Request code for the create-document picker; onActivityResult only acts on results carrying
	 * it.
	 */
	private static final int RC_CREATE_FILE = 1;

	//*********************************************************************************
	//** ACTIVITY
	//*********************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_settings);

		// Read through the application context, so the handle does not keep this activity alive.
		sharedPreferences = getApplicationContext().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

		// Only on first creation: after a configuration change the fragment manager restores the
		// existing fragments, and adding here again would put a second provider form in the
		// container.
		if (savedInstanceState == null)
		{
			// The provider settings fragment is added on first creation
			ProviderSettingsFragment providerSetting = new ProviderSettingsFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.info_fragment_container, providerSetting);
			ft.commit();
		}

		TextView concessionName = (TextView) findViewById(R.id.text_concession_name);
		// The header shows the stored concession id preference, not a looked-up name.
		concessionName.setText(PreferenceUtils.getStringPreference(this, "concession_id"));

		TextView companyName = (TextView) findViewById(R.id.text_company_name);
		companyName.setText(PreferenceUtils.getStringPreference(this, "company_name"));

		findViewById(R.id.text_concession_change).setOnClickListener(this);
		findViewById(R.id.text_company_change).setOnClickListener(this);

		findViewById(R.id.text_close_session).setOnClickListener(this);
		findViewById(R.id.text_download_records).setOnClickListener(this);
		findViewById(R.id.text_upload_cloud).setOnClickListener(this);

		// Kept in a field because the toggle button, onBackPressed and every drawer option in
		// onClick open or close the same left drawer.
		drawer = (FixedDrawerLayout) findViewById(R.id.drawer_layout);
		findViewById(R.id.button_drawer).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (drawer.isDrawerOpen(findViewById(R.id.left_drawer)))
				{
					drawer.closeDrawer(findViewById(R.id.left_drawer));
				}
				else
				{
					drawer.openDrawer(findViewById(R.id.left_drawer));
				}
			}
		});
		findViewById(R.id.button_inspection).setOnClickListener(this);
		findViewById(R.id.text_show_about).setOnClickListener(this);

		// In pre-production builds the header and drawer get a distinct colour and a test title,
		// so such a build is easy to tell apart.
		if (ServiceURLs.ARE_PRE)
		{
			findViewById(R.id.button_drawer).setBackgroundColor(PreVersion.HEADER_BG_COLOR);
			((TextView) findViewById(R.id.sirde_title)).setText("SIRDE PRUEBAS ***");
			findViewById(R.id.left_drawer).setBackgroundColor(PreVersion.HEADER_BG_COLOR);
		}

		// Runs on every creation, after all views are wired; the request is asynchronous and
		// onCreate does not wait for the answer.
		CheckForFineLocationPermission();
	}

	/**
	 * Only acts on API 23 and up. Both permission calls are looked up on Activity by reflection,
	 * and any reflection failure is swallowed. If the check itself fails, check_pass stays false
	 * and the request is still attempted.
	 */
	@TargetApi(23)
	private void CheckForFineLocationPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean check_pass = false;
			try
			{
				Method checkSelfPermission = Activity.class.getMethod("checkSelfPermission", String.class);
				// invoke returns a boxed int; it is turned into text and parsed back, then
				// compared with PERMISSION_GRANTED, so a granted permission returns early without
				// asking.
				check_pass = Integer.parseInt(checkSelfPermission.invoke(this, Manifest.permission.ACCESS_FINE_LOCATION).toString()) == PackageManager.PERMISSION_GRANTED;
			}
			catch (Exception ignored) { }

			if (check_pass)
				return;

			try
			{
				Method requestPermissions = Activity.class.getMethod("requestPermissions", String[].class, int.class);
				String[] perm = new String[1];
				perm[0] = Manifest.permission.ACCESS_FINE_LOCATION;
				requestPermissions.invoke(this, perm, MY_LOCATION_PERMISSION_REQUEST_CODE);
			}
			catch (Exception ignored) { }
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// With a trip already running, the scanner opens only if GPS is on. Otherwise the GPS
		// check still runs, so the position service starts or the user is prompted, and the
		// settings screen stays.
		if (PreferenceUtils.getBooleanPreference(this, "isTripStarted"))
		{
			if (checkGPSEnabled())
			{
				startScanner();
			}
		}
		else
		{
			checkGPSEnabled();
		}
	}

	//*********************************************************************************
	//** LISTENERS
	//*********************************************************************************

	@Override
	public void onProviderSaved(ServiceProvider provider)
	{
		// A tipo_entrada_rutas value of 2 picks the route form; any other value picks the
		// origin/destination form. Both implement TripSettingsFragment, so onTripSaved handles
		// either.
		TripSettingsFragment tripSettingsFragment = PreferenceUtils.getIntPreference(this, "tipo_entrada_rutas") == 2 ? new RouteFragment() : new OriginDestinyFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The tag lets onBackPressed find this form; replace takes the provider form out of the
		// container.
		ft.replace(R.id.info_fragment_container, tripSettingsFragment, "TRIP_SETTING_FRAGMENT");
		// Adding to the back stack is what lets popBackStack in onBackPressed bring the provider
		// form back.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onTripSaved(Trip trip)
	{
		// Trip is saved in database and then the scanner is started
		if (checkGPSEnabled())
		{
			// Reached only with GPS on; otherwise only the GPS dialog appears, and the trip is
			// neither stored nor flagged as started.
			MySQLiteHelper db = ((FomentoApplication) getApplication()).getDatabase();

			// FIRST: Mark the trip as started
			PreferenceUtils.setBooleanPreference(this, "isTripStarted", true);

			ServiceProvider serviceProvider;
			// A provider_id of -1 is taken as no provider, and then the trip is stored without
			// plate, subscription or collaboration data.
			long providerId = PreferenceUtils.getLongPreference(this, "provider_id");
			if (providerId != -1)
			{
				serviceProvider = db.getServiceProvider(providerId);
				db.close();
				trip.setProviderPlateNumber(serviceProvider.getPlateNumber());
				trip.setProviderSubscribed(serviceProvider.getSubscribed());
				trip.setProviderCollaboration(serviceProvider.getCollaboration());
			}

			// THIRD: Save trip information, we save it but its already not ended yet
			saveTripData(trip, db);

			// FOURTH: Save start trip register
			saveIncidence(trip, 2, db);

			// FIFTH: Start scanner
			startScanner();
		}
	}

	//*********************************************************************************
	//** PROVIDER & TRIP SETTINGS
	//*********************************************************************************

	/**
	 * Save trip information locally and remember its id
	 * @param trip { @link Trip } represent the trip information
	 * @param db { @link MySQLiteHelper } trip saved in this helper
	 */
	private void saveTripData(Trip trip, MySQLiteHelper db)
	{
		// The trip is marked pending (1) before the insert. The row id from addTrip is put on the
		// trip and in the trip_id preference, so later registers can link to it.
		trip.setPending(1);
		long tripId = db.addTrip(trip);
		trip.setTripId(tripId);
		PreferenceUtils.setLongPreference(this, "trip_id", tripId);
	}

	/**
	 * Save incidence locally
	 * @param trip { @link Trip } represent the trip information, from this trip we extract the trip Id and save in the incidence
	 * @param code { @link Incidence } represent the incidence code
	 */
	private void saveIncidence(Trip trip, int code, MySQLiteHelper db)
	{
		Incidence incidencia = new Incidence();
		incidencia.setType(TripSettingsActivity.this, code);
		// Depends on saveTripData having run first, since the trip id is only set on the trip
		// after its insert.
		incidencia.setTripId(trip.getTripId());
		incidencia.setPending(1);
		incidencia.setDate(DateUtils.getFormattedCurrentTime());
		// The coordinate is the latest position held statically by PositionProviderService, which
		// checkGPSEnabled started just before.
		incidencia.setCoordinate(PositionProviderService.getLatestPosition());
		db.addIncidence(incidencia);
	}

	/**
	 * We take control on all back pressed cases that { @link TripSettingsActivity } has
	 * 1) When a fragment inside containerView is shown, we pop from the stack and activity onBackPressed is not called
	 * 2) If drawer is open we close its and not call activity onBackPressed
	 * 3) No fragment is in the stack so we only have the default fragment inside and the drawer is closed, so we handle App exit
	 */
	@Override
	public void onBackPressed()
	{
		// The drawer is checked first, so with both the drawer open and the trip form shown, Back
		// only closes the drawer.
		if (drawer.isDrawerOpen(findViewById(R.id.left_drawer)))
		{
			drawer.closeDrawer(findViewById(R.id.left_drawer));
		}
		else
		{
			Fragment fragment = getFragmentManager().findFragmentByTag("TRIP_SETTING_FRAGMENT");
			// The trip form is popped only while it exists and is visible. Otherwise the default
			// back handling runs, which finishes this activity.
			if (fragment != null && fragment.isVisible())
			{
				getFragmentManager().popBackStack();
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	/**
	 * Each time one of the options in drawer is pressed
	 * 1) Change concession
	 * 2) Change company
	 * 3) Close session
	 * @param v { @link View } clicked
	 */
	@Override
	public void onClick(View v)
	{
		// The confirm cases pass a message and an action under "#1" to ConfirmDialog, and the
		// choice comes back through onPositiveClicked. Most options close the drawer afterwards,
		// but download and inspection leave it as it is.
		switch (v.getId())
		{

			case R.id.text_show_about:
				FragmentManager fm3 = getFragmentManager();
				AboutPopupDialog aboutPopupDialog = new AboutPopupDialog();
				aboutPopupDialog.show(fm3, "AboutDialog");

				drawer.closeDrawer(findViewById(R.id.left_drawer));
				break;

			case R.id.text_concession_change:
				Intent intent_concession = new Intent(this, ConcessionListActivity.class);
				intent_concession.setAction(TripSettingsActivity.ACTION_CHANGE_CONCESSION);
				startActivity(intent_concession);

				drawer.closeDrawer(findViewById(R.id.left_drawer));
				break;

			case R.id.text_company_change:
				FragmentManager fm2 = getFragmentManager();
				ConfirmDialog confirmDialogc = new ConfirmDialog();
				Bundle argsc = new Bundle();
				argsc.putString("message", getString(R.string.confirm_change_company_dialog));
				argsc.putString("#1", ACTION_CHANGE_COMPANY);
				confirmDialogc.setArguments(argsc);
				confirmDialogc.show(fm2, "ConfirmDialog");

				drawer.closeDrawer(findViewById(R.id.left_drawer));
				break;

			case R.id.text_download_records:

				shareTripRecords();

				break;

			case R.id.button_inspection:
				checkTouches();
				break;

			case R.id.text_close_session:
				FragmentManager fm = getFragmentManager();
				ConfirmDialog confirmDialog = new ConfirmDialog();
				Bundle args = new Bundle();
				args.putString("message", getString(R.string.confirm_close_session_dialog));
				args.putString("#1", ACTION_CLOSE_SESSION);
				confirmDialog.setArguments(args);
				confirmDialog.show(fm, "ConfirmDialog");

				drawer.closeDrawer(findViewById(R.id.left_drawer));
				break;

			case R.id.text_upload_cloud:

				FragmentManager fm4 = getFragmentManager();
				ConfirmDialog confirmDialog2 = new ConfirmDialog();
				Bundle args2 = new Bundle();
				args2.putString("message", getString(R.string.confirm_upload_cloud));
				args2.putString("#1", ACTION_UPLOAD_CLOUD_ALL);

				confirmDialog2.setArguments(args2);
				confirmDialog2.show(fm4, "ConfirmDialog");

				drawer.closeDrawer(findViewById(R.id.left_drawer));
				break;
		}
	}

	private void shareTripRecords()
	{
		// The file is suggested as viajes-<current millis>.xlsx, so each export proposes a new
		// name.
		String fileName = "viajes-" + System.currentTimeMillis() + ".xlsx";

		// This relative File is used only to build a file Uri for the picker's initial location
		// hint; nothing is written to it.
		File excelFile = new File("viajes-" + System.currentTimeMillis() + ".xlsx");
		Uri docUri = Uri.fromFile(excelFile);
		createExcelFile(fileName, docUri);
	}

	private void createExcelFile(String fileName, Uri pickerInitialUri)
	{
		// The system picker lets the user choose where the document is created. The chosen Uri
		// comes back in onActivityResult under RC_CREATE_FILE, and EXTRA_INITIAL_URI is only a
		// hint to the picker.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

		startActivityForResult(intent, RC_CREATE_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		super.onActivityResult(requestCode, resultCode, resultData);

		// If the user cancels the picker, the result is not RESULT_OK or carries no data, and
		// nothing is written.
		if (requestCode == RC_CREATE_FILE && resultCode == RESULT_OK && resultData != null)
		{
			Uri locationUri = resultData.getData();
			createExcelWithRecords(locationUri);
		}
	}

	private void createExcelWithRecords(Uri excelUri)
	{
		// The generator writes into the document the user just created, through its Uri.
		ExcelGenerator excelGenerator = new ExcelGenerator(this, excelUri);

		try
		{
			// The toasts show the path component of the picked Uri.
			Toast.makeText(this, "Generando el archivo en " + excelUri.getPath(), Toast.LENGTH_SHORT).show();
			excelGenerator.write();
			Toast.makeText(this, "OK. Fichero guardado en " + excelUri.getPath(), Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			Toast.makeText(this, "ERROR al generar el fichero", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			// Returns early so a file that failed to generate is never offered for sharing.
			return;
		}

		// Compartir

		try
		{
			// The share intent sends the same document Uri as a stream with the spreadsheet MIME
			// type. It is wrapped in try so that a failure to start it, for example when no app
			// handles the intent, only shows a toast.
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, excelUri);
			shareIntent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Error al intentar compartir el fichero", Toast.LENGTH_LONG).show();
		}

	}

	private void startScanner()
	{
		// The pending-registers service starts before the scanner opens.
		startService(new Intent(this, PendingRegistersService.class));

		startActivity(new Intent(this, ScanActivity.class));
		// Finishing means Back from the scanner does not return to this settings screen.
		finish();
	}

	@Override
	public void onPositiveClicked(String action, Bundle args)
	{
		// Dispatches on the action string the dialog carried back; args are not read, and an
		// unknown action does nothing.
		if (ACTION_CHANGE_COMPANY.equals(action))
		{
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setAction(ACTION_CHANGE_COMPANY);
			startActivity(intent);
			finish();
		}
		else if (ACTION_CLOSE_SESSION.equals(action))
		{
			// Both flags are cleared before LoginActivity opens, so the login screen sees the
			// session as closed.
			PreferenceUtils.setBooleanPreference(this, "isLogged", false);
			PreferenceUtils.setBooleanPreference(this, "isConcessionSelected", false);

			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.setAction(ACTION_CLOSE_SESSION);
			startActivity(loginIntent);
			finish();
		}
		else if (ACTION_UPLOAD_CLOUD_ALL.equals(action))
		{
			// The upload also clears the login and concession flags, but stays on this screen and
			// starts the manual sync service.
			PreferenceUtils.setBooleanPreference(this, "isLogged", false);
			PreferenceUtils.setBooleanPreference(this, "isConcessionSelected", false);

			Toast.makeText(this, "Enviando datos pendientes...", Toast.LENGTH_LONG).show();

			startService(new Intent(this, PendingSynchronizedManualService.class));
		}
	}

	//*********************************************************************************
	//** SERVICES
	//*********************************************************************************

	private boolean checkGPSEnabled()
	{
		// Returns true only when the GPS provider is enabled, and then starts
		// PositionProviderService on every call. Otherwise it shows the dialog and returns false,
		// so callers skip their work.
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed with Back. Settings opens the location settings, and
			// coming back runs onResume, which checks again. Cancel finishes this activity.
			builder.setMessage(R.string.warning_gps)
				.setCancelable(false)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int id)
				{
					dialog.cancel();
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			});

			final AlertDialog alert = builder.create();
			alert.show();

			return false;
		}
		else
		{
			startService(new Intent(this, PositionProviderService.class));
			return true;
		}
	}

}
