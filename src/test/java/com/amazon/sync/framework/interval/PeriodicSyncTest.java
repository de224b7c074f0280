/*
 * Checks the periodic sync cycle. Adding a provider sets an elapsed-realtime alarm one period
 * ahead. When the clock passes it, the alarm job runs, requests one sync for the sample authority
 * and leaves exactly one new alarm a period later.
 */
package com.amazon.sync.framework.interval;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.os.SystemClock;

import com.amazon.sync.AppTest;
import com.amazon.sync.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

public class PeriodicSyncTest extends AppTest {

    /**
     * 900,000 ms is 15 minutes; both alarm times checked below are the current elapsed time plus
     * this.
     */
    private static final long PERIOD_MS = 900_000;

    @Test
    public void alarmRunsTheProviderByItsConfigHashAndSetsTheNextAlarm() {
        Host.bindProviderService();
        Host.addSampleProvider();
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + PERIOD_MS, alarm.triggerAtTime);

        Host.advanceClock(PERIOD_MS);
        final List<JobInfo> jobs = Host.runJobs();
        // 2001 is the first id of the alarm job range that JobIdsTest checks.
        assertEquals(2001, jobs.get(0).getId());

        final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account(), Host.SAMPLE_AUTHORITY, true);
        assertEquals(1, status.syncRequests);
        assertEquals(2, status.syncExtras.getInt("__reason"));
        // One alarm, not two, shows that the fired alarm was replaced rather than added to.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + PERIOD_MS, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
