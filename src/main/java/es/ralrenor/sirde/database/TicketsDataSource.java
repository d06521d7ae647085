/*
 * Stores scanned tickets in a "tickets" table opened through SQLCipher's SQLiteDatabase, and
 * rebuilds them as Ticket objects. On the write path, addTicket and updateTicket pass each Ticket
 * to buildTicketEntity, which maps it to ContentValues, stamps an expiration time and adds a hash
 * over HASH_FIELDS. On the read path, the query methods hand each cursor row to
 * generateTicketFromCursor, which rebuilds the Ticket and flags it corrupted when the stored hash
 * fails the check. CREATE_TABLE_TICKETS and the alterTableForVersion methods build the schema, and
 * AssureUpdatedStructure drops and recreates the table whenever its live columns differ from that
 * CREATE statement. The pending-selection methods filter rows by send state and by age, using
 * limits read from a DataSourceCallback's settings.
 */
package es.ralrenor.sirde.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.ralrenor.sirde.model.AbonoCode;
import es.ralrenor.sirde.model.SynchronizableObject;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.EncryptionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds no instance state: every member is static and works only on the SQLiteDatabase handle it
 * is given, which the caller opens and closes.
 */
public class TicketsDataSource {

    /**
     * The same array goes to EncryptionUtils.generateHash on write and to
     * EncryptionUtils.checkHash on read, so the stored and checked fields match. Columns left out,
     * such as format_id, ticket_type, qr_id, origin_text, destiny_text, bus_plate_number,
     * subscription_use_number, trip_departure_date and expiration_date, are not passed to either
     * call. pending is included, so any change to it must go through buildTicketEntity to get a
     * fresh hash.
     */
    private static final String[] HASH_FIELDS = new String[]{
            TicketsDataSource.COLUMN_TICKET_ID,
            TicketsDataSource.COLUMN_QR_TICKET_ID,
            TicketsDataSource.COLUMN_SUBSCRIPTION_ID,
            TicketsDataSource.COLUMN_SUBSCRIPTION_DATA,
            TicketsDataSource.COLUMN_INCONSISTENT_SUBSCRIPTION,
            TicketsDataSource.COLUMN_VAC,
            TicketsDataSource.COLUMN_TICKET_PRICE,
            TicketsDataSource.COLUMN_ORIGIN,
            TicketsDataSource.COLUMN_DESTINY,
            TicketsDataSource.COLUMN_DEPARTURE_DATE,
            TicketsDataSource.COLUMN_SCANNING_DATE,
            TicketsDataSource.COLUMN_SCANNING_LAT,
            TicketsDataSource.COLUMN_SCANNING_LONG,
            TicketsDataSource.COLUMN_TRIP_ID,
            TicketsDataSource.COLUMN_COMPANY_ID,
            TicketsDataSource.COLUMN_NUM_ROUTE,
            TicketsDataSource.COLUMN_BUY_DATE,
            TicketsDataSource.COLUMN_PENDING,
            TicketsDataSource.COLUMN_SUBSCRIPTION_TYPE
    };

    private static final String UPDATES_TABLE_TICKETS_V5 = "";
    /**
     * SQLite adds one column a statement, so each of these holds one statement a column, run one
     * by one.
     */
    private static final String ALTER_TABLE_TICKETS_V3 =
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_SUBSCRIPTION_ID + " text;" +
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_SUBSCRIPTION_DATA + " text;" +
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_INCONSISTENT_SUBSCRIPTION + " text;" +
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_QR_TICKET_ID + " text;";

    /**
     * Holds a single statement, so alterTableForVersion4 runs it directly without splitting.
     */
    private static final String ALTER_TABLE_TICKETS_V4 =
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_NUM_ROUTE + " integer;";

