package com.amazon.sync.framework.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.sync.provider.ipc.api.logger.Logger;
import com.amazon.sync.provider.ipc.api.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Internal helper class for opening/closing database lifecycle. It performs schema initialization
 * or migration.
 */
final class DBOpenHelper {
    /** The current version of the database. */
    private static final int DATABASE_VERSION = 1;

    /** Name of the database file. */
    private static final String DATABASE_NAME = "sync.db";

    /** Instance of the database to be used by the content provider to access the data. */
    private SQLiteDatabase m_db;

    /** The context used to locate the database file. */
    private final Context m_context;

    /**
     * Default constructor.
     *
     * @param context	The valid android context.
     */
    DBOpenHelper(Context context) {
        // Fails at construction rather than on the first database open.
        Utils.requireNonNull(context);
        m_context = context;
    }

    /**
     * Create a new database if it doesn't already exist.
     *
     * @param db	The supplied database handle.
     */
    void onCreate(SQLiteDatabase db) {
        Logger.d("Creating the database file: %s", DATABASE_NAME);
        // can throw SQLException
        try {
            // Runs inside the transaction begun by openOrCreateDatabase. If this fails the schema
            // is rolled back, the version stays 0, and the next open tries again.
            db.execSQL(
                    "CREATE TABLE sync_state"
                            + "(id TEXT PRIMARY KEY, last_execute_time INT NOT NULL,"
                            + "last_sync_time INT NOT NULL);");
        }
        catch (SQLException sqe) {
            Logger.e(sqe, "Unable to create db");
            // Rethrown so openOrCreateDatabase fails and closes the handle instead of returning a
            // database without the table.
            throw sqe;
        }
    }

    /**
     * Upgrade the table schema or migrate data from the old database format to a new one.
     *
     * @param db        Instance of a valid database.
     * @param oldVer    The old version number.
     * @param newVer    The new version number.
     */
    void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // nothing to do
    }

    /**
     * Open a connection to the database.
     *
     * @param errorHandler The callback that is used to handle corrupt database scenario.
     * @return A valid database object.
     * @throws IOException Thrown when parent folder doesn't exist and unable to create the parent
     *     folder.
     */
    final synchronized SQLiteDatabase openOrCreateDatabase(DatabaseErrorHandler errorHandler)
            throws IOException {
        // Synchronized, so concurrent callers share one handle. A handle that was closed elsewhere
        // is dropped and reopened.
        if (m_db != null) {
            // If database is open, return it
            if (m_db.isOpen()) {
                return m_db;
            }

            // If db is closed, set it to null so that it can be reopened below.
            m_db = null;
        }

        boolean success = false;
        try {
            File dbFile = m_context.getDatabasePath(DATABASE_NAME);
            // make sure parent dir exists
            File dbParentDir = dbFile.getParentFile();
            // exists() is tried first, so mkdirs() only runs when the directory is missing.
            if (!(dbParentDir.exists() || dbParentDir.mkdirs())) {
                throw new IOException("Unable to create directory " + dbParentDir.getPath());
            }
            // NO_LOCALIZED_COLLATORS skips setting up the locale collator. CREATE_IF_NECESSARY
            // creates the file, and a new file reports version 0.
            m_db = SQLiteDatabase.openDatabase(
                    m_context.getDatabasePath(DATABASE_NAME).getPath(),
                    null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY,
                    errorHandler);

            // Read before the transaction starts. 0 means an empty, newly created file.
            int version = m_db.getVersion();
            m_db.beginTransaction();

            try {
                // open or create
                if (version == 0) {
                    // performed only once when database is empty
                    onCreate(m_db);
                } else if (DATABASE_VERSION > version) {
                    // if version == 0, onCreate will handle the upgrade
                    onUpgrade(m_db, version, DATABASE_VERSION);
                }

                // Set inside the same transaction as the schema, so version and tables commit
                // together. A file with a version above DATABASE_VERSION is not migrated; its
                // version is simply rewritten to DATABASE_VERSION.
                m_db.setVersion(DATABASE_VERSION);
                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            }
            success = true;
            return m_db;
        }
        finally {
            if (!success) {
                // Any exception, including the IOException above, closes the handle, so the next
                // call starts from a fresh open rather than a half-initialized one.
                close();
            }
        }
    }

    /** Close the database and release the reference to it. */
    final synchronized void close() {
        // in case database is not open, that's okay, its a no-op
        if ((m_db != null) && m_db.isOpen()) {
            try {
                m_db.close();
            } catch (SQLiteException sqe) {
                Logger.e(sqe, "Unable to close database");
            }
            // Cleared only when the handle was open. A handle that was already closed stays
            // referenced until the next open replaces it.
            m_db = null;
        }
    }

    /** Delete the database. */
    final synchronized void deleteDatabase() {
        Logger.e("Deleting the database file: %s", DATABASE_NAME);
        // Closed first so the file is not deleted under an open connection.
        close();
        if (!m_context.deleteDatabase(DATABASE_NAME)) {
            Logger.w("delete failed: %s", DATABASE_NAME);
        }
    }
}
