/*
 * Shows either the provider data form or the trip data form, depending on the screen extra, inside
 * a layout with a side drawer. Saving either form updates the trip, logs an incidence and returns
 * to ScanActivity. The drawer can switch forms by restarting this activity with a different extra,
 * close the trip, or count taps for inspector access. Trip state is shared with ScanActivity
 * through the trip_id, isTicketScanned and isTripStarted preferences and through the database held
 * by the application object.
 */
package es.ralrenor.sirde.activities.driver;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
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
import es.ralrenor.sirde.fragments.driver.OriginDestinyFragment;
import es.ralrenor.sirde.fragments.driver.ProviderSettingsFragment;
import es.ralrenor.sirde.fragments.driver.RouteFragment;
import es.ralrenor.sirde.fragments.driver.TripSettingsFragment;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.services.PositionProviderService;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.Calendar;

/**
 * Actividad que contiene los fragmentos para editar los datos del proveedor o del viaje.
 */
public class TripEditActivity extends InspectorAccessActivity
        implements ProviderSettingsFragment.ProviderSettingsListener, TripSettingsFragment.TripSettingsListener,
        ConfirmDialog.ConfirmDialogListener, View.OnClickListener {

    /**
     * Intent extra key that selects the screen. ScanActivity passes one of the two values below,
     * and a missing extra means the provider screen.
     */
    public static final String INTENT_EXTRA_SCREEN = "screen";
    public static final int INTENT_EXTRA_PROVIDER = 0;
    public static final int INTENT_EXTRA_TRIP = 1;

    private FixedDrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip_edit);

        drawer = findViewById(R.id.drawer_layout);

        findViewById(R.id.button_drawer).setOnClickListener(this);

        ((TextView) findViewById(R.id.text_concession_name)).setText(PreferenceUtils.getStringPreference(this, "concession_id"));
        ((TextView) findViewById(R.id.text_company_name)).setText(PreferenceUtils.getStringPreference(this, "company_name"));

        findViewById(R.id.button_close_route).setOnClickListener(this);
        findViewById(R.id.button_inspection).setOnClickListener(this);

        findViewById(R.id.button_upload_cloud).setOnClickListener(this);

        if(ServiceURLs.ARE_PRE) {
            findViewById(R.id.button_drawer).setBackgroundColor(PreVersion.HEADER_BG_COLOR);
            ((TextView)findViewById(R.id.sirde_title)).setText("SIRDE PRUEBAS ***");
            findViewById(R.id.left_drawer).setBackgroundColor(PreVersion.HEADER_BG_COLOR);
        }

        // Comprobamos si queremos mostrar el menú del proveedor o del viaje
        final int screen = getIntent().getIntExtra(INTENT_EXTRA_SCREEN, INTENT_EXTRA_PROVIDER);
        Fragment newFragment;
        // On the trip screen, the route-entry preference chooses the fragment: a value of 2 gives
        // RouteFragment, and any other value gives OriginDestinyFragment. The button for the
        // screen already shown is hidden, and the other one is wired.
        if (screen == INTENT_EXTRA_TRIP) {
            if(PreferenceUtils.getIntPreference(this, "tipo_entrada_rutas")==2) {
                newFragment = new RouteFragment();
            }
            else {
                newFragment = new OriginDestinyFragment();
            }
            findViewById(R.id.button_change_provider_data).setOnClickListener(this);
            findViewById(R.id.button_change_route_data).setVisibility(View.GONE);
        }
        else {
            newFragment = new ProviderSettingsFragment();
            findViewById(R.id.button_change_provider_data).setVisibility(View.GONE);
            findViewById(R.id.button_change_route_data).setOnClickListener(this);
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();


        // Only a first creation adds the fragment. On re-creation from saved state the framework
        // restores the fragment it had, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            ft.add(R.id.info_fragment_container, newFragment);
            ft.commit();
        }
        findViewById(R.id.text_show_about).setOnClickListener(this);
    }


    /**
     * Provider data is copied into the stored trip only when a trip is open (trip_id is not -1),
     * and then an incidence of type 0 is logged. With no open trip, nothing is written before
     * returning to ScanActivity.
     */
    @Override
    public void onProviderSaved(ServiceProvider provider) {
        long tripId = PreferenceUtils.getLongPreference(TripEditActivity.this, "trip_id");
        if (tripId != -1) {
            MySQLiteHelper db = ((FomentoApplication) getApplication()).getDatabase();
            Trip trip = db.getTrip(tripId);
            trip.setProviderPlateNumber(provider.getPlateNumber());
            trip.setProviderSubscribed(provider.getSubscribed());
            trip.setProviderCollaboration(provider.getCollaboration());
            trip.setPending(1);
            db.updateTrip(trip);
            saveIncidence(trip, 0, db);
        }

        startActivity(new Intent(TripEditActivity.this, ScanActivity.class));
        finish();
    }

    /**
     * The trip from the form is stored as pending, and an incidence of type 1 is logged. Unlike
     * onProviderSaved, this does not check trip_id.
     */
    @Override
    public void onTripSaved(Trip trip) {
        MySQLiteHelper db = ((FomentoApplication) getApplication()).getDatabase();
        trip.setPending(1);
        db.updateTrip(trip);
        saveIncidence(trip, 1, db);

        startActivity(new Intent(TripEditActivity.this, ScanActivity.class));
        finish();
    }

    /**
     * Logs a pending incidence of the given type for the trip, with the current time and the
     * latest known position. Here types 0 and 1 come from provider and trip saves, and the
     * trip-closing code uses type 3.
     */
    private void saveIncidence(Trip trip, int incidenceType, MySQLiteHelper db) {
        Incidence incidence = new Incidence();
        incidence.setType(this, incidenceType);
        incidence.setTripId(trip.getTripId());
        incidence.setPending(1);
        incidence.setDate(DateUtils.getFormattedCurrentTime());
        incidence.setCoordinate(PositionProviderService.getLatestPosition());
        db.addIncidence(incidence);
    }

    /**
     * Back first closes an open drawer. Otherwise it goes to ScanActivity and finishes, instead of
     * returning to whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        if(drawer.isDrawerOpen(findViewById(R.id.left_drawer)))
            drawer.closeDrawer(findViewById(R.id.left_drawer));
        else {
            Intent i = new Intent(this, ScanActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * The tag is not checked, so confirming either ConfirmDialog opened from onClick runs this
     * same closing sequence. It marks the trip as over, logs incidence type 3, resets the trip
     * preferences, stops the position service and goes to trip settings.
     */
    @Override
    public void onPositiveClicked(String tag, Bundle bundle) {
        long tripId = PreferenceUtils.getLongPreference(this, "trip_id");
        Toast.makeText(this, "Enviando datos...", Toast.LENGTH_LONG).show();
        if(tripId!=-1) {
            MySQLiteHelper db = ((FomentoApplication)getApplication()).getDatabase();
            Trip trip = db.getTrip(tripId);
            trip.setIsOver(1);
            trip.setArrivalDate(DateUtils.getFormattedTime(Calendar.getInstance()));
            trip.setPending(1);
            db.updateTrip(trip);


            Incidence incidence = new Incidence();
            incidence.setType(this, 3);
            incidence.setTripId(trip.getTripId());
            incidence.setPending(1);
            incidence.setDate(DateUtils.getFormattedCurrentTime());
            incidence.setCoordinate(PositionProviderService.getLatestPosition());
            db.addIncidence(incidence);
        }

        PreferenceUtils.setBooleanPreference(this, "isTicketScanned", false);
        PreferenceUtils.setBooleanPreference(this, "isTripStarted", false);
        PreferenceUtils.setLongPreference(this, "trip_id", -1);

        // Cerramos viaje, así que cerramos el servicio que recoge las posiciones
        stopService(new Intent(this, PositionProviderService.class));

        Intent i = new Intent(this, TripSettingsActivity.class);
        startActivity(i);
        finish();

    }

    @Override
    public void onClick(View view) {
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
            case R.id.button_upload_cloud:
                ConfirmDialog cloudFragment = new ConfirmDialog();
                args = new Bundle();
                args.putString("message", getString(R.string.confirm_upload_cloud));
                cloudFragment.setArguments(args);
                cloudFragment.show(fm, "ConfirmDialog");
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                break;
            case R.id.button_drawer:
                if(drawer.isDrawerOpen(findViewById(R.id.left_drawer)))
                    drawer.closeDrawer(findViewById(R.id.left_drawer));
                else
                    drawer.openDrawer(findViewById(R.id.left_drawer));
                break;
            case R.id.button_change_provider_data:
                // Reuses this activity's own intent with the screen extra changed and starts it
                // again, so onCreate rebuilds the screen with the other form.
                Intent intent = getIntent();
                intent.putExtra(INTENT_EXTRA_SCREEN, INTENT_EXTRA_PROVIDER);
                this.startActivity(intent);
                this.finish();
                break;
            case R.id.button_change_route_data:
                intent = getIntent();
                intent.putExtra(INTENT_EXTRA_SCREEN, INTENT_EXTRA_TRIP);
                this.startActivity(intent);
                this.finish();
                break;
            case R.id.text_show_about:
                AboutPopupDialog popDialog = new AboutPopupDialog();
                popDialog.show(fm, "AboutDialog");
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                break;
            // Each tap on the inspection button is counted by checkTouches. Five quick taps open
            // the inspector login.
            case R.id.button_inspection:
                checkTouches();
                break;
        }
    }

}
