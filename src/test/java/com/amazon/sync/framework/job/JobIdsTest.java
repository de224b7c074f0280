/*
 * Checks how job ids map to an owner and a reason. Fixed ids resolve only where one is defined,
 * and every id from 2001 up is a sync-provider alarm. The alarm id counter carries on across
 * getAlarmJobIds calls until reset.
 */
package com.amazon.sync.framework.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.sync.AppTest;

import org.junit.Test;

public class JobIdsTest extends AppTest {

    @Test
    public void staticIdsAreFoundByIdAndReasonAndLargerIdsAreAlarms() {
        final JobIds ids = JobIds.getInstance();
        // SimpleJobId is compared by value here, so the lookup need not return this instance.
        assertEquals(new SimpleJobId(2, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.PACKAGE_ADDED), ids.getJobId(2));
        assertEquals(1001, ids.getStaticJobId(JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.PACKAGE_ADDED).getId());
        assertNull(ids.getStaticJobId(JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.FTUE));
        assertNull(ids.getJobId(15));
        // 2000 and 2001 mark the edge of the alarm range: the first is not supported, the second
        // is.
        assertFalse(ids.isJobSupported(2000));
        assertTrue(ids.isJobSupported(2001));
        assertEquals(JobId.JobReason.SYNC_PROVIDER_ALARM, ids.getJobId(2005).getReason());
        assertThrows(IllegalArgumentException.class,
                () -> ids.registerJobId(2001, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.FTUE));
    }

    @Test
    public void alarmIdsCountUpAcrossInstancesUntilReset() {
        assertEquals(2001, JobIds.getInstance().getAlarmJobIds(app).getId());
        // getId both returns and advances the counter, and a second getAlarmJobIds call goes on
        // from it: 2001, then 2002.
        assertEquals(2002, JobIds.getInstance().getAlarmJobIds(app).getId());
        final AlarmJobIds alarmIds = JobIds.getInstance().getAlarmJobIds(app);
        alarmIds.reset();
        assertEquals(2001, alarmIds.getId());
    }
}
