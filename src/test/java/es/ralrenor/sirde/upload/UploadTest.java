/*
 * Tests automatic and manual upload of pending rows, and the logging of connectivity and clock
 * changes, against a StandInServer started per test. setUp logs in as conductor1 and waits for it,
 * then clears the manual service's static pass count. Rows are added directly to the database with
 * a pending flag and a departure some days back. A service is run with start(), which keeps every
 * instance so tearDown can destroy it before stopping the server. Each test then polls for the
 * pending flags the acknowledgements leave, and checks what server.received() recorded.
 */
package es.ralrenor.sirde.upload;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.activities.driver.TripSettingsActivity;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.ConnectionLog;
import es.ralrenor.sirde.model.DateTimeChange;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.services.PendingRegistersService;
import es.ralrenor.sirde.services.PendingSynchronizedManualService;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16-J19: automatic and manual upload, connectivity and clock-change logs, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private StandInServer server;
    private Application app;
    private MySQLiteHelper db;
    /**
     * Every service started by start(), so tearDown can destroy them all.
     */
    private final List<Service> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        StandInServer.pointAppAt(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        db = ((FomentoApplication) app).getDatabase();
        TestSupport.logIn("conductor1", "bus1234");
        // The login completes asynchronously, so setup waits for isLogged before any test runs.
        TestSupport.waitFor("login", () -> PreferenceUtils.getBooleanPreference(app, "isLogged"));
        // The manual service counts its passes in a static field that outlives each test.
        Field passes = PendingSynchronizedManualService.class.getDeclaredField("nExecutions");
        passes.setAccessible(true);
        passes.setInt(null, 0);
    }

    @After
    public void tearDown() throws Exception {
        // Robolectric destroys no service by itself: onDestroy stops their timers so no later pass outlives the test.
        for (Service service : services) service.onDestroy();
        server.stop();
    }

    @Test
    public void automaticUploadSendsPendingRowsWithinWindowAndMarksThem() {
        // Three pending trips: one in the window, one without a concession, and one 10 days old.
        long trip = addTrip(1, 0, "VAC-101");
        long rejected = addTrip(1, 0, null);
        long old = addTrip(1, 10, "VAC-101");
        addPosition(trip);
        addTicket(trip, "T-1");
        addIncidence(trip);
        // A window of "1", against which the 10-day-old trip falls outside and stays pending (1).
        PreferenceUtils.setStringPreference(app, "max_hours", "1");

        start(PendingRegistersService.class, null);
        // After one pass, the in-window trip and its position, ticket and incidence are marked 0.
        // The trip without a concession ends at 2.
        TestSupport.waitFor("acknowledgements", () -> db.getTrip(trip).getPending() == 0
                && db.getTrip(rejected).getPending() == 2 && db.getPositions().get(0).getPending() == 0
                && db.getTickets().get(0).getPending() == 0 && db.getIncidencesPendingMaxDaySync(75, true).isEmpty());
        assertEquals(1, db.getTrip(old).getPending());
        // Only the in-window trip reaches the server's list, and its id_viaje is that row's id.
        assertEquals(1, server.received("trips").size());
        assertEquals(trip, server.received("trips").get(0).optLong("id_viaje"));
        assertEquals(1, server.received("positions").size());
        assertEquals(1, server.received("tickets").size());
        assertEquals(1, server.received("incidences").size());

        // GetConfig: max_horas_entregas 72 is stored as days, as the login stores it.
        TestSupport.waitFor("config refresh", () -> !"1".equals(PreferenceUtils.getStringPreference(app, "max_hours")));
        // 72 hours arrive as "3", the same days figure the login stores.
        assertEquals("3", PreferenceUtils.getStringPreference(app, "max_hours"));
        assertEquals("7", PreferenceUtils.getStringPreference(app, "max_day_sync"));
        assertEquals(2, PreferenceUtils.getIntPreference(app, "t_min_send_data"));
    }

    @Test
    public void expiredTokenLogsInAgainWithStoredUserAndNextPassUploads() {
        long trip = addTrip(1, 0, "VAC-101");
        String token = PreferenceUtils.getStringPreference(app, "token");
        server.expireTokens();

        start(PendingRegistersService.class, null);
        // The first pass only logs in again with the stored user, so the trip is still pending (1)
        // afterwards.
        TestSupport.waitFor("new login", () -> !token.equals(PreferenceUtils.getStringPreference(app, "token")));
        assertEquals(1, db.getTrip(trip).getPending());

        // A second pass uses the new token and uploads the trip.
        start(PendingRegistersService.class, null);
        TestSupport.waitFor("upload with the new token", () -> db.getTrip(trip).getPending() == 0);
    }

    @Test
    public void refusedStoredUserEndsTheSession() {
        addTrip(1, 0, "VAC-101");
        // A wrong stored password plus expired tokens makes the repeated login fail.
        PreferenceUtils.setStringPreference(app, "password", "wrong");
        server.expireTokens();

        start(PendingRegistersService.class, null);
        TestSupport.waitFor("logout", () -> !PreferenceUtils.getBooleanPreference(app, "isLogged"));
        Intent next = shadowOf(app).getNextStartedActivity();
        // Skips other started activities until LoginActivity, which must arrive with the
        // close_session action.
        while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("close_session", next.getAction());
    }

    @Test
    public void serviceRemovesExpiredRowsAndStopsOnlyWhenIdleWithoutTrip() {
        // With t_perm_datos at -1, a sent trip (pending 0) added today counts as expired.
        PreferenceUtils.setIntPreference(app, "t_perm_datos", -1);
        long expired = addTrip(0, 0, "VAC-101");
        PreferenceUtils.setBooleanPreference(app, "isTripStarted", true);
        Service running = start(PendingRegistersService.class, null);
        // Once the row is gone, getTrip returns an object whose id differs from the one asked for,
        // rather than null.
        TestSupport.waitFor("expired row removed", () -> db.getTrip(expired).getTripId() != expired);
        // While a trip is started, the service keeps running after its pass.
        assertFalse(shadowOf(running).isStoppedBySelf());

        PreferenceUtils.setBooleanPreference(app, "isTripStarted", false);
        Service idle = start(PendingRegistersService.class, null);
        // With no trip started, a pass ends with the service stopping itself.
        TestSupport.waitFor("service stopped", () -> shadowOf(idle).isStoppedBySelf());
    }

    @Test
    public void manualUploadFromTripScreenSendsPendingAndFailedRows() {
        // Sets the concession preferences directly, so the screen can be built without the login
        // flow.
        PreferenceUtils.setBooleanPreference(app, "isConcessionSelected", true);
        PreferenceUtils.setStringPreference(app, "concession_id", "VAC-101");
        long pending = addTrip(1, 0, "VAC-101");
        long failed = addTrip(2, 5, "VAC-101");
        long old = addTrip(2, 10, "VAC-101");
        PreferenceUtils.setStringPreference(app, "max_hours", "1");

        TripSettingsActivity activity = Robolectric.buildActivity(TripSettingsActivity.class).setup().get();
        activity.findViewById(R.id.button_drawer).performClick();
        // Opens the drawer, then the upload entry, which shows a confirmation tagged
        // "ConfirmDialog".
        activity.findViewById(R.id.text_upload_cloud).performClick();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ConfirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enviando datos pendientes...", ShadowToast.getTextOfLatestToast());
        // After confirming, isLogged reads false.
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isLogged"));

        // Robolectric only records the started service, so its Intent is taken and the service is
        // run by hand with it.
        Intent intent = startedService(PendingSynchronizedManualService.class);
        assertNotNull(intent);
        start(PendingSynchronizedManualService.class, intent);
        TestSupport.waitFor("acknowledgements", () -> db.getTrip(pending).getPending() == 0
                && db.getTrip(failed).getPending() == 0);
        // The 10-day-old failed trip is left at 2, so two trips reach the server.
        assertEquals(2, db.getTrip(old).getPending());
        assertEquals(2, server.received("trips").size());
        TestSupport.waitFor("config refresh", () -> !"1".equals(PreferenceUtils.getStringPreference(app, "max_hours")));
        assertEquals("3", PreferenceUtils.getStringPreference(app, "max_hours"));
    }

    @Test
    public void manualUploadRefreshesAnExpiredToken() {
        addTrip(1, 0, "VAC-101");
        String token = PreferenceUtils.getStringPreference(app, "token");
        // The refresh token, not the password, renews the session here.
        PreferenceUtils.setStringPreference(app, "password", "wrong");
        server.expireTokens();
        start(PendingSynchronizedManualService.class, null);
        TestSupport.waitFor("refreshed token", () -> !token.equals(PreferenceUtils.getStringPreference(app, "token")));
        // The reply's tokens stay out of the system log.
        String renewed = PreferenceUtils.getStringPreference(app, "token");
        // Every log message is checked for the renewed token's text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg.contains(renewed));
    }

    @Test
    public void connectivityChangeIsLoggedAndPostedWhenOnline() {
        // With the default active network, the broadcast logs a connected row and posts status 1
        // with a device_id.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor("status posted", () -> server.received("connection_states").size() == 1);
        JSONObject posted = server.received("connection_states").get(0);
        assertEquals(1, posted.optInt("connectionStatus"));
        assertTrue(posted.has("device_id"));
        assertEquals(Arrays.asList(1), connectionFlags());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next broadcast log 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 0), connectionFlags());
        // The offline state is logged but not posted, so the server's count stays 1.
        assertEquals(1, server.received("connection_states").size());
    }

    @Test
    public void clockChangeIsLoggedWithServerTimeAndPosted() {
        long offset = -3600000L;
        // The server's clock is an hour behind the device's.
        server.setClockOffset(offset);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestSupport.waitFor("change posted", () -> server.received("clock_changes").size() == 1);
        DateTimeChange change = db.getDateTimeChanged().get(0);
        long serverTime = change.getDateTimeChangeCurrentTime().getTime();
        // The stored current time is the server's time, which must lie within a minute of the
        // device time minus the hour.
        assertTrue(Math.abs(System.currentTimeMillis() + offset - serverTime) < 60000);
        JSONObject posted = server.received("clock_changes").get(0);
        // The posted dates are the stored current and new times, in DateUtils' SQL format.
        assertEquals(DateUtils.dateToStingSqlFormat(change.getDateTimeChangeCurrentTime()), posted.optString("from_date"));
        assertEquals(DateUtils.dateToStingSqlFormat(change.getDateTimeChangeNewTime()), posted.optString("to_date"));

        // Without the server's time the change is still stored, with no server time.
        server.expireTokens();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestSupport.waitFor("second row", () -> db.getDateTimeChanged().size() == 2);
        assertNull(db.getDateTimeChanged().get(1).getDateTimeChangeCurrentTime());
    }

    /** is_connection of every connection_log row (the data source's reader skips tables of two rows or fewer). */
    private List<Integer> connectionFlags() {
        List<Integer> flags = new ArrayList<>();
        for (ConnectionLog log : db.getConnectionLog())
            flags.add(log.getConnectionLogIsConnection());
        return flags;
    }

    private Service start(Class<? extends Service> type, Intent intent) {
        // Creates the service and calls onStartCommand with flags 0 and start id 1, keeping the
        // instance for tearDown.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    private Intent startedService(Class<?> type) {
        Intent intent;
        // Drains the application's queue of started services up to the first of the given class.
        // Earlier ones are dropped, and null is returned if none matches.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }

    private long addTrip(int pending, int daysAgo, String concession) {
        Calendar departure = Calendar.getInstance();
        // The departure is moved back daysAgo days from now, which is what places a trip inside or
        // outside the upload windows.
        departure.add(Calendar.DATE, -daysAgo);
        Trip trip = new Trip();
        trip.setCompanyId(12);
        trip.setConcessionId(concession);
        trip.setDepartureDate(DateUtils.getFormattedTime(departure));
        trip.setArrivalDate("");
        trip.setPending(pending);
        // Returns the row id the database assigned, which the tests use to read the trip back.
        return db.addTrip(trip);
    }

    private void addPosition(long trip) {
        Position position = new Position();
        position.setDate(DateUtils.getFormattedCurrentTime());
        position.setCoordinate(new LatLng(40.4, -3.7));
        position.setPending(1);
        // The position is tied to the given trip and left pending (1) at the current time and a
        // fixed coordinate.
        position.setTripId(trip);
        db.addPosition(position);
    }

    private void addTicket(long trip, String id) {
        Ticket ticket = new Ticket();
        ticket.setTicketId(id);
        ticket.setTripId(trip);
        ticket.setScanningDate(DateUtils.getFormattedCurrentTime());
        ticket.setPosition(new LatLng(40.4, -3.7));
        ticket.setPending(1);
        // Passes null for the DbOpError, unlike AutocompleteActivityTest, which passes one and
        // checks the boolean.
        db.addTicket(ticket, null);
    }

    private void addIncidence(long trip) {
        Incidence incidence = new Incidence();
        // Type 2 is set through the application context and tied to the trip, pending (1).
        incidence.setType(app, 2);
        incidence.setTripId(trip);
        incidence.setPending(1);
        incidence.setDate(DateUtils.getFormattedCurrentTime());
        incidence.setCoordinate(new LatLng(40.4, -3.7));
        db.addIncidence(incidence);
    }
}