    /**
     * Adds five columns. subscription_use_number is declared "integer null" to match the CREATE
     * statement, where generateTicketFromCursor treats a null value as "not set".
     */
    private static final String ALTER_TABLE_TICKETS_V5 =
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_SUBSCRIPTION_TYPE + " text;" +
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_BUS_PLATE_NUMBER + " text;" +
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_SUBSCRIPTION_USE_NUMBER + " integer null;" +
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_BUY_DATE + " text;" +
            "ALTER TABLE " + TicketsDataSource.TABLE_NAME + " ADD COLUMN " + TicketsDataSource.COLUMN_TRIP_DEPARTURE_DATE + " text;";

    /**
     * Lists 30 columns and also serves as the reference schema for AssureUpdatedStructure. Adding
     * a column here makes that method drop and recreate any existing table that lacks it.
     * getDDLTableColumns parses this string by splitting on commas, so each column definition must
     * contain a space after its name and no comma inside it.
     */
    public static final String CREATE_TABLE_TICKETS = "create table tickets(_id integer primary key autoincrement, subscription_type text, subscription_id text, subscription_data text, subscription_use_number integer null, inconsistent_subscription text, ticket_id text, qr_ticket_id text, format_id text, ticket_type text, qr_id text, vac text, ticket_price text, origin text, origin_text text, destiny text, destiny_text text, departure_date text, scanning_date text, scanning_lat text, scanning_long text, pending integer, expedition_id integer, company_id integer, bus_plate_number text, trip_departure_date text, buy_date text, expiration_date integer, num_route integer, hash text);";
    public static final String TABLE_NAME = "tickets";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TICKET_ID = "ticket_id";
    public static final String COLUMN_QR_TICKET_ID = "qr_ticket_id";
    public static final String COLUMN_SUBSCRIPTION_ID = "subscription_id";
    public static final String COLUMN_SUBSCRIPTION_TYPE = "subscription_type";
    public static final String COLUMN_BUY_DATE = "buy_date";
    public static final String COLUMN_SUBSCRIPTION_USE_NUMBER = "subscription_use_number";
    public static final String COLUMN_SUBSCRIPTION_DATA = "subscription_data";
    public static final String COLUMN_INCONSISTENT_SUBSCRIPTION = "inconsistent_subscription";

    public static final String COLUMN_FORMAT_ID = "format_id";
    public static final String COLUMN_TICKET_TYPE = "ticket_type";
    public static final String COLUMN_QR_ID = "qr_id";
    public static final String COLUMN_VAC = "vac";
    public static final String COLUMN_TICKET_PRICE = "ticket_price";
    public static final String COLUMN_ORIGIN = "origin";
    public static final String COLUMN_DESTINY = "destiny";
    public static final String COLUMN_DESTINY_TEXT = "destiny_text";
    public static final String COLUMN_ORIGIN_TEXT = "origin_text";

    public static final String COLUMN_DEPARTURE_DATE = "departure_date";
    public static final String COLUMN_SCANNING_DATE = "scanning_date";
    public static final String COLUMN_SCANNING_LAT = "scanning_lat";
    public static final String COLUMN_SCANNING_LONG = "scanning_long";
    public static final String COLUMN_BUS_PLATE_NUMBER = "bus_plate_number";
    public static final String COLUMN_PENDING = "pending";
    public static final String COLUMN_TRIP_ID = "expedition_id";
    public static final String COLUMN_SEND_TRIES = "send_tries";
    public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
    public static final String COLUMN_HASH = "hash";
    public static final String COLUMN_COMPANY_ID = "company_id";
    public static final String COLUMN_NUM_ROUTE = "num_route";
    public static final String COLUMN_TRIP_DEPARTURE_DATE = "trip_departure_date";

    // ------------------------------------------------------------------------------------
    // MÉTODOS PÚBLICOS DEL DATASOURCE
    // ------------------------------------------------------------------------------------

