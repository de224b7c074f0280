package com.amazon.sync.framework.attributes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Database for the storage engine. */
public final class SyncAttributeDatabase extends SQLiteOpenHelper {
    /** Static database schema properties. */
    private static final String NAME = "syncattributes.db";

    /** The database version. */
    private static final int VERSION = 1;

    /**
     * Default constructor.
     *
     * @param context The valid android context.
     */
    public SyncAttributeDatabase(Context context) {
        // No cursor factory, so default cursors are used. Raising VERSION calls onUpgrade, which
        // changes nothing, so a schema change needs code there.
        super(context, NAME, null, VERSION);
    }

    /**
     * Initialize empty database with the table schemas.
     *
     * @param db The Sqlite database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        SyncAttributeTable.onCreate(db);
    }

    /** Empty method to fulfill extends class. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* Nothing to do upgrade to. */
    }
}
