/*
 * Keeps the list of concessions in the SQLCipher table concessions, each with company id and name,
 * a title and an active flag. CREATE_TABLE_CONCESSIONS builds the full schema, while
 * alterTableForVersion3 and then alterTableForVersion4 bring older tables up to it. Lists are
 * loaded through addConcessions. getConcessions returns only rows with is_active = 1, so the two
 * activation setters, which change that flag for all rows or for one, decide what it lists.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.util.Log;

import es.ralrenor.sirde.model.Concessions;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConcessionsDataSource {

    public static final String TABLE_NAME = "concessions";
    public static final String COLUMN_CONCESSION_ID = "concession_id";
    public static final String COLUMN_CONCESSION_TITLE = "titulo";
    public static final String COLUMN_COMPANY_ID = "company_id";
    public static final String COLUMN_COMPANY_NAME = "company_name";
    public static final String COLUMN_COMPANY_IS_ACTIVE = "is_active";

    /**
     * SQLite adds one column a statement, so these are three statements, run one by one.
     */
    public static final String ALTER_TABLE_CONCESSIONS =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_COMPANY_ID + " integer;" +
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_COMPANY_NAME + " text;" +
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CONCESSION_TITLE + " text;";

    /**
     * concession_id is the primary key, so inserting an existing id fails. insert reports that by
     * returning -1, which addConcession ignores, and the earlier row stays in place.
     */
    public static final String CREATE_TABLE_CONCESSIONS =
            "create table " + TABLE_NAME + "("
                    + COLUMN_CONCESSION_ID + " text primary key"
                    + ", " + COLUMN_COMPANY_ID + " integer"
                    + ", " + COLUMN_CONCESSION_TITLE + " text, "
                    + COLUMN_COMPANY_NAME + " text, "
                    + COLUMN_COMPANY_IS_ACTIVE + " integer "
                    + ");";

    public static final String ALTER_TABLE_CONCESSIONS_V4 = "ALTER TABLE " + TABLE_NAME + " ADD " +
            COLUMN_COMPANY_IS_ACTIVE + " integer ;";

    /**
     * The try surrounds the whole loop, so the first failing statement stops the remaining ones
     * and is only logged. One such failure is a column that already exists.
     */
    public static void alterTableForVersion3(SQLiteDatabase database) {
        try {
            for (String statement : ALTER_TABLE_CONCESSIONS.split(";")) database.execSQL(statement);
        } catch (Exception e) {
            Log.e("DATABASE", "ERROR al actualizar la base de datos", e);
        }
    }

    /**
     * Adds is_active. A failure, such as the column already being there in a table made from
     * CREATE_TABLE_CONCESSIONS, is logged instead of thrown.
     */
    public static void alterTableForVersion4(SQLiteDatabase database) {
        try {
            database.execSQL(ALTER_TABLE_CONCESSIONS_V4);
        } catch (Exception e) {
            Log.e("DATABASE", "ERROR al actualizar la base de datos", e);
        }
    }

    /**
     * One transaction covers the whole list; setTransactionSuccessful must run before
     * endTransaction or every insert is rolled back.
     */
    public static void addConcessions(SQLiteDatabase database, ArrayList<Concessions> concessions) {
        database.beginTransaction();
        for (Concessions concession : concessions) {
            addConcession(database, concession);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public static void addConcession(SQLiteDatabase database, Concessions concession) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONCESSION_ID, concession.getConcesionId());
        values.put(COLUMN_CONCESSION_TITLE, concession.getConcessionTitle());
        values.put(COLUMN_COMPANY_ID, concession.getCompanyId());
        values.put(COLUMN_COMPANY_NAME, concession.getCompanyName());
        // The boolean is stored as 1 or 0, the same values that getConcessions and the activation
        // setters use.
        values.put(COLUMN_COMPANY_IS_ACTIVE, concession.isActive() ? 1 : 0);

        database.insert(TABLE_NAME, null, values);
    }

    public static ArrayList<Concessions> getConcessions(SQLiteDatabase database) {

        // Only rows whose is_active is 1 are selected. Rows holding 0 are left out, and so are
        // rows holding NULL, which is the value for rows that existed before the version 4 step
        // added the column.
        String where = COLUMN_COMPANY_IS_ACTIVE + " = 1";

        Cursor cursor = database.query(TABLE_NAME, null, where, null, null, null, null, null);

        ArrayList<Concessions> concessionsList = new ArrayList<>();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    Concessions concession = new Concessions();

                    concession.setConcesionId(cursor.getString(cursor.getColumnIndex(COLUMN_CONCESSION_ID)));
                    concession.setCompanyId(cursor.getInt(cursor.getColumnIndex(COLUMN_COMPANY_ID)));
                    concession.setCompanyName(cursor.getString(cursor.getColumnIndex(COLUMN_COMPANY_NAME)));
                    concession.setConcessionTitle(cursor.getString(cursor.getColumnIndex(COLUMN_CONCESSION_TITLE)));
                    concession.setActive(cursor.getInt(cursor.getColumnIndex(COLUMN_COMPANY_IS_ACTIVE)) == 1);

                    if (concession.isActive()) {
                        concessionsList.add(concession);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return concessionsList;
    }

    /**
     * Returns the id of every concession, active or not, in query order; an empty table gives an
     * empty list.
     */
    public static ArrayList<String> getConcessionIds(SQLiteDatabase database) {
        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
        ArrayList<String> concessions = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    concessions.add(cursor.getString(cursor.getColumnIndex(COLUMN_CONCESSION_ID)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return concessions;
    }

    /**
     * Sets is_active on every row through a null where clause and returns the number of rows
     * changed. That number is the table's row count, e.g. 0 for an empty table.
     */
    public static int setAllConcessionsActivation(SQLiteDatabase database, boolean activate) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_COMPANY_IS_ACTIVE, activate ? 1 : 0);

        int rowsUpdated = database.update(TABLE_NAME, values, null, null);

        return rowsUpdated;
    }

    /**
     * Returns the number of rows updated. It is 1 when the id exists, since concession_id is the
     * primary key, and 0 when the id is absent or null.
     */
    public static int setConcessionActivation(SQLiteDatabase database, String concesionId, boolean activate) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_COMPANY_IS_ACTIVE, activate ? 1 : 0);

        // A null id matches no row, so it is not bound as an argument
        String whereClause = concesionId == null ? COLUMN_CONCESSION_ID + "=null" : COLUMN_CONCESSION_ID + "=?";
        String[] whereArgs = concesionId == null ? null : new String[]{concesionId};

        int rowsUpdated = database.update(TABLE_NAME, values, whereClause, whereArgs);

        return rowsUpdated;
    }

    /**
     * Deletes all concessions, and their activation flags go with them.
     */
    public static void emptyConcession(SQLiteDatabase database) {
        database.delete(TABLE_NAME, null, null);
    }

}
