/*
 * Keeps a log of trip dates in the "trip_date" table, one row per addTripDate call, each holding
 * an optional date text and a trip id. Rows are read back newest first by _id for the last-date
 * queries, as a full list, or by trip id; the list readers return an empty list unless more than
 * two rows exist.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.util.Log;

import es.ralrenor.sirde.model.TripDate;
import es.ralrenor.sirde.utils.DateUtils;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class TripDateDataSource {
	private static final String TAG = TripDateDataSource.class.getSimpleName();

	public static final String TABLE_NAME = "trip_date";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TRIP_DATE = "trip_date";
	public static final String COLUMN_TRIP_ID = "trip_id";

	public static final String CREATE_TABLE_TRIP_DATE = "create table "
			+ TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_TRIP_DATE
			+ " text," + COLUMN_TRIP_ID + " integer);";

	/**
	 * When getTripDateIni() is null the date column is left out and stored as NULL; the logged
	 * rowId is -1 if the insert fails.
	 */
	public static void addTripDate(SQLiteDatabase database, TripDate tripDate) {
		ContentValues values = new ContentValues();

		if (tripDate.getTripDateIni() != null) {

			values.put(COLUMN_TRIP_DATE,
					DateUtils.dateToStingSqlFormat(tripDate.getTripDateIni()));

		}
		values.put(COLUMN_TRIP_ID, tripDate.getTripTripId());
		long rowId = database.insert(TABLE_NAME, null, values);
		Log.d(TAG, String.valueOf(rowId));

	}

	/**
	 * Asks for the newest three rows by _id but returns them only when all three exist; with fewer
	 * rows the list is empty. The result is newest first and may hold null for rows stored without
	 * a date.
	 */
	public static ArrayList<String> getLastThreeTripDate(SQLiteDatabase database) {
		ArrayList<String> listTripDate = new ArrayList<String>();
		Cursor c = database
				.query(TABLE_NAME, null, null, null, null, null,
						COLUMN_ID + " DESC","3");

		if (c != null && c.getCount() > 2) {

			c.moveToFirst();
			while (!c.isAfterLast()) {
				listTripDate.add(c.getString(c
						.getColumnIndex(COLUMN_TRIP_DATE)));

				// go to the next cursor
				c.moveToNext();
			}
		}
		c.close();
		return listTripDate;

}

	/**
	 * Returns the date text of the row with the highest _id, or null when the table is empty (the
	 * loop body never runs) or that row has no date.
	 */
	public static String getLastTripDate(SQLiteDatabase database) {
		String tripDate = null;
		Cursor c = database
				.query(TABLE_NAME, null, null, null, null, null,
						COLUMN_ID + " DESC","1");

		if( c != null){

			c.moveToFirst();
			while (!c.isAfterLast()) {
				tripDate = c.getString(c
						.getColumnIndex(COLUMN_TRIP_DATE));

				// go to the next cursor
				c.moveToNext();
			}
		}
		c.close();
		return tripDate;

	}

	/**
	 * Reads every row, but only when the table has more than two rows; otherwise returns an empty
	 * list. The TripDate objects get id and date only, not trip id.
	 */
	public static ArrayList<TripDate> getTripDate(SQLiteDatabase database) {
		ArrayList<TripDate> listTripDate = new ArrayList<TripDate>();

		Cursor c = database
				.query(TABLE_NAME, null, null, null, null, null, null, null);

		if (c != null && c.getCount() > 2) {

			c.moveToFirst();
			while (!c.isAfterLast()) {
				TripDate tripDate = new TripDate();
				tripDate.setTripDateId(c.getLong(c.getColumnIndex(COLUMN_ID)));
				if (c.getString(c.getColumnIndex(COLUMN_TRIP_DATE)) != null)
					tripDate
							.setTripDateIni(DateUtils
									.convertFromStringToDateFormatDate(c.getString(c
											.getColumnIndex(COLUMN_TRIP_DATE))));

				listTripDate.add(tripDate);
				// go to the next cursor
				c.moveToNext();
			}
		}
		c.close();
		return listTripDate;

	}

	/**
	 * Every row with this trip id is copied into the same object, so the last one in cursor order
	 * wins; with no match the freshly constructed TripDate is returned unfilled.
	 */
	public static TripDate getTripDateByTripId(SQLiteDatabase database, int tripId) {

		TripDate tripDate = new TripDate();

		Cursor c = database.query(TABLE_NAME, null, COLUMN_TRIP_ID + "=?",
				new String[] { String.valueOf(tripId) }, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {

			tripDate.setTripDateId(c.getLong(c.getColumnIndex(COLUMN_ID)));
			tripDate.setTripTripId(c.getInt(c.getColumnIndex(COLUMN_TRIP_ID)));
			if (c.getString(c.getColumnIndex(COLUMN_TRIP_DATE)) != null)
				tripDate.setTripDateIni(DateUtils
						.convertFromStringToDateFormatDate(c.getString(c
								.getColumnIndex(COLUMN_TRIP_DATE))));

			// go to the next cursor
			c.moveToNext();
		}
		c.close();
		return tripDate;
	}
}
