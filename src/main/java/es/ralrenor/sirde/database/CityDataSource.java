package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static helpers for the cities table, filled once from the assets file when the database is
 * created. Every method uses the database it is given and does not open or close it.
 */
public class CityDataSource {

    public static final String TABLE_NAME = "cities";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";

    /**
     * One municipality a line, "code;name", for example "28079;MADRID". The code is the one the
     * QR codes carry.
     */
    public static final String CSV_FILE = "cities.csv";

    /**
     * A line whose code is not numeric throws, and the lines after it are not inserted. Blank
     * lines are skipped.
     */
    public static void InsertCSVFile(Context context, SQLiteDatabase db) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(CSV_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(";", 2);
                if (fields.length < 2) {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, Integer.parseInt(fields[0].trim()));
                values.put(COLUMN_NAME, fields[1].trim());

                db.insert(TABLE_NAME, null, values);
            }
        }
    }

    /**
     * The result is keyed by city code, ascending. An empty table gives an empty map.
     */
    public static TreeMap<Integer, String> getCities(SQLiteDatabase db) {
        TreeMap<Integer, String> cities = new TreeMap<>();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    cities.put(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return cities;
    }
}
