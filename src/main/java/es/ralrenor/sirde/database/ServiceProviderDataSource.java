package es.ralrenor.sirde.database;

import android.content.ContentValues;

import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.SynchronizableObject;
import es.ralrenor.sirde.utils.EncryptionUtils;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stores service provider records. Each row carries a hash over HASH_FIELDS, and a mismatch on
 * read is reported through the model's hash-corrupted flag.
 */
public class ServiceProviderDataSource {
    /**
     * Table, name and columns
     */
    public static final String TABLE_NAME = "service_provider";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_COMPANY_ID = "company_id";
    public static final String COLUMN_CONCESSION_ID = "concession_id";
    public static final String COLUMN_PLATE_NUMBER = "plate_number";
    public static final String COLUMN_COLLABORATION = "collaboration";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_HASH = "hash";
    /**
     * Creation query
     */
    public static final String CREATE_TABLE_SERVICE_PROVIDER = "create table " + ServiceProviderDataSource.TABLE_NAME
            + "("
            + ServiceProviderDataSource.COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_COMPANY_ID + " integer, "
            + ServiceProviderDataSource.COLUMN_CONCESSION_ID + " text, "
            + ServiceProviderDataSource.COLUMN_PLATE_NUMBER + " text, "
            + ServiceProviderDataSource.COLUMN_COLLABORATION + " integer, "
            + ServiceProviderDataSource.COLUMN_SUBSCRIBED + " integer, "
            + ServiceProviderDataSource.COLUMN_HASH + " text"
            + ");";

    /**
     * Fields included in the hash value
     */
    private static final String[] HASH_FIELDS = {
            ServiceProviderDataSource.COLUMN_COMPANY_ID,
            ServiceProviderDataSource.COLUMN_CONCESSION_ID,
            ServiceProviderDataSource.COLUMN_PLATE_NUMBER,
            ServiceProviderDataSource.COLUMN_COLLABORATION,
            ServiceProviderDataSource.COLUMN_SUBSCRIBED
    };

    /**
     * Insert a service provider record in the database
     *
     * @param database        application database
     * @param serviceProvider provider to insert
     * @return inserted record identifier
     */
    public static long addProvider(SQLiteDatabase database, ServiceProvider serviceProvider) {
        // The row gets a new autoincrement _id, which is returned; the model's provider id is not
        // written.
        ContentValues values = ServiceProviderDataSource.buildProviderEntity(serviceProvider);

        return database.insert(ServiceProviderDataSource.TABLE_NAME,
                null,
                values);
    }

    /**
     * Update the service provider record
     *
     * @param database        application database
     * @param serviceProvider provider to update
     * @param serviceId       provider identifier
     * @return number of updated records
     */
    public static long updateProvider(SQLiteDatabase database, ServiceProvider serviceProvider, long serviceId) {
        // The row is chosen by serviceId, not by the model's own id. All columns and the hash are
        // rewritten, and 0 is returned when no row matches.
        ContentValues values = ServiceProviderDataSource.buildProviderEntity(serviceProvider);

        return database.update(ServiceProviderDataSource.TABLE_NAME,
                values,
                ServiceProviderDataSource.COLUMN_ID + "=?",
                new String[]{String.valueOf(serviceId)});
    }

    /**
     * Build the objet record
     *
     * @param serviceProvider provider to use in the record
     * @return model data stored in ContentValues type
     */
    private static ContentValues buildProviderEntity(ServiceProvider serviceProvider) {
        ContentValues values = new ContentValues();

        values.put(ServiceProviderDataSource.COLUMN_COLLABORATION, serviceProvider.getCollaboration());
        values.put(ServiceProviderDataSource.COLUMN_COMPANY_ID, serviceProvider.getCompanyId());
        values.put(ServiceProviderDataSource.COLUMN_CONCESSION_ID, serviceProvider.getConcessionId());
        values.put(ServiceProviderDataSource.COLUMN_PLATE_NUMBER, serviceProvider.getPlateNumber());
        values.put(ServiceProviderDataSource.COLUMN_SUBSCRIBED, serviceProvider.getSubscribed());
        // This must stay after every HASH_FIELDS put, because the hash is computed only from
        // values already in the map.
        values.put(ServiceProviderDataSource.COLUMN_HASH, EncryptionUtils.generateHash(
                ServiceProviderDataSource.HASH_FIELDS, values));

        return values;
    }