    public static boolean addTicket(SQLiteDatabase database, Context context, Ticket ticket, DbOpError dbError) {

        // A ticket already stored under the same ticket_id is rejected before any insert, and
        // dbError is left untouched in that case. Callers therefore see false with no error code
        // only for a duplicate.
        if (isTicketInDB(database, ticket.getTicketId())) {
            return false;
        }

        ContentValues values = buildTicketEntity(context, ticket);

        try {
            // insertOrThrow raises an exception on constraint or SQL errors instead of returning
            // -1. The catch below records those errors as code -1 with the stack trace, while the
            // -1 return value maps to code -9999. dbError may be null, in which case only the
            // boolean is reported.
            long result = database.insertOrThrow(TABLE_NAME, null, values);
            if (result != -1) {
                return true;
            }else {
                if (dbError != null){
                    dbError.code = -9999;
                    dbError.message = "Error inespecífico";
                }
                return false;
            }
        }catch(Exception ex){
            if (dbError != null) {
                dbError.code = -1;
                dbError.message = (ex.getMessage() == null ? "ERROR EN LA INSERCIÓN:" : ex.getMessage());
                dbError.detail = Log.getStackTraceString(ex);
            }
            return false;
        }
    }

    public static String[] getTableColumns(SQLiteDatabase sqLiteDatabase){
        // "WHERE 0" matches no rows, so the cursor carries only the column metadata. This reads
        // the live table's structure without loading any data.
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE 0", null);
        try{
            return c.getColumnNames();
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Turns a CREATE TABLE statement into its column names. It takes the text between the first
     * '(' and the last ')', splits it on commas and keeps each piece up to its first space. For
     * example, "_id integer primary key autoincrement" gives "_id".
     */
    private static String[] getDDLTableColumns(String ddl){
        String[] res;

        if (ddl != null && !ddl.isBlank()){
            try {
                res = ddl.substring(ddl.indexOf('(') + 1, ddl.lastIndexOf(')')).split(",");
                for (int i = 0; i < res.length; i++) {
                    res[i] = res[i].trim();
                    int sep = res[i].indexOf(' ');
                    // A piece without a space gives indexOf -1, so substring throws. The catch
                    // then returns an empty array for the whole statement.
                    res[i] = res[i].substring(0, sep);
                }
            } catch (Exception ex) {
                Log.e("TICKET_DATASOURCE", "ERROR al obtener la estructura DDL de tabla de tickets", ex);
                res = new String[0];
            }
        }else{
            res = new String[0];
        }
        return res;
    }

    /**
     * Called with a live database. When the table's column set differs from the one in
     * CREATE_TABLE_TICKETS, the table is replaced with a fresh, empty one. Column types and order
     * are not compared, only the names.
     */
    public static void AssureUpdatedStructure(SQLiteDatabase sqLiteDatabase){
        boolean ok;
        String[] ddlColumns = getDDLTableColumns(CREATE_TABLE_TICKETS);

        // An empty array means the DDL could not be parsed. Without a reference schema, the table
        // is left as it is rather than being dropped.
        if (ddlColumns.length < 1){
            // No se puede comprobar por lo que no hay nada que hacer.
            return;
        }

        String[] dbColumns = getTableColumns(sqLiteDatabase);

        // A count mismatch alone triggers the rebuild. If the counts are equal, every live column
        // must appear in the DDL list, which then makes the two name sets equal.
        if (dbColumns.length != ddlColumns.length){
            ok = false;
        }else{
            ok = true;

            // Arrays.binarySearch needs a sorted array. Only the DDL list is sorted, because it is
            // the one being searched.
            Arrays.sort(ddlColumns);

            for (int i = 0; i < dbColumns.length; i++) {
                String item = dbColumns[i];
                if (Arrays.binarySearch(ddlColumns, item) < 0) {
                    ok = false;
                    break;
                }
            }
        }

        if (!ok) {
            try {
                Log.i("DATABASE", "Se borra la tabla tickets y se recrea desde cero");
                // DROP TABLE deletes every stored ticket, including ones still pending. Any
                // exception from this or from the CREATE is only logged.
                sqLiteDatabase.execSQL("DROP TABLE " + TABLE_NAME);
                sqLiteDatabase.execSQL(CREATE_TABLE_TICKETS);
            } catch (Exception ex) {
                Log.e("DATABASE", "ERROR al normalizar la tabla Tickets");
            }
        }
    }

    public static void alterTableForVersion3(SQLiteDatabase sqLiteDatabase){
        try {
            // String.split drops trailing empty strings, so the four statements ending in ";" give
            // exactly four pieces and no empty statement is run. An exception stops the statements
            // after it, and it is only logged, so the caller continues.
            for (String statement : ALTER_TABLE_TICKETS_V3.split(";")) sqLiteDatabase.execSQL(statement);
        } catch (Exception ex) {
            Log.e("DATABASE", "ERROR al actualizar la base de datos a la version 4", ex);
        }
    }

    public static void alterTableForVersion4(SQLiteDatabase sqLiteDatabase){
        try {
            // Any failure, such as the column already existing, is logged and not rethrown.
            sqLiteDatabase.execSQL(ALTER_TABLE_TICKETS_V4);
        } catch (Exception ex) {
            Log.e("DATABASE", "ERROR al actualizar la base de datos a la version 4", ex);
        }
    }
    /**
     * Same split-and-run pattern as version 3, over the five columns of ALTER_TABLE_TICKETS_V5.
     */
    public static void alterTableForVersion5(SQLiteDatabase sqLiteDatabase){
        try {
            // If one statement throws, the ones after it are not run.
            for (String statement : ALTER_TABLE_TICKETS_V5.split(";")) sqLiteDatabase.execSQL(statement);
            sqLiteDatabase.execSQL(UPDATES_TABLE_TICKETS_V5);
        } catch (Exception ex) {
            Log.e("DATABASE", "ERROR al actualizar la base de datos a la version 5", ex);
        }
    }

    /**
     * Matches rows by ticket_id and returns the number of rows updated, which is 0 when none
     * match. Every column, the hash and the expiration_date are rewritten, so an update also
     * pushes the expiration forward to whatever DateUtils returns now.
     */
    public static long updateTicket(SQLiteDatabase database, Context context, Ticket ticket) {
        ContentValues values = buildTicketEntity(context, ticket);

        return database.update(
                TABLE_NAME,
                values,
                COLUMN_TICKET_ID + "=?",
                new String[]{String.valueOf(ticket.getTicketId())}
        );
    }

    /**
     * Builds the full row for a Ticket. getSubscriptionCode must return a non-null AbonoCode,
     * because its three getters are called directly.
     */
    private static ContentValues buildTicketEntity(Context context, Ticket ticket) {
        ContentValues values = new ContentValues();

        AbonoCode abonoCode = ticket.getSubscriptionCode();
        values.put(COLUMN_SUBSCRIPTION_TYPE, abonoCode.getTipoAbono());
        values.put(COLUMN_SUBSCRIPTION_ID, abonoCode.getIdAbono());
        values.put(COLUMN_SUBSCRIPTION_DATA, abonoCode.getDatosDescriptivosAbono());
        values.put(COLUMN_INCONSISTENT_SUBSCRIPTION, ticket.getInconsistentSubscription());
        values.put(COLUMN_TICKET_ID, ticket.getTicketId());
        values.put(COLUMN_QR_TICKET_ID, ticket.getQrTickedId());
        values.put(COLUMN_FORMAT_ID, ticket.getTicketFormat());
        values.put(COLUMN_TICKET_TYPE, ticket.getTicketType());
        values.put(COLUMN_QR_ID, ticket.getQrId());
        values.put(COLUMN_VAC, ticket.getVac());
        // The float is stored as text. For example, 1.5f is stored as "1.5", and
        // generateTicketFromCursor reads it back with Float.parseFloat.
        values.put(COLUMN_TICKET_PRICE, String.valueOf(ticket.getPrice()));
        values.put(COLUMN_ORIGIN, ticket.getOrigin());
        values.put(COLUMN_ORIGIN_TEXT, ticket.getOriginText());
        values.put(COLUMN_DESTINY, ticket.getDestiny());
        values.put(COLUMN_DESTINY_TEXT, ticket.getDestinyText());
        values.put(COLUMN_DEPARTURE_DATE, ticket.getDepartureDate());
        values.put(COLUMN_SCANNING_DATE, ticket.getScanningDate());
        values.put(COLUMN_PENDING, ticket.getPending());
        values.put(COLUMN_TRIP_ID, ticket.getTripId());
        values.put(COLUMN_COMPANY_ID, ticket.getCompanyId());
        values.put(COLUMN_NUM_ROUTE, ticket.getNum_route());
        values.put(COLUMN_BUS_PLATE_NUMBER, ticket.getBusPlateNumber());
        values.put(COLUMN_BUY_DATE, ticket.getBuyDate());
        values.put(COLUMN_TRIP_DEPARTURE_DATE, ticket.getTripDepartureDate());
        values.put(COLUMN_SUBSCRIPTION_USE_NUMBER, ticket.getSubscriptionUseNumber());

        final LatLng position = ticket.getPosition();
        // With no position, 0 is stored for both coordinates. This keeps the two columns numeric,
        // because generateTicketFromCursor parses them with Double.parseDouble, which does not
        // accept null.
        if (position != null) {
            values.put(COLUMN_SCANNING_LAT, position.latitude);
            values.put(COLUMN_SCANNING_LONG, position.longitude);
        } else {
            values.put(COLUMN_SCANNING_LAT, 0);
            values.put(COLUMN_SCANNING_LONG, 0);
        }

        values.put(COLUMN_EXPIRATION_DATE, DateUtils.getExpirationDateInMillis(context));

        // The hash must be computed last, after every field in HASH_FIELDS has been put into
        // values, because it is read from this same ContentValues.
        values.put(COLUMN_HASH, EncryptionUtils.generateHash(HASH_FIELDS, values));

        return values;
    }

    /**
     * With getPending, only rows whose pending value is not 0 are returned, lowest pending value
     * first. When orderByDate is also set, rows are then ordered by calendar day of scanning_date,
     * newest day first, and oldest first within a day. orderByDate has no effect when getPending is
     * false. A maxTickets of 0 or less means no limit.
     */
    public static ArrayList<Ticket> getTickets(SQLiteDatabase database, boolean getPending, boolean orderByDate, int maxTickets) {
        ArrayList<Ticket> tickets = new ArrayList<>();

        Cursor cursor;

        if (getPending == true) {
            cursor = database.query(
                    TABLE_NAME,
                    null,
                    TicketsDataSource.COLUMN_PENDING + " != ?",
                    new String[]{String.valueOf(SynchronizableObject.NOT_PENDING)},
                    null,
                    null,
                    TicketsDataSource.COLUMN_PENDING + " ASC " + ((orderByDate)?", DATE("+TicketsDataSource.COLUMN_SCANNING_DATE + ") DESC, " + TicketsDataSource.COLUMN_SCANNING_DATE + " ASC":""),
                    ((maxTickets > 0)?String.valueOf(maxTickets):null)
            );
        } else {
            cursor = database.query(
                    TABLE_NAME, null, null, null, null, null, null, ((maxTickets > 0)?String.valueOf(maxTickets):null)
            );
        }

        if (cursor != null) {
            // The count check is needed because the do-while runs its body once before testing
            // moveToNext. On an empty cursor, that would read a row that is not there.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    tickets.add(generateTicketFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tickets;
    }

    /**
     * Runs the same query as getTickets and then filters in Java. It keeps only rows whose pending
     * value equals IS_PENDING and whose scanning day is within "max_hours" days of now. The limit
     * is applied by the query before this filter, so the result can hold fewer than maxTickets
     * rows even when more qualifying rows exist.
     */
    public static ArrayList<Ticket> getPendingTickets(SQLiteDatabase database, boolean getPending, boolean orderByDate, int maxTickets, DataSourceCallback callback) {
        ArrayList<Ticket> tickets = new ArrayList<>();

        Cursor cursor;

        if (getPending == true) {
            cursor = database.query(
                    TABLE_NAME,
                    null,
                    TicketsDataSource.COLUMN_PENDING + " != ?",
                    new String[]{String.valueOf(SynchronizableObject.NOT_PENDING)},
                    null,
                    null,
                    TicketsDataSource.COLUMN_PENDING + " ASC " + ((orderByDate)?", DATE("+TicketsDataSource.COLUMN_SCANNING_DATE + ") DESC, " + TicketsDataSource.COLUMN_SCANNING_DATE + " ASC":""),
                    ((maxTickets > 0)?String.valueOf(maxTickets):null)
            );
        } else {
            cursor = database.query(
                    TABLE_NAME, null, null, null, null, null, null, ((maxTickets > 0)?String.valueOf(maxTickets):null)
            );
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // checkPendingSend runs first, so the date check and its settings lookup only
                    // run for rows that pass the pending test.
                    if (checkPendingSend(cursor, false) && checkScanningDateMaxHours(cursor, callback)) {
                        tickets.add(generateTicketFromCursor(cursor));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tickets;
    }


    /**
     * Works like getPendingTickets, but it accepts both IS_PENDING and SENT_FAILED rows and
     * measures age against the "max_day_sync" setting instead.
     */
    public static ArrayList<Ticket> getTicketsPendingMaxDaysSync(SQLiteDatabase database, boolean getPending, boolean orderByDate, int maxTickets, DataSourceCallback callback) {
        ArrayList<Ticket> tickets = new ArrayList<>();

        Cursor cursor;

        if (getPending == true) {
            cursor = database.query(
                    TABLE_NAME,
                    null,
                    TicketsDataSource.COLUMN_PENDING + " != ?",
                    new String[]{String.valueOf(SynchronizableObject.NOT_PENDING)},
                    null,
                    null,
                    TicketsDataSource.COLUMN_PENDING + " ASC " + ((orderByDate)?", DATE("+TicketsDataSource.COLUMN_SCANNING_DATE + ") DESC, " + TicketsDataSource.COLUMN_SCANNING_DATE + " ASC":""),
                    ((maxTickets > 0)?String.valueOf(maxTickets):null)
            );
        } else {
            cursor = database.query(
                    TABLE_NAME, null, null, null, null, null, null, ((maxTickets > 0)?String.valueOf(maxTickets):null)
            );
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    if (checkPendingSend(cursor, true) && checkScanningDateMaxDaysSync(cursor, callback)) {
                        tickets.add(generateTicketFromCursor(cursor));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tickets;
    }

    public static boolean isTicketInDB(SQLiteDatabase database, String ticketId) {
        boolean result = false;

        // Only the ticket_id column is fetched, because just the match count is needed. A null
        // ticketId is passed as a bind argument, and "= NULL" never matches in SQL, so the result
        // is then false.
        Cursor cursor = database.query(
                TABLE_NAME, new String[]{COLUMN_TICKET_ID}, COLUMN_TICKET_ID + "=?", new String[]{ticketId}, null, null, null
        );
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    public static ArrayList<String> getTicketUniqueField(final SQLiteDatabase database, String column) {
        ArrayList<String> list = new ArrayList<>();

        // distinct plus GROUP BY on the same column returns each value once. column is
        // concatenated into the SQL, not bound. A NULL value comes back as a null entry in the
        // list.
        Cursor cursor = database.query(
                true, TABLE_NAME, new String[]{column}, null, null, column, null, null, null
        );
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int columnIndex = cursor.getColumnIndex(column);
                    if (columnIndex >= 0) {
                        list.add(cursor.getString(columnIndex));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return list;
    }

    public static ArrayList<Ticket> executeCustomQuery(SQLiteDatabase database, String query, String[] selectionArgs) {
        ArrayList<Ticket> ret = new ArrayList<>();

        // The query's result must include every column that generateTicketFromCursor reads, or
        // building the Ticket fails.
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ret.add(generateTicketFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return ret;
    }

    // ------------------------------------------------------------------------------------
    // MÉTODOS PRIVADOS DE UTILIDAD
    // ------------------------------------------------------------------------------------

    private static Ticket generateTicketFromCursor(Cursor cursor) {
        // Rebuilds a Ticket from the current cursor row. The cursor must carry all the columns
        // read below, which every query in this class does by selecting every column.
        Ticket ticket = new Ticket();

        ticket.setTicketId(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_ID)));
        ticket.setSubscriptionCode(AbonoCode.loadCode(
                cursor.getString(cursor.getColumnIndex(COLUMN_SUBSCRIPTION_TYPE)),
                cursor.getString(cursor.getColumnIndex(COLUMN_SUBSCRIPTION_ID)),
                cursor.getString(cursor.getColumnIndex(COLUMN_SUBSCRIPTION_DATA))));
        ticket.setInconsistentSubscription(cursor.getString(cursor.getColumnIndex(COLUMN_INCONSISTENT_SUBSCRIPTION)));
        ticket.setQrTickedId(cursor.getString(cursor.getColumnIndex(COLUMN_QR_TICKET_ID)));
        ticket.setTicketFormat(cursor.getString(cursor.getColumnIndex(COLUMN_FORMAT_ID)));
        ticket.setTicketType(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_TYPE)));
        ticket.setQrId(cursor.getString(cursor.getColumnIndex(COLUMN_QR_ID)));
        ticket.setDestiny(cursor.getString(cursor.getColumnIndex(COLUMN_DESTINY)));
        ticket.setDestinyText(cursor.getString(cursor.getColumnIndex(COLUMN_DESTINY_TEXT)));
        ticket.setOrigin(cursor.getString(cursor.getColumnIndex(COLUMN_ORIGIN)));
        ticket.setOriginText(cursor.getString(cursor.getColumnIndex(COLUMN_ORIGIN_TEXT)));
        ticket.setDepartureDate(cursor.getString(cursor.getColumnIndex(COLUMN_DEPARTURE_DATE)));

        // Coordinates come back as text and are parsed as numbers. A stored 0 from a ticket
        // without a position gives the point (0.0, 0.0) instead of a null position.
        double origenLatitud = Double.parseDouble(cursor.getString(cursor.getColumnIndex(TicketsDataSource.COLUMN_SCANNING_LAT)));
        double origenLongitud = Double.parseDouble(cursor.getString(cursor.getColumnIndex(TicketsDataSource.COLUMN_SCANNING_LONG)));
        LatLng position = new LatLng(origenLatitud, origenLongitud);
        ticket.setPosition(position);

        ticket.setPrice(Float.parseFloat(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_PRICE))));
        ticket.setScanningDate(cursor.getString(cursor.getColumnIndex(COLUMN_SCANNING_DATE)));
        ticket.setVac(cursor.getString(cursor.getColumnIndex(COLUMN_VAC)));
        ticket.setTripId(cursor.getInt(cursor.getColumnIndex(TicketsDataSource.COLUMN_TRIP_ID)));
        ticket.setPending(cursor.getInt(cursor.getColumnIndex(TicketsDataSource.COLUMN_PENDING)));
        ticket.setNum_route(cursor.getInt(cursor.getColumnIndex(TicketsDataSource.COLUMN_NUM_ROUTE)));
        ticket.setCompanyId(cursor.getInt(cursor.getColumnIndex(TicketsDataSource.COLUMN_COMPANY_ID)));
        ticket.setBusPlateNumber(cursor.getString(cursor.getColumnIndex(TicketsDataSource.COLUMN_BUS_PLATE_NUMBER)));
        // Read as a string so that a SQL NULL stays distinguishable. In that case the setter is
        // skipped and the Ticket keeps its own default.
        String subscriptionUseNumber = cursor.getString(cursor.getColumnIndex(TicketsDataSource.COLUMN_SUBSCRIPTION_USE_NUMBER));
        if(subscriptionUseNumber != null){
            ticket.setSubscriptionUseNumber(Integer.valueOf(subscriptionUseNumber));
        }
        ticket.setBuyDate(cursor.getString(cursor.getColumnIndex(TicketsDataSource.COLUMN_BUY_DATE)));
        ticket.setTripDepartureDate(cursor.getString(cursor.getColumnIndex(TicketsDataSource.COLUMN_TRIP_DEPARTURE_DATE)));

        // The hash is checked against the row as it is stored, not against the Ticket built above,
        // so setter conversions do not affect the result.
        if (EncryptionUtils.checkHash(HASH_FIELDS, cursor, COLUMN_HASH)){
            ticket.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
        }else{
            ticket.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
        }

        return ticket;
    }

    public static void removedExpiredRegisters(SQLiteDatabase database) {
        // Deletes rows whose expiration_date in epoch milliseconds is before the current time.
        // Rows with a NULL expiration_date compare as unknown in SQL, so they are kept.
        database.delete(
                TABLE_NAME,
                COLUMN_EXPIRATION_DATE + " < ?",
                new String[]{String.valueOf(System.currentTimeMillis())}
        );
    }

    // Compara los días transcurridos desde la validación con el ajuste "max_hours"
    public static boolean checkScanningDateMaxHours(Cursor cursor, DataSourceCallback callback) {
        // If the cursor lacks scanning_date, or the date cannot be parsed, the row is rejected
        // with false.
        int columnIndex = cursor.getColumnIndex(TicketsDataSource.COLUMN_SCANNING_DATE);

        if (columnIndex >= 0) {

            String fecha_validacion = cursor.getString(columnIndex);

            // parse reads only a leading yyyy-MM-dd and ignores any time after it, so the scan
            // counts from midnight of its day in the device's time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            try {
                Date hoy = new Date();
                Date fecha_v = formatter.parse(fecha_validacion);

                long diff = Math.abs(hoy.getTime() - fecha_v.getTime());
                // TimeUnit.convert truncates. For example, 77 hours after that midnight gives a
                // diff of 3 days and 5 hours, which becomes diffDays 3. Math.abs makes a scan day
                // in the future count the same way as one in the past.
                long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                // callback must be non-null, and its settings must map "max_hours" to an integer
                // string. A missing key becomes "null" through String.valueOf, and then parseInt
                // throws NumberFormatException, which is not caught here. The limit is inclusive,
                // so diffDays 3 passes a setting of "3".
                if (diffDays <= Integer.parseInt(String.valueOf(callback.getSettings().get("max_hours"))))
                    return true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same age test as checkScanningDateMaxHours, with the limit read from the "max_day_sync"
     * setting. The same requirements on callback and on the setting's value apply.
     */
    public static boolean checkScanningDateMaxDaysSync(Cursor cursor, DataSourceCallback callback) {
        int columnIndex = cursor.getColumnIndex(TicketsDataSource.COLUMN_SCANNING_DATE);
        cursor.getColumnIndex(TicketsDataSource.COLUMN_PENDING);
        if (columnIndex >= 0) {

            String fecha_validacion = cursor.getString(columnIndex);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            try {
                Date hoy = new Date();
                Date fecha_v = formatter.parse(fecha_validacion);

                long diff = Math.abs(hoy.getTime() - fecha_v.getTime());
                long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                if (diffDays <= Integer.parseInt(String.valueOf(callback.getSettings().get("max_day_sync"))))
                    return true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static boolean checkPendingSend(Cursor cursor, Boolean maxDaySync) {
        // A cursor without the pending column yields false, so the row is excluded.
        int columnIndex = cursor.getColumnIndex(TicketsDataSource.COLUMN_PENDING);
        boolean ret = false;
        if (columnIndex >= 0) {
            int pending = cursor.getInt(columnIndex);
            if (maxDaySync){ //maxDaySync true obtiene pending 1 y 2
                ret = (pending == SynchronizableObject.IS_PENDING || pending == SynchronizableObject.SENT_FAILED);
            }else{
                ret = (pending == SynchronizableObject.IS_PENDING);
            }
        }

        return ret;
    }

    /**
     * Supplies the settings map read by the two date checks. The values are strings, and the keys
     * "max_hours" and "max_day_sync" must hold integers.
     */
    interface DataSourceCallback {
        HashMap<String, String> getSettings();
    }
}
