package com.amazon.sync.framework.attributes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.amazon.sync.framework.CSFInit;
import com.amazon.sync.provider.ipc.api.logger.Logger;
import com.amazon.sync.provider.ipc.api.logger.PrivateObject;

/** Provides attribute storage. */
public final class SyncAttributeProvider extends ContentProvider {
    /** URI matcher constant for the one match pattern. */
    private static final int URI_MATCHES = 1;

    /** Columns to select on query. */
    private static final String[] QUERY_COLUMNS = {SyncAttributeTable.COLUMN_KEY,
            SyncAttributeTable.COLUMN_VALUE};

    /** Setup uri matcher for the attributes uri. */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the exact path "attributes" under authority "com.amazon.sync" matches. A longer
        // path such as "attributes/1" is rejected by every operation.
        URI_MATCHER.addURI("com.amazon.sync", "attributes", URI_MATCHES);
    }

    /** The database for storing the attributes. */
    private SyncAttributeDatabase m_database;

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        // Make sure that the Init class is properly initialized

        CSFInit.getInstance(getContext()).initialize();

        // The helper does not open the file here; it opens on the first getReadableDatabase or
        // getWritableDatabase call.
        m_database = new SyncAttributeDatabase(getContext());

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // An unknown URI yields a null cursor, not an empty one.
        if (!verifyUri(uri)) {
            return null;
        }

        // The projection and sortOrder arguments are ignored. The cursor always has key then
        // value, in table order, and the selection is passed through unchanged.
        return m_database.getReadableDatabase().query(
                SyncAttributeTable.NAME,
                QUERY_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!verifyUri(uri)) {
            return null;
        }

        // CONFLICT_REPLACE replaces an existing row with the same store and key, so insert acts as
        // an upsert. This is why update can stay unsupported.
        long index = m_database.getWritableDatabase().insertWithOnConflict(
                SyncAttributeTable.NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        // insertWithOnConflict returns -1 when the row could not be written. On success the
        // request URI is returned, not a per-row URI.
        return index != -1 ? uri : null;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!verifyUri(uri)) {
            // -1 marks an unknown URI, so it can be told apart from 0 rows deleted.
            return -1;
        }

        return m_database.getWritableDatabase().delete(
                SyncAttributeTable.NAME,
                selection,
                selectionArgs);
    }

    /**
     * Update is not a supported operation on attributes. Perform a remove and insert instead.
     *
     * @return 0, because update is not supported.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        /* Not implemented. Delete and Insert instead. */
        return 0;
    }

    /**
     * Ensures the valid uri was requested.
     *
     * @param uri the uri to match.
     * @return true on uri match, false otherwise.
     */
    private static boolean verifyUri(Uri uri) {
        boolean result = false;

        if (URI_MATCHER.match(uri) != URI_MATCHES) {
            // The URI is wrapped in PrivateObject before it reaches the log.
            Logger.i("Unknown URI: " + PrivateObject.wrap(uri));
        } else {
            result = true;
        }

        return result;
    }
}
