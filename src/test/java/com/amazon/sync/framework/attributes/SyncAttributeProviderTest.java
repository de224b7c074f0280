/*
 * Uses the attributes content provider through the app's ContentResolver. Rows are keyed by store
 * and key. An insert on an existing pair replaces its value. Queries return only key and value.
 * Delete reports how many rows it removed, while update reports 0. URIs other than the bare
 * attributes path are refused: null from insert and query, -1 from delete.
 */
package com.amazon.sync.framework.attributes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.sync.AppTest;

import org.junit.Test;

public class SyncAttributeProviderTest extends AppTest {

    private static final Uri ATTRIBUTES = Uri.parse("content://com.amazon.sync/attributes");

    private static ContentValues attribute(String store, String key, String value) {
        final ContentValues values = new ContentValues();
        values.put("store", store);
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    @Test
    public void insertReplacesOnStoreAndKeyQueryGivesKeyAndValueDeleteRemoves() {
        final ContentResolver resolver = app.getContentResolver();
        // Insert returns the collection URI itself, not a URI for the new row.
        assertEquals(ATTRIBUTES, resolver.insert(ATTRIBUTES, attribute("kronos", "feature1", "true")));
        // Same store and key as the line before, so the "kronos" row now holds "false" rather than
        // a second row.
        resolver.insert(ATTRIBUTES, attribute("kronos", "feature1", "false"));
        // Same key in another store is a separate row.
        resolver.insert(ATTRIBUTES, attribute("apollo", "feature1", "3"));

        try (Cursor cursor = resolver.query(ATTRIBUTES, null, "store = ?", new String[] {"kronos"}, null)) {
            // The store column is not returned, only key and value.
            assertArrayEquals(new String[] {"key", "value"}, cursor.getColumnNames());
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("feature1", cursor.getString(0));
            assertEquals("false", cursor.getString(1));
        }
        assertEquals(1, resolver.delete(ATTRIBUTES, "store = ?", new String[] {"apollo"}));
        // Update returns 0; the query that follows still finds the one "kronos" row.
        assertEquals(0, resolver.update(ATTRIBUTES, attribute("kronos", "feature1", "x"), null, null));
        try (Cursor cursor = resolver.query(ATTRIBUTES, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void otherUrisAreRefused() {
        final ContentResolver resolver = app.getContentResolver();
        // A row-style URI with an appended id does not match the provider's only path.
        final Uri other = Uri.withAppendedPath(ATTRIBUTES, "1");
        assertNull(resolver.insert(other, attribute("kronos", "feature1", "true")));
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals(-1, resolver.delete(other, null, null));
    }
}
