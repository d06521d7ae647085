/*
 * Stores trips in the SQLCipher "trips" table and reads them back, guarding each row with a hash.
 * Writes go through buildTripEntity, which copies a Trip into ContentValues, stamps an expiration
 * time and adds a hash over HASH_FIELDS. Reads go through buildTripFromCursor, which rebuilds the
 * Trip and flags it corrupted when EncryptionUtils.checkHash rejects the row. The list queries
 * filter on the pending column in SQL, and two of them then drop rows in memory with
 * checkPendingSend and a departure-date window sized by the callback's settings.
 * removedExpiredRegisters deletes rows whose expiration time has passed.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import es.ralrenor.sirde.model.SynchronizableObject;
import es.ralrenor.sirde.model.Trip;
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

public class TripDataSource {

	public static final String TABLE_NAME = "trips";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_COMPANY_ID = "company_id";
	public static final String COLUMN_CONCESSION_ID = "concession_id";
	public static final String COLUMN_DEPARTURE_DATE = "departure_date";
	public static final String COLUMN_ARRIVAL_DATE = "arrival_date";
	public static final String COLUMN_IS_OVER = "is_over";
	public static final String COLUMN_PENDING = "pending";
	public static final String COLUMN_ORIGIN_ID = "origin_id";
	public static final String COLUMN_ORIGIN_TEXT = "origin_text";
	public static final String COLUMN_DESTINY_ID = "destiny_id";
	public static final String COLUMN_DESTINY_TEXT = "destiny_text";
	public static final String COLUMN_ROUTE_ID = "route_id";
	public static final String COLUMN_ROUTE_NAME = "route_name";
	public static final String COLUMN_PROVIDER_PLATE_NUMBER = "provider_plate_number";
	public static final String COLUMN_PROVIDER_SUBSCRIBED = "provider_subscribed";
	public static final String COLUMN_PROVIDER_COLLABORATION = "provider_collaboration";
	public static final String COLUMN_SEND_TRIES = "send_tries";
	public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
	public static final String COLUMN_NUM_ROUTES = "num_routes";
	public static final String COLUMN_HASH = "hash";

	/**
	 * Column order here differs from HASH_FIELDS and from the ContentValues keys; insert, update
	 * and cursor reads go by column name, so the order has no effect. expiration_date is an
	 * integer column, compared numerically with System.currentTimeMillis() in
	 * removedExpiredRegisters.
	 */
	public static final String CREATE_TABLE_TRIPS = "create table " + TABLE_NAME + "(" +
		COLUMN_ID + " integer primary key autoincrement, " +
		COLUMN_COMPANY_ID + " integer, " +
		COLUMN_CONCESSION_ID + " text, " +
		COLUMN_DEPARTURE_DATE + " text, " +
		COLUMN_ARRIVAL_DATE + " text, " +
		COLUMN_IS_OVER + " integer, " +
		COLUMN_PENDING + " integer, " +
		COLUMN_PROVIDER_PLATE_NUMBER + " text, " +
		COLUMN_ORIGIN_ID + " text, " +
		COLUMN_ORIGIN_TEXT + " text, " +
		COLUMN_DESTINY_ID + " text, " +
		COLUMN_DESTINY_TEXT + " text, " +
		COLUMN_ROUTE_ID + " text, " +
		COLUMN_ROUTE_NAME + " text, " +
		COLUMN_PROVIDER_SUBSCRIBED + " integer, " +
		COLUMN_PROVIDER_COLLABORATION + " integer, " +
		COLUMN_EXPIRATION_DATE + " integer, " +
		COLUMN_NUM_ROUTES + " integer, " +
		COLUMN_HASH + " text);";
	/** Se añade al crear la tabla dentro de CREATE_TABLE_TRIPS**/
	public static final String ALTER_TABLE_TRIPS = "ALTER TABLE " + TABLE_NAME + " ADD "+COLUMN_NUM_ROUTES+" integer ;";

	/*
		Array que contendrá las columnas sobre las que se calculará el hash para cada registro de la base de datos.
	 */
	private static final String[] HASH_FIELDS = {
		COLUMN_COMPANY_ID,
		COLUMN_CONCESSION_ID,
		COLUMN_DEPARTURE_DATE,
		COLUMN_ARRIVAL_DATE,
		COLUMN_PENDING,
		COLUMN_IS_OVER,
		COLUMN_PROVIDER_PLATE_NUMBER,
		COLUMN_PROVIDER_COLLABORATION,
		COLUMN_PROVIDER_SUBSCRIBED,
		COLUMN_ORIGIN_ID,
		COLUMN_ORIGIN_TEXT,
		COLUMN_DESTINY_ID,
		COLUMN_DESTINY_TEXT,
		COLUMN_ROUTE_ID,
		COLUMN_ROUTE_NAME,
		COLUMN_NUM_ROUTES
	};
	/**
	 * Adds num_routes to a trips table created before that column existed. On a table made by the
	 * current CREATE_TABLE_TRIPS the column is already there, so execSQL throws; the catch logs
	 * the error and lets the upgrade continue instead of aborting it.
	 */
	public static void alterTableForVersion4(SQLiteDatabase database){

		try {
			database.execSQL(ALTER_TABLE_TRIPS);

		} catch (Exception e) {
			Log.e("DATABASE", "ERROR al actualizar la base de datos", e);

		}
	}

	/**
	 * Guarda el nuevo viaje en la base de datos en el formato correcto.
	 *
	 * @param trip
	 *            modelo con los datos del viaje a registrar.
	 *
	 * @return id del viaje registrado en caso de éxito, -1 en caso de error
	 *         al registrarlo.
	 */
	public static long addTrip(SQLiteDatabase database, Context context, Trip trip) {
		// The row gets a new _id from autoincrement; trip.getTripId() is not written, because
		// buildTripEntity never puts COLUMN_ID.
		ContentValues values = buildTripEntity(context, trip);
		long tripId = database.insert(TABLE_NAME, null, values);
		return tripId;
	}

    /**
     * Rewrites every mapped column of the row whose _id equals trip.getTripId(), including a
     * freshly computed expiration_date and hash. Returns the number of rows changed, which is 0
     * when no row has that id.
     */
    public static long updateTrip(SQLiteDatabase database, Context context, Trip trip) {

        ContentValues values = buildTripEntity(context, trip);

        return database.update(TABLE_NAME, values, "_id=?",new String[]{String.valueOf(trip.getTripId())});
    }

	/**
	 * Maps a Trip onto ContentValues keyed by column name, leaving out _id so the same values
	 * serve both insert and update.
	 */
	private static ContentValues buildTripEntity(Context context, Trip trip) {
		ContentValues values = new ContentValues();

		values.put(TripDataSource.COLUMN_ARRIVAL_DATE, trip.getArrivalDate());
		values.put(TripDataSource.COLUMN_COMPANY_ID, trip.getCompanyId());
		values.put(TripDataSource.COLUMN_CONCESSION_ID, trip.getConcessionId());
		values.put(TripDataSource.COLUMN_DEPARTURE_DATE, trip.getDepartureDate());
		values.put(TripDataSource.COLUMN_PENDING, trip.getPending());
		values.put(TripDataSource.COLUMN_IS_OVER, trip.getIsOver());
		values.put(TripDataSource.COLUMN_ORIGIN_ID, trip.getOriginId());
		values.put(TripDataSource.COLUMN_ORIGIN_TEXT, trip.getOrigin());
		values.put(TripDataSource.COLUMN_DESTINY_ID, trip.getDestinyId());
		values.put(TripDataSource.COLUMN_DESTINY_TEXT, trip.getDestiny());
		values.put(TripDataSource.COLUMN_ROUTE_ID, trip.getRouteId());
		values.put(TripDataSource.COLUMN_ROUTE_NAME, trip.getRouteName());
		values.put(TripDataSource.COLUMN_PROVIDER_PLATE_NUMBER, trip.getProviderPlateNumber());
		values.put(TripDataSource.COLUMN_PROVIDER_COLLABORATION, trip.getProviderCollaboration());
		values.put(TripDataSource.COLUMN_PROVIDER_SUBSCRIBED, trip.getProviderSubscribed());
		// Set on every insert and update, so each save moves the row's expiration time forward
		// from whatever DateUtils computes at that moment.
		values.put(TripDataSource.COLUMN_EXPIRATION_DATE, DateUtils.getExpirationDateInMillis(context));
		values.put(TripDataSource.COLUMN_NUM_ROUTES, trip.getNum_route());

		// The hash is computed after all hashed columns are put and before COLUMN_HASH itself is
		// added, so it never covers its own value; _id and expiration_date are not in HASH_FIELDS
		// either.
		String hash = EncryptionUtils.generateHash(HASH_FIELDS, values);//hash de los valores que componen los atributos del objeto viaje

		values.put(TripDataSource.COLUMN_HASH, hash);
		return values;
	}

	/**
	 * Obtener un viaje de la base de datos.
	 *
	 * @param tripId
	 *            el identificador del viaje.
	 *
	 * @return a trip.
	 */
	public static Trip getTrip(SQLiteDatabase database, long tripId) {
		// When no row matches, this freshly constructed Trip is returned unfilled rather than
		// null.
		Trip trip = new Trip();
		Cursor c = database.query(TABLE_NAME, null, COLUMN_ID+"=?", new String[]{String.valueOf(tripId)}, null, null,null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				buildTripFromCursor(trip, c);
			}
			c.close();
		}
		return trip;
}
	/**
	 * Obtener un listado de viajes en la base de datos.
	 *
	 * @param onlyPending
	 *            indica si se deben devolver únicamente los viajes pendientes
	 *            de enviar.
	 * @param orderForReviews
	 *            indica si se deben ordenar los viajes para las revisiones.
	 *
	 * @return trips list.
	 */
	public static ArrayList<Trip> getTrips(SQLiteDatabase database, boolean onlyPending, boolean orderForReviews, int limit) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		Cursor c;
		// With onlyPending, SQL keeps every row whose pending value is not NOT_PENDING and sorts
		// by pending ascending; without it, all rows come back in no stated order.
		if (onlyPending) {
			String pendingCondition = COLUMN_PENDING + " != ?";
			// que hayan fallado / sin enviar
			String pendingValue = String.valueOf(SynchronizableObject.NOT_PENDING); // los ya enviados
			String[] whereArgs = { pendingValue };
			String orderBy = COLUMN_PENDING + " ASC";
			// ordeno por fecha de salida si tengo que revisar
			if (orderForReviews) {
				// Within equal pending values, rows are grouped by calendar day with the newest
				// day first (DATE() drops any time part), and within one day sorted by the full
				// text ascending, so earlier departures of the same day come first.
				orderBy = orderBy
					+ ", DATE(departure_date) DESC, departure_date ASC";
			}
			String limitString = null;
			// A limit of zero or less becomes a null LIMIT, which means no limit.
			if ( limit > 0) {
				limitString = String.valueOf(limit);
			}
			c = database.query(TABLE_NAME, null, pendingCondition, whereArgs, null, null,orderBy, limitString);
		}
		else {
			String limitString = null;
			if ( limit > 0) {
				limitString = String.valueOf(limit);
			}
			// obtengo todos
			c = database.query(TABLE_NAME, null, null, null, null, null,null, limitString);
		}
		if (c != null) {
			// moveToFirst is only reached after checking getCount, so the do-while never reads
			// from an empty cursor.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					Trip trip = new Trip();
					buildTripFromCursor(trip, c);
					trips.add(trip);
				} while (c.moveToNext());
			}
			c.close();
		}
		return trips;
	}

	/**
	 * Same SQL selection as getTrips, then each row must also have pending equal to IS_PENDING and
	 * a departure date inside the "max_hours" window. The LIMIT applies in SQL before this
	 * filtering, so fewer than limit trips can come back even when more qualifying rows exist.
	 */
	public static ArrayList<Trip> getTripsPending(SQLiteDatabase database, boolean onlyPending, boolean orderForReviews, int limit,
										   TripDataSourceCallback callback) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		Cursor c;
		if (onlyPending) {
			String pendingCondition = COLUMN_PENDING + " != ?";
			// que hayan fallado / sin enviar
			String pendingValue = String.valueOf(SynchronizableObject.NOT_PENDING); // los ya enviados
			String[] whereArgs = { pendingValue };
			String orderBy = COLUMN_PENDING + " ASC";
			// ordeno por fecha de salida si tengo que revisar
			if (orderForReviews) {

				orderBy = orderBy
						+ ", DATE(departure_date) DESC, departure_date ASC";
			}
			String limitString = null;
			if ( limit > 0) {
				limitString = String.valueOf(limit);
			}
			c = database.query(TABLE_NAME, null, pendingCondition, whereArgs, null, null, orderBy, limitString);
		}
		else {
			String limitString = null;
			if ( limit > 0) {
				limitString = String.valueOf(limit);
			}
			// obtengo todos
			c = database.query(TABLE_NAME, null, null, null, null, null,null, limitString);
		}
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					// solo los pendientes de enviar cuya fecha de salida está dentro del plazo de "max_hours"
					if (checkPendingSend(c,false)) {
						if (checkScanningDateMaxHours(c, callback)) {
							Trip trip = new Trip();
							buildTripFromCursor(trip, c);
							trips.add(trip);
						}
					}
				} while (c.moveToNext());

			}
			c.close();
		}
		return trips;
	}
	/**
	 * Like getTripsPending, but accepts pending values IS_PENDING or SENT_FAILED and measures the
	 * departure window against the "max_day_sync" setting.
	 */
	public static ArrayList<Trip> getTripsPendingMaxDaySync(SQLiteDatabase database, boolean onlyPending, boolean orderForReviews, int limit,
										TripDataSourceCallback callback) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		Cursor c;
		if (onlyPending) {
			String pendingCondition = COLUMN_PENDING + " != ?";
			// que hayan fallado / sin enviar
			String pendingValue = String.valueOf(SynchronizableObject.NOT_PENDING); // los ya enviados
			String[] whereArgs = { pendingValue };
			String orderBy = COLUMN_PENDING + " ASC";
			// ordeno por fecha de salida si tengo que revisar
			if (orderForReviews) {

				orderBy = orderBy
						+ ", DATE(departure_date) DESC, departure_date ASC";
			}
			String limitString = null;
			if ( limit > 0) {
				limitString = String.valueOf(limit);
			}
			c = database.query(TABLE_NAME, null, pendingCondition, whereArgs, null, null, orderBy, limitString);
		}
		else {
			String limitString = null;
			if ( limit > 0) {
				limitString = String.valueOf(limit);
			}
			// obtengo todos
			c = database.query(TABLE_NAME, null, null, null, null, null,null, limitString);
		}
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					// pendientes (1) o sincronizables (2) cuya fecha de salida está dentro del plazo de "max_day_sync"
					if (checkPendingSend(c,true)) {
						if (checkScanningDateMaxDaysSync(c, callback)) {
							Trip trip = new Trip();
							buildTripFromCursor(trip, c);
							trips.add(trip);
						}
					}
				} while (c.moveToNext());

			}
			c.close();
		}
		return trips;
	}


	/**
	 * Runs caller-supplied SQL with whereArgs bound to its ? placeholders. Every result row is
	 * mapped by buildTripFromCursor, so the query should select all trips columns, hash included.
	 */
	public static ArrayList<Trip> executeCustomQuery(SQLiteDatabase database, String query, String[] whereArgs) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		Cursor c = null;
		c = database.rawQuery(query, whereArgs);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					Trip trip = new Trip();
					buildTripFromCursor(trip, c);
					trips.add(trip);
				} while (c.moveToNext());
			}
			c.close();
		}
		return trips;
	}

	/**
	 * Runs a DISTINCT query on the single column named by field, grouped by that column, so each
	 * value appears once. Values come back as strings in no stated order, and an empty table gives
	 * an empty list.
	 */
	public static ArrayList<String> getUniqueField(SQLiteDatabase database, String field) {
		ArrayList<String> items = new ArrayList<String>();
		Cursor c = null;
		c = database.query(true, TABLE_NAME, new String[]{field}, null, null, field, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					items.add(c.getString(c.getColumnIndex(field)));
				} while (c.moveToNext());
			}
			c.close();
		}
		return items;
	}

	/**
	 * Fills trip from the cursor's current row and returns the same object. expiration_date is not
	 * read, and hash is used only for the check below.
	 */
	private static Trip buildTripFromCursor(Trip trip, Cursor c) {
		trip.setArrivalDate(c.getString(c.getColumnIndex(TripDataSource.COLUMN_ARRIVAL_DATE)));
		trip.setCompanyId(c.getInt(c.getColumnIndex(TripDataSource.COLUMN_COMPANY_ID)));
		trip.setConcessionId(c.getString(c.getColumnIndex(TripDataSource.COLUMN_CONCESSION_ID)));
		trip.setDepartureDate(c.getString(c.getColumnIndex(TripDataSource.COLUMN_DEPARTURE_DATE)));
		trip.setTripId(c.getInt(c.getColumnIndex(TripDataSource.COLUMN_ID)));
		trip.setPending(c.getInt(c.getColumnIndex(TripDataSource.COLUMN_PENDING)));
		trip.setIsOver(c.getInt(c.getColumnIndex(TripDataSource.COLUMN_IS_OVER)));
		trip.setOriginId(c.getString(c.getColumnIndex(TripDataSource.COLUMN_ORIGIN_ID)));
		trip.setOrigin(c.getString(c.getColumnIndex(TripDataSource.COLUMN_ORIGIN_TEXT)));
		trip.setDestinyId(c.getString(c.getColumnIndex(TripDataSource.COLUMN_DESTINY_ID)));
		trip.setDestiny(c.getString(c.getColumnIndex(TripDataSource.COLUMN_DESTINY_TEXT)));
		trip.setRouteId(c.getString(c.getColumnIndex(TripDataSource.COLUMN_ROUTE_ID)));
		trip.setRouteName(c.getString(c.getColumnIndex(TripDataSource.COLUMN_ROUTE_NAME)));
		trip.setProviderCollaboration(c.getInt(c.getColumnIndex(TripDataSource.COLUMN_PROVIDER_COLLABORATION)));
		trip.setProviderSubscribed(c.getInt(c.getColumnIndex(TripDataSource.COLUMN_PROVIDER_SUBSCRIBED)));
		trip.setProviderPlateNumber(c.getString(c.getColumnIndex(TripDataSource.COLUMN_PROVIDER_PLATE_NUMBER)));
		trip.setNum_route(c.getInt(c.getColumnIndex(TripDataSource.COLUMN_NUM_ROUTES)));
		// The same HASH_FIELDS array is passed to generateHash in buildTripEntity, so the check
		// covers the columns hashed on write. A failed check does not drop the row; it only marks
		// the Trip IS_CORRUPTED.
		boolean isCorrectHash = EncryptionUtils.checkHash(HASH_FIELDS, c, COLUMN_HASH);
		if (isCorrectHash) {
			trip.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
		} else {
			trip.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
		}
		return trip;
	}

	/**
	 * Eliminar los viajes caducados en la base de datos.
	 */
	public static void removedExpiredRegisters(SQLiteDatabase database) {
		// Rows whose expiration_date is below the current time in milliseconds are deleted. A NULL
		// expiration_date makes the SQL comparison false, so such rows stay.
		long currentTS = System.currentTimeMillis();
		database.delete(TABLE_NAME, COLUMN_EXPIRATION_DATE + " < ?", new String[]{String.valueOf(currentTS)});
	}

	/**
	 * Supplies the settings map. Each value is read as the text of an integer.
	 */
	interface TripDataSourceCallback {
		/**
		 * The keys read from this map in this class are "max_hours" and "max_day_sync".
		 */
		HashMap<String, String> getSettings();
	}

	/**
	 * Returns false when the cursor has no departure_date column or its text does not parse;
	 * otherwise compares the distance in days with the "max_hours" setting.
	 */
	public static boolean checkScanningDateMaxHours(Cursor c, TripDataSourceCallback callback){

		boolean result = false;
		int index = c.getColumnIndex(COLUMN_DEPARTURE_DATE);
		if(index>=0){
			String dateTrip = c.getString(index);
			// DateFormat.parse(String) reads only the leading yyyy-MM-dd and ignores trailing text
			// such as a time, so the departure counts from local midnight of that day.
			SimpleDateFormat SDF= new SimpleDateFormat(
					"yyyy-MM-dd", Locale.ENGLISH);
			Date departureDate = null;
			try {
				java.util.Date now = new java.util.Date();
				 departureDate = SDF.parse(dateTrip);

				// Math.abs makes departures in the future count the same as past ones.
				long differenceMillis = Math.abs(now.getTime() - departureDate.getTime());
				 // TimeUnit truncates to whole days: 77 hours after the departure midnight gives 3
				 // days, which passes a setting of "3" and fails one of "2".
				 long differenceDays = TimeUnit.DAYS.convert(differenceMillis, TimeUnit.MILLISECONDS);
				if (differenceDays <= Integer.parseInt(String.valueOf(callback.getSettings().get("max_hours")))){
					result = true;
				}else{
					result = false;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				result=false;
			}
		}
		return result;
	}
	/**
	 * Same check as checkScanningDateMaxHours, with the limit taken from the "max_day_sync"
	 * setting instead.
	 */
	public static boolean checkScanningDateMaxDaysSync(Cursor c, TripDataSourceCallback callback){

		boolean result = false;
		int index = c.getColumnIndex(COLUMN_DEPARTURE_DATE);
		if(index>=0){
			String dateTrip = c.getString(index);
			SimpleDateFormat SDF= new SimpleDateFormat(
					"yyyy-MM-dd", Locale.ENGLISH);
			Date departureDate = null;
			try {
				java.util.Date now = new java.util.Date();
				departureDate = SDF.parse(dateTrip);

				long differenceMillis = Math.abs(now.getTime() - departureDate.getTime());
				long differenceDays = TimeUnit.DAYS.convert(differenceMillis, TimeUnit.MILLISECONDS);
				if (differenceDays <= Integer.parseInt(String.valueOf(callback.getSettings().get("max_day_sync")))){
					result = true;
				}else{
					result = false;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				result=false;
			}
		}
		return result;
	}
	/**
	 * With isSync true, accepts IS_PENDING or SENT_FAILED; otherwise only IS_PENDING. A cursor
	 * without the pending column gives false.
	 */
	public static boolean checkPendingSend(Cursor c, Boolean isSync){

		boolean result = false;
		int index = c.getColumnIndex(COLUMN_PENDING);
		if(index>=0){
			int pending = c.getInt(index);
			if (isSync) {
				if (pending == SynchronizableObject.IS_PENDING || pending == SynchronizableObject.SENT_FAILED) {
					result = true;
				} else {
					result = false;
				}
			} else {
				if (pending == SynchronizableObject.IS_PENDING) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;
	}
}
