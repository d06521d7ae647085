/*
 * Stores concession routes, each a vac, a route_id and a name, in the SQLCipher table routes and
 * reads them back as a map from route id to name. addRoutes batches addRoute calls in one
 * transaction, getRoutes walks the whole table, and emptyTable deletes all rows. Every method
 * takes an open database from the caller.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;

import es.ralrenor.sirde.model.ConcessionRoute;

import java.util.ArrayList;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConcessionRoutesDataSource {

    public static final String TABLE_NAME = "routes";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ROUTE_VAC = "vac";
    public static final String COLUMN_ROUTE_ID = "route_id";
    public static final String COLUMN_ROUTE_NAME = "name";

    public static final String CREATE_TABLE_ROUTES =
            "create table " + TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_ROUTE_VAC + " text, "
                    + COLUMN_ROUTE_ID + " text, "
                    + COLUMN_ROUTE_NAME + " text" + ");";

    /**
     * All inserts commit together at endTransaction, which needs setTransactionSuccessful to run
     * before it.
     */
    public static void addRoutes(SQLiteDatabase database, ArrayList<ConcessionRoute> routes) {
        database.beginTransaction();
        for (ConcessionRoute concessionRoute : routes) {
            addRoute(database, concessionRoute);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public static void addRoute(SQLiteDatabase database, ConcessionRoute route) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ROUTE_ID, route.getRouteId());
        values.put(COLUMN_ROUTE_VAC, route.getRouteId());
        values.put(COLUMN_ROUTE_NAME, route.getRouteName());

        database.insert(TABLE_NAME, null, values);
    }

    /**
     * A TreeMap keeps keys in string order, so "10" sorts before "9". A repeated route_id keeps
     * the name from the last row read.
     */
    public static TreeMap<String, String> getRoutes(SQLiteDatabase database) {

        TreeMap<String, String> routes = new TreeMap<>();
        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The do-while reads a row before its first moveToNext, which is why it is only
                // entered when getCount is positive.
                do {
                    routes.put(cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_NAME)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return routes;
    }

    public static void emptyTable(SQLiteDatabase database) {
        database.delete(TABLE_NAME, null, null);
    }
}
