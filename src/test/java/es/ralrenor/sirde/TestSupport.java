package es.ralrenor.sirde;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import es.ralrenor.sirde.activities.responsible.ConcessionListActivity;
import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.model.Concessions;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting, on the paused main looper, for answers that arrive from real threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Opens the login screen, types the user and password and presses the login button. */
    public static LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Logs in, opens the concession list that the login starts and taps the row of {@code concessionId}. */
    public static ConcessionListActivity chooseConcession(String user, String password, String concessionId) {
        LoginActivity login = logIn(user, password);
        final Intent[] next = new Intent[1];
        waitFor("the concession list", () -> (next[0] = shadowOf(login.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ConcessionListActivity.class.getName(), next[0].getComponent().getClassName());

        ConcessionListActivity list = Robolectric.buildActivity(ConcessionListActivity.class, next[0]).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.concession_list);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ids.add(((Concessions) rows.getAdapter().getItem(i)).getConcesionId());
        }
        int position = ids.indexOf(concessionId);
        assertTrue(ids.toString(), position >= 0);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Runs the main looper until {@code done} holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }
}
