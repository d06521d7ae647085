/*
 * Drives the driver's flow against a StandInServer started per test: log in, choose a concession,
 * then TripSettingsActivity. The vehicle form (provider) must be accepted first; it then swaps in
 * the route form for the concession, a RouteFragment for VAC-101 and an OriginDestinyFragment for
 * VAC-201. Each field that opens AutocompleteActivity is replayed through pick(), which runs the
 * started picker and hands its result back to the screen. Pressing button_set_route checks the
 * device clock against the server's date, or, with no server, against the last three stored trip
 * dates. startedTrip() then checks everything a started trip leaves: one pending trip, the
 * preferences, one incidence, and the scanner and services started.
 */
package es.ralrenor.sirde.trip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.activities.AutocompleteActivity;
import es.ralrenor.sirde.activities.driver.ScanActivity;
import es.ralrenor.sirde.activities.driver.TripSettingsActivity;
import es.ralrenor.sirde.activities.responsible.ConcessionListActivity;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.ValidationTripErrorDialog;
import es.ralrenor.sirde.fragments.driver.OriginDestinyFragment;
import es.ralrenor.sirde.fragments.driver.RouteFragment;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.model.TripDate;
import es.ralrenor.sirde.services.PendingRegistersService;
import es.ralrenor.sirde.services.PositionProviderService;
import es.ralrenor.sirde.utils.PreferenceUtils;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 (vehicle data) and J9 (set up and start a trip) on TripSettingsActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TripSettingsActivityTest {

    private StandInServer server;
    private Application app;
    private MySQLiteHelper db;
    /**
     * Kept so a test can drive the screen's lifecycle itself, as
     * leavingBeforeTheServerDateArrivesStartsNoTrip does.
     */
    private ActivityController<TripSettingsActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Points the app's requests at this server before any login runs, so every call in the
        // flow reaches it.
        StandInServer.pointAppAt(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        db = ((FomentoApplication) app).getDatabase();
        // Location and camera are granted up front, so no permission request stops the flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next one starts its own server with fresh state.
        server.stop();
    }

    @Test
    public void vehicleDataIsStoredAndTheRouteFormFollows() {
        TripSettingsActivity trip = tripSettings("conductor1", "bus1234", "VAC-101");
        // "1234-bcd" and "1234-BCD" are accepted as the same plate, so the check ignores case and
        // hyphens. The plate is stored from the first box without its hyphen, as "1234bcd".
        provider(trip, "1234-bcd", "1234-BCD", true);

        ArrayList<ServiceProvider> providers = db.getServiceProviders();
        assertEquals(1, providers.size());
        ServiceProvider stored = db.getServiceProvider(PreferenceUtils.getLongPreference(app, "provider_id"));
        assertEquals("1234bcd", stored.getPlateNumber());
        // The collaboration switch was on, so 1; subscription is stored as 0.
        assertEquals(1, stored.getCollaboration());
        assertEquals(0, stored.getSubscribed());
        assertEquals(12, stored.getCompanyId());
        // Accepted vehicle data replaces the form with the route form for VAC-101 under this tag.
        assertTrue(trip.getFragmentManager().findFragmentByTag("TRIP_SETTING_FRAGMENT") instanceof RouteFragment);
    }

    @Test
    public void wrongPlatesAreRefusedWithTheirWarning() {
        TripSettingsActivity trip = tripSettings("conductor1", "bus1234", "VAC-101");
        // Each row holds plate, confirmation and the name of the expected warning string: an empty
        // plate, a confirmation that differs, and a plate of the wrong shape.
        String[][] cases = {{"", "1234BCD", "warning_empty_plate"}, {"1234BCD", "1234BCF", "warning_matching_plate"},
                {"12345-BCD", "12345-BCD", "warning_wrong_format_plate"}};
        for (String[] c : cases) {
            provider(trip, c[0], c[1], false);
            // The warning is looked up by resource name, so the table can hold names instead of
            // ids.
            int warning = app.getResources().getIdentifier(c[2], "string", app.getPackageName());
            assertEquals(c[0] + "/" + c[1], app.getString(warning), ShadowToast.getTextOfLatestToast());
        }
        // None of the three attempts stored a provider or moved on to the route form.
        assertTrue(db.getServiceProviders().isEmpty());
        assertNull(trip.getFragmentManager().findFragmentByTag("TRIP_SETTING_FRAGMENT"));
    }

    @Test
    public void routeTripStartsAndOpensTheScanner() {
        TripSettingsActivity trip = tripSettings("conductor1", "bus1234", "VAC-101");
        provider(trip, "M-1234-AB", "m-1234-ab", true);
        trip.findViewById(R.id.button_set_route).performClick();
        // Setting the route before choosing one only warns; no trip row is written.
        assertEquals(app.getString(R.string.warning_empty_route), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getTrips().isEmpty());

        // Tapping the route field starts AutocompleteActivity for a result, which pick() then
        // runs.
        trip.findViewById(R.id.edit_route).performClick();
        pick(trip, "Toledo - Madrid directo");
        assertEquals("Toledo - Madrid directo", text(trip, R.id.edit_route));
        trip.findViewById(R.id.button_set_route).performClick();
        // Idling lets the trip start finish, since it involves no server date wait on this path.
        shadowOf(Looper.getMainLooper()).idle();

        Trip saved = startedTrip(trip);
        // The route id is the "routeCode" the picker returned, and the plate "M-1234-AB" is stored
        // without hyphens as "M1234AB".
        assertEquals("VAC-101:2", saved.getRouteId());
        assertEquals("Toledo - Madrid directo", saved.getRouteName());
        assertEquals("M1234AB", saved.getProviderPlateNumber());
        assertEquals(1, saved.getProviderCollaboration());
        assertEquals("VAC-101", saved.getConcessionId());
    }

    @Test
    public void originDestinyTripStartsWhenTheClocksAgree() {
        TripSettingsActivity trip = tripSettings("conductor2", "bus2345", "VAC-201");
        provider(trip, "1234BCD", "1234BCD", false);
        // VAC-201 brings the origin-destination form instead of the route form.
        assertTrue(trip.getFragmentManager().findFragmentByTag("TRIP_SETTING_FRAGMENT") instanceof OriginDestinyFragment);
        chooseSegoviaMadrid(trip);
        assertEquals("VAC-201:1 SEGOVIA-MADRID", text(trip, R.id.edit_route));

        // A server clock 4 minutes ahead is within the allowed gap, so the trip starts.
        server.setClockOffset(4 * 60000);
        trip.findViewById(R.id.button_set_route).performClick();
        // The trip is saved only once the server's date has arrived, so the test polls for it.
        TestSupport.waitFor("trip saved", () -> !db.getTrips().isEmpty());
        Trip saved = startedTrip(trip);
        assertEquals("SEGOVIA", saved.getOrigin());
        // The nine-digit town codes come from the extended route data of VAC-201.
        assertEquals("000040194", saved.getOriginId());
        assertEquals("MADRID", saved.getDestiny());
        assertEquals("000028079", saved.getDestinyId());
        // Starting also stores a TripDate with a start date for the trip.
        assertNotNull(db.getTripDateByTripId((int) saved.getTripId()).getTripDateIni());
    }

    @Test
    public void deviceClockMustAgreeWithTheServerOrTheLastTrips() {
        TripSettingsActivity trip = tripSettings("conductor2", "bus2345", "VAC-201");
        provider(trip, "1234BCD", "1234BCD", false);
        chooseSegoviaMadrid(trip);

        // The server's clock is 6 minutes off: refused, with the gap in minutes.
        server.setClockOffset(-6 * 60000 - 30000);
        trip.findViewById(R.id.button_set_route).performClick();
        String skew = app.getString(R.string.error_server_date_compare_trip_part_one) + " 6 "
                + app.getString(R.string.error_server_date_compare_trip_part_two);
        assertEquals(skew, validationMessage(trip));
        assertTrue(db.getTrips().isEmpty());

        // No server: one of the last three trip dates is later than the device clock.
        server.stop();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DATE, -1);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.HOUR, 1);
        // Of trip dates 1 to 3, trip 2's date is an hour ahead of the device clock, so the start
        // is refused.
        db.addTripDate(new TripDate(past.getTime(), 1));
        db.addTripDate(new TripDate(future.getTime(), 2));
        db.addTripDate(new TripDate(past.getTime(), 3));
        trip.findViewById(R.id.button_set_route).performClick();
        assertEquals(app.getString(R.string.error_last_date_compare_trip), validationMessage(trip));
        assertTrue(db.getTrips().isEmpty());

        // No server, and the last three trip dates are all past: the trip is saved.
        for (int i = 4; i <= 6; i++) {
            // Dates 4 to 6 are all in the past and are now the last three, so the future date of
            // trip 2 no longer counts.
            db.addTripDate(new TripDate(past.getTime(), i));
        }
        trip.findViewById(R.id.button_set_route).performClick();
        TestSupport.waitFor("trip saved offline", () -> !db.getTrips().isEmpty());
        startedTrip(trip);
    }

    @Test
    public void leavingBeforeTheServerDateArrivesStartsNoTrip() throws Exception {
        TripSettingsActivity trip = tripSettings("conductor2", "bus2345", "VAC-201");
        provider(trip, "1234BCD", "1234BCD", false);
        chooseSegoviaMadrid(trip);
        trip.findViewById(R.id.button_set_route).performClick();
        // The screen is paused, stopped and destroyed right after the click, before the server's
        // date can arrive.
        controller.pause().stop().destroy();
        TestSupport.waitFor("the date request", () -> server.requests("/FechaHora/GetFechaHora") == 1);
        // Gives the reply time to arrive after the request is seen; the idle then runs any
        // callback it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A reply arriving after the screen is gone must not save a trip.
        assertTrue(db.getTrips().isEmpty());
    }

    @Test
    public void gpsOffShowsItsDialogAndNoTripStarts() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off before the screen is created, so the dialog appears at resume.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TripSettingsActivity trip = tripSettings("conductor1", "bus1234", "VAC-101");
        AlertDialog atResume = assertGpsDialog(trip);
        provider(trip, "1234BCD", "1234BCD", false);
        trip.findViewById(R.id.edit_route).performClick();
        pick(trip, "Madrid - Toledo por Illescas");
        trip.findViewById(R.id.button_set_route).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = assertGpsDialog(trip);
        // The start attempt shows a fresh GPS dialog rather than the one from resume.
        assertNotSame(atResume, dialog);
        assertTrue(db.getTrips().isEmpty());
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isTripStarted"));
        // The negative button closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trip.isFinishing());
    }

    // ---- helpers ----

    /** Logs in through LoginActivity, picks the concession in ConcessionListActivity, and opens the next screen. */
    private TripSettingsActivity tripSettings(String user, String pass, String concession) {
        // TestSupport logs in and chooses the concession; the confirmation dialog's positive
        // button then asks for TripSettingsActivity.
        ConcessionListActivity list = TestSupport.chooseConcession(user, pass, concession);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("concession chosen", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(TripSettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Robolectric records a started activity without running it. So the screen is built here,
        // reading the state the login and the choice left behind.
        controller = Robolectric.buildActivity(TripSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void provider(Activity trip, String plate, String confirm, boolean collaboration) {
        ((EditText) trip.findViewById(R.id.edit_plate_number)).setText(plate);
        ((EditText) trip.findViewById(R.id.edit_confirm_plate_number)).setText(confirm);
        ((Switch) trip.findViewById(R.id.toggle_collaboration)).setChecked(collaboration);
        trip.findViewById(R.id.button_set_provider_data).performClick();
        // Runs the fragment swap at once, so the route form can be found right after.
        trip.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the AutocompleteActivity the host started, types {@code value} and presses Enter, and hands its result back. */
    private void pick(Activity host, String value) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AutocompleteActivity.class.getName(), started.intent.getComponent().getClassName());
        AutocompleteActivity picker = Robolectric.buildActivity(AutocompleteActivity.class, started.intent).setup().get();
        // A null value types nothing, for a picker that is expected to finish by itself during
        // setup, such as the single route between two towns.
        if (value != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            EditText box = (EditText) picker.findViewById(R.id.autoComplete);
            box.setText(value);
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and Intent to the host as onActivityResult would.
        shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Origin and destination from the concession's cities; the single route between them is chosen by itself. */
    private void chooseSegoviaMadrid(Activity trip) {
        // Choosing origin then destination fills the route field with the only route between them.
        trip.findViewById(R.id.edit_origin).performClick();
        pick(trip, "SEGOVIA");
        trip.findViewById(R.id.edit_destiny).performClick();
        pick(trip, "MADRID");
        assertEquals("VAC-201:1 SEGOVIA-MADRID", text(trip, R.id.edit_route));
        trip.findViewById(R.id.edit_route).performClick();
        // Opening the route picker again re-selects that single route by itself and leaves the
        // origin and destination as chosen.
        pick(trip, null);
        assertEquals("SEGOVIA", text(trip, R.id.edit_origin));
        assertEquals("MADRID", text(trip, R.id.edit_destiny));
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls for the validation dialog, reads its message, then dismisses it so a later click can
     * show a new one under the same tag.
     */
    private String validationMessage(Activity trip) {
        TestSupport.waitFor("validation dialog",
                () -> trip.getFragmentManager().findFragmentByTag(ValidationTripErrorDialog.DIALOG_NAME) != null);
        ValidationTripErrorDialog dialog = (ValidationTripErrorDialog)
                trip.getFragmentManager().findFragmentByTag(ValidationTripErrorDialog.DIALOG_NAME);
        String message = shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
        dialog.dismiss();
        // Runs the dismissal at once, so the tag is free before the next validation.
        trip.getFragmentManager().executePendingTransactions();
        return message;
    }

    /** The one trip stored as started: pending, an incidence of type 2, the scanner opened. */
    private Trip startedTrip(TripSettingsActivity trip) {
        // Exactly one trip must exist, pending, and recorded as the current trip in the
        // preferences.
        List<Trip> trips = db.getTrips();
        assertEquals(1, trips.size());
        Trip saved = trips.get(0);
        assertEquals(1, saved.getPending());
        assertEquals(saved.getTripId(), PreferenceUtils.getLongPreference(app, "trip_id"));
        assertTrue(PreferenceUtils.getBooleanPreference(app, "isTripStarted"));
        // Starting writes one incidence of type 2 tied to the trip.
        List<Incidence> incidences = db.getIncidences();
        assertEquals(1, incidences.size());
        assertEquals(2, incidences.get(0).getType());
        assertEquals(saved.getTripId(), incidences.get(0).getTripId());
        List<String> started = new ArrayList<>();
        android.content.Intent next;
        // Drains the queue of started activities, so a later call sees only what was started after
        // this.
        while ((next = shadowOf(trip).getNextStartedActivity()) != null) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(ScanActivity.class.getName()));
        List<String> services = new ArrayList<>();
        // Both upload and position services must have been started; this drains their queue as
        // well.
        while ((next = shadowOf(trip).getNextStartedService()) != null) {
            services.add(next.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(PendingRegistersService.class.getName()));
        assertTrue(services.toString(), services.contains(PositionProviderService.class.getName()));
        assertTrue(trip.isFinishing());
        return saved;
    }

    private AlertDialog assertGpsDialog(Activity trip) {
        // Checks that the latest alert shows warning_gps. It then drains the started services,
        // failing if any of them is PositionProviderService.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.warning_gps), shadowOf(dialog).getMessage().toString());
        android.content.Intent service;
        while ((service = shadowOf(trip).getNextStartedService()) != null) {
            assertFalse(PositionProviderService.class.getName().equals(service.getComponent().getClassName()));
        }
        return dialog;
    }
}
