/*
 * Stores concession cities in a SQLCipher table of city id, type and name, and reads them back as
 * maps. Callers pass an already open database; addCities wraps many addCity inserts in one
 * transaction, getCities and getCityByName filter rows into a TreeMap keyed by city id, and
 * emptyTable clears the table.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;

import es.ralrenor.sirde.model.ConcessionCity;

import java.util.ArrayList;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConcessionCitiesDataSource {
    /* CONCESSION CITIES */
    public static final String TABLE_NAME = "concession_cities";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CITY_ID = "city_id";
    public static final String COLUMN_CITY_TYPE = "type";
    public static final String COLUMN_CITY_NAME = "name";

    /**
     * _id is the row key; city_id has no unique constraint, so the same city can be stored more
     * than once, for example under two types.
     */
    public static final String CREATE_TABLE_CONCESSION_CITIES = "create table " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CITY_ID + " integer, "
            + COLUMN_CITY_TYPE + " integer, "
            + COLUMN_CITY_NAME + " text" + ");";

    //ALL THE NEW CITIES
    public static void addCities (SQLiteDatabase db, ArrayList<ConcessionCity> newCities) {
        // All inserts share one transaction and are committed together once
        // setTransactionSuccessful precedes endTransaction.
        db.beginTransaction();

        for(ConcessionCity cc : newCities)
            addCity (db, cc);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    //New city
    public static void addCity (SQLiteDatabase db, ConcessionCity newCity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CITY_ID, newCity.getCityId());
        values.put(COLUMN_CITY_NAME, newCity.getCityName());
        values.put(COLUMN_CITY_TYPE, newCity.getCityType());

        db.insert(TABLE_NAME, null, values);
    }

    public static TreeMap<Integer, String> getCities (SQLiteDatabase db, int city_type) {
        TreeMap<Integer, String> cities = new TreeMap<>();
        // A null column list selects all columns. Rows sharing a city_id overwrite each other in
        // the map, so the last one read wins, and the map iterates in ascending city id.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_CITY_TYPE + " == ?", new String[] {String.valueOf(city_type)}, null, null, null);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    cities.put(cursor.getInt(cursor.getColumnIndex(COLUMN_CITY_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_CITY_NAME)));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return cities;
    }

    public static TreeMap<Integer, String> getCityByName (SQLiteDatabase db, String city_name) {
        TreeMap<Integer, String> cities = new TreeMap<>();
        // Matches the name exactly; the map holds every city with that name, keyed by id, and is
        // empty when none matches.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_CITY_NAME + " == ?", new String[] {String.valueOf(city_name)}, null, null, null);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    cities.put(cursor.getInt(cursor.getColumnIndex(COLUMN_CITY_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_CITY_NAME)));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return cities;
    }

    public static void emptyTable(SQLiteDatabase db) {
        // A null where clause deletes every row; the AUTOINCREMENT counter behind _id is not
        // reset.
        db.delete(TABLE_NAME, null, null);
    }
}
