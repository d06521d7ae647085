/*
 * Keeps incidence records in a table where each row also carries a hash of its main fields and an
 * expiration time in milliseconds. Writes go through buildIncidenceEntity, which fills the values,
 * takes the expiration time from DateUtils and computes the hash with EncryptionUtils over
 * HASH_FIELDS. Reads rebuild Incidence objects and recompute that hash to flag rows whose content
 * no longer matches. The two pending readers also filter each row in Java with checkPendingSend
 * and a day-distance check whose limit comes from the caller's settings callback.
 * removedExpiredRegisters deletes rows whose expiration time has passed.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.SynchronizableObject;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.EncryptionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class IncidenceDataSource {
	// Tabla incidencias
	public static final String TABLE_NAME = "incidences";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_INCIDENCE_TYPE = "incidence_type";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_TRIP_ID = "trip_id";
	public static final String COLUMN_PENDING = "pending";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_HASH = "hash";

	public static final String CREATE_TABLE_INCIDENCES = 
			"create table " + TABLE_NAME + "("
					+ COLUMN_ID + " integer primary key autoincrement, "
					+ COLUMN_INCIDENCE_TYPE + " integer, "
					+ COLUMN_DESCRIPTION + " text, "
					+ COLUMN_TRIP_ID + " integer, "
					+ COLUMN_PENDING  + " integer, "
					+ COLUMN_LONGITUDE + " real, "
					+ COLUMN_LATITUDE + " real, "
					+ COLUMN_EXPIRATION_DATE + " integer, "
					+ COLUMN_DATE + " text" + ", "
					+ COLUMN_HASH + " text" + ");";

	/**
	 * Supplies the settings map read by the day-distance checks; the keys looked up are
	 * "max_hours" and "max_day_sync", and each value must parse as an int.
	 */
	interface IncidenceDataSourceCallback {
        HashMap<String,String> getSettings();
    }

	/**
	 * The id, expiration date and hash columns are outside this list, so changing them never
	 * affects the hash check. The same array feeds both generateHash and checkHash, so any change
	 * here alters what both cover.
	 */
	private static final String[] HASH_FIELDS = { COLUMN_TRIP_ID, COLUMN_INCIDENCE_TYPE,
			COLUMN_DESCRIPTION, COLUMN_DATE, COLUMN_PENDING, COLUMN_LATITUDE, COLUMN_LONGITUDE };

	/** Handles the insertion of a new incidence to database */
	public static void addIncidence(SQLiteDatabase database, Context context, Incidence incidence){
		database.insert(TABLE_NAME, null, buildIncidenceEntity(context, incidence));
	}

	/** Handles the update of an incidence */
	public static void updateIncidence(SQLiteDatabase database, Context context, Incidence incidence){
		// The whole row is rebuilt and matched by id, so the expiration date is recomputed and the
		// hash regenerated on every update.
		ContentValues args = buildIncidenceEntity(context, incidence);

		database.update(TABLE_NAME, args, COLUMN_ID + "=?", new String[] {String.valueOf(incidence.getIncidenceId())});
	}

	private static ContentValues buildIncidenceEntity(Context context, Incidence incidence) {
		ContentValues args = new ContentValues();
		args.put(COLUMN_INCIDENCE_TYPE, incidence.getType());
		args.put(COLUMN_DATE, incidence.getDate());
		args.put(COLUMN_DESCRIPTION, incidence.getDescription());
		args.put(COLUMN_TRIP_ID, incidence.getTripId());
		args.put(COLUMN_PENDING, incidence.getPending());
		args.put(COLUMN_LATITUDE, incidence.getCoordinate().latitude);
		args.put(COLUMN_LONGITUDE, incidence.getCoordinate().longitude);
		// Stored as an integer in milliseconds so removedExpiredRegisters can compare it
		// numerically with System.currentTimeMillis.
		args.put(COLUMN_EXPIRATION_DATE, DateUtils.getExpirationDateInMillis(context));

		// The hash is generated last because generateHash is given args and needs every hashed
		// column already put into it.
		args.put(COLUMN_HASH, EncryptionUtils.generateHash(HASH_FIELDS, args));
		return args;
	}

	/** Handles the get of all pending or all incidences on database */
	public static ArrayList<Incidence> getIncidences(SQLiteDatabase database, boolean showPending, boolean orderByDate, int limit) {
		ArrayList<Incidence> incidencesListFromDatabase = new ArrayList<Incidence>();
		Cursor incidences = null;
		// With showPending the SQL keeps every row whose pending value differs from NOT_PENDING;
		// otherwise no filter and no ORDER BY are applied.
		if (showPending) {
			// only show the pending or waiting to send incidences
			String dateQueryOrder = "";
			// Yields the clause "pending ASC , DATE(date) DESC, date ASC": within each pending
			// value the most recent calendar day comes first, and within one day the smallest full
			// date string comes first.
			if (orderByDate){
				dateQueryOrder = ", DATE(" + COLUMN_DATE + ") DESC, " + COLUMN_DATE + " ASC";
				
			}
			// A limit of zero or less becomes null, which means no LIMIT clause at all.
			incidences = database.query(TABLE_NAME, null, COLUMN_PENDING + " != ?", new String[] { String.valueOf(SynchronizableObject.NOT_PENDING) }, null, null, 
					COLUMN_PENDING + " ASC " + dateQueryOrder, (limit > 0)? String.valueOf(limit): null);
		} else {
			// show all incidences
			incidences = database.query(TABLE_NAME, null, null, null, null, null, null, (limit > 0)? String.valueOf(limit): null);
		}
		
		if (null != incidences) {
		    // getCount guards the do-while, which would otherwise read from an empty cursor before
		    // moveToNext is ever checked.
		    if (incidences.getCount() > 0) {
                incidences.moveToFirst();
                do {
                    Incidence incidenceFromDatabase = new Incidence();

                    incidenceFromDatabase.setCoordinate(new LatLng(incidences.getDouble(incidences
                            .getColumnIndex(COLUMN_LATITUDE)), incidences.getDouble(incidences
                            .getColumnIndex(COLUMN_LONGITUDE))));
                    incidenceFromDatabase.setTripId(incidences.getLong(incidences
                            .getColumnIndex(COLUMN_TRIP_ID)));
                    incidenceFromDatabase.setDate(incidences.getString(incidences
                            .getColumnIndex(COLUMN_DATE)));
                    incidenceFromDatabase.setDescription(incidences.getString(incidences
                            .getColumnIndex(COLUMN_DESCRIPTION)));
                    incidenceFromDatabase.setType(incidences.getInt(incidences
                            .getColumnIndex(COLUMN_INCIDENCE_TYPE)));
                    incidenceFromDatabase.setIncidenceId(incidences.getInt(incidences
                            .getColumnIndex(COLUMN_ID)));
                    
                    // A hash mismatch does not drop the row; the incidence is still returned, only
                    // marked IS_CORRUPTED for the caller to act on.
                    if (EncryptionUtils.checkHash(HASH_FIELDS, incidences, COLUMN_HASH)) {
                        incidenceFromDatabase.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
                    } else {
                        incidenceFromDatabase.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
                    }

                    incidencesListFromDatabase.add(incidenceFromDatabase);

                } while (incidences.moveToNext());
            }
		    incidences.close();
	    }
	    

		return incidencesListFromDatabase;
	}
	
	/**
	 * Runs the same query as getIncidences, but keeps a row only if checkPendingSend without
	 * failed rows and checkScanningDateMaxHours both pass. LIMIT is applied in SQL before this
	 * Java filter, so the list can hold fewer than limit entries even when more matching rows
	 * exist. With showPending false the pending check still applies.
	 */
	public static ArrayList<Incidence> getIncidencesPending(SQLiteDatabase database, boolean showPending, boolean orderByDate, int limit, IncidenceDataSourceCallback callback) {
		ArrayList<Incidence> incidencesListFromDatabase = new ArrayList<Incidence>();
		Cursor incidences = null;
		if (showPending) {
			// only show the pending or waiting to send incidences
			String dateQueryOrder = "";
			if (orderByDate){
				dateQueryOrder = ", DATE(" + COLUMN_DATE + ") DESC, " + COLUMN_DATE + " ASC";
				
			}
			incidences = database.query(TABLE_NAME, null, COLUMN_PENDING + " != ?", new String[] { String.valueOf(SynchronizableObject.NOT_PENDING) }, null, null, 
					COLUMN_PENDING + " ASC " + dateQueryOrder, (limit > 0)? String.valueOf(limit): null);
		} else {
			// show all incidences
			incidences = database.query(TABLE_NAME, null, null, null, null, null, null, (limit > 0)? String.valueOf(limit): null);
		}
		
		if (null != incidences) {
		    if (incidences.getCount() > 0) {
                incidences.moveToFirst();
                do {
					if(checkPendingSend(incidences,false) && checkScanningDateMaxHours(incidences,callback)){
						Incidence incidenceFromDatabase = new Incidence();
						incidenceFromDatabase.setCoordinate(new LatLng(incidences.getDouble(incidences
								.getColumnIndex(COLUMN_LATITUDE)), incidences.getDouble(incidences
								.getColumnIndex(COLUMN_LONGITUDE))));
						incidenceFromDatabase.setTripId(incidences.getLong(incidences
								.getColumnIndex(COLUMN_TRIP_ID)));
						incidenceFromDatabase.setDate(incidences.getString(incidences
								.getColumnIndex(COLUMN_DATE)));
						incidenceFromDatabase.setDescription(incidences.getString(incidences
								.getColumnIndex(COLUMN_DESCRIPTION)));
						incidenceFromDatabase.setType(incidences.getInt(incidences
								.getColumnIndex(COLUMN_INCIDENCE_TYPE)));
						incidenceFromDatabase.setIncidenceId(incidences.getInt(incidences
								.getColumnIndex(COLUMN_ID)));

						if (EncryptionUtils.checkHash(HASH_FIELDS, incidences, COLUMN_HASH)) {
							incidenceFromDatabase.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
						} else {
							incidenceFromDatabase.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
						}
						incidencesListFromDatabase.add(incidenceFromDatabase);
					}
                } while (incidences.moveToNext());
            }
		    incidences.close();
	    }

		return incidencesListFromDatabase;
	}

	/**
	 * Like getIncidencesPending, but checkPendingSend also accepts SENT_FAILED rows, and the day
	 * limit comes from the "max_day_sync" setting.
	 */
	public static ArrayList<Incidence> getIncidencesPendingMaxDaySync(SQLiteDatabase database, boolean showPending, boolean orderByDate, int limit, IncidenceDataSourceCallback callback) {
		ArrayList<Incidence> incidencesListFromDatabase = new ArrayList<Incidence>();
		Cursor incidences = null;
		if (showPending) {
			// only show the pending or waiting to send incidences
			String dateQueryOrder = "";
			if (orderByDate){
				dateQueryOrder = ", DATE(" + COLUMN_DATE + ") DESC, " + COLUMN_DATE + " ASC";

			}
			incidences = database.query(TABLE_NAME, null, COLUMN_PENDING + " != ?", new String[] { String.valueOf(SynchronizableObject.NOT_PENDING) }, null, null,
					COLUMN_PENDING + " ASC " + dateQueryOrder, (limit > 0)? String.valueOf(limit): null);
		} else {
			// show all incidences
			incidences = database.query(TABLE_NAME, null, null, null, null, null, null, (limit > 0)? String.valueOf(limit): null);
		}

		if (null != incidences) {
			if (incidences.getCount() > 0) {
				incidences.moveToFirst();
				do {
					if(checkPendingSend(incidences,true) && checkScanningDateMaxDaysSync(incidences,callback)){
						Incidence incidenceFromDatabase = new Incidence();
						incidenceFromDatabase.setCoordinate(new LatLng(incidences.getDouble(incidences
								.getColumnIndex(COLUMN_LATITUDE)), incidences.getDouble(incidences
								.getColumnIndex(COLUMN_LONGITUDE))));
						incidenceFromDatabase.setTripId(incidences.getLong(incidences
								.getColumnIndex(COLUMN_TRIP_ID)));
						incidenceFromDatabase.setDate(incidences.getString(incidences
								.getColumnIndex(COLUMN_DATE)));
						incidenceFromDatabase.setDescription(incidences.getString(incidences
								.getColumnIndex(COLUMN_DESCRIPTION)));
						incidenceFromDatabase.setType(incidences.getInt(incidences
								.getColumnIndex(COLUMN_INCIDENCE_TYPE)));
						incidenceFromDatabase.setIncidenceId(incidences.getInt(incidences
								.getColumnIndex(COLUMN_ID)));

						if (EncryptionUtils.checkHash(HASH_FIELDS, incidences, COLUMN_HASH)) {
							incidenceFromDatabase.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
						} else {
							incidenceFromDatabase.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
						}
						incidencesListFromDatabase.add(incidenceFromDatabase);
					}
				} while (incidences.moveToNext());
			}
			incidences.close();
		}

		return incidencesListFromDatabase;
	}

	/** Handles the deletion of expired incidences */
	public static void removedExpiredRegisters(SQLiteDatabase database) {
		
		// borrando items basados en fecha de expiración
		database.delete(TABLE_NAME, COLUMN_EXPIRATION_DATE + " < ?", new String[] { String.valueOf(System.currentTimeMillis()) });
		
	}
	
	/** Checks that the incidence date is no more days away than the "max_hours" setting */
	public static boolean checkScanningDateMaxHours(Cursor incidences,IncidenceDataSourceCallback callback){
		// getColumnIndex gives -1 when the cursor lacks the column, and the row is then rejected.
		int dateIndex = incidences.getColumnIndex(COLUMN_DATE);
		if(dateIndex >= 0){
            String scaningDate =  incidences.getString(dateIndex);
            // Only a leading yyyy-MM-dd part is read, because DateFormat.parse(String) may stop
            // before the end of the text. Any trailing time is ignored, so the stored value counts
            // as midnight local time of that day.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
            Date scaningDateObjet;
            try {
                Date todayDate = new Date();
                scaningDateObjet = dateFormatter.parse(scaningDate);

                // The absolute difference makes a future date count the same as a past one. The
                // TimeUnit conversion truncates, so 47 hours between now and the stored midnight
                // gives days = 1, which passes when the setting is 1.
                long diff = Math.abs(todayDate.getTime() - scaningDateObjet.getTime());
                long days =  TimeUnit.DAYS.convert(diff,TimeUnit.MILLISECONDS);

                // The setting is looked up on every call. A missing key becomes the string "null",
                // and that or any non-numeric value makes parseInt throw NumberFormatException,
                // which the ParseException catch does not handle.
                int maxDays = Integer.parseInt(String.valueOf(callback.getSettings().get("max_hours")));

				return days <= maxDays;
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }

		return false;
	}

	/** Checks that the incidence date is no more days away than the "max_day_sync" setting */
	public static boolean checkScanningDateMaxDaysSync(Cursor incidences,IncidenceDataSourceCallback callback){
		int dateIndex = incidences.getColumnIndex(COLUMN_DATE);
		if(dateIndex >= 0){
			String scaningDate =  incidences.getString(dateIndex);
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			Date scaningDateObjet;
			try {
				Date todayDate = new Date();
				scaningDateObjet = dateFormatter.parse(scaningDate);

				// Uses the same day arithmetic as checkScanningDateMaxHours: whole days in either
				// direction, truncated, with the limit itself still accepted.
				long diff = Math.abs(todayDate.getTime() - scaningDateObjet.getTime());
				long days =  TimeUnit.DAYS.convert(diff,TimeUnit.MILLISECONDS);

				int maxDays = Integer.parseInt(String.valueOf(callback.getSettings().get("max_day_sync")));

				return days <= maxDays;
			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/** Accepts pending value 1, and also 2 when includeFiled is set */
	public static boolean checkPendingSend(Cursor incidences,Boolean includeFiled){
		int pendingIndex = incidences.getColumnIndex(COLUMN_PENDING);
		if(pendingIndex >= 0){
			int pendingField =  incidences.getInt(pendingIndex);
			// includeFiled widens the accepted values from IS_PENDING alone to IS_PENDING or
			// SENT_FAILED; any other value is rejected.
			if (includeFiled){
				return pendingField ==  SynchronizableObject.IS_PENDING || pendingField == SynchronizableObject.SENT_FAILED;
			}
			return pendingField == SynchronizableObject.IS_PENDING;
		}

		return false;

	}
}
