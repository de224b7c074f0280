/*
 * Checks the log content provider at LOGS. A plain query lists the logger's files as index and
 * name rows, and a query or open with an index appended reaches one file. Malformed or absent
 * indexes are refused.
 */
package com.amazon.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.sync.AppTest;
import com.amazon.sync.provider.ipc.api.logger.Logger;

import org.junit.Test;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class CSFLogProviderTest extends AppTest {

    private static final Uri LOGS = Uri.parse("content://com.amazon.sync.service.log");

    /**
     * Maps column 0, the file index, to column 1, its name. Try-with-resources closes the cursor
     * even if reading throws.
     */
    private Map<Integer, String> listed() {
        final Map<Integer, String> rows = new TreeMap<>();
        try (Cursor cursor = app.getContentResolver().query(LOGS, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getInt(0), cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void listsAndOpensTheLogFilesThatTheLoggerWrites() throws Exception {
        account(); // the app has started and its logger writes to the files dir
        // The %% in the format becomes a single %, so the file must hold the formatted text after
        // a colon.
        Logger.i("100%% of %s", "lines");
        assertEquals(Map.of(0, "csf.log"), listed());
        try (InputStream in = app.getContentResolver().openInputStream(Uri.withAppendedPath(LOGS, "0"))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(": 100% of lines"));
        }

        // Past its size bound the log rolls over to csf.1.log.
        final String line = "x".repeat(1000);
        // 600 lines of 1000 characters is about 600,000 characters, enough to pass the bound and
        // start csf.1.log.
        for (int i = 0; i < 600; i++) {
            Logger.d(line);
        }
        assertEquals(Map.of(0, "csf.log", 1, "csf.1.log"), listed());
        try (Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(LOGS, "1"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // A query with an index returns that file's row, with the name in column 1.
            assertEquals("csf.1.log", cursor.getString(1));
        }
    }

    @Test
    public void badOrMissingUrisAreRefused() {
        final ContentResolver resolver = app.getContentResolver();
        // A non-numeric, two-segment or negative index makes the query throw.
        assertThrows(RuntimeException.class, () -> resolver.query(Uri.withAppendedPath(LOGS, "a"), null, null, null, null));
        assertThrows(RuntimeException.class, () -> resolver.query(Uri.withAppendedPath(LOGS, "1/2"), null, null, null, null));
        assertThrows(RuntimeException.class, () -> resolver.query(Uri.withAppendedPath(LOGS, "-1"), null, null, null, null));
        // The bare LOGS uri names no file, so it cannot be opened.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(LOGS));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.withAppendedPath(LOGS, "7")));
        // Index 7 has no file. The query returns an empty cursor instead of throwing, while
        // opening it throws FileNotFoundException.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(LOGS, "7"), null, null, null, null)) {
            assertFalse(cursor.moveToFirst());
        }
    }
}
