/*
 * Robolectric tests that confirm a chosen concession in ConcessionListActivity against a
 * StandInServer, then check what ended up in preferences and in the app database. setUp starts a
 * new server for each test, points the app at its base URL and grants location and camera, and
 * tearDown stops the server. Each test picks a concession through TestSupport.chooseConcession,
 * presses the positive button of the "ConfirmDialog" fragment, then waits until
 * TripSettingsActivity and PendingRegistersService have been started. One test covers the
 * route-list path, which never asks /Rutas/Extremos; the other covers the city path, which never
 * asks /Rutas/Lista and must survive an expired token.
 */
package es.ralrenor.sirde.session;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.TreeMap;
import java.util.TreeSet;

import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.activities.driver.TripSettingsActivity;
import es.ralrenor.sirde.activities.responsible.ConcessionListActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.ConcessionRouteExtended;
import es.ralrenor.sirde.services.PendingRegistersService;
import es.ralrenor.sirde.utils.PreferenceUtils;
import stubs.server.StandInServer;

import static es.ralrenor.sirde.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: choosing a concession in ConcessionListActivity loads its route data, then the trip screen opens. */
@RunWith(RobolectricTestRunner.class)
public class ConcessionChoiceTest {

    /**
     * A new server is started for each test; the assertions read its per-path request counters.
     */
    private StandInServer server;
    private Application app;
    /**
     * The application's own database helper, read after confirmation to check the stored routes,
     * cities and extended routes.
     */
    private MySQLiteHelper db;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        StandInServer.pointAppAt(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        db = ((FomentoApplication) app).getDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void routeListModeStoresRoutesAndOpensTripSettings() {
        ConcessionListActivity list = TestSupport.chooseConcession("conductor1", "bus1234", "VAC-101");
        // The screen is rotated while the question is open.
        ActivityController<ConcessionListActivity> controller = ReflectionHelpers.getField(shadowOf(list), "controller");
        // recreate() rebuilds the activity as a configuration change would, so confirm then finds
        // "ConfirmDialog" on the new instance; the test fails if the question does not survive the
        // rebuild.
        list = controller.recreate().get();
        confirm(list);
        waitForTripSettings(list);

        // The chosen concession, its company and its title are all kept as preferences once the
        // chain ends.
        assertEquals("VAC-101", PreferenceUtils.getStringPreference(app, "concession_id"));
        assertTrue(PreferenceUtils.getBooleanPreference(app, "isConcessionSelected"));
        assertEquals(12, PreferenceUtils.getIntPreference(app, "company_id"));
        assertEquals("Autocares del Tajo S.A.", PreferenceUtils.getStringPreference(app, "company_name"));
        assertEquals("Madrid - Toledo", PreferenceUtils.getStringPreference(app, "title"));
        // Routes are keyed by "concession:number", so both routes of VAC-101 appear as separate
        // keys.
        TreeMap<String, String> routes = db.getConcessionRoutes();
        assertEquals(2, routes.size());
        assertEquals("Madrid - Toledo por Illescas", routes.get("VAC-101:1"));
        assertEquals("Toledo - Madrid directo", routes.get("VAC-101:2"));
        // Four extended rows belong to only two routes: the TreeSet below merges duplicates and
        // sorts, so the string "[VAC-101:1=1, VAC-101:2=2]" proves that each row of VAC-101:1 has
        // number 1 and each row of VAC-101:2 has number 2.
        assertEquals(4, db.getRoutesExtended().size());
        TreeSet<String> numbers = new TreeSet<>();
        for (ConcessionRouteExtended route : db.getRoutesExtended())
            numbers.add(route.getRouteExtendedRouteId() + "=" + route.getRouteExtendedNumRoute());
        assertEquals("[VAC-101:1=1, VAC-101:2=2]", numbers.toString());
        // The route-list path stores routes without ever calling the endpoints service.
        assertEquals(0, server.requests("/Rutas/Extremos"));
    }

    @Test
    public void cityModeStoresCities_expiredTokenIsRefreshedAndTheChainGoesOn() {
        ConcessionListActivity list = TestSupport.chooseConcession("conductor2", "bus2345", "VAC-201");
        // Token and authentication count are taken before the tokens expire, so the later checks
        // measure only the refresh.
        String oldToken = PreferenceUtils.getStringPreference(app, "token");
        int authentications = server.requests("/Device/Autenticar");
        server.expireTokens();
        confirm(list);
        waitForTripSettings(list);

        // Exactly one extra authentication means a single refresh, and a new token value shows it
        // was stored.
        assertEquals(authentications + 1, server.requests("/Device/Autenticar"));
        assertFalse(oldToken.equals(PreferenceUtils.getStringPreference(app, "token")));
        assertEquals(2, server.requests("/Rutas/Extremos")); // the 412, then again after the refresh
        assertEquals(0, server.requests("/Rutas/Lista"));
        assertEquals("VAC-201", PreferenceUtils.getStringPreference(app, "concession_id"));
        // Cities are keyed by integer code, and the argument selects the set: two cities under 0
        // and two under 1.
        TreeMap<Integer, String> origins = db.getConcessionCities(0);
        assertEquals(2, origins.size());
        assertEquals("SEGOVIA", origins.get(40194));
        assertEquals("COLLADO VILLALBA", origins.get(28047));
        TreeMap<Integer, String> destinations = db.getConcessionCities(1);
        assertEquals(2, destinations.size());
        assertEquals("MADRID", destinations.get(28079));
        // Three extended rows come back for VAC-201 on this path.
        assertEquals(3, db.getRoutesExtended().size());
    }

    /**
     * Does not idle the looper after the click; waitForTripSettings does the waiting.
     */
    private static void confirm(ConcessionListActivity list) {
        DialogFragment dialog = (DialogFragment) list.getFragmentManager().findFragmentByTag("ConfirmDialog");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The one-slot array lets the lambda keep the intent it drains, because a lambda cannot assign
     * a local; each poll takes the next start from the queue.
     */
    private void waitForTripSettings(ConcessionListActivity list) {
        final Intent[] next = new Intent[1];
        waitFor("the trip screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(TripSettingsActivity.class.getName(), next[0].getComponent().getClassName());
        // The upload service must have been started alongside the trip screen, and the list must
        // finish so Back does not return to it.
        assertEquals(PendingRegistersService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
