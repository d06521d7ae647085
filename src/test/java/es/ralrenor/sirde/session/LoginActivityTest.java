/*
 * Robolectric tests of LoginActivity against a StandInServer that is started again for each test:
 * device activation and login with their error dialogs, resuming a stored session online and
 * offline, and the self-update that downloads a newer package and hands it to the installer.
 * Logins go through TestSupport.logIn. The started helper collects activity starts in the order
 * they were made, installerFile checks the list-then-installer pair that a newer version produces,
 * and errorDialogMessage waits for the "ConnectionErrorDialog" fragment and returns its text.
 * Assertions compare the server's request counters and device state, preference values and the
 * concession rows in the app database.
 */
package es.ralrenor.sirde.session;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.responsible.ConcessionListActivity;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.model.Concessions;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;
import stubs.server.StandInServer;

import static es.ralrenor.sirde.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity: J1 activation and login with its error paths, J2 resuming a session, J3 the self-update. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Started in setUp and stopped in tearDown; its counters and device states are what the
     * assertions read.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        StandInServer.pointAppAt(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginActivatesDeviceStoresSessionAndOpensConcessionList() {
        LoginActivity login = TestSupport.logIn("conductor1", "bus1234");
        // started(1) fails unless exactly one activity start is seen.
        Intent next = started(1).get(0);

        assertEquals(ConcessionListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        String deviceId = IDUtils.getDeviceID(app);
        // The stub server has marked the ID that IDUtils computes for this device as activated.
        assertEquals("activated", server.deviceState(deviceId));
        // The device ID is also written to a separate preferences file, "SEND_DEVICE_ID", opened
        // with mode 0.
        assertEquals(deviceId, app.getSharedPreferences("SEND_DEVICE_ID", 0).getString("Device_id", null));
        assertTrue(PreferenceUtils.getBooleanPreference(app, "isLogged"));
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isConcessionSelected"));
        assertNotNull(PreferenceUtils.getStringPreference(app, "token"));
        assertNotNull(PreferenceUtils.getStringPreference(app, "refresh_token"));
        assertEquals("conductor1", PreferenceUtils.getStringPreference(app, "username"));
        assertEquals("bus1234", PreferenceUtils.getStringPreference(app, "password"));
        assertEquals("3", PreferenceUtils.getStringPreference(app, "max_hours")); // 72 hours, kept in days
        assertEquals("7", PreferenceUtils.getStringPreference(app, "max_day_sync"));
        // Timing settings are stored as ints, while max_hours and max_day_sync above are kept as
        // strings.
        assertEquals(120, PreferenceUtils.getIntPreference(app, "t_gps"));
        assertEquals(7, PreferenceUtils.getIntPreference(app, "t_perm_datos"));
        assertEquals(2, PreferenceUtils.getIntPreference(app, "t_sync_off"));
        assertTrue(PreferenceUtils.getBooleanPreference(app, "validar_VAC"));
        assertTrue(PreferenceUtils.getBooleanPreference(app, "mostrar_alertas"));
        assertTrue(PreferenceUtils.getBooleanPreference(app, "validar_fecha"));
        // conductor1 gets 2 here; conductor2 gets 1 in the activation-conflict test below.
        assertEquals(2, PreferenceUtils.getIntPreference(app, "tipo_entrada_rutas"));

        // Company 14 is disabled: its concession VAC-301 is left out.
        List<String> ids = new ArrayList<>();
        // Each row is joined as "id/company/title", so one contains check covers all three fields
        // of a concession.
        for (Concessions c : ((FomentoApplication) app).getDatabase().getConcession()) {
            ids.add(c.getConcesionId() + "/" + c.getCompanyId() + "/" + c.getConcessionTitle());
        }
        assertEquals(2, ids.size());
        assertTrue(ids.contains("VAC-101/12/Madrid - Toledo"));
        assertTrue(ids.contains("VAC-102/12/Madrid - Guadalajara"));
    }

    @Test
    public void wrongPasswordChecksActivationStateThenShowsUnauthorized_disabledDeviceShowsForbidden() {
        LoginActivity login = TestSupport.logIn("conductor1", "wrong");
        // A wrong password ends in the unauthorized text after the activation state has been
        // queried, with no authentication call.
        String message = errorDialogMessage(login);

        assertEquals(app.getString(R.string.error_unauthorized), message);
        assertTrue(server.requests("/Device/EstadoActivacion") > 0);
        assertEquals(0, server.requests("/Device/Autenticar"));
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isLogged"));
        // A null here means no screen was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        String deviceId = IDUtils.getDeviceID(app);
        // After the server disables the device, even the right password yields a message that
        // begins "Dispositivo desactivado" and contains the device ID.
        server.disableDevice(deviceId);
        login = TestSupport.logIn("conductor1", "bus1234");
        message = errorDialogMessage(login);

        assertTrue(message, message.startsWith("Dispositivo desactivado"));
        assertTrue(message, message.contains(deviceId));
        // The counter is cumulative across both attempts in this test, so 0 means neither attempt
        // authenticated.
        assertEquals(0, server.requests("/Device/Autenticar"));
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isLogged"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alreadyActivatedDeviceGoesFrom409OnToAuthentication() {
        TestSupport.logIn("conductor2", "bus2345");
        // The first login activates the device; clearing isLogged then makes the second login run
        // the whole path again.
        started(1);
        PreferenceUtils.setBooleanPreference(app, "isLogged", false);
        int authentications = server.requests("/Device/Autenticar");

        TestSupport.logIn("conductor2", "bus2345");
        Intent next = started(1).get(0);

        assertEquals(ConcessionListActivity.class.getName(), next.getComponent().getClassName());
        // Activation is called once per login, and the second login still goes on to exactly one
        // authentication without querying the activation state.
        assertEquals(2, server.requests("/Device/Activar"));
        assertEquals(authentications + 1, server.requests("/Device/Autenticar"));
        assertEquals(0, server.requests("/Device/EstadoActivacion"));
        assertEquals(1, PreferenceUtils.getIntPreference(app, "tipo_entrada_rutas"));
        // The first stored concession row belongs to conductor2's data set.
        assertEquals("VAC-201", ((FomentoApplication) app).getDatabase().getConcession().get(0).getConcesionId());
    }

    @Test
    public void loggedInStartGoesStraightToConcessionList_offlineShowsNoConnectionDialog() {
        // A stored session is simulated by setting isLogged and Actual_Url directly, with no login
        // call.
        PreferenceUtils.setBooleanPreference(app, "isLogged", true);
        PreferenceUtils.setStringPreference(app, "Actual_Url", server.baseUrl());
        LoginActivity resumed = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The list opens once, when the version check (J3) ends.
        assertEquals(ConcessionListActivity.class.getName(), started(1).get(0).getComponent().getClassName());
        // Waits for the progress fragment to go, then checks that no second start followed, so the
        // list opened exactly once.
        waitFor("the version check", () -> resumed.getFragmentManager().findFragmentByTag("ProgressDialogFragment") == null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(resumed.isFinishing());

        // A null active network makes the app see itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // ShadowAlertDialog returns the most recently shown AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals(app.getString(R.string.warning_network), String.valueOf(shadowOf(dialog).getMessage()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Even the negative answer on the no-network dialog opens the list and finishes the login
        // screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(ConcessionListActivity.class.getName(), started(1).get(0).getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedAndInstallerStarted_sameVersionGoesOnToList() throws Exception {
        // Logging in first leaves a session behind, so each later build of LoginActivity resumes
        // it and runs the version check.
        TestSupport.logIn("conductor1", "bus1234");
        started(1);
        PreferenceUtils.setStringPreference(app, "Actual_Url", server.baseUrl());
        // Another app's package in the shared Downloads folder
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "other.apk");
        // A one-byte file in the public Downloads folder stands for another app's package; the end
        // of the test checks that it survives the cleanup of old packages.
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), new byte[] {1});

        // With no newer version, only /Apk/LastVersion is asked and nothing is downloaded.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(ConcessionListActivity.class.getName(), started(1).get(0).getComponent().getClassName());
        assertEquals(1, server.requests("/Apk/LastVersion"));
        assertEquals(0, server.requests("/Apk/DownloadLastVersion"));

        byte[] apk = "new build".getBytes(StandardCharsets.UTF_8);
        // The server now offers "1.4r03", newer than the "1.4r02" the About window shows in
        // SessionScreensTest, so the next start downloads it.
        server.setLatestVersion("1.4r03", apk);
        Robolectric.buildActivity(LoginActivity.class).setup();
        File first = installerFile();
        assertArrayEquals(apk, Files.readAllBytes(first.toPath()));
        // The package is written under the app's own external Downloads folder, not the shared
        // one.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), first.getParentFile());

        Robolectric.buildActivity(LoginActivity.class).setup();
        File second = installerFile();
        // A second start downloads again into a different file and deletes the first, while the
        // shared package above stays.
        assertFalse(first.equals(second));
        assertFalse("the older package is deleted", first.exists());
        assertArrayEquals(apk, Files.readAllBytes(second.toPath()));
        assertTrue("other apps' packages stay", shared.exists());
    }

    /** A logged-in start with a newer version: the list after the download, then the installer;
     *  returns the package file the installer is given. */
    private File installerFile() {
        // Exactly two starts, in order: the list first, then the installer.
        List<Intent> next = started(2);
        assertEquals(ConcessionListActivity.class.getName(), next.get(0).getComponent().getClassName());
        Intent installer = next.get(1);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a file: URI, so its path maps straight to a local File.
        assertEquals("file", installer.getData().getScheme());
        return new File(installer.getData().getPath());
    }

    /** Waits for {@code count} activity starts and returns them in the order they were made. */
    private List<Intent> started(int count) {
        // seen persists across polls, and each poll drains every queued start.
        List<Intent> seen = new ArrayList<>();
        waitFor(count + " started activities", () -> {
            List<Intent> newest = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                newest.add(0, next); // Robolectric hands out the latest start first
            }
            seen.addAll(newest);
            // The lambda returns as soon as enough starts are seen; the assertEquals below then
            // fails if there were more than count.
            return seen.size() >= count;
        });
        assertEquals(count, seen.size());
        return seen;
    }

    private static String errorDialogMessage(LoginActivity login) {
        // Polls until the fragment exists, then reads the message of its AlertDialog;
        // String.valueOf turns the CharSequence into a String.
        waitFor("the error dialog", () -> login.getFragmentManager().findFragmentByTag("ConnectionErrorDialog") != null);
        DialogFragment dialog = (DialogFragment) login.getFragmentManager().findFragmentByTag("ConnectionErrorDialog");
        return String.valueOf(shadowOf((AlertDialog) dialog.getDialog()).getMessage());
    }
}
