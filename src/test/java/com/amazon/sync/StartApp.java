/*
 * Used as a manual entry point rather than a check: it asserts nothing and only prints. The steps
 * run in a fixed order. The provider component is bound and the sample provider loaded before
 * boot, so boot finds them. After each named broadcast, jobs run, then due alarms fire, then the
 * jobs those alarms queued run. The printed log and request counts are the result.
 */
package com.amazon.sync;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.sync.framework.CSFInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, as README's start command does: the provider service app and a
 * sample provider are there, the device boots, the broadcasts named by the system property
 * "broadcasts" (comma-separated actions) are sent, and each job and due alarm runs. Then it prints
 * the app's log and the syncs that the app requested. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.bindProviderService();
        Host.addSampleProvider();
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.runJobs();
        // With the property unset, split gives one empty string, which the trim check skips.
        // "-Dbroadcasts=A, B" sends A and then B.
        for (String action : System.getProperty("broadcasts", "").split(",")) {
            if (!action.trim().isEmpty()) {
                Host.broadcast(new Intent(action.trim()));
                Host.runJobs();
                // Moves the clock by zero, so this fires only alarms that are already due.
                Host.advanceClock(0);
                Host.runJobs();
            }
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the app's "CSF" and "MetricEvent" tags are printed; other log lines are
            // dropped.
            if (item.tag.equals("CSF") || item.tag.equals("MetricEvent")) {
                System.out.println(item.tag + ' ' + item.msg);
            }
        }
        final Account account = CSFInit.getInstance(Host.app()).getAccount();
        for (String authority : new String[] {Host.SAMPLE_AUTHORITY, Host.FTUE_AUTHORITY}) {
            // The true argument creates a missing status, so an authority with no requests prints
            // 0 and no extras.
            final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
            final Bundle extras = status.syncExtras;
            System.out.println("Sync requests for " + authority + " on " + account + ": " + status.syncRequests
                    + (extras == null ? "" : ", last extras " + extras));
        }
    }
}
