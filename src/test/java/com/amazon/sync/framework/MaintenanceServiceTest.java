/*
 * Covers the maintenance work set off by boot and by package broadcasts. After boot, it checks the
 * periodic config refresh job, the alarm id counter, the alarms set and the config hashes kept in
 * shared preferences. After package removals, additions and refreshes, it checks whether the
 * sample provider is loaded in the cache and whether its alarm exists. Each step broadcasts and
 * then calls Host.runJobs, since receivers only schedule jobs.
 */
package com.amazon.sync.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.sync.AppTest;
import com.amazon.sync.Host;
import com.amazon.sync.framework.job.JobIds;
import com.amazon.sync.service.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

public class MaintenanceServiceTest extends AppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private boolean sampleLoaded() {
        // True while the provider cache holds at least one periodic provider from the app's own
        // package.
        return !CSFInit.getInstance(app).getSyncProviderCache().getPeriodicSyncProviders(app.getPackageName()).isEmpty();
    }

    @Test
    public void bootSchedulesRefreshResetsAlarmIdsSetsAlarmsAndStoresConfigHashes() {
        Host.addSampleProvider();
        // Cancels the alarm that loading the sample provider set, so the single alarm counted
        // after boot is one that boot set.
        app.getSystemService(AlarmManager.class).cancel(alarms().peekNextScheduledAlarm().operation);
        // Draws one alarm job id so the counter has moved on before boot; the id checked below
        // shows what boot left it at.
        JobIds.getInstance().getAlarmJobIds(app).getId();

        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.runJobs();

        final JobInfo refresh = app.getSystemService(JobScheduler.class).getPendingJob(CSFJobId.REFRESH_CONFIGS.getJobId());
        assertEquals(RefreshProviderConfigJob.class.getName(), refresh.getService().getClassName());
        // The config refresh is a periodic job every six hours, so Host.runJobs never runs it
        // here.
        assertEquals(TimeUnit.HOURS.toMillis(6), refresh.getIntervalMillis());
        assertEquals(2001, JobIds.getInstance().getAlarmJobIds(app).getId());
        assertEquals(1, alarms().getScheduledAlarms().size());
        final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.sync_provider_configs), 0);
        // Boot stores sequence number 0 for package changes, and the provider's config hash is
        // stored under its flattened component name.
        assertEquals(0, prefs.getInt(app.getString(R.string.package_change_sequence_number), -1));
        assertNotEquals(0, prefs.getInt(new ComponentName(app, Host.SAMPLE_PROVIDER).flattenToString(), 0));
    }

    @Test
    public void packageChangesReloadThatPackageAndSetOrCancelItsAlarms() {
        Host.addSampleProvider();
        final Uri ownPackage = Uri.parse("package:" + app.getPackageName());
        final ComponentName service = new ComponentName(app, Host.SAMPLE_SERVICE);

        // A removal that is part of an update changes nothing.
        shadowOf(app.getPackageManager()).clearIntentFilterForService(service);
        Host.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, ownPackage).putExtra(Intent.EXTRA_REPLACING, true));
        Host.runJobs();
        assertTrue(sampleLoaded());

        Host.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, ownPackage));
        Host.runJobs();
        // A plain removal drops the package's providers and cancels their alarms.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(sampleLoaded());

        // The service is registered again before ACTION_PACKAGE_ADDED, so the reload that
        // broadcast starts finds the provider and sets its alarm.
        Host.addProviderService(app.getPackageName(), Host.SAMPLE_SERVICE, R.xml.test_syncproviders);
        Host.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, ownPackage));
        Host.runJobs();
        assertTrue(sampleLoaded());
        assertEquals(1, alarms().getScheduledAlarms().size());

        // A refresh names its package in an extra; one without it does nothing.
        Host.addProviderService(app.getPackageName(), Host.SAMPLE_SERVICE, R.xml.test_sync_provider_polling_time_modified);
        Host.broadcast(new Intent(Host.REFRESH_SYNC_CONFIGURATION));
        Host.runJobs();
        assertEquals(900, CSFInit.getInstance(app).getSyncProviderCache().getPeriodicSyncProviders()
                .iterator().next().providerConfig.getPollingPeriod());
        Host.broadcast(new Intent(Host.REFRESH_SYNC_CONFIGURATION).putExtra("package", app.getPackageName()));
        Host.runJobs();
        assertEquals(1800, CSFInit.getInstance(app).getSyncProviderCache().getPeriodicSyncProviders()
                .iterator().next().providerConfig.getPollingPeriod());
    }
}
