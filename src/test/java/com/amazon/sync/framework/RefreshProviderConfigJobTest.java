/*
 * Checks that the periodic config refresh job picks up a package change made while the app was not
 * running. Boot stores the provider's config hash. The provider XML is then swapped and the app
 * restarted, so only the package manager's changed-package record shows the update. The refresh
 * job then reschedules the provider's alarm and stores a new hash and sequence number. A second
 * run with no new change keeps the sequence number.
 */
package com.amazon.sync.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.amazon.sync.AppTest;
import com.amazon.sync.Host;
import com.amazon.sync.service.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class RefreshProviderConfigJobTest extends AppTest {

    @Test
    public void changedPackageWhoseConfigChangedIsRescheduled() throws Exception {
        Host.addSampleProvider();
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.runJobs();
        final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.sync_provider_configs), 0);
        final String component = new ComponentName(app, Host.SAMPLE_PROVIDER).flattenToString();
        final int bootHash = prefs.getInt(component, 0);

        // The package was updated while the app was not running: its provider now polls every 30 minutes.
        Host.addProviderService(app.getPackageName(), Host.SAMPLE_SERVICE, R.xml.test_sync_provider_polling_time_modified);
        // Restarting drops the in-memory provider cache; the stored hashes and sequence number are
        // kept in preferences.
        restartApp();
        // Reports the app's package as changed to the job through the package manager.
        shadowOf(app.getPackageManager()).addChangedPackage(0, app.getPackageName());
        // The refresh job is periodic, which Host.runJobs skips, so it is taken from the scheduler
        // and run directly.
        Host.runJob(app.getSystemService(JobScheduler.class).getPendingJob(CSFJobId.REFRESH_CONFIGS.getJobId()));

        assertEquals(1, prefs.getInt(app.getString(R.string.package_change_sequence_number), 0));
        assertNotEquals(bootHash, prefs.getInt(component, 0));
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long latest = 0;
        // The latest trigger among the alarms is the rescheduled provider's: a 1800-second period
        // is 1_800_000 ms after the current elapsedRealtime.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            latest = Math.max(latest, alarm.triggerAtTime);
        }
        assertEquals(SystemClock.elapsedRealtime() + 1_800_000, latest);

        // Nothing changed since: the sequence number stays.
        Host.runJob(app.getSystemService(JobScheduler.class).getPendingJob(CSFJobId.REFRESH_CONFIGS.getJobId()));
        assertEquals(1, prefs.getInt(app.getString(R.string.package_change_sequence_number), 0));
    }
}
