/*
 * Checks that each broadcast the receiver handles schedules the expected jobs, each job carrying
 * the broadcast intent as its extras. Every row of the table gives an intent followed by the ids
 * it must schedule. The loop compares the row with the pending jobs after clearing the scheduler.
 */
package com.amazon.sync.framework.receivers;

import static org.junit.Assert.assertEquals;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.sync.AppTest;
import com.amazon.sync.Host;
import com.amazon.sync.framework.ClientSyncService;
import com.amazon.sync.framework.MaintenanceService;
import com.amazon.sync.framework.utils.BundleUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DelegatedBroadcastReceiverTest extends AppTest {

    private static final Uri PACKAGE = Uri.parse("package:com.example.app");

    @Test
    public void eachBroadcastSchedulesItsJobsWithTheIntentAsExtras() {
        // Ids in each row must be listed in ascending order, because the pending ids are sorted
        // before the comparison. A row with a single id expects a single job.
        final Object[][] cases = {
                {new Intent(Intent.ACTION_BOOT_COMPLETED), 5, 1004},
                {new Intent(Intent.ACTION_LOCALE_CHANGED), 12},
                {new Intent(Host.REFRESH_SYNC_CONFIGURATION).putExtra("package", "com.example.app"), 6, 1005},
                {new Intent("com.amazon.kindle.intent.START_FTUE").setPackage(app.getPackageName()), 8},
                {new Intent("com.amazon.sync.service.GLOBAL_SYNC"), 7},
                {new Intent("com.amazon.sync.service.ICS_NOTIFICATION"), 1},
                {new Intent("com.amazon.sync.service.COR_PFM_CHANGED"), 14},
                {new Intent("com.amazon.sync.service.RESTORE_CONTENT"), 13},
                {new Intent("com.amazon.dcp.sso.action.account.removed"), 10},
                {new Intent(Intent.ACTION_PACKAGE_ADDED, PACKAGE), 2, 1001},
                {new Intent(Intent.ACTION_PACKAGE_REPLACED, PACKAGE), 3, 1002},
                {new Intent(Intent.ACTION_PACKAGE_REMOVED, PACKAGE).putExtra(Intent.EXTRA_UID, 42), 4, 1003},
        };
        final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (Object[] c : cases) {
            final Intent intent = (Intent) c[0];
            // Cancelling first keeps jobs from earlier rows out of this row's count.
            scheduler.cancelAll();
            Host.broadcast(intent);

            final List<Integer> ids = new ArrayList<>();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                ids.add(job.getId());
                // Ids above 1000 must target MaintenanceService and the rest ClientSyncService.
                // For example, package added schedules 2 and 1001, one job for each service.
                final Class<?> service = job.getId() > 1000 ? MaintenanceService.class : ClientSyncService.class;
                assertEquals(service.getName(), job.getService().getClassName());
                final Intent extras = BundleUtils.buildIntent(job.getExtras());
                assertEquals(intent.getAction(), extras.getAction());
                assertEquals(intent.getData(), extras.getData());
                // An intent without extras must come back with an empty bundle. Bundles are
                // compared as text because Bundle has no value equality.
                final Bundle sent = intent.getExtras() == null ? new Bundle() : intent.getExtras();
                assertEquals(sent.toString(), extras.getExtras().toString());
            }
            ids.sort(null);
            // The action is the failure message, so it names the row that failed.
            assertEquals(intent.getAction(), Arrays.asList(Arrays.copyOfRange(c, 1, c.length)), ids);
        }
    }
}
