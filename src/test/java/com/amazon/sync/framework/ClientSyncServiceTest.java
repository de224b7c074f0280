/*
 * Checks the client sync job service through what it leaves behind. These are the sync requests
 * recorded by the shadow resolver and the sample provider's row in sync.db. The global-sync and
 * FTUE broadcasts travel through receivers into jobs that Host.runJobs executes. onStartJob is
 * also called directly with built parameters, to show which jobs end at once.
 */
package com.amazon.sync.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.amazon.sync.AppTest;
import com.amazon.sync.Host;
import com.amazon.sync.framework.utils.BundleUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class ClientSyncServiceTest extends AppTest {

    private static final String GLOBAL_SYNC = "com.amazon.sync.service.GLOBAL_SYNC";

    @Test
    public void intentJobRequestsTheSyncsThatMatchingProvidersNeedAndSavesTheirState() {
        Host.bindProviderService();
        Host.addSampleProvider();
        Host.broadcast(new Intent(GLOBAL_SYNC));
        // The broadcast only queues a job; the sync request is made while the job runs.
        Host.runJobs();

        final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account(), Host.SAMPLE_AUTHORITY, true);
        assertEquals(1, status.syncRequests);
        // Checks the markers the app puts into its own requests' extras, read from the last
        // request recorded for the authority.
        assertTrue(status.syncExtras.getBoolean("__csf"));
        assertEquals(1, status.syncExtras.getInt("__reason"));
        final long[] state = syncState();
        // A saved last sync time above zero shows the state row was written during the job, not
        // only kept in memory.
        assertTrue(state[1] > 0);

        // Synced a moment ago, the provider needs no sync now; only its run is recorded.
        Host.broadcast(new Intent(GLOBAL_SYNC));
        Host.runJobs();
        assertEquals(1, Host.syncRequests(account(), Host.SAMPLE_AUTHORITY));
        // The execute time may stay or move on, while an unchanged sync time and a count still at
        // 1 show that no second sync was requested.
        assertTrue(syncState()[0] >= state[0]);
        assertEquals(state[1], syncState()[1]);
        assertEquals(0, Host.syncRequests(account(), Host.FTUE_AUTHORITY));
    }

    @Test
    public void startFtueRequestsTheFtueSync() {
        // setPackage limits delivery to the app's own receivers.
        Host.broadcast(new Intent("com.amazon.kindle.intent.START_FTUE").setPackage(app.getPackageName()));
        Host.runJobs();
        assertEquals(1, Host.syncRequests(account(), Host.FTUE_AUTHORITY));
    }

    @Test
    public void unsupportedJobOrIntentWithoutActionEndsAtOnce() {
        final ClientSyncService service = Robolectric.setupService(ClientSyncService.class);
        final PersistableBundle noAction = BundleUtils.buildPersistableBundle(new Intent());
        final PersistableBundle sync = BundleUtils.buildPersistableBundle(new Intent(GLOBAL_SYNC));
        // Returning false tells the scheduler the job is already done, so no jobFinished call is
        // waited for.
        assertFalse(service.onStartJob(params(7, noAction)));
        assertFalse(service.onStartJob(params(999, sync)));
    }

    private static JobParameters params(int id, PersistableBundle extras) {
        return new JobParameters(null, null, id, extras, new Bundle(), null, 0, false, false, false, null, null, null);
    }

    /** The sample provider's last execute and sync times in sync.db. */
    private long[] syncState() {
        // Reads sync.db straight from disk, read-only, so only state that was saved counts.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sync.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The state row is keyed by the provider's class name.
        try (Cursor c = db.rawQuery("SELECT last_execute_time, last_sync_time FROM sync_state WHERE id = ?",
                new String[] {Host.SAMPLE_PROVIDER})) {
            // Fails the test when no row was saved for the provider.
            assertTrue(c.moveToFirst());
            return new long[] {c.getLong(0), c.getLong(1)};
        } finally {
            db.close();
        }
    }
}
