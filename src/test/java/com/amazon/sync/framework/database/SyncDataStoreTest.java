package com.amazon.sync.framework.database;

import static org.junit.Assert.assertEquals;

import com.amazon.sync.AppTest;

import org.junit.Test;

public class SyncDataStoreTest extends AppTest {

    @Test
    public void savedStateIsKeptAcrossShutdownAndInitAndUnsavedChangesAreNot() {
        final SyncDataStore store = SyncDataStore.getInstance(app);
        store.init();
        final SyncState state = store.getSyncState("com.example.Provider");
        assertEquals(0, state.getLastSyncTime());
        state.setLastExecutedTime(5);
        state.setLastSyncTime(4);
        store.saveSyncState(state);
        store.shutdown();
        store.init();

        final SyncState read = store.getSyncState("com.example.Provider");
        assertEquals(5, read.getLastExecutedTime());
        assertEquals(4, read.getLastSyncTime());
        read.setLastSyncTime(9);
        store.shutdown();
        store.init();
        assertEquals(4, store.getSyncState("com.example.Provider").getLastSyncTime());
    }
}
