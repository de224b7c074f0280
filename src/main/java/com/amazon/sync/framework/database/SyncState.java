package com.amazon.sync.framework.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.sync.provider.ipc.api.logger.Logger;

/** Handle the reading and saving of the sync state for each provider. */
public class SyncState {
    /** SQL table name. */
    private static final String SYNC_STATE_TABLE_NAME = "sync_state";

    /** Column name. */
    private static final String ID = "id";

    /** Column name. */
    private static final String LAST_EXECUTE_TIME = "last_execute_time";

    /** Column name. */
    private static final String LAST_SYNC_TIME = "last_sync_time";

    /** The id - Or namespace of the provider. */
    private final String m_id;

    /** The last run time. */
    private long m_lastExecutedTime;

    /** The last sync time. */
    private long m_lastSyncTime;

    /**
     * Default constructor.
     *
     * @param id    The unique id.
     */
    SyncState(SQLiteDatabase db, String id) {
        m_id = id;
        // The database handle is used only here and is not kept. With no stored row, or when the
        // read fails, both times stay 0.
        readValues(db);
    }

    /**
     * Private method to read values from the database. It will load the values stored in persistent
     * store (might be stale) into the SyncState object.
     */
    private void readValues(SQLiteDatabase db) {
        // Because of the primary key constraint, we should have only one row.
        try {
            // A SQLException is logged and swallowed, so a failed read looks the same as a
            // provider that never ran.
            Cursor cursor = db.query(SYNC_STATE_TABLE_NAME,
                    new String[] {LAST_EXECUTE_TIME, LAST_SYNC_TIME},
                    ID + " = ?", new String[] {m_id}, null, null, null);

            try {
                // Indexes 0 and 1 follow the projection order: last_execute_time, then
                // last_sync_time.
                if (cursor.moveToFirst()) {
                    // id is the primary key, so at most one row is read. If there were more, the
                    // last row read would win.
                    while (!cursor.isAfterLast()) {
                        // there's only one row so move to first and read
                        m_lastExecutedTime = cursor.getLong(0);
                        m_lastSyncTime = cursor.getLong(1);
                        cursor.moveToNext();
                    }
                }
            } finally {
                // Closed even if reading a column throws.
                cursor.close();
            }
        }
        catch (SQLException sqe) {
            Logger.e(sqe, "Failed to read sync state from db - %s", m_id);
        }
    }

    /** Return the provider id. */
    public String getId() {
        return m_id;
    }

    /** Return the last time a run executed. */
    public long getLastExecutedTime() {
        return m_lastExecutedTime;
    }

    /** Return the last time a data sync was completed. */
    public long getLastSyncTime() {
        return m_lastSyncTime;
    }

    /**
     * Set the last time a run executed.
     *
     * @param value     The last executed time.
     */
    public void setLastExecutedTime(long value) {
        m_lastExecutedTime = value;
    }

    /**
     * Set the last time data sync was completed.
     *
     * @param value     The last sync time.
     */
    public void setLastSyncTime(long value) {
        m_lastSyncTime = value;
    }

    /**
     * Commit the changes to the db.
     *
     * @param db    The database handle.
     */
    boolean commit(SQLiteDatabase db) {
        // The result is true by default. If we fail to save we need to notify the caller to not
        // replace the modified items in the sync cache.
        boolean result = true;

        ContentValues values = new ContentValues();
        values.put(ID, m_id);
        // Times are Java longs. The INT columns have integer affinity and hold 64-bit values, so
        // nothing is truncated.
        values.put(LAST_EXECUTE_TIME, m_lastExecutedTime);
        values.put(LAST_SYNC_TIME, m_lastSyncTime);

        try {
            // Outside the inner try, so a failure to begin the transaction is also caught and
            // reported as false.
            db.beginTransaction();
            // replaceOrThrow removes any row with the same id and inserts this one, and it throws
            // instead of returning -1.
            try {
                // if a row with the id already exists, replace else insert a new row
                db.replaceOrThrow(SYNC_STATE_TABLE_NAME, null, values);
                db.setTransactionSuccessful();
            } finally {
                // Without setTransactionSuccessful, the transaction rolls back here.
                db.endTransaction();
            }
        } catch (SQLException sqe) {
            // Log the exception and mark the result as failed.
            Logger.e(sqe, "Failed to commit sync state to db - %s", toString());
            // false tells SyncDataStore not to replace its cached entry.
            result = false;
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // 128 is only the starting capacity; the builder grows if a long id needs more.
        StringBuilder builder = new StringBuilder(128);
        builder.append("SyncState:{");
        builder.append(" id=").append(m_id);
        builder.append(" lastExecutionTime=").append(m_lastExecutedTime);
        builder.append(" lastSuccessfulSyncTime=").append(m_lastSyncTime);
        builder.append('}');

        return builder.toString();
    }
}
