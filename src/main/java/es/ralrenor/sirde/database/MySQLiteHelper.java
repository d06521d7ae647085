/*
 * Wraps an encrypted SQLCipher database file named fomento.db. On first open it creates thirteen
 * tables: tickets, tracking coordinates, incidences, trips, providers, concession data, route
 * finders, trip dates, clock changes and connection logs. It also loads the cities table. On later
 * opens with an older schema number, onUpgrade applies range-checked steps in version order.
 * Accessor methods open the database with PASSWORD and hand it to a matching static data-source
 * class. The pending-record queries also pass a callback that reads the max_hours and max_day_sync
 * preferences through the stored Context.
 */
package es.ralrenor.sirde.database;

import android.content.Context;
import android.util.Log;

import es.ralrenor.sirde.model.ConcessionCity;
import es.ralrenor.sirde.model.ConcessionRoute;
import es.ralrenor.sirde.model.ConcessionRouteExtended;
import es.ralrenor.sirde.model.Concessions;
import es.ralrenor.sirde.model.ConnectionLog;
import es.ralrenor.sirde.model.DateTimeChange;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.model.TripDate;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Subclass of SQLCipher's open helper, so schema creation and upgrades run lazily on the first
 * open and not at construction.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Key passed to every getReadableDatabase and getWritableDatabase call in this class;
     * SQLCipher uses it to decrypt fomento.db, so an existing file can only be opened with the key
     * it was created with.
     */
    public static final String PASSWORD = "YOUR_DB_PASSWORD";

    //originales
    //el número debe modificarse si se realiza un cambio a la estructura de base de datos
    private static final int DATABASE_ORIGIN_VERSION = 1;
    //12/11/2020
    private static final int DATABASE_ALCANCCE_12112020_VERSION = 2;
    //30/11/2022
    private static final int DATABASE_ALCANCCE_30112022_VERSION = 3;
    //14/02/2023
    private static final int DATABASE_ALCANCCE_14022023_VERSION = 4;
    //01/11/2025
    private static final int DATABASE_ALCANCCE_01112025_VERSION = 5;
    //08/01/2026
    private static final int DATABASE_ALCANCCE_08012026_VERSION = 6;

    /**
     * Schema number stored in the database file; when it is higher than the stored value the
     * helper runs onUpgrade with both numbers, so raising it is what makes a schema change reach
     * installed copies. It is 6 here, and no onUpgrade block targets 6 alone, so a 5 to 6 upgrade
     * only runs the final tickets structure check.
     */
    private static final int DATABASE_VERSION = DATABASE_ALCANCCE_08012026_VERSION;
    /**
     * File name resolved by the open helper inside the app's database directory; changing it would
     * start a new empty database instead of upgrading the existing one.
     */
    private static final String DATABASE_NAME = "fomento.db";
    private final List<Integer> versionsTo3;
    private final List<Integer> versionsTo4;
    /**
     * Kept after construction because onCreate needs it for the city import, the data sources
     * receive it on inserts and updates, and the preference callbacks read settings through it.
     */
    private Context context;

    /**
     * Only records the name and version; the null argument selects the default cursor factory, and
     * no file is opened until the first getReadableDatabase or getWritableDatabase call.
     */
    public MySQLiteHelper(Context context) {
        super(context,DATABASE_NAME, null, DATABASE_VERSION);
        versionsTo3 = List.of(1,2);
        versionsTo4 = List.of(1,2,3);
        this.context = context;
    }

    /**
     * Runs only when fomento.db does not exist yet and builds every table in its latest form
     * instead of replaying the onUpgrade steps, so a column added through onUpgrade must also
     * appear in the matching create statement here or new installs and upgraded installs will
     * differ. Most tables use an autoincrement _id, but concessions is keyed by concession_id
     * text, and date_time_change and connection_log name their key id.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        //crear la base de datos, tablas

        //TABLA DE TICKETS
        database.execSQL("create table tickets(" +
                "_id integer primary key autoincrement, " +
                "subscription_type text, " +
                "subscription_id text, " +
                "subscription_data text, " +
                "subscription_use_number integer null, " +
                "inconsistent_subscription text, " +
                "ticket_id text, " +
                "qr_ticket_id text, " +
                "format_id text, " +
                "ticket_type text, " +
                "qr_id text, " +
                "vac text, " +
                "ticket_price text, " +
                "origin text, " +
                "origin_text text, " +
                "destiny text, " +
                "destiny_text text, " +
                "departure_date text, " +
                "scanning_date text, " +
                "scanning_lat text, " +
                "scanning_long text, " +
                "pending integer, " +
                "expedition_id integer, " +
                "company_id integer, " +
                "bus_plate_number text, " +
                "trip_departure_date text, " +
                "buy_date text, " +
                "expiration_date integer, " +
                "num_route integer, " +
                "hash text);");

        //TABLA DE COORDENADAS (TRACKING)
        database.execSQL("create table coordinates(" +
                "_id integer primary key autoincrement, " +
                "longitude real, " +
                "latitude real, " +
                "pending integer, " +
                "expedition_id integer, " +
                "expiration_date integer, " +
                "date text, " +
                "hash text);");

        //TABLA DE INCIDENCIAS
        database.execSQL("create table incidences(" +
                "_id integer primary key autoincrement, " +
                "incidence_type integer, " +
                "description text, " +
                "trip_id integer, " +
                "pending integer, " +
                "longitude real, " +
                "latitude real, " +
                "expiration_date integer, " +
                "date text, " +
                "hash text);");

        //TABLA DE PROVEEDORES DE SERVICIOS
        database.execSQL("create table service_provider(" +
                "_id integer primary key autoincrement, " +
                "company_id integer, " +
                "concession_id text, " +
                "plate_number text, " +
                "collaboration integer, " +
                "subscribed integer, " +
                "hash text);");

        //TABLA DE VIAJES
        database.execSQL("create table trips(_id integer primary key autoincrement, " +
                "company_id integer, " +
                "concession_id text, " +
                "departure_date text, " +
                "arrival_date text, " +
                "is_over integer, " +
                "pending integer, " +
                "provider_plate_number text, " +
                "origin_id text, " +
                "origin_text text, " +
                "destiny_id text, " +
                "destiny_text text, " +
                "route_id text, " +
                "route_name text, " +
                "provider_subscribed integer, " +
                "provider_collaboration integer, " +
                "expiration_date integer, " +
                "num_routes integer, " +
                "hash text);");

        //TABLA DE POBLACIONES. ES UNA FUENTE, PERO SE USA PARA LO ANTERIOR
        database.execSQL("create table cities(" +
                "_id integer primary key, " +
                "name text);");

        //TABLA DE CONCESIONES PARA LAS CUALES HAY TRANSPORTISTAS
        database.execSQL("create table concessions(" +
                "concession_id text primary key, " +
                "company_id integer, " +
                "titulo text, " +
                "company_name text, "+
                "is_active integer "+ //en la version 4 de la base de datos
        ");");

        //TABLA DE POBLACIONES ASOCIADAS A CADA CONCESION
        database.execSQL("create table concession_cities(" +
                "_id integer primary key autoincrement, " +
                "city_id integer, " +
                "type integer, " +
                "name text);");

        //TABLA DE BUSCADORES DE TRAYECTOS PARA LAS CONCESIONES
        database.execSQL("create table routes(" +
                "_id integer primary key autoincrement, " +
                "vac text, " +
                "route_id text, " +
                "name text);");

        //TABLA DE TRIP_DATE PARA LAS CONCESIONES
        database.execSQL("create table trip_date(" +
                "_id integer primary key autoincrement, " +
                "trip_date text," +
                "trip_id integer);");

        //TABLA DE ROUTES_EXTENDED PARA LAS CONCESIONES
        database.execSQL("create table routes_extended(" +
                "_id integer primary key autoincrement, " +
                "route_extended_id text, " +
                "route_id text, " +
                "vac text, " +
                "name text, " +
                "origin_id text, " +
                "origin_codigo_parada integer, " +
                "origin_codigo_poblacion text, " +
                "origin_nombre_poblacion text, " +
                "destiny_id text, " +
                "destiny_codigo_parada integer, " +
                "destiny_codigo_poblacion text, " +
                "destiny_nombre_poblacion text, " +
                "num_ruta integer, " +
                "disabled text);");

        //TABLA DE DATE_TIME_CHANGED
        database.execSQL("create table date_time_change(" +
                "id integer primary key autoincrement, " +
                "current_date text, " +
                "new_date text);");

        //TABLA DE CONNECTION LOG
        database.execSQL("create table connection_log(" +
                "id integer primary key autoincrement, " +
                "date_log text, " +
                "is_connection int);" ); //0 es falso, 1 es verdadero

        //insercion de poblaciones desde el fichero
        try {
            // Must come after the create statements because it fills the cities table through the
            // same database handle that is still being created.
            CityDataSource.InsertCSVFile(this.context, database);
        } catch (Exception e) {
            // A failed import is only printed, so onCreate still completes and keeps the schema,
            // but the cities table may stay empty or partly filled.
            e.printStackTrace();
        }

    }

    /**
     * Receives the version stored in the file and DATABASE_VERSION. The blocks below are separate
     * checks applied in order, so one call can run several steps. From 2 to 6 the first block is
     * skipped because old is not 1, then the version 3, 4 and 5 blocks run in turn, and finally
     * the structure check. From 1 to 6 every block runs, and the first one creates the four tables
     * version 1 lacked.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        /*
        actualizar la base de datos si fuese necesario. mirar para que
        en local solo se añada lo necesario
         */

        //desde la versión origen hasta la nueva, se debe realizar una actualización
        if (oldVersion == DATABASE_ORIGIN_VERSION && newVersion >= DATABASE_ALCANCCE_12112020_VERSION){
            //crear las tablas necesarias, etc...

            //TABLA DE TRIP_DATE PARA LAS CONCESIONES
            database.execSQL("create table trip_date(" +
                    "_id integer primary key autoincrement, " +
                    "trip_date text," +
                    "trip_id integer);");

            //TABLA DE ROUTES_EXTENDED PARA LAS CONCESIONES
            database.execSQL("create table routes_extended(" +
                    "_id integer primary key autoincrement, " +
                    "route_extended_id text, " +
                    "route_id text, " +
                    "vac text, " +
                    "name text, " +
                    "origin_id text, " +
                    "origin_codigo_parada integer, " +
                    "origin_codigo_poblacion text, " +
                    "origin_nombre_poblacion text, " +
                    "destiny_id text, " +
                    "destiny_codigo_parada integer, " +
                    "destiny_codigo_poblacion text, " +
                    "destiny_nombre_poblacion text, " +
                    "num_ruta integer, " +
                    "disabled text);");

            //TABLA DE DATE_TIME_CHANGED
            database.execSQL("create table date_time_change(" +
                    "id integer primary key autoincrement, " +
                    "current_date text, " +
                    "new_date text);");

            //TABLA DE CONNECTION LOG
            database.execSQL("create table connection_log(" +
                    "id integer primary key autoincrement, " +
                    "date_log text, " +
                    "is_connection int);" ); //0 es falso, 1 es verdadero
        }

        // A range test instead of an exact match, so a file at 1 or at 2 gets the version 3
        // alterations once, while a file already at 3 or higher skips them and they are not
        // repeated.
        if(oldVersion < DATABASE_ALCANCCE_30112022_VERSION && newVersion >= DATABASE_ALCANCCE_30112022_VERSION){
            //alterar la BD pra colocar campos adicionales

            //para tickets
            TicketsDataSource.alterTableForVersion3(database);

            //para concessions
            ConcessionsDataSource.alterTableForVersion3(database);

        }

        // Same range pattern for version 4; because it sits after the version 3 block, a single
        // upgrade applies the changes to tickets, concessions, routes_extended and trips in
        // version order.
        if(oldVersion < DATABASE_ALCANCCE_14022023_VERSION && newVersion >= DATABASE_ALCANCCE_14022023_VERSION){
            //alterar la BD pra colocar campos adicionales

            //para tickets
            TicketsDataSource.alterTableForVersion4(database);

            //para concessions
            ConcessionsDataSource.alterTableForVersion4(database);

            //para routes_extended
            ConcessionRouteExtendedDataSource.alterTableForVersion4(database);

            //para trips
            TripDataSource.alterTableForVersion4(database);

        }

        // Version 5 only alters the tickets table; files already at 5 or higher skip it.
        if(oldVersion < DATABASE_ALCANCCE_01112025_VERSION && newVersion >= DATABASE_ALCANCCE_01112025_VERSION) {
            //alterar la BD para colocar campos adicionale
            TicketsDataSource.alterTableForVersion5(database);
        }

        // Runs at the end of every upgrade, whatever the two versions are;
        // recoverTicketTableFromFailure calls the same method outside an upgrade.
        TicketsDataSource.AssureUpdatedStructure(database);
    }

    //LAS SIGUIENTES LLAMADAS SEVIRÁN PARA REALIZAR LA COMUNICACIÓN CON LOS DATA SOURCE, DE TAL SFORMA
    //QUE SOLO SE DEBERÁ UTILIZAR ESTA CLASE DESDE EL RESTO DEL CODIGO

    public long addPosition(Position position){
        // A writable handle is needed because the position is inserted; the long result of
        // PositionsDataSource.addPositions is returned as is.
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        return PositionsDataSource.addPositions(database, this.context, position);
    }

    public void updatePosition(Position position){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        PositionsDataSource.updatePosition(database, this.context, position);
    }

    /**
     * Passes false, false and -1 to PositionsDataSource.getPositions, while the pending variants
     * pass true, the caller's ordering flag and the caller's limit.
     */
    public ArrayList<Position> getPositions(){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return PositionsDataSource.getPositions(database, false, false, -1);
    }

    public ArrayList<Position> getPendingPositions(int limit, boolean lastPendingDayFirst){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        // The lambda is handed over, not run here: the data source gets the max_hours and
        // max_day_sync map only by invoking it, and each invocation reads the preference values
        // current at that moment.
        return PositionsDataSource.getPendingPositions(database, true,  lastPendingDayFirst, limit, () -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("max_hours", PreferenceUtils.getStringPreference(context, "max_hours"));
            map.put("max_day_sync", PreferenceUtils.getStringPreference(context, "max_day_sync"));

            return map;
        });
    }

    /**
     * Same arguments and the same preference callback as getPendingPositions, routed to the
     * max-days-sync query of PositionsDataSource instead.
     */
    public ArrayList<Position> getPositionsPendingMaxDaysSync(int limit, boolean lastPendingDayFirst){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return PositionsDataSource.getPositionsPendingMaxDaysSync(database, true, lastPendingDayFirst, limit, () -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("max_hours", PreferenceUtils.getStringPreference(context, "max_hours"));
            map.put("max_day_sync", PreferenceUtils.getStringPreference(context, "max_day_sync"));

            return map;
        });
    }

    /**
     * The where clause and its arguments go unchanged to PositionsDataSource.executeCustomQuery,
     * so they must use column names of the coordinates table created in onCreate.
     */
    public ArrayList<Position> getFilteredPositions(String whereCondition, String [] whereArgs){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return PositionsDataSource.executeCustomQuery(database, whereCondition, whereArgs);
    }

    public boolean addTicket(Ticket ticket, DbOpError error){
        // A null ticket returns false before any database is opened, so false covers both no
        // ticket and a failed insert; the error object goes to TicketsDataSource unchanged.
        if (ticket == null) {
            return false;
        }

        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        return TicketsDataSource.addTicket(database, this.context, ticket, error);
    }
    /**
     * Reruns the structure check that ends onUpgrade on a writable handle, without needing a
     * version change.
     */
    public void recoverTicketTableFromFailure(){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        TicketsDataSource.AssureUpdatedStructure(database);
    }

    public boolean isTicketInDb(Ticket ticket){
        if (ticket == null) {
            return false;
        }

        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        // The lookup uses only the ticket's getTicketId value; the other fields of the passed
        // Ticket play no part.
        return TicketsDataSource.isTicketInDB(database, ticket.getTicketId());

    }

    public void updateTicket(Ticket ticket){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        TicketsDataSource.updateTicket(database, this.context, ticket);
    }

    /**
     * Uses the false, false, -1 argument pattern shared with getPositions, getTrips and
     * getIncidences.
     */
    public ArrayList<Ticket> getTickets(){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TicketsDataSource.getTickets(database, false, false, -1);
    }

    public ArrayList<Ticket> getPendingTickets(int limit, boolean lastPendingDayFirst){
        // Unlike the other pending getters, opening the database and querying are both inside a
        // try block here.
        try {
            SQLiteDatabase database = getReadableDatabase(PASSWORD);
            return TicketsDataSource.getPendingTickets(database, true, lastPendingDayFirst, limit,
                    () -> {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("max_hours", PreferenceUtils.getStringPreference(context, "max_hours"));
                        map.put("max_day_sync", PreferenceUtils.getStringPreference(context, "max_day_sync"));

                        return map;
                    }
            );

        } catch(Exception e) {
            // Any exception, including a failure to open the encrypted file, is logged and turned
            // into an empty list, so callers cannot tell an error from having nothing pending.
            Log.e("DB PENDING_TICKETS", "Problema al recuperar los tickets pendientes", e);
            return new ArrayList<Ticket>(0);
        }
    }

    /**
     * No try block here, so exceptions from opening or querying reach the caller, unlike
     * getPendingTickets.
     */
    public ArrayList<Ticket> getPendingTicketsSendManualMaxDaysSync(int limit, boolean lastPendingDayFirst){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TicketsDataSource.getTicketsPendingMaxDaysSync(database, true, lastPendingDayFirst, limit,
                () -> {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("max_hours", PreferenceUtils.getStringPreference(context, "max_hours"));
                    map.put("max_day_sync", PreferenceUtils.getStringPreference(context, "max_day_sync"));

                    return map;
                }
        );
    }

    /**
     * Where clause and arguments are passed straight to TicketsDataSource.executeCustomQuery, so
     * column names must match the tickets table.
     */
    public ArrayList<Ticket> getFilteredTickets(String whereCondition, String [] whereArgs){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TicketsDataSource.executeCustomQuery(database, whereCondition, whereArgs);
    }

    public long addServiceProvider(ServiceProvider serviceProvider){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        return ServiceProviderDataSource.addProvider(database, serviceProvider);
    }

    /**
     * provider_id selects the row to change; the long result of
     * ServiceProviderDataSource.updateProvider is returned as is.
     */
    public long updateServiceProvider(ServiceProvider serviceProvider, long provider_id){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        return ServiceProviderDataSource.updateProvider(database, serviceProvider, provider_id);
    }

    public ServiceProvider getServiceProvider(long provider_id){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return ServiceProviderDataSource.getProvider(database, provider_id);
    }

    public ArrayList<ServiceProvider> getServiceProviders(){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return ServiceProviderDataSource.getProviders(database);
    }

    /**
     * The Context goes along with the trip to TripDataSource.addTrip, whose long result is
     * returned unchanged.
     */
    public long addTrip(Trip trip){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        return TripDataSource.addTrip(database, this.context, trip);
    }

    public void updateTrip(Trip trip){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        TripDataSource.updateTrip(database, this.context, trip);
    }

    public Trip getTrip(long trip_id){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TripDataSource.getTrip(database, trip_id);
    }

    public ArrayList<Trip> getTrips(){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TripDataSource.getTrips(database, false, false, -1);
    }

    /**
     * Pending trips use the same preference callback as tickets, positions and incidences, so all
     * four queries receive the same max_hours and max_day_sync values.
     */
    public ArrayList<Trip> getPendingTrips(int limit, boolean lastPendingDayFirst){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TripDataSource.getTripsPending(database, true, lastPendingDayFirst, limit,
                () -> {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("max_hours", PreferenceUtils.getStringPreference(context, "max_hours"));
                    map.put("max_day_sync", PreferenceUtils.getStringPreference(context, "max_day_sync"));

                    return map;
                }
        );
    }

    public ArrayList<Trip> getPendingTripsSendManualMaxDaysSync(int limit, boolean lastPendingDayFirst){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TripDataSource.getTripsPendingMaxDaySync(database, true, lastPendingDayFirst, limit,
                () -> {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("max_hours", PreferenceUtils.getStringPreference(context, "max_hours"));
                    map.put("max_day_sync", PreferenceUtils.getStringPreference(context, "max_day_sync"));

                    return map;
                }
        );
    }

    public ArrayList<Trip> getFilteredTrips(String whereCondition, String [] whereArgs){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TripDataSource.executeCustomQuery(database, whereCondition, whereArgs);
    }

    //incidencias
    public void addIncidence(Incidence incidence){
        // Unlike addPosition and addTrip, nothing is returned, so callers get no id for the
        // inserted incidence.
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        IncidenceDataSource.addIncidence(database, this.context, incidence);
    }

    public void updateIncidence(Incidence incidence){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        IncidenceDataSource.updateIncidence(database, this.context, incidence);
    }

    public ArrayList<Incidence> getIncidences(){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return IncidenceDataSource.getIncidences(database, false, false, -1);
    }

    /**
     * Same callback pattern as the other pending getters, with the limit and ordering flag passed
     * through.
     */
    public ArrayList<Incidence> getPendingIncidences(int limit, boolean lastPendingDayFirst){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return IncidenceDataSource.getIncidencesPending(database, true, lastPendingDayFirst, limit,
                () -> {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("max_hours", PreferenceUtils.getStringPreference(context, "max_hours"));
                    map.put("max_day_sync", PreferenceUtils.getStringPreference(context, "max_day_sync"));

                    return map;
                }
        );
    }

    public ArrayList<Incidence> getIncidencesPendingMaxDaySync(int limit, boolean lastPendingDayFirst){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return IncidenceDataSource.getIncidencesPendingMaxDaySync(database, true, lastPendingDayFirst, limit,
                () -> {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("max_hours", PreferenceUtils.getStringPreference(context, "max_hours"));
                    map.put("max_day_sync", PreferenceUtils.getStringPreference(context, "max_day_sync"));

                    return map;
                }
        );
    }

    /**
     * The list goes to ConcessionsDataSource; since concessions uses concession_id as primary key,
     * a concession_id already stored conflicts with that key.
     */
    public void addConcessions(ArrayList<Concessions> concessions){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        ConcessionsDataSource.addConcessions(database, concessions);
    }

    /**
     * Clears the concessions table through the data source; followed by addConcessions it replaces
     * the stored list.
     */
    public void emptyConcessions(){
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        ConcessionsDataSource.emptyConcession(database);
    }

    public ArrayList<String> getConcessionIDs(){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return ConcessionsDataSource.getConcessionIds(database);
    }

    public ArrayList<Concessions> getConcession(){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return ConcessionsDataSource.getConcessions(database);
    }

    /**
     * fieldName is passed as is to TripDataSource.getUniqueField, so it must name a column of the
     * trips table.
     */
    public ArrayList<String> getTripUniqueField(String fieldName){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TripDataSource.getUniqueField(database, fieldName);
    }

    /**
     * fieldName is passed as is, so it must name a column of the tickets table.
     */
    public ArrayList<String> getTicketUniqueField(String fieldName){
        SQLiteDatabase database = getReadableDatabase(PASSWORD);
        return TicketsDataSource.getTicketUniqueField(database, fieldName);
    }

    /**
     * Borra todos los regisrtos caducados en todas las tablas.
     */
    public void removeExpiredRegisters(){
        // Purges tickets, then positions, incidences and trips, each with its own writable-handle
        // call; nothing here catches exceptions, so a failure in one step stops the later ones.
        TicketsDataSource.removedExpiredRegisters(getWritableDatabase(PASSWORD));
        PositionsDataSource.removedExpiredRegisters(getWritableDatabase(PASSWORD));
        IncidenceDataSource.removedExpiredRegisters(getWritableDatabase(PASSWORD));
        TripDataSource.removedExpiredRegisters(getWritableDatabase(PASSWORD));
    }

    /**
     * Recuperar poblaciones
     */
    public TreeMap<Integer, String> getCities(){
        // Cities come back in a TreeMap keyed by integer id, so iteration follows ascending id
        // order and not name order.
        return CityDataSource.getCities(getReadableDatabase(PASSWORD));
    }

    /**
     * TABLA DE POBLACIONES ASOCIADAS A LAS CONCESIONES
     */
    public TreeMap<Integer, String> getConcessionCities(int type){
        // type is passed through to ConcessionCitiesDataSource; the TreeMap result is likewise
        // ordered by its Integer key.
        return ConcessionCitiesDataSource.getCities(getReadableDatabase(PASSWORD), type);
    }

    public TreeMap<Integer, String> getConcessionCityByName(String name){
        return ConcessionCitiesDataSource.getCityByName(getReadableDatabase(PASSWORD), name);
    }

    public void addConcessionCities(ArrayList<ConcessionCity> cities){
        ConcessionCitiesDataSource.addCities(getWritableDatabase(PASSWORD), cities);
    }
    public void emptyConcessionsCities(){
        ConcessionCitiesDataSource.emptyTable(getWritableDatabase(PASSWORD));
    }


    /**
     * TABLA DE BUSCADORES DE RUTAS
     */
    public void addConcessionsRoutes(ArrayList<ConcessionRoute> concessionRoutes){
        ConcessionRoutesDataSource.addRoutes(getWritableDatabase(PASSWORD), concessionRoutes);
    }

    /**
     * Read through a writable handle, as are the remaining getters below; the TreeMap result is
     * sorted by its String key.
     */
    public TreeMap<String, String> getConcessionRoutes(){
        return ConcessionRoutesDataSource.getRoutes(getWritableDatabase(PASSWORD));
    }

    public void emptyConcessionRoutes(){
        ConcessionRoutesDataSource.emptyTable(getWritableDatabase(PASSWORD));
    }

    /**
     * TABLA DE TRIP_DATE
     */
    public void addTripDate(TripDate tripDate){
        // Inserts into trip_date, which stores the date as text next to an integer trip_id.
        TripDateDataSource.addTripDate(getWritableDatabase(PASSWORD),tripDate);
    }

    public ArrayList<String> getLastThreeTripDate() {
        return TripDateDataSource.getLastThreeTripDate(getWritableDatabase(PASSWORD));
    }

    public String getLastTripDate() {
        return TripDateDataSource.getLastTripDate(getWritableDatabase(PASSWORD));
    }

    /**
     * idTrip is an int here, while getTrip takes a long id for the trips table.
     */
    public TripDate getTripDateByTripId(int idTrip){
        return TripDateDataSource.getTripDateByTripId(getWritableDatabase(PASSWORD), idTrip);
    }
    public ArrayList<TripDate> getTripDate(){
        return TripDateDataSource.getTripDate(getWritableDatabase(PASSWORD));
    }

    /**
     * TABLA DE ROUTES_EXTENDED
     */
    public void addConcessionRoutesExtended(ArrayList<ConcessionRouteExtended> concessionRoutesExtended){
        ConcessionRouteExtendedDataSource.addRoutesExtended(getWritableDatabase(PASSWORD), concessionRoutesExtended);
    }

    /**
     * Single-row counterpart of addConcessionRoutesExtended, using the same data source and table.
     */
    public void addConcessionRouteExtended(ConcessionRouteExtended concessionRouteExtended){
        ConcessionRouteExtendedDataSource.addRouteExtended(getWritableDatabase(PASSWORD), concessionRouteExtended);
    }

    public ArrayList<String> getFormattedRoutesExtended(){
        return ConcessionRouteExtendedDataSource.getFormattedRoutesExtended(getWritableDatabase(PASSWORD));
    }

    public ArrayList<ConcessionRouteExtended> getRoutesExtended(){
        return ConcessionRouteExtendedDataSource.getRoutesExtended(getWritableDatabase(PASSWORD));
    }

    /**
     * The ids arrive as longs, while routes_extended stores origin_id and destiny_id as text, so
     * the matching is left to ConcessionRouteExtendedDataSource.
     */
    public ArrayList<ConcessionRouteExtended> getRoutesExtendedByEndpoints(long originId, long destinationId){
        return ConcessionRouteExtendedDataSource.getRoutesExtendedByEndpoints(getWritableDatabase(PASSWORD), originId, destinationId);
    }

    public ConcessionRouteExtended getRouteExtendedByName(String name){
        return ConcessionRouteExtendedDataSource.getRouteExtendedByName(getWritableDatabase(PASSWORD), name);
    }

    public void emptyConcessionRouteExtended(){
        ConcessionRouteExtendedDataSource.emptyTable(getWritableDatabase(PASSWORD));
    }

    /**
     * TABLA DE DATE_TIME_CHANGE
     */
    public void addDateTimeChange(DateTimeChange dateTimeChange){
        // Adds a row to date_time_change, which keys rows by id instead of the _id used by most
        // tables.
        DateTimeChangeDataSource.addDateTimeChange(getWritableDatabase(PASSWORD), dateTimeChange);
    }

    public ArrayList<DateTimeChange> getDateTimeChanged(){
        return DateTimeChangeDataSource.getDateTimeChanged(getWritableDatabase(PASSWORD));
    }

    /**
     * TABLA DE CONNECTION_LOG
     */
    public void addConnectionLog(ConnectionLog connectionLog){
        // Adds a row to connection_log, where is_connection is an int holding 0 for false and 1
        // for true.
        ConnectionLogDataSource.addConnectionLog(getWritableDatabase(PASSWORD), connectionLog);
    }

    public ArrayList<ConnectionLog> getConnectionLog(){
        return ConnectionLogDataSource.getConnectionLog(getWritableDatabase(PASSWORD));
    }

    /**
     * Modificación de la versión 4: es necesario tener la particularidad de si una
     * concesión está activa o no. Esta la tendremos en la tabla de concessions.
     */
    public void setInactiveAllConcessions(){
        // Passes false to ConcessionsDataSource.setAllConcessionsActivation;
        // setActivationForConcessions below then switches single concessions by id.
        ConcessionsDataSource.setAllConcessionsActivation(getWritableDatabase(PASSWORD), false);
    }

    /**
     * concessionId is matched against the text primary key of concessions, and isActive is written
     * to the is_active column.
     */
    public void setActivationForConcessions(String concessionId, boolean isActive){
        ConcessionsDataSource.setConcessionActivation(getWritableDatabase(PASSWORD), concessionId,
                isActive);
    }
}