    /**
     * Get the member provider data whose identifier matches the passed identifier
     *
     * @param database application database
     * @param id       member provider identifier
     * @return data record
     */
    public static ServiceProvider getProvider(SQLiteDatabase database, long id) {
        // When no row matches, this empty model is returned, never null, so callers must tell "not
        // found" apart by its contents.
        ServiceProvider serviceProvider = new ServiceProvider();
        Cursor cursor;

        //Get record with the passed identifier
        cursor = database.query(
                ServiceProviderDataSource.TABLE_NAME,
                null,
                ServiceProviderDataSource.COLUMN_ID + "=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);

        if (cursor != null) {
            //Check if a record exists
            if (cursor.getCount() > 0) {
                // _id is the primary key, so at most one row can match.
                cursor.moveToFirst();
                ServiceProviderDataSource.buildProviderFromCursor(serviceProvider, cursor);
            }
            cursor.close();
        }

        return serviceProvider;
    }

    /**
     * Get the member service provider list
     *
     * @param database application database
     * @return service provider list
     */
    public static ArrayList<ServiceProvider> getProviders(SQLiteDatabase database) {
        // The list is empty when the table is empty. Rows come in no set order because the query
        // has no ORDER BY.
        ArrayList<ServiceProvider> serviceProviders = new ArrayList<>();
        Cursor cursor;

        //Get all provider records
        cursor = database.query(
                ServiceProviderDataSource.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null);

        if (cursor != null) {
            //Check if a record exists
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    //Get the record model
                    ServiceProvider serviceProvider = new ServiceProvider();
                    ServiceProviderDataSource.buildProviderFromCursor(serviceProvider, cursor);
                    serviceProviders.add(serviceProvider);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return serviceProviders;
    }

    /**
     * This fills and returns the instance passed in. The cursor must include every HASH_FIELDS
     * column and hash for the check below, which the null projection in both queries provides.
     */
    private static ServiceProvider buildProviderFromCursor(ServiceProvider serviceProvider, Cursor cursor) {
        serviceProvider.setCollaboration(cursor.getInt(cursor.getColumnIndex(ServiceProviderDataSource.COLUMN_COLLABORATION)));
        serviceProvider.setCompanyId(cursor.getInt(cursor.getColumnIndex(ServiceProviderDataSource.COLUMN_COMPANY_ID)));
        serviceProvider.setConcessionId(cursor.getString(cursor.getColumnIndex(ServiceProviderDataSource.COLUMN_CONCESSION_ID)));
        serviceProvider.setPlateNumber(cursor.getString(cursor.getColumnIndex(ServiceProviderDataSource.COLUMN_PLATE_NUMBER)));
        serviceProvider.setServiceProviderId(cursor.getInt(cursor.getColumnIndex(ServiceProviderDataSource.COLUMN_ID)));
        serviceProvider.setSubscribed(cursor.getInt(cursor.getColumnIndex(ServiceProviderDataSource.COLUMN_SUBSCRIBED)));

        //Check the record hash
        if (EncryptionUtils.checkHash(
                ServiceProviderDataSource.HASH_FIELDS,
                cursor,
                ServiceProviderDataSource.COLUMN_HASH)) {
            // 0 means the stored hash matches the current field values and 1 means it does not.
            // Either way the record is still returned.
            serviceProvider.setHashCorrupted(SynchronizableObject.NOT_CORRUPTED);
        } else {
            serviceProvider.setHashCorrupted(SynchronizableObject.IS_CORRUPTED);
        }

        return serviceProvider;
    }
}
