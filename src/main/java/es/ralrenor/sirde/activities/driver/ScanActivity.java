/*
 * Hosts the QR scanning camera fragment for a driver on an open trip, with a side drawer of trip
 * actions. Camera permission is checked at creation. The fragment is rebuilt on each resume and on
 * a permission grant, and removed on pause. A scanned ticket is stamped with trip data read from
 * preferences. Drawer actions close the trip, go to TripEditActivity, export records through a
 * document picker and a share intent, or count taps for inspector access. The preferences trip_id,
 * isTicketScanned and isTripStarted are the state shared with TripEditActivity.
 */
package es.ralrenor.sirde.activities.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.FixedDrawerLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.constants.PreVersion;
import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.AboutPopupDialog;
import es.ralrenor.sirde.dialogs.ConfirmDialog;
import es.ralrenor.sirde.dialogs.ExitScanDialog;
import es.ralrenor.sirde.fragments.driver.CameraRecognizerFragment;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.services.PositionProviderService;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.ExcelGenerator;
import es.ralrenor.sirde.utils.PermissionUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;
import es.sellelin.zxing.client.android.FinishListener;

import java.io.File;
import java.util.Calendar;

/**
 * Actividad que contiene el fragmento para escanear un QR.
 */
public class ScanActivity extends InspectorAccessActivity implements ConfirmDialog.ConfirmDialogListener,
        ExitScanDialog.ConfirmExitScanListener, CameraRecognizerFragment.ScannerListener, View.OnClickListener{

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * request.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 74565;
    /**
     * Request code that onActivityResult matches to recognise the document picker started by
     * createExcelFile.
     */
    private static final int RC_CREATE_FILE =  1;
    private CameraRecognizerFragment fragment;
    private FixedDrawerLayout drawer;
    private Ticket latestTicket = null;

    /**
     * Starts at -1 and is set to 1 only when the permission is seen as granted, on API 23 or
     * later, here or in onRequestPermissionsResult. LoadCameraFragment tells the fragment whether
     * the value is no longer -1.
     */
    private int CAMERA_PERMISION_SETTLED = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        drawer = findViewById(R.id.drawer_layout);

        findViewById(R.id.button_drawer).setOnClickListener(this);
        findViewById(R.id.button_change_provider_data).setOnClickListener(this);
        findViewById(R.id.button_change_route_data).setOnClickListener(this);
        findViewById(R.id.button_close_route).setOnClickListener(this);
        findViewById(R.id.button_inspection).setOnClickListener(this);
        findViewById(R.id.button_export_records).setOnClickListener(this);

        if(ServiceURLs.ARE_PRE) {
            findViewById(R.id.button_drawer).setBackgroundColor(PreVersion.HEADER_BG_COLOR);
            ((TextView)findViewById(R.id.sirde_title)).setText("SIRDE PRUEBAS ***");
            findViewById(R.id.left_drawer).setBackgroundColor(PreVersion.HEADER_BG_COLOR);
        }

        // Comprobamos permiso de la cámara desde esta pantalla.
        CheckForCameraPermission();

        // The switch-camera button is wired only when there is more than one camera; otherwise it
        // is hidden.
        if (Camera.getNumberOfCameras() > 1) {
            findViewById(R.id.button_change_camera).setOnClickListener(this);
        }
        else {
            findViewById(R.id.button_change_camera).setVisibility(View.GONE);
        }
        findViewById(R.id.text_show_about).setOnClickListener(this);
    }

    /**
     * On API 23 or later, the runtime permission calls go through reflection. The request is
     * asynchronous, and its answer comes back in onRequestPermissionsResult with
     * MY_CAMERA_REQUEST_CODE.
     */
    private void CheckForCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Los métodos de permisos se invocan por reflexión
            boolean granted;
            // The reflected result is turned into text and parsed back to an int before the
            // comparison. Any failure along the way counts as not granted.
            try {
                granted = Integer.parseInt(Activity.class.getMethod("checkSelfPermission", String.class)
                        .invoke(this, Manifest.permission.CAMERA).toString()) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                granted = false;
            }

            if (granted) {
                CAMERA_PERMISION_SETTLED = 1;
            } else {
                try {
                    Activity.class.getMethod("requestPermissions", String[].class, int.class)
                            .invoke(this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                } catch (Exception e) {
                    // If the request itself cannot be made, the dialog shown here finishes the
                    // activity on accept or on cancel.
                    displayPermissionErrorMessageAndExit();
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE: {
                // Only CAMERA was requested, so the first result is the one that matters. On grant
                // the fragment is loaded again so it gets the permission flag. On refusal, or an
                // interrupted request with empty results, a dialog about the missing permission is
                // shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CAMERA_PERMISION_SETTLED = 1;
                    LoadCameraFragment();
                } else {
                    PermissionUtils.AlertDialogForUnsetPermission(this, Manifest.permission.CAMERA, true);
                }
            }
        }
    }


    /**
     * Muestra un mensaje de error y cierra la actividad.
     */
    private void displayPermissionErrorMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
        builder.setMessage(R.string.error_camera_permission);
        builder.setPositiveButton(R.string.accept, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Once a ticket has been scanned in the current trip, the buttons that go back to edit
        // provider or route data stay hidden. onTicketScanned sets this flag and closing the trip
        // clears it.
        if(PreferenceUtils.getBooleanPreference(this, "isTicketScanned")) {
            findViewById(R.id.button_change_provider_data).setVisibility(View.GONE);
            findViewById(R.id.button_change_route_data).setVisibility(View.GONE);
        }

        LoadCameraFragment();
    }

    /**
     * A fresh fragment is created on every call and kept in fragment, in place of the one that
     * field held before. onPause removes whatever that field holds, so the camera only lives while
     * the activity is in front.
     */
    protected void LoadCameraFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fragment != null) ft.remove(fragment);
        fragment = new CameraRecognizerFragment();
        // The fragment receives the permission state known at this moment. A later grant calls
        // this method again, so a new fragment gets the updated flag.
        fragment.SetIsCameraPermissionSet(CAMERA_PERMISION_SETTLED!=-1);
        ft.add(R.id.info_fragment_container, fragment);

        ft.commit();
    }

    /**
     * Persists the scanned flag and hides the edit buttons right away, without waiting for the
     * next resume. It then fills the ticket with the scan time, the company_id and trip_id
     * preferences, pending=1 and the latest known position. It always returns true.
     */
    @Override
    public boolean onTicketScanned(Ticket ticket) {
        PreferenceUtils.setBooleanPreference(this, "isTicketScanned", true);
        findViewById(R.id.button_change_provider_data).setVisibility(View.GONE);
        findViewById(R.id.button_change_route_data).setVisibility(View.GONE);
        latestTicket = ticket;
        latestTicket.setScanningDate(DateUtils.getFormattedCurrentTime());
        latestTicket.setCompanyId(PreferenceUtils.getIntPreference(this, "company_id"));
        latestTicket.setTripId(PreferenceUtils.getLongPreference(this, "trip_id"));
        latestTicket.setPending(1);
        latestTicket.setPosition(PositionProviderService.getLatestPosition());
        return true;
    }

    /**
     * Runs when the close-trip confirmation is accepted. A trip_id of -1 means no open trip, so
     * the database update and the incidence are skipped. The preferences are still reset and the
     * position service is still stopped.
     */
    @Override
    public void onPositiveClicked(String tag, Bundle bundle) {
        long tripId = PreferenceUtils.getLongPreference(ScanActivity.this, "trip_id");
        if(tripId!=-1) {
            MySQLiteHelper db = ((FomentoApplication)getApplication()).getDatabase();
            Trip trip = db.getTrip(tripId);
            trip.setIsOver(1);
            trip.setArrivalDate(DateUtils.getFormattedTime(Calendar.getInstance()));
            trip.setPending(1);
            db.updateTrip(trip);

            // Incidence type 3 records the closing of the trip. It takes the latest position
            // before the position service is stopped below.
            Incidence incidence = new Incidence();
            incidence.setType(this, 3);
            incidence.setTripId(trip.getTripId());
            incidence.setPending(1);
            incidence.setDate(DateUtils.getFormattedCurrentTime());
            incidence.setCoordinate(PositionProviderService.getLatestPosition());
            db.addIncidence(incidence);
        }

        // Clearing these preferences and setting trip_id back to -1 marks that no trip is open,
        // for the next screens that read them.
        PreferenceUtils.setBooleanPreference(ScanActivity.this, "isTicketScanned", false);
        PreferenceUtils.setBooleanPreference(ScanActivity.this, "isTripStarted", false);
        PreferenceUtils.setLongPreference(ScanActivity.this, "trip_id", -1);

        stopService(new Intent(ScanActivity.this, PositionProviderService.class));

        // finish removes the scan screen, so back navigation from trip settings does not return to
        // a closed trip.
        Intent i = new Intent(ScanActivity.this, TripSettingsActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Removing the fragment on pause means the camera fragment lives only while the activity is in
     * the foreground. onResume builds a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (fragment != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.remove(fragment);
            ft.commit();
        }
    }


    @Override
    public void onClick(View view) {
        // Any exception thrown by a click action is caught here and reported only by a toast, so a
        // failing button does not crash the screen.
        try {
            int viewId = view.getId();
            FragmentManager fm = getFragmentManager();
            switch (viewId) {
                case R.id.button_close_route:
                    ConfirmDialog newFragment = new ConfirmDialog();
                    Bundle args = new Bundle();
                    args.putString("message", getString(R.string.confirm_close_trip_dialog));
                    newFragment.setArguments(args);
                    newFragment.show(fm, "ConfirmDialog");
                    drawer.closeDrawer(findViewById(R.id.left_drawer));
                    break;
                case R.id.button_change_camera:
                    if(fragment!=null) {
                        int currentCameraId = fragment.getCameraId();
                        Intent intent = new Intent(this, ScanActivity.class);
                        // XOR with 1 switches between camera ids 0 and 1; for example, a current
                        // id of 0 gives 1. The id is passed as an extra to a fresh ScanActivity,
                        // and this one finishes.
                        intent.putExtra("SCAN_CAMERA_ID", currentCameraId ^ 1);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case R.id.button_drawer:
                    if(drawer.isDrawerOpen(findViewById(R.id.left_drawer)))
                        drawer.closeDrawer(findViewById(R.id.left_drawer));
                    else
                        drawer.openDrawer(findViewById(R.id.left_drawer));
                    break;
                case R.id.button_change_provider_data:
                    showExitScanConfirmDialog(fm, TripEditActivity.INTENT_EXTRA_PROVIDER);
                    break;
                case R.id.button_change_route_data:
                    showExitScanConfirmDialog(fm, TripEditActivity.INTENT_EXTRA_TRIP);
                    break;
                case R.id.text_show_about:
                    AboutPopupDialog popDialog = new AboutPopupDialog();
                    popDialog.show(fm, "AboutDialog");
                    drawer.closeDrawer(findViewById(R.id.left_drawer));
                    break;
                // Each tap on the inspection button is counted by checkTouches. Five quick taps
                // open the inspector login.
                case R.id.button_inspection:
                    checkTouches();
                    break;
                case R.id.button_export_records:
                    shareTripRecords();
                    break;
            }
        }
        catch (Exception e) {
            Toast.makeText(this, "Error al pulsar", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a suggested file name from the current time in milliseconds, such as
     * viajes-<millis>.xlsx, and a starting location for the picker. The workbook is written only
     * after the user picks a destination.
     */
    private void shareTripRecords() {
        String fileName = "viajes-"+System.currentTimeMillis()+".xlsx";
        Uri uri = Uri.fromFile(new File("viajes-"+System.currentTimeMillis()+".xlsx"));
        createExcelFile(fileName, uri);
    }

    /**
     * The document picker lets the user choose where the xlsx file is created. The chosen URI
     * comes back in onActivityResult under RC_CREATE_FILE.
     */
    private void createExcelFile(String fileName, Uri startPath) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // The initial location is passed under the literal extra key string.
        intent.putExtra("android.provider.extra.INITIAL_URI", startPath);
        startActivityForResult(intent, RC_CREATE_FILE);
    }

    private void createExcelWithRecords(Uri path) {
        // The workbook is written to the picked URI first and then offered through a share intent.
        // Sharing is attempted only when writing succeeded, and each step reports its own error by
        // toast.
        ExcelGenerator fileGenerator = new ExcelGenerator(this, path);
        try {
            Toast.makeText(this, "Generando el archivo en "+path.getPath(), Toast.LENGTH_SHORT).show();
            fileGenerator.write();
            Toast.makeText(this, "OK. Fichero guardado en "+path.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "ERROR al generar el fichero", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }

        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, path);
            share.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            startActivity(share);
        }
        catch (Exception e) {
            Toast.makeText(this, "Error al intentar compartir el fichero", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A cancelled picker, a different request code or a missing result intent does nothing. Only a
     * confirmed picker result leads to writing the file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == RC_CREATE_FILE && resultCode == RESULT_OK && resultData != null) {
            Uri uri = resultData.getData();
            createExcelWithRecords(uri);
        }
    }

    /**
     * Creamos el diálogo para que el usuario confirme que quiere volver a la pantalla de introducir datos (proveedor o ticket)
     * desde la pantalla de escaneo
     * @param fragmentManager El fragmentManager que necesitamos para abrir un diálogo
     * @param message El mensaje que debe mostrar el diálogo al usuario. Por ahora es un "Volver al introducir datos del proveedor" o
     *                "Volver al introducir datos del viaje"
     */
    private void showExitScanConfirmDialog(FragmentManager fragmentManager, int message) {

        // Antes de abrir el diálogo, cerramos el menú
        if(drawer.isDrawerOpen(findViewById(R.id.left_drawer)))
            drawer.closeDrawer(findViewById(R.id.left_drawer));

        ExitScanDialog exitScanFragment = new ExitScanDialog();
        Bundle args = new Bundle();
        // The value is one of TripEditActivity's screen constants: INTENT_EXTRA_PROVIDER or
        // INTENT_EXTRA_TRIP.
        args.putInt("message", message); // 0 Proveedor, 1 Viaje
        exitScanFragment.setArguments(args);
        exitScanFragment.show(fragmentManager, "ExitScanDialog");
    }

    /**
     * The chosen screen value is forwarded as INTENT_EXTRA_SCREEN, and TripEditActivity chooses
     * its fragment from it. The scan screen finishes, so it is not left on the back stack.
     */
    @Override
    public void onExitScan(int screen) {
        Intent i = new Intent(this, TripEditActivity.class);
        i.putExtra(TripEditActivity.INTENT_EXTRA_SCREEN, screen);
        startActivity(i);
        finish();
    }

}
