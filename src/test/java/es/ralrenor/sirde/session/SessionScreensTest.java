/*
 * Robolectric tests of the session entries in the drawers of TripSettingsActivity and
 * ConcessionListActivity, the About window with its self-closing timer, and the exit confirmation
 * on Back, all run without a stub server. setUp presets preferences as though driver conductor1
 * were logged in with concession VAC-101 chosen, and grants location and camera. Tests click views
 * by id, and the helpers idle the main looper before they read the next started activity, find a
 * showing dialog fragment by tag, press its positive button or read a text view. Time-based
 * behaviour is driven by advancing the main looper's clock with idleFor.
 */
package es.ralrenor.sirde.session;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.driver.TripSettingsActivity;
import es.ralrenor.sirde.activities.responsible.ConcessionListActivity;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.model.Concessions;
import es.ralrenor.sirde.services.PositionProviderService;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 the session entries of the drawers, J5 the About window, J6 the exit confirmation. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {

    /**
     * The Robolectric application, whose preferences each test changes before it builds an
     * activity.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Individual tests override single flags, such as isLogged or isConcessionSelected, before
        // they build their screens.
        PreferenceUtils.setBooleanPreference(app, "isLogged", true);
        PreferenceUtils.setBooleanPreference(app, "isConcessionSelected", true);
        PreferenceUtils.setStringPreference(app, "company_name", "Autocares del Tajo S.A.");
        PreferenceUtils.setStringPreference(app, "concession_id", "VAC-101");
        PreferenceUtils.setStringPreference(app, "username", "conductor1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    @Test
    public void drawerChangesConcessionOrCompanyAndClosesSession() {
        // One concession is written straight into the database, so the list must show exactly one
        // row.
        Concessions concession = new Concessions();
        concession.setConcesionId("VAC-102");
        concession.setConcessionTitle("Madrid - Guadalajara");
        concession.setCompanyId(12);
        ArrayList<Concessions> concessions = new ArrayList<>();
        concessions.add(concession);
        ((FomentoApplication) app).getDatabase().addConcessions(concessions);

        // Change concession: the list is shown again although a concession is chosen; Back just leaves it.
        TripSettingsActivity trip = Robolectric.buildActivity(TripSettingsActivity.class).setup().get();
        // Change concession opens the list with action "change_concession"; built with that
        // intent, the list stays shown and starts nothing, even with isConcessionSelected set.
        trip.findViewById(R.id.text_concession_change).performClick();
        Intent change = nextStarted(ConcessionListActivity.class);
        assertEquals("change_concession", change.getAction());
        ConcessionListActivity list = Robolectric.buildActivity(ConcessionListActivity.class, change).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.concession_list)).getAdapter().getCount());
        assertNull(shadowOf(app).getNextStartedActivity());
        list.onBackPressed();
        assertTrue(list.isFinishing());
        // Leaving the list with Back stops no service.
        assertNull("Back does not stop tracking here", shadowOf(app).getNextStoppedService());

        // Change company: the login screen with that action; no flag is cleared.
        trip.findViewById(R.id.text_company_change).performClick();
        // Changing company needs confirmation, then opens the login screen with "change_company"
        // while both session flags stay true.
        confirm(trip);
        assertEquals("change_company", nextStarted(LoginActivity.class).getAction());
        assertTrue(PreferenceUtils.getBooleanPreference(app, "isLogged"));
        assertTrue(PreferenceUtils.getBooleanPreference(app, "isConcessionSelected"));

        // Close session, from the trip screen and from the list: flags cleared, the login screen opens.
        trip = Robolectric.buildActivity(TripSettingsActivity.class).setup().get();
        // A new trip screen is built because the earlier one already handled its click.
        trip.findViewById(R.id.text_close_session).performClick();
        confirm(trip);
        assertEquals("close_session", nextStarted(LoginActivity.class).getAction());
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isLogged"));
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isConcessionSelected"));
        assertTrue(trip.isFinishing());

        // isLogged is set again because the previous close cleared it; the list is built without
        // an intent action this time.
        PreferenceUtils.setBooleanPreference(app, "isLogged", true);
        list = Robolectric.buildActivity(ConcessionListActivity.class).setup().get();
        list.findViewById(R.id.text_close_session).performClick();
        confirm(list);
        assertEquals("close_session", nextStarted(LoginActivity.class).getAction());
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isLogged"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void aboutWindowShowsTheSessionAndClosesAfterFiveSecondsUnlessTapped() {
        ServiceURLs.setBaseUrl("http://127.0.0.1:8080/api/v4.0");
        PreferenceUtils.setBooleanPreference(app, "isConcessionSelected", false);
        ConcessionListActivity list = Robolectric.buildActivity(ConcessionListActivity.class).setup().get();

        list.findViewById(R.id.text_show_about).performClick();
        DialogFragment about = shown(list, "AboutDialog");
        // Each About field mirrors a preset preference, the device ID, the server URL or the app
        // version "1.4r02".
        assertEquals(IDUtils.getDeviceID(app), text(about, R.id.text_device_id));
        assertEquals("Autocares del Tajo S.A.", text(about, R.id.text_company_name));
        assertEquals("VAC-101", text(about, R.id.text_concession_name));
        assertEquals("conductor1", text(about, R.id.text_username));
        assertEquals(ServiceURLs.GetWebServer(), text(about, R.id.text_webserver));
        assertTrue(text(about, R.id.text_webserver).contains("127.0.0.1"));
        assertEquals("1.4r02", text(about, R.id.text_appversion));
        // After five seconds of looper time the About fragment has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(list.getFragmentManager().findFragmentByTag("AboutDialog"));

        list.findViewById(R.id.text_show_about).performClick();
        about = shown(list, "AboutDialog");
        ((View) about.getDialog().findViewById(R.id.text_device_id).getParent()).performClick();
        // Tapping the row that holds the device ID stops the auto-close, so the dialog is still
        // showing after six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(about.getDialog().isShowing());
    }

    @Test
    public void backAsksBeforeLeavingWhileATripIsStarted_otherwiseLeavesAndStopsTracking() {
        // isLogged false keeps the login screen up, and isTripStarted true makes Back ask first.
        PreferenceUtils.setBooleanPreference(app, "isLogged", false);
        PreferenceUtils.setBooleanPreference(app, "isTripStarted", true);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();

        screen.onBackPressed();
        DialogFragment exit = shown(screen, "ConfirmDialog");
        assertEquals(app.getString(R.string.confirm_exit_application),
                String.valueOf(shadowOf((AlertDialog) exit.getDialog()).getMessage()));
        // Until the question is answered the screen stays open.
        assertFalse(screen.isFinishing());
        ((AlertDialog) exit.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Confirming the exit during a trip stops no service.
        assertNull("tracking goes on during the trip", shadowOf(app).getNextStoppedService());

        PreferenceUtils.setBooleanPreference(app, "isTripStarted", false);
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen.onBackPressed();
        // With no trip started, Back finishes at once without a dialog and stops
        // PositionProviderService.
        assertTrue(screen.isFinishing());
        assertEquals(PositionProviderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dialogsLeftOpenWhenTheAppGoesToTheBackgroundStillCloseThemselves() {
        // Three dialogs are left open: About and the close-session question on the list, and the
        // exit question on the login screen.
        PreferenceUtils.setBooleanPreference(app, "isConcessionSelected", false);
        ActivityController<ConcessionListActivity> list = Robolectric.buildActivity(ConcessionListActivity.class).setup();
        list.get().findViewById(R.id.text_show_about).performClick();
        shown(list.get(), "AboutDialog");
        list.get().findViewById(R.id.text_close_session).performClick();
        shown(list.get(), "ConfirmDialog");
        PreferenceUtils.setBooleanPreference(app, "isLogged", false);
        PreferenceUtils.setBooleanPreference(app, "isTripStarted", true);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().onBackPressed();
        shown(login.get(), "ConfirmDialog");

        // Both activities are taken to stopped with saved state; a plain fragment commit after
        // onSaveInstanceState throws IllegalStateException.
        list.pause().stop().saveInstanceState(new Bundle());
        login.pause().stop().saveInstanceState(new Bundle());
        // After five seconds all three dialogs are gone, confirmation questions included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(list.get().getFragmentManager().findFragmentByTag("AboutDialog"));
        assertNull(list.get().getFragmentManager().findFragmentByTag("ConfirmDialog"));
        assertNull(login.get().getFragmentManager().findFragmentByTag("ConfirmDialog"));
    }

    /**
     * Idles the main looper so the posted start is recorded, then asserts the target class.
     */
    private Intent nextStarted(Class<?> activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Fails with the tag as its message unless the fragment exists and its dialog is showing.
     */
    private static DialogFragment shown(android.app.Activity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * Idling after the click lets the result of the positive answer run before the caller checks
     * it.
     */
    private static void confirm(android.app.Activity screen) {
        ((AlertDialog) shown(screen, "ConfirmDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(DialogFragment dialog, int id) {
        // Reads a TextView from inside the dialog's own view tree.
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }
}
