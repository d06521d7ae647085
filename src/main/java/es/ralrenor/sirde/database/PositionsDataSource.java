/*
 * Stores tracked map coordinates in an SQLCipher table and reads them back as Position models.
 * Every insert and update goes through buildPositionEntity, which stamps an expiration time and a
 * hash over HASH_FIELDS. Every read maps the current cursor row into a Position and checks that
 * hash again, flagging rows whose stored hash does not match instead of dropping them. The two
 * pending readers add per-row filters on pending state and on the age of the stored date. They
 * take the day limit from settings the caller exposes through PositionsDataSourceCallback.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import es.ralrenor.sirde.model.Position;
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

/**
 * Data Source to manage the tracked coordinates movements
 */
public class PositionsDataSource {
    /**
     * Table, name and columns
     */
    public static final String TABLE_NAME = "coordinates";
    /**
     * Column names shared by the creation query, the insert and update values and every cursor
     * read below, so a rename here changes all of them together.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TRIP_ID = "expedition_id";
    /**
     * Holds a SynchronizableObject state, which the readers compare against NOT_PENDING,
     * IS_PENDING and SENT_FAILED.
     */
    public static final String COLUMN_PENDING = "pending";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    /**
     * Epoch milliseconds written on every insert and update. removedExpiredRegisters deletes rows
     * whose value is below the current time. It is not one of HASH_FIELDS, so it does not affect
     * the hash.
     */
    public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
    /**
     * Text hash computed over HASH_FIELDS when a row is written, and compared with the row's own
     * values when it is read.
     */
    public static final String COLUMN_HASH = "hash";
    /**
     * Creation query
     */
    public static final String CREATE_TABLE_COORDINATES = "create table "
            + PositionsDataSource.TABLE_NAME
            + "("
            + PositionsDataSource.COLUMN_ID
            + " integer primary key autoincrement, "
            + PositionsDataSource.COLUMN_LONGITUDE
            + " real, "
            + PositionsDataSource.COLUMN_LATITUDE
            + " real, "
            + PositionsDataSource.COLUMN_PENDING
            + " integer, "
            + PositionsDataSource.COLUMN_TRIP_ID
            + " integer, "
            + PositionsDataSource.COLUMN_EXPIRATION_DATE
            + " integer, "
            + PositionsDataSource.COLUMN_DATE
            + " text, "
            + PositionsDataSource.COLUMN_HASH
            + " text);";

    /**
     * Fields included in the hash value
     */
    private static final String[] HASH_FIELDS = {
            PositionsDataSource.COLUMN_LATITUDE,
            PositionsDataSource.COLUMN_LONGITUDE,
            PositionsDataSource.COLUMN_DATE,
            PositionsDataSource.COLUMN_TRIP_ID,
            PositionsDataSource.COLUMN_PENDING
    };

    /**
     * Insert a position in the database
     *
     * @param database database where to make the insertion
     * @param context  application context
     * @param position data model to insert
     * @return inserted record identifier
     */
    public static long addPositions(SQLiteDatabase database, Context context, Position position) {
        // The values already carry a fresh expiration time and hash, so the inserted row can be
        // verified later by any of the readers.
        ContentValues values = PositionsDataSource.buildPositionEntity(context, position);

        // Returns the row id produced by insert, which the model can later pass to updatePosition
        // through its position id.
        return database.insert(PositionsDataSource.TABLE_NAME,
                null,
                values);
    }

    /**
     * Update the position record
     *
     * @param database application database
     * @param context  application context
     * @param position data model to update
     * @return number of updated records
     */
    public static long updatePosition(SQLiteDatabase database, Context context, Position position) {
        // Rebuilding the whole entity means an update rewrites every column, recomputes the hash
        // from the new values and replaces the expiration time with a newly computed one.
        ContentValues values = PositionsDataSource.buildPositionEntity(context, position);

        // Matches on the model's position id only; if no row has that id, nothing changes and 0 is
        // returned.
        return database.update(PositionsDataSource.TABLE_NAME,
                values,
                PositionsDataSource.COLUMN_ID + "=?",
                new String[]{String.valueOf(position.getPosId())});
    }

