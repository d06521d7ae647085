/*
 * Stores DateTimeChange objects, each holding two optional dates, as rows with two text columns,
 * and reads every row back into a list. Dates pass through DateUtils in both directions, so the
 * stored text must be in the form its parse helper accepts. The caller supplies an already opened
 * database and keeps ownership of it.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.util.Log;

import es.ralrenor.sirde.model.DateTimeChange;
import es.ralrenor.sirde.utils.DateUtils;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DateTimeChangeDataSource {
	private static final String TAG = DateTimeChangeDataSource.class.getSimpleName();
	// Tabla cambios de fecha
	public static final String TABLE_NAME = "date_time_change";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_DATE_TIME_CHANGED_CURRENT_TIME = "current_date";
	public static final String COLUMN_DATE_TIME_CHANGED_NEW_TIME = "new_date";
	/**
	 * Schema string for whoever creates the table; both date columns are text, so dates are kept
	 * as formatted strings rather than numbers.
	 */
	public static final String CREATE_TABLE_DATE_TIME_CHANGE = 
			"create table " + TABLE_NAME + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_DATE_TIME_CHANGED_CURRENT_TIME + " text, " +
					COLUMN_DATE_TIME_CHANGED_NEW_TIME + " text" + ");";

	
	/** Handles the insertion of a new date time change to database */
	public static void addDateTimeChange(SQLiteDatabase database, DateTimeChange dateTimeChange){
		ContentValues contentValues = new ContentValues();
		
		// A null date is left out of the values, so that column is stored as SQL NULL and is later
		// read back as an unset field.
		if (null != dateTimeChange.getDateTimeChangeCurrentTime()){
			contentValues.put(COLUMN_DATE_TIME_CHANGED_CURRENT_TIME, DateUtils.dateToStingSqlFormat(dateTimeChange.getDateTimeChangeCurrentTime()));
		}
		
		if (null != dateTimeChange.getDateTimeChangeNewTime()){
			contentValues.put(COLUMN_DATE_TIME_CHANGED_NEW_TIME, DateUtils.dateToStingSqlFormat(dateTimeChange.getDateTimeChangeNewTime()));
		}
		
		// insert returns the new row id, or -1 when it fails; the result is only logged, so
		// callers get no signal either way.
		long result = database.insert(TABLE_NAME, null, contentValues);
		Log.d(TAG, String.valueOf(result));
	}

	/** Handles the get of all date time changed on database */
	public static ArrayList<DateTimeChange> getDateTimeChanged(SQLiteDatabase database) {
		ArrayList<DateTimeChange> datesTimeChangedFromDatabase = new ArrayList<DateTimeChange>();

		Cursor datesTimeChanged = database.query(TABLE_NAME, null, null, null, null, null, null, null);

		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop body
		// never runs and an empty list is returned.
		datesTimeChanged.moveToFirst();
		while (!datesTimeChanged.isAfterLast()) {
			DateTimeChange dateTimeChange = new DateTimeChange();

			dateTimeChange.setDateTimeChangeId(datesTimeChanged.getLong(datesTimeChanged.getColumnIndex(COLUMN_ID)));

			if (null != datesTimeChanged.getString(datesTimeChanged.getColumnIndex(COLUMN_DATE_TIME_CHANGED_CURRENT_TIME))){
				dateTimeChange.setDateTimeChangeCurrentTime(DateUtils.convertFromStringToDateFormatDate(datesTimeChanged.getString(datesTimeChanged.getColumnIndex(COLUMN_DATE_TIME_CHANGED_CURRENT_TIME))));
			}

			if (null != datesTimeChanged.getString(datesTimeChanged.getColumnIndex(COLUMN_DATE_TIME_CHANGED_NEW_TIME))){
				dateTimeChange.setDateTimeChangeNewTime(DateUtils.convertFromStringToDateFormatDate(datesTimeChanged.getString(datesTimeChanged.getColumnIndex(COLUMN_DATE_TIME_CHANGED_NEW_TIME))));
			}

			datesTimeChangedFromDatabase.add(dateTimeChange);

			datesTimeChanged.moveToNext();
		}

		datesTimeChanged.close();

		return datesTimeChangedFromDatabase;
	}
}
