/*
 * Builds a version-2 database by hand, with plain SQLite, and opens it through MySQLiteHelper with
 * its password. That open takes the helper's upgrade path. The test then checks that the inserted
 * ticket survives and that the new ticket and concession columns exist.
 */
package es.ralrenor.sirde.core;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import es.ralrenor.sirde.database.MySQLiteHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An app update opens a database of an earlier version: its tickets stay and the new columns are added. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void upgradeFromVersion2KeepsTicketsAndAddsColumns() {
        Application app = RuntimeEnvironment.getApplication();
        // The upgrade is exercised only if this is the file the helper opens; mkdirs creates the
        // databases directory if it is missing.
        File file = app.getDatabasePath("fomento.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This schema has no num_route or subscription_type column, so the query at 650 fails
        // unless the upgrade added them.
        old.execSQL("create table tickets(_id integer primary key autoincrement, ticket_id text, format_id text, ticket_type text, qr_id text, vac text, ticket_price text, origin text, origin_text text, destiny text, destiny_text text, departure_date text, scanning_date text, scanning_lat text, scanning_long text, pending integer, expedition_id integer, company_id integer, expiration_date integer, hash text)");
        old.execSQL("create table concessions(concession_id text primary key)");
        // Only ticket_id and pending are set; the other columns stay null.
        old.execSQL("insert into tickets(ticket_id, pending) values('T-1', 1)");
        // Writes user_version, so the helper sees the file as version 2.
        old.setVersion(2);
        old.close();

        net.sqlcipher.database.SQLiteDatabase upgraded = new MySQLiteHelper(app).getWritableDatabase(MySQLiteHelper.PASSWORD);
        net.sqlcipher.Cursor tickets = upgraded.rawQuery("SELECT ticket_id, num_route, subscription_type FROM tickets", null);
        assertTrue(tickets.moveToFirst());
        assertEquals("T-1", tickets.getString(0));
        tickets.close();
        // WHERE 0 returns no rows, but the cursor still carries the table's column names.
        net.sqlcipher.Cursor concessions = upgraded.rawQuery("SELECT * FROM concessions WHERE 0", null);
        assertTrue(Arrays.asList(concessions.getColumnNames()).containsAll(
                Arrays.asList("company_id", "company_name", "titulo", "is_active")));
        concessions.close();
    }
}
