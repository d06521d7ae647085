package es.ralrenor.sirde.application;

import android.app.Application;

import es.ralrenor.sirde.database.MySQLiteHelper;

import java.util.TreeMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds the one database helper that every screen, service and receiver shares.
 */
public class FomentoApplication extends Application {

    private MySQLiteHelper database;

    @Override
    public void onCreate() {
        super.onCreate();

        // SQLCipher needs its native libraries loaded before the first database is opened.
        SQLiteDatabase.loadLibs(this);
        database = new MySQLiteHelper(this);
    }

    public MySQLiteHelper getDatabase() {
        return database;
    }

    /**
     * Recuperar poblaciones
     */
    public TreeMap<Integer, String> getCities() {
        return database.getCities();
    }
}
