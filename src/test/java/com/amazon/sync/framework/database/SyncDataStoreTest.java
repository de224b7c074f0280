/*
 * Checks SyncDataStore's lifecycle with the real sync.db file. A saved state survives shutdown and
 * init, while a change made to a returned SyncState without saving is lost. It also checks what
 * happens when sync.db holds text instead of a database. The first access without init fails its
 * caller, and the next access works on a new empty store.
 */
package com.amazon.sync.framework.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.amazon.sync.AppTest;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SyncDataStoreTest extends AppTest {

    @Test
    public void savedStateIsKeptAcrossShutdownAndInitAndUnsavedChangesAreNot() {
        final SyncDataStore store = SyncDataStore.getInstance(app);
        // Opens the store before use; the corrupt-file test instead relies on the open a first
        // access starts.
        store.init();
        final SyncState state = store.getSyncState("com.example.Provider");
        // A provider with no saved row reads as last sync time 0.
        assertEquals(0, state.getLastSyncTime());
        state.setLastExecutedTime(5);
        state.setLastSyncTime(4);
        store.saveSyncState(state);
        store.shutdown();
        store.init();

        final SyncState read = store.getSyncState("com.example.Provider");
        assertEquals(5, read.getLastExecutedTime());
        assertEquals(4, read.getLastSyncTime());
        // Changes only the returned object; without saveSyncState it is not written, so the next
        // read after restart gives the saved 4.
        read.setLastSyncTime(9);
        store.shutdown();
        store.init();
        assertEquals(4, store.getSyncState("com.example.Provider").getLastSyncTime());
    }

    @Test
    public void aCorruptFileFailsTheWaitingCallerAndIsReplacedOnTheNextAccess() throws Exception {
        final File file = app.getDatabasePath("sync.db");
        file.getParentFile().mkdirs();
        // Puts a text file where the database belongs, so opening it finds no SQLite file.
        Files.write(file.toPath(), "not a database, only text".repeat(200).getBytes(StandardCharsets.UTF_8));
        final SyncDataStore store = SyncDataStore.getInstance(app);

        // Without init, the caller starts the open itself while it holds the store's lock.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<SyncState> state = executor.submit(() -> store.getSyncState("com.example.Provider"));
        try {
            // The corruption handler deletes the file and closes the handle that the open retries.
            assertThrows(ExecutionException.class, () -> state.get(30, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
        }
        // The next access opens a new database, so the provider reads as never synced.
        assertEquals(0, store.getSyncState("com.example.Provider").getLastSyncTime());
    }
}
