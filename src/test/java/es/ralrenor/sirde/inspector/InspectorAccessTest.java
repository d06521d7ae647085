/*
 * Robolectric tests for reaching and configuring inspector mode: a tap sequence on the trip edit
 * screen's inspection button, the inspector login against a local server, including a retry after
 * expired tokens, and the endpoint screen that rewrites the service addresses. setUp starts the
 * server and points the app's URLs at it before anything is built. Since ServiceURLs holds its
 * addresses and the ARE_PRE flag in static fields that the login and endpoint tests overwrite,
 * tearDown restores them before stopping the server. Request counts kept by the server show how
 * often each path was called.
 */
package es.ralrenor.sirde.inspector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.activities.driver.TripEditActivity;
import es.ralrenor.sirde.activities.inspector.InspectorEndpoints;
import es.ralrenor.sirde.activities.inspector.InspectorLoginActivity;
import es.ralrenor.sirde.activities.inspector.InspectorMainActivity;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.constants.PreVersion;
import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.requests.ActivationRequest;
import es.ralrenor.sirde.requests.AuthenticationRequest;
import es.ralrenor.sirde.requests.CustomRequestQueue;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.JsonParserUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22 hidden gesture, J23 inspector login against the server stand-in, J29 endpoint switch. */
@RunWith(RobolectricTestRunner.class)
public class InspectorAccessTest {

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
        // Static flag set by the endpoint test; cleared so a later test doesn't start with the
        // test-server variant.
        ServiceURLs.ARE_PRE = false;
        // Undoes the address changes made by the endpoint and login tests.
        StandInServer.pointAppAt(server.baseUrl());
        server.stop();
    }

    /** checkTouches reads System.currentTimeMillis(): instrumenting its package puts it on the paused looper clock. */
    @Test
    @Config(instrumentedPackages = "es.ralrenor.sirde.activities.driver")
    public void fiveQuickTapsOpenInspectorLoginAndASlowTapStartsAgain() {
        Activity trip = Robolectric.buildActivity(TripEditActivity.class).setup().get();
        // Drops whatever setup() started, so the only next intent checked is the login screen.
        shadowOf(trip).clearNextStartedActivities();
        View button = trip.findViewById(R.id.button_inspection);

        // Four taps 100 ms apart, each preceded by its gap on the looper clock.
        tap(button, 4, 100);
        tap(button, 1, 600);  // too slow: the count starts again
        // The asserts expect the 600 ms tap to restart the count and 499 ms gaps to still count as
        // quick: no intent after these four, the login after one more.
        tap(button, 4, 499);
        assertNull(shadowOf(trip).getNextStartedActivity());
        tap(button, 1, 100);
        Intent next = shadowOf(trip).getNextStartedActivity();
        assertEquals(InspectorLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void inspectorLogsInAndRetriesAfterA412() throws Exception {
        // The inspector login runs on top of a driver device session, as it does after a driver
        // has logged in.
        driverSession();
        Activity login = Robolectric.buildActivity(InspectorLoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.edit_username);
        EditText pass = login.findViewById(R.id.edit_password);

        user.setText("inspector1");
        // A whitespace-only password is rejected locally, so no request reaches "/Login".
        pass.setText("   ");
        login.findViewById(R.id.button_login).performClick();
        assertEquals("Introduzca usuario y contraseña", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests("/Login"));

        pass.setText("wrong");
        // Enter on the password field submits like the button.
        pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor("wrong credentials toast",
                () -> "Credenciales incorrectas".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be gone once the failure has been shown.
        assertNull(login.getFragmentManager().findFragmentByTag("ProgressDialogFragment"));

        // With expired tokens the next login gets a 412, and the app re-authenticates and retries.
        server.expireTokens();
        int authentications = server.requests("/Device/Autenticar");
        pass.setText("insp1234");
        login.findViewById(R.id.button_login).performClick();
        TestSupport.waitFor("inspector screen", login::isFinishing);
        assertEquals(authentications + 1, server.requests("/Device/Autenticar"));
        // Three "/Login" calls: the wrong password, the rejected attempt with expired tokens, and
        // the retry after one re-authentication.
        assertEquals(3, server.requests("/Login"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(InspectorMainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent, so the username extra the login put there is what the
        // screen shows.
        Activity main = Robolectric.buildActivity(InspectorMainActivity.class, next).setup().get();
        assertEquals("inspector1", ((TextView) main.findViewById(R.id.text_inspector_name)).getText().toString());

        // Any other failure shows the connection error dialog.
        Activity again = Robolectric.buildActivity(InspectorLoginActivity.class).setup().get();
        // An unknown path gives an error other than wrong credentials or 412.
        ServiceURLs.setUrlLoginInspector(server.baseUrl() + "/NoLogin");
        ((EditText) again.findViewById(R.id.edit_username)).setText("inspector1");
        ((EditText) again.findViewById(R.id.edit_password)).setText("insp1234");
        again.findViewById(R.id.button_login).performClick();
        TestSupport.waitFor("connection error dialog",
                () -> again.getFragmentManager().findFragmentByTag("ConnectionErrorDialog") != null);
    }

    @Test
    public void chosenEndpointRepointsEveryServiceAndOpensLogin() throws Exception {
        // An address the server doesn't use, so every URL the save leaves pointing at the server
        // must have been rewritten.
        StandInServer.pointAppAt("http://127.0.0.1:9/old");
        // Both session flags are set so the test can see the save clear them.
        PreferenceUtils.setBooleanPreference(app, "isLogged", true);
        PreferenceUtils.setBooleanPreference(app, "isConcessionSelected", true);
        Intent explicit = new Intent().setComponent(new ComponentName(app, InspectorEndpoints.class));
        // Resolving the explicit component checks that the endpoint screen is declared and can be
        // opened from outside.
        assertNotNull(app.getPackageManager().resolveActivity(explicit, 0));

        Activity endpoints = Robolectric.buildActivity(InspectorEndpoints.class, explicit).setup().get();
        RadioButton test = endpoints.findViewById(R.id.radio_pre_url);
        // The screen takes the chosen address from the radio button's text, so setting the text
        // picks the local server.
        test.setText(server.baseUrl());
        test.performClick();
        endpoints.findViewById(R.id.button_endpoints_save).performClick();

        assertEquals(server.baseUrl(), ServiceURLs.getBaseUrl());
        // Every static String field of ServiceURLs must start with the new base plus "/", so any
        // address left on the old base fails here with its field name.
        for (Field field : ServiceURLs.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                String url = (String) field.get(null);
                assertTrue(field.getName() + " = " + url, url.startsWith(server.baseUrl() + "/"));
            }
        }
        assertEquals(server.baseUrl() + "/Config/GetConfig", ServiceURLs.URL_GET_CONFIG);
        assertEquals(server.baseUrl(), PreferenceUtils.getStringPreference(app, "Actual_Url"));
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isLogged"));
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isConcessionSelected"));
        // Choosing the pre radio turns the test-server flag on, which the login header below
        // reflects.
        assertTrue(ServiceURLs.ARE_PRE);
        assertTrue(endpoints.isFinishing());
        Intent next = shadowOf(endpoints).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(PreVersion.HEADER_BG_COLOR,
                ((ColorDrawable) login.findViewById(R.id.header_logo_container).getBackground()).getColor());

        // The production address (the layout's default choice) turns the test-server header off.
        Activity production = Robolectric.buildActivity(InspectorEndpoints.class, explicit).setup().get();
        // The production address is read from the layout's own radio, so the check doesn't
        // hard-code it.
        String productionUrl = ((RadioButton) production.findViewById(R.id.radio_url)).getText().toString();
        production.findViewById(R.id.button_endpoints_save).performClick();
        assertFalse(ServiceURLs.ARE_PRE);
        assertEquals(productionUrl + "/Config/GetConfig", ServiceURLs.URL_GET_CONFIG);
        assertEquals(productionUrl, PreferenceUtils.getStringPreference(app, "Actual_Url"));
    }

    /**
     * The looper clock moves forward before each click, including the first, so the gap also
     * separates this call from the previous one.
     */
    private static void tap(View button, int times, long gapMillis) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMillis));
            button.performClick();
        }
    }

    /** A driver's device session (activation and token), as the driver login leaves it. */
    private void driverSession() throws Exception {
        // Shared slot the callbacks write and the waiting condition reads; it is reset to null
        // between the two requests.
        final Object[] result = new Object[1];
        CustomRequestQueue.getInstance(app).addToRequestQueue(new ActivationRequest(app, "conductor1", "bus1234",
                IDUtils.getDeviceID(app), new ActivationRequest.ActivationRequestListener() {
                    @Override
                    public void onActivationError(VolleyError error) {
                        result[0] = error;
                    }

                    @Override
                    public void onActivationSuccess() {
                        result[0] = "ok";
                    }
                }));
        TestSupport.waitFor("activation", () -> result[0] != null);
        result[0] = null;
        CustomRequestQueue.getInstance(app).addToRequestQueue(new AuthenticationRequest(app, "conductor1", "bus1234",
                new AuthenticationRequest.AuthenticationRequestListener() {
                    @Override
                    public void onAuthenticationError(VolleyError error) {
                        result[0] = error;
                    }

                    @Override
                    public void onAuthenticationSuccess(Object response) {
                        result[0] = response;
                    }
                }));
        TestSupport.waitFor("authentication", () -> result[0] != null);
        // The cast assumes authentication succeeded; an error object left here would throw
        // ClassCastException.
        JsonParserUtils.parseAuthenticationResponse(app, (JSONObject) result[0]);
    }
}