    /**
     * Build the record object
     *
     * @param context  application context
     * @param position data model used to build the record
     * @return model data stored in ContentValues type
     */
    private static ContentValues buildPositionEntity(Context context, Position position) {
        ContentValues values = new ContentValues();

        values.put(PositionsDataSource.COLUMN_DATE, position.getDate());
        values.put(PositionsDataSource.COLUMN_LATITUDE, position.getCoordinate().latitude);
        values.put(PositionsDataSource.COLUMN_LONGITUDE, position.getCoordinate().longitude);
        values.put(PositionsDataSource.COLUMN_PENDING, position.getPending());
        values.put(PositionsDataSource.COLUMN_TRIP_ID, position.getTripId());
        // The expiration time comes from DateUtils and the context, not from the model, so each
        // write resets it.
        values.put(PositionsDataSource.COLUMN_EXPIRATION_DATE, DateUtils.getExpirationDateInMillis(context));
        // The hash is computed last because generateHash is given this same ContentValues, so
        // every hashed column must already be in it. The hash column itself is not hashed.
        values.put(PositionsDataSource.COLUMN_HASH, EncryptionUtils.generateHash(
                PositionsDataSource.HASH_FIELDS, values));

        return values;
    }

    /**
     * Get all positions that have not yet been sent
     *
     * @param database application database
     * @return records that have not been sent
     */
    public static ArrayList<Position> getPendingPositions(
            SQLiteDatabase database,
            boolean isFifo,
            boolean descByDate,
            int limit,
            PositionsDataSourceCallback callback) {
        // Stays empty, never null, when the cursor is null or has no rows.
        ArrayList<Position> positions = new ArrayList<>();
        Cursor cursor;

        //Get the pending records in order, or all records
        if (isFifo) {
            // FIFO mode excludes NOT_PENDING rows in SQL and sorts by pending state. With
            // descByDate, the newest calendar day comes first, and rows within one day run from
            // the earliest date string. For example, rows for day 2 at 08:00, day 1 at 09:00 and
            // day 1 at 10:00 come out in that order. A limit of zero or less adds no LIMIT clause.
            cursor = database.query(
                    PositionsDataSource.TABLE_NAME,
                    null,
                    PositionsDataSource.COLUMN_PENDING + " != ?",
                    new String[]{String.valueOf(SynchronizableObject.NOT_PENDING)},
                    null,
                    null,
                    PositionsDataSource.COLUMN_PENDING + " ASC " + (descByDate ? ", DATE(" + PositionsDataSource.COLUMN_DATE + ") DESC, " + PositionsDataSource.COLUMN_DATE + " ASC" : ""),
                    (limit > 0 ? String.valueOf(limit) : null));
        } else {
            // Non-FIFO mode reads every row in storage order, NOT_PENDING ones included, and
            // relies on the per-row filter below to drop them.
            cursor = database.query(
                    PositionsDataSource.TABLE_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (limit > 0 ? String.valueOf(limit) : null));
        }

        if (cursor != null) {
            //Check if has some coincidence
            if (cursor.getCount() > 0) {

                //Read the records
                cursor.moveToFirst();
                // The loop is entered only after moveToFirst on a non-empty cursor, so the first
                // row is read before moveToNext advances.
                do {
                    // Keeps only rows whose pending value equals IS_PENDING and whose date is no
                    // more days old than the max_hours setting. LIMIT runs in SQL before this
                    // filter, so the list can hold fewer than limit positions even when more
                    // matching rows exist further on.
                    if (PositionsDataSource.checkPendingSend(cursor, false) && PositionsDataSource.checkScanningDateMaxHours(cursor, callback)) {
                        Position position = new Position();
                        position.setCoordinate(new LatLng(
                                cursor.getDouble(cursor.getColumnIndex(PositionsDataSource.COLUMN_LATITUDE)),
                                cursor.getDouble(cursor.getColumnIndex(PositionsDataSource.COLUMN_LONGITUDE))));
                        position.setPending(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_PENDING)));
                        position.setTripId(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_TRIP_ID)));
                        position.setDate(cursor.getString(cursor.getColumnIndex(PositionsDataSource.COLUMN_DATE)));
                        position.setPosId(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_ID)));

                        //Check the record hash
                        if (EncryptionUtils.checkHash(
                                PositionsDataSource.HASH_FIELDS,
                                cursor,
                                PositionsDataSource.COLUMN_HASH)) {
                            position.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
                        } else {
                            position.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
                        }

                        // Rows that fail the hash check are still added; only the IS_CORRUPTED
                        // flag set above tells callers apart.
                        positions.add(position);
                    }
                } while (cursor.moveToNext());
            }

            //Close cursor
            cursor.close();
        }

        return positions;
    }


    /**
     * Todos las posiciones pendientes con un número de días máximo para sincronizarlos.
     *
     * @param database application database
     * @return records that have not been sent
     */
    public static ArrayList<Position> getPositionsPendingMaxDaysSync(
            SQLiteDatabase database,
            boolean isFifo,
            boolean descByDate,
            int limit,
            PositionsDataSourceCallback callback) {
        ArrayList<Position> positions = new ArrayList<>();
        Cursor cursor;

        //Get the pending records in order, or all records
        if (isFifo) {
            // Same SQL choices as getPendingPositions; only the per-row filter below differs.
            cursor = database.query(
                    PositionsDataSource.TABLE_NAME,
                    null,
                    PositionsDataSource.COLUMN_PENDING + " != ?",
                    new String[]{String.valueOf(SynchronizableObject.NOT_PENDING)},
                    null,
                    null,
                    PositionsDataSource.COLUMN_PENDING + " ASC " + (descByDate ? ", DATE(" + PositionsDataSource.COLUMN_DATE + ") DESC, " + PositionsDataSource.COLUMN_DATE + " ASC" : ""),
                    (limit > 0 ? String.valueOf(limit) : null));
        } else {
            cursor = database.query(
                    PositionsDataSource.TABLE_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (limit > 0 ? String.valueOf(limit) : null));
        }

        if (cursor != null) {
            //Check if has some coincidence
            if (cursor.getCount() > 0) {

                //Read the records
                cursor.moveToFirst();
                do {
                    // Unlike getPendingPositions, this accepts both IS_PENDING and SENT_FAILED
                    // rows. It also measures age against the max_day_sync setting instead of
                    // max_hours.
                    if (PositionsDataSource.checkPendingSend(cursor, true) && PositionsDataSource.checkScanningDateMaxDaysSync(cursor, callback)) {
                        Position position = new Position();
                        position.setCoordinate(new LatLng(
                                cursor.getDouble(cursor.getColumnIndex(PositionsDataSource.COLUMN_LATITUDE)),
                                cursor.getDouble(cursor.getColumnIndex(PositionsDataSource.COLUMN_LONGITUDE))));
                        position.setPending(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_PENDING)));
                        position.setTripId(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_TRIP_ID)));
                        position.setDate(cursor.getString(cursor.getColumnIndex(PositionsDataSource.COLUMN_DATE)));
                        position.setPosId(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_ID)));

                        //Check the record hash
                        if (EncryptionUtils.checkHash(
                                PositionsDataSource.HASH_FIELDS,
                                cursor,
                                PositionsDataSource.COLUMN_HASH)) {
                            position.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
                        } else {
                            position.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
                        }

                        positions.add(position);
                    }
                } while (cursor.moveToNext());
            }

            //Close cursor
            cursor.close();
        }

        return positions;
    }

    /**
     * Get all recorded positions
     *
     * @param database application database
     * @return data records
     */
    public static ArrayList<Position> getPositions(
            SQLiteDatabase database,
            boolean isFifo,
            boolean descByDate,
            int limit) {
        ArrayList<Position> positions = new ArrayList<>();
        Cursor cursor;

        //Get the pending records in order, or all records
        if (isFifo) {
            // Even though non-FIFO mode returns every row, FIFO mode here still excludes
            // NOT_PENDING rows in SQL, so the flag changes which rows come back, not only their
            // order.
            cursor = database.query(
                    PositionsDataSource.TABLE_NAME,
                    null,
                    PositionsDataSource.COLUMN_PENDING + " != ?",
                    new String[]{String.valueOf(SynchronizableObject.NOT_PENDING)},
                    null,
                    null,
                    PositionsDataSource.COLUMN_PENDING + " ASC " + (descByDate ? ", DATE(" + PositionsDataSource.COLUMN_DATE + ") DESC, " + PositionsDataSource.COLUMN_DATE + " ASC" : ""),
                    (limit > 0 ? String.valueOf(limit) : null));
        } else {
            cursor = database.query(
                    PositionsDataSource.TABLE_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (limit > 0 ? String.valueOf(limit) : null));
        }

        //Check if has some coincidence
        if (cursor != null) {

            if (cursor.getCount() > 0) {

                //Read the records
                cursor.moveToFirst();
                do {
                    // No pending or age filter is applied, so each row the query returns becomes a
                    // Position. Its hash is still checked and flagged.
                    Position position = new Position();
                    position.setCoordinate(new LatLng(
                            cursor.getDouble(cursor.getColumnIndex(PositionsDataSource.COLUMN_LATITUDE)),
                            cursor.getDouble(cursor.getColumnIndex(PositionsDataSource.COLUMN_LONGITUDE))));
                    position.setPending(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_PENDING)));
                    position.setTripId(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_TRIP_ID)));
                    position.setDate(cursor.getString(cursor.getColumnIndex(PositionsDataSource.COLUMN_DATE)));
                    position.setPosId(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_ID)));

                    //Check the record hash
                    if (EncryptionUtils.checkHash(
                            PositionsDataSource.HASH_FIELDS,
                            cursor,
                            PositionsDataSource.COLUMN_HASH)) {
                        position.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
                    } else {
                        position.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
                    }

                    positions.add(position);
                } while (cursor.moveToNext());
            }

            //Close cursor
            cursor.close();
        }

        return positions;
    }

    /**
     * Execute the passed query
     *
     * @param database application database
     * @param query    query to execute
     * @return data records
     */
    public static ArrayList<Position> executeCustomQuery(SQLiteDatabase database, String query, String[] args) {
        // args are bound in order to the ? placeholders in query.
        ArrayList<Position> positions = new ArrayList<>();
        Cursor cursor;

        //Run the passed raw query
        cursor = database.rawQuery(
                query,
                args);

        //Check if has some coincidence
        if (cursor != null) {

            if (cursor.getCount() > 0) {

                //Read the records
                cursor.moveToFirst();
                do {
                    // Rows are mapped exactly as in getPositions, so the raw query's result must
                    // include every column read here, plus the hash column and all HASH_FIELDS for
                    // the hash check.
                    Position position = new Position();
                    position.setCoordinate(new LatLng(
                            cursor.getDouble(cursor.getColumnIndex(PositionsDataSource.COLUMN_LATITUDE)),
                            cursor.getDouble(cursor.getColumnIndex(PositionsDataSource.COLUMN_LONGITUDE))));
                    position.setPending(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_PENDING)));
                    position.setTripId(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_TRIP_ID)));
                    position.setDate(cursor.getString(cursor.getColumnIndex(PositionsDataSource.COLUMN_DATE)));
                    position.setPosId(cursor.getInt(cursor.getColumnIndex(PositionsDataSource.COLUMN_ID)));

                    //Check the record hash
                    if (EncryptionUtils.checkHash(
                            PositionsDataSource.HASH_FIELDS,
                            cursor,
                            PositionsDataSource.COLUMN_HASH)) {
                        position.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
                    } else {
                        position.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
                    }

                    positions.add(position);
                } while (cursor.moveToNext());
            }

            //Close cursor
            cursor.close();
        }

        return positions;
    }

    /**
     * Remove from the database the records already expired
     *
     * @param database database
     */
    public static void removedExpiredRegisters(SQLiteDatabase database) {
        // Deletes rows whose expiration_date in epoch milliseconds is earlier than the current
        // time, so a row expiring exactly now is kept. The deleted count from delete is not
        // returned.
        database.delete(PositionsDataSource.TABLE_NAME, PositionsDataSource.COLUMN_EXPIRATION_DATE + " < ?", new String[]{String.valueOf(System.currentTimeMillis())});
    }

    /**
     * Returns true when the current row's date is at most the max_hours setting in whole days old.
     * Returns false when the date column is absent or its text cannot be parsed.
     */
    public static boolean checkScanningDateMaxHours(Cursor cursor, PositionsDataSourceCallback callback) {
        int columnIndex = cursor.getColumnIndex(COLUMN_DATE);

        if (columnIndex >= 0) {
            //Obtenemos los datos
            String dateStr = cursor.getString(columnIndex);
            // Only a leading yyyy-MM-dd is parsed, so any time part in the stored text is ignored.
            // The date becomes midnight in the formatter's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            //Compare the difference in days with the max_hours setting
            try {
                Date currentDate = new Date();
                Date scannedDate = formatter.parse(dateStr);
                // Math.abs makes a date in the future count the same as one equally far in the
                // past.
                long diffInMs = Math.abs(currentDate.getTime() - scannedDate.getTime());
                // convert truncates toward zero. For example, a date parsed as midnight two days
                // ago, checked at 17:00 today, gives 65 hours, which becomes 2 days.
                long diff = TimeUnit.DAYS.convert(diffInMs, TimeUnit.MILLISECONDS);
                // The setting is looked up on every call and must be present and numeric, since
                // parseInt throws otherwise and only ParseException is caught here. With a setting
                // of 2, the example above passes, while a date three days old gives at least 72
                // hours, so 3 days, and fails.
                return diff <= Integer.parseInt(String.valueOf(callback.getSettings().get("max_hours")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same day-age check as checkScanningDateMaxHours, with the same truncation, abs and failure
     * cases, but compared against the max_day_sync setting.
     */
    public static boolean checkScanningDateMaxDaysSync(Cursor cursor, PositionsDataSourceCallback callback) {
        int columnIndex = cursor.getColumnIndex(COLUMN_DATE);

        if (columnIndex >= 0) {
            //Obtenemos los datos
            String dateStr = cursor.getString(columnIndex);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            //Compare the difference in days with the max_day_sync setting
            try {
                Date currentDate = new Date();
                Date scannedDate = formatter.parse(dateStr);
                long diffInMs = Math.abs(currentDate.getTime() - scannedDate.getTime());
                long diff = TimeUnit.DAYS.convert(diffInMs, TimeUnit.MILLISECONDS);
                // As above, max_day_sync must be present and numeric, or parseInt throws past the
                // ParseException handler.
                return diff <= Integer.parseInt(String.valueOf(callback.getSettings().get("max_day_sync")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Reads the pending column of the current cursor row and returns false when that column is
     * absent. isSync is unboxed, so it must not be null.
     */
    public static boolean checkPendingSend(Cursor cursor, Boolean isSync) {
        int columnIndex = cursor.getColumnIndex(COLUMN_PENDING);

        if (columnIndex >= 0) {
            int pending = cursor.getInt(columnIndex);

            //Sync accepts pending states 1 and 2, otherwise only 1
            if (isSync) {
                // In sync mode both IS_PENDING and SENT_FAILED pass, while any other value,
                // NOT_PENDING included, is rejected.
                return pending == SynchronizableObject.IS_PENDING || pending == SynchronizableObject.SENT_FAILED;
            } else {
                // Outside sync mode only IS_PENDING passes, so SENT_FAILED rows are left out of
                // getPendingPositions.
                return pending == SynchronizableObject.IS_PENDING;
            }
        }

        return false;
    }

    /**
     * Common interface to access methods from caller classes
     */
    interface PositionsDataSourceCallback {

        /**
         * Configuración
         */
        public HashMap<String, String> getSettings();
    }
}
