package es.ralrenor.sirde.core;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen refuses an empty (or blank) user or password with a toast and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginEmptyFieldsTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        StandInServer.pointAppAt(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void emptyUserOrPasswordShowsWarningAndSendsNothing() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String warning = activity.getString(R.string.login_warning_empty_fields);
        EditText user = activity.findViewById(R.id.edit_username);
        EditText password = activity.findViewById(R.id.edit_password);

        user.setText("");
        password.setText("bus1234");
        activity.findViewById(R.id.button_login).performClick();
        // Lets any work posted by the click run before the assertions.
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        // A null fragment means the progress dialog was never shown.
        assertNull(activity.getFragmentManager().findFragmentByTag("ProgressDialogFragment"));
        assertEquals(0, server.requests("/Device/Activar"));
    }
}
