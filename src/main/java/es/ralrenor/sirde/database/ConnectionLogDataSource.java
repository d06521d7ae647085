/*
 * Records connection events in the SQLCipher table connection_log and reads them all back. Each
 * event holds a date stored as text and an integer is_connection value. addConnectionLog converts
 * the model's date to text with DateUtils, and getConnectionLog parses the text back with
 * DateUtils, so both conversions have to agree on one format.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.util.Log;

import es.ralrenor.sirde.model.ConnectionLog;
import es.ralrenor.sirde.utils.DateUtils;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConnectionLogDataSource {

    public static final String TABLE_NAME = "connection_log";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CONNECTION_LOG_DATE = "date_log";
    public static final String COLUMN_CONNECTION_LOG_IS_CONNECTION = "is_connection";

    public static final String CREATE_TABLE_CONNECTION_LOG =
            "create table " + TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_CONNECTION_LOG_DATE + " text, "
                    + COLUMN_CONNECTION_LOG_IS_CONNECTION + " int"
                    + ");";

    public static void addConnectionLog(SQLiteDatabase database, ConnectionLog connectionLog) {
        ContentValues values = new ContentValues();

        // A null date is not put into the values, so that row's date column is left NULL.
        if (connectionLog.getConnectionLogDate() != null) {
            values.put(COLUMN_CONNECTION_LOG_DATE,DateUtils.dateToStingSqlFormat(connectionLog.getConnectionLogDate()));
        }

        values.put(COLUMN_CONNECTION_LOG_IS_CONNECTION, connectionLog.getConnectionLogIsConnection());

        // The new row id is written to the debug log; it is -1 when the insert fails.
        long rowId = database.insert(TABLE_NAME, null, values);
        Log.d(TAG, String.valueOf(rowId));
    }

    private static final String TAG = "ConnectionLogDataSource";
    public static ArrayList<ConnectionLog> getConnectionLog(SQLiteDatabase database) {

        ArrayList<ConnectionLog> connectionLogList = new ArrayList<>();

        // Reads every row with no ordering clause and copies each one into a ConnectionLog,
        // looking up its id, date and is_connection value by column name.
        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null,
                null);

        if (cursor !=null) {
            // An empty table gives an empty list.
            if(cursor.getCount()>0){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ConnectionLog connectionLog = new ConnectionLog();

                    connectionLog.setConnectionLogId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                    // The date text goes back through DateUtils, the counterpart of the
                    // dateToStingSqlFormat call used in addConnectionLog.
                    connectionLog.setConnectionLogDate(DateUtils.convertFromStringToDateFormatDate(cursor.getString(cursor.getColumnIndex(COLUMN_CONNECTION_LOG_DATE))));
                    connectionLog.setConnectionLogIsConnection(cursor.getInt(cursor.getColumnIndex(COLUMN_CONNECTION_LOG_IS_CONNECTION)));

                    connectionLogList.add(connectionLog);
                    Log.d(TAG, "connection");
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();

        return connectionLogList;
    }
}
