/*
 * Stores and reads extended concession routes in the SQLCipher table routes_extended. Each route
 * carries origin and destination stop codes, town codes and town names. Every method is static and
 * takes an open SQLiteDatabase from the caller; the class holds no state of its own. The schema
 * constants feed table creation and an upgrade step that adds num_ruta. The add methods turn the
 * model's getters into ContentValues, and each query copies cursor rows back into
 * ConcessionRouteExtended objects, joining the two town names into an "origin-destination" label.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.util.Log;

import es.ralrenor.sirde.model.ConcessionRouteExtended;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConcessionRouteExtendedDataSource {

    /**
     * Column names shared by the create and alter statements, the inserts and every cursor lookup,
     * so changing one value changes all of those places together.
     */
    public static final String TABLE_NAME = "routes_extended";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ROUTE_EXTENDED_ID = "route_extended_id";
    public static final String COLUMN_ROUTE_EXTENDED_ROUTE_ID = "route_id";
    public static final String COLUMN_ROUTE_EXTENDED_VAC = "vac";
    public static final String COLUMN_ROUTE_EXTENDED_NAME = "name";
    public static final String COLUMN_ROUTE_EXTENDED_ORIGIN_ID = "origin_id";
    public static final String COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_PARADA = "origin_codigo_parada";
    public static final String COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION = "origin_codigo_poblacion";
    public static final String COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION = "origin_nombre_poblacion";
    public static final String COLUMN_ROUTE_EXTENDED_DESTINY_ID = "destiny_id";
    public static final String COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_PARADA = "destiny_codigo_parada";
    public static final String COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION = "destiny_codigo_poblacion";
    public static final String COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION = "destiny_nombre_poblacion";
    public static final String COLUMN_ROUTE_EXTENDED_DISABLED = "disabled";

    /**
     * num_ruta appears in the create statement for new tables and is added by
     * ALTER_TABLE_CONCESSION_ROUTE_EXTENDED to tables created without it.
     */
    public static final String COLUMN_NUM_ROUTE = "num_ruta";

    public static final String ALTER_TABLE_CONCESSION_ROUTE_EXTENDED = "ALTER TABLE " + TABLE_NAME + " ADD " +
            COLUMN_NUM_ROUTE + " integer " + ";";

    /**
     * Stop codes are integer columns but town codes are text, and getRoutesExtendedByEndpoints
     * compares the town codes with zero-padded strings such as "000001234".
     */
    public static final String CREATE_TABLE_CONCESSION_ROUTE_EXTENDED =
            "create table " + TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_ROUTE_EXTENDED_ID + " text, "
                    + COLUMN_ROUTE_EXTENDED_ROUTE_ID + " text, "
                    + COLUMN_ROUTE_EXTENDED_VAC + " text, "
                    + COLUMN_ROUTE_EXTENDED_NAME + " text, "
                    + COLUMN_ROUTE_EXTENDED_ORIGIN_ID + " text, "
                    + COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_PARADA + " integer, "
                    + COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION + " text, "
                    + COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION + " text, "
                    + COLUMN_ROUTE_EXTENDED_DESTINY_ID + " text, "
                    + COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_PARADA + " integer, "
                    + COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION + " text, "
                    + COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION + " text, "
                    + COLUMN_NUM_ROUTE + " integer, "
                    + COLUMN_ROUTE_EXTENDED_DISABLED + " text" +
                    ");";

    /**
     * Upgrade step that adds num_ruta. A failure is logged and swallowed, so the upgrade carries
     * on instead of crashing; one such failure is the column already existing in a table made from
     * CREATE_TABLE_CONCESSION_ROUTE_EXTENDED.
     */
    public static void alterTableForVersion4(SQLiteDatabase database) {
        try {
            database.execSQL(ALTER_TABLE_CONCESSION_ROUTE_EXTENDED);
        } catch (Exception e) {
            Log.e("DATABASE", "ERROR al actualizar la base de datos", e);
        }
    }

    /**
     * Inserts the whole list inside one transaction, so the rows are committed together at
     * endTransaction rather than once per row. An empty list commits an empty transaction.
     */
    public static void addRoutesExtended(SQLiteDatabase database, ArrayList<ConcessionRouteExtended> routeExtendedList) {
        database.beginTransaction();
        for (ConcessionRouteExtended concessionRouteExtended : routeExtendedList) {
            addRouteExtended(database, concessionRouteExtended);
        }
        // setTransactionSuccessful must come before endTransaction; without it endTransaction
        // rolls every insert in the batch back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Maps each getter onto its column and inserts one row. _id is left out so SQLite assigns the
     * next autoincrement value.
     */
    public static void addRouteExtended(SQLiteDatabase database, ConcessionRouteExtended extended) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ROUTE_EXTENDED_ID, extended.getRouteExtendedId());
        values.put(COLUMN_ROUTE_EXTENDED_ROUTE_ID, extended.getRouteExtendedRouteId());
        values.put(COLUMN_ROUTE_EXTENDED_VAC, extended.getRouteExtendedVac());
        values.put(COLUMN_ROUTE_EXTENDED_NAME, extended.getRouteExtendedName());
        values.put(COLUMN_ROUTE_EXTENDED_ORIGIN_ID, extended.getRouteExtendedOriginId());
        values.put(COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_PARADA, extended.getRouteExtendedOriginCodigoParada());
        values.put(COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION, extended.getRouteExtendedOriginCodigoPoblacion());
        values.put(COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION, extended.getRouteExtendedOriginNombrePoblacion());
        values.put(COLUMN_ROUTE_EXTENDED_DESTINY_ID, extended.getRouteExtendedDestinyId());
        values.put(COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_PARADA, extended.getRouteExtendedDestinyCodigoParada());
        values.put(COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION, extended.getRouteExtendedDestinyCodigoPoblacion());
        values.put(COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION, extended.getRouteExtendedDestinyNombrePoblacion());
        // The value from getRouteExtendedNumRoute lands in num_ruta, which the query methods read
        // back through setNumRoute.
        values.put(COLUMN_NUM_ROUTE, extended.getRouteExtendedNumRoute());
        values.put(COLUMN_ROUTE_EXTENDED_DISABLED, extended.getRouteExtendedDisabled());
        // The row id returned by insert, which is -1 when the insert fails, is not used here.
        database.insert(TABLE_NAME, null, values);
    }

    /**
     * Returns one "originTown-destinationTown" label per row in query order, e.g. origin "Avila"
     * and destination "Soria" give "Avila-Soria". A NULL name becomes the text "null" through
     * string concatenation.
     */
    public static ArrayList<String> getFormattedRoutesExtended(SQLiteDatabase database){
        ArrayList<String> routes = new ArrayList<>();
        Cursor cursor = database.query(ConcessionRouteExtendedDataSource.TABLE_NAME, null,
                null, null, null, null, null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            routes.add(cursor.getString(cursor.getColumnIndex(ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION)) + "-"
                    + cursor.getString(cursor.getColumnIndex(ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION)));
            cursor.moveToNext();
        }
        cursor.close();
        return routes;
    }

    /**
     * Reads every row into a new ConcessionRouteExtended in the order the query returns them, and
     * closes the cursor before returning. The result is empty when the table is.
     */
    public static ArrayList<ConcessionRouteExtended> getRoutesExtended(SQLiteDatabase database) {
        ArrayList<ConcessionRouteExtended> allRoutesExtended = new ArrayList<>();
        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ConcessionRouteExtended routeExtended = new ConcessionRouteExtended();

            // Each field is looked up by column name with getColumnIndex, so the order of columns
            // in the create statement does not matter here.
            routeExtended.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            routeExtended.setRouteExtendedId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ID)));
            routeExtended.setRouteExtendedRouteId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ROUTE_ID)));
            routeExtended.setRouteExtendedVac(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_VAC)));
            routeExtended.setRouteExtendedName(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_NAME)));
            routeExtended.setRouteExtendedOriginId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_ID)));
            routeExtended.setRouteExtendedOriginCodigoParada(cursor.getInt(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_PARADA)));
            routeExtended.setRouteExtendedOriginCodigoPoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION)));
            routeExtended.setRouteExtendedOriginNombrePoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION)));
            routeExtended.setRouteExtendedDestinyId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_ID)));
            routeExtended.setRouteExtendedDestinyCodigoParada(cursor.getInt(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_PARADA)));
            routeExtended.setRouteExtendedDestinyCodigoPoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION)));
            routeExtended.setRouteExtendedDestinyNombrePoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION)));
            // num_ruta is read with getInt, so a NULL there comes back as 0. Rows that existed
            // before the column was added hold such a NULL.
            routeExtended.setNumRoute(cursor.getInt(cursor.getColumnIndex(COLUMN_NUM_ROUTE)));
            routeExtended.setRouteExtendedDisabled(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DISABLED)));

            // The combined label uses the same "origin-destination" format as
            // getFormattedRoutesExtended, so both give matching text for a row.
            routeExtended.setRouteExtendedOriginDestinyName(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION)) + "-" + cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION)));
            allRoutesExtended.add(routeExtended);

            cursor.moveToNext();
        }
        cursor.close();

        return allRoutesExtended;
    }

    /**
     * Returns routes filtered by town codes. origin and destiny are numbers, compared after
     * padding with the text columns origin_codigo_poblacion and destiny_codigo_poblacion.
     */
    public static ArrayList<ConcessionRouteExtended> getRoutesExtendedByEndpoints(SQLiteDatabase database, long origin, long destiny) {
        ArrayList<ConcessionRouteExtended> allRoutesExtended = new ArrayList<>();

        // Pads to nine digits so the number matches the stored text, e.g. 1234 becomes
        // "000001234"; an unpadded "1234" would not equal that value.
        String originStr = String.format("%09d", origin);
        String destinyStr = String.format("%09d", destiny);

        String selection = null;
        String selectionArgs[] = null;

        // A code of zero means that endpoint is not used to filter; with neither set, all routes are returned
        if (origin > 0 || destiny > 0) {
            // With only destiny given, a route matches when that town is at either end, e.g.
            // destiny 1234 matches rows holding "000001234" as origin or as destination. The next
            // branch does the same for origin alone.
            if (origin == 0) {
                selection = "(" + ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION + "=?" +
                        " OR " + ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION + "=? )";
                selectionArgs = new String[]{destinyStr, destinyStr};
            } else if (destiny == 0) {
                selection = "(" + ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION + "=?" +
                        " OR " + ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION + "=? )";
                selectionArgs = new String[]{originStr, originStr};
            } else {
                // With both given, a route matches in either direction. The first group binds
                // origin to the origin column and destiny to the destination column, and the
                // second binds them the other way round. The argument order is originStr,
                // destinyStr, originStr, destinyStr.
                selection = "(" + ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION + "=? AND " +
                        ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION + "=? ) OR ("
                        + ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION + "=? AND " +
                        ConcessionRouteExtendedDataSource.COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION + "=? )";

                selectionArgs = new String[]{originStr, destinyStr, originStr, destinyStr};
            }
        }
        // A null selection with null arguments, as when both codes are zero, queries the whole
        // table.
        Cursor cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ConcessionRouteExtended routeExtended = new ConcessionRouteExtended();

            routeExtended.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            routeExtended.setRouteExtendedId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ID)));
            routeExtended.setRouteExtendedRouteId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ROUTE_ID)));
            routeExtended.setRouteExtendedVac(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_VAC)));
            routeExtended.setRouteExtendedName(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_NAME)));
            routeExtended.setRouteExtendedOriginId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_ID)));
            routeExtended.setRouteExtendedOriginCodigoParada(cursor.getInt(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_PARADA)));
            routeExtended.setRouteExtendedOriginCodigoPoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION)));
            routeExtended.setRouteExtendedOriginNombrePoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION)));
            routeExtended.setRouteExtendedDestinyId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_ID)));
            routeExtended.setRouteExtendedDestinyCodigoParada(cursor.getInt(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_PARADA)));
            routeExtended.setRouteExtendedDestinyCodigoPoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION)));
            routeExtended.setRouteExtendedDestinyNombrePoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION)));
            routeExtended.setNumRoute(cursor.getInt(cursor.getColumnIndex(COLUMN_NUM_ROUTE)));
            routeExtended.setRouteExtendedDisabled(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DISABLED)));

            routeExtended.setRouteExtendedOriginDestinyName(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION)) + "-" + cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION)));
            allRoutesExtended.add(routeExtended);

            cursor.moveToNext();
        }
        cursor.close();

        return allRoutesExtended;
    }

    /**
     * Fills one ConcessionRouteExtended from the rows whose name equals routeName. Each matching
     * row overwrites the same object, so with several matches the last row returned wins. With no
     * match, the freshly constructed object is returned rather than null.
     */
    public static ConcessionRouteExtended getRouteExtendedByName(SQLiteDatabase database, String routeName) {
        ConcessionRouteExtended routeExtended = new ConcessionRouteExtended();
        // String.valueOf turns a null routeName into the text "null", which is then bound and
        // matched like any other name.
        Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ROUTE_EXTENDED_NAME + "=?", new String[]{String.valueOf(routeName)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            routeExtended.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            routeExtended.setRouteExtendedId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ID)));
            routeExtended.setRouteExtendedRouteId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ROUTE_ID)));
            routeExtended.setRouteExtendedVac(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_VAC)));
            routeExtended.setRouteExtendedName(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_NAME)));
            routeExtended.setRouteExtendedOriginId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_ID)));
            routeExtended.setRouteExtendedOriginCodigoParada(cursor.getInt(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_PARADA)));
            routeExtended.setRouteExtendedOriginCodigoPoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_CODIGO_POBLACION)));
            routeExtended.setRouteExtendedOriginNombrePoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION)));
            routeExtended.setRouteExtendedDestinyId(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_ID)));
            routeExtended.setRouteExtendedDestinyCodigoParada(cursor.getInt(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_PARADA)));
            routeExtended.setRouteExtendedDestinyCodigoPoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_CODIGO_POBLACION)));
            routeExtended.setRouteExtendedDestinyNombrePoblacion(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION)));
            routeExtended.setNumRoute(cursor.getInt(cursor.getColumnIndex(COLUMN_NUM_ROUTE)));
            routeExtended.setRouteExtendedDisabled(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DISABLED)));

            routeExtended.setRouteExtendedOriginDestinyName(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_ORIGIN_NOMBRE_POBLACION)) + "-" + cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_EXTENDED_DESTINY_NOMBRE_POBLACION)));
            cursor.moveToNext();
        }
        cursor.close();
        return routeExtended;
    }

    /**
     * Deletes every row, since a null where clause matches all of them. SQLite keeps the
     * autoincrement counter in sqlite_sequence, so new _id values continue after the old maximum.
     */
    public static void emptyTable(SQLiteDatabase database) {
        database.delete(TABLE_NAME, null, null);
    }
}
