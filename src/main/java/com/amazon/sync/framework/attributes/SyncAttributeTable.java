package com.amazon.sync.framework.attributes;

import android.database.sqlite.SQLiteDatabase;

/**
 * The attribute table access via static methods.
 *
 * <pre>
 *   store     key         value
 *   apollo    lastSyncId  3
 *   kronos    feature1    true
 *   kronos    capability1 4
 *   kronos    capability2 5
 * </pre>
 */
public final class SyncAttributeTable {
    /** Table name constant. */
    static final String NAME = "sync_attribute";

    /** Column name access for the store field. */
    static final String COLUMN_STORE = "store";

    /** Column name for the key field. */
    static final String COLUMN_KEY = "key";

    /** Column name of the value field. */
    static final String COLUMN_VALUE = "value";

    /** SQL statement for creating the table. */
    private static final String CREATE =
            "CREATE TABLE " + NAME + " ( "
                    + COLUMN_STORE + " TEXT NOT NULL, "
                    + COLUMN_KEY + " TEXT NOT NULL, "
                    + COLUMN_VALUE + " TEXT DEFAULT '', "
                    + "PRIMARY KEY (" + COLUMN_STORE + ", " + COLUMN_KEY + ")"
                    + ");";

    /** Database creation. */
    static void onCreate(SQLiteDatabase db) {
        // The composite key (store, key) allows the same key under different stores but only one
        // row per pair. The provider's CONFLICT_REPLACE insert relies on this. A value that is not
        // supplied becomes ''.
        db.execSQL(CREATE);
    }
}
