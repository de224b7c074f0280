/*
 * Keeps one shared registry that maps an owner and reason pair to a fixed job id no greater than
 * 2000. Ids above 2000 are alarm jobs handed out by AlarmJobIds. The constructor registers all
 * fixed ids. A lookup by pair goes through the map, while a lookup by number scans the stored
 * values, and any number above the bound is turned into a new client sync service alarm job that
 * is not stored. The same reason can appear under both owners with different ids: PACKAGE_ADDED is
 * 2 for the client sync service and 1001 for the maintenance service.
 */
package com.amazon.sync.framework.job;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.ArrayMap;
import android.util.Pair;

import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.Locale;
import java.util.Map;

public final class JobIds {
    // Static job ids start
    private static final int ICS_NOTIFICATION_ID = 1;
    private static final int PACKAGE_ADDED_ID = 2;
    private static final int PACKAGE_REPLACED_ID = 3;
    private static final int PACKAGE_REMOVED_ID = 4;
    private static final int BOOT_COMPLETED_ID = 5;
    private static final int REFRESH_SYNC_CONFIG_ID = 6;
    private static final int GLOBAL_SYNC_ID = 7;
    private static final int FTUE_JOB_ID = 8;
    private static final int USER_ACCOUNT_ADDED_ID = 9;
    private static final int USER_ACCOUNT_REMOVED_ID = 10;
    private static final int NO_RESTORE_ID = 11;
    private static final int LOCALE_CHANGE_ID = 12;
    private static final int RESTORE_CONTENT_ID = 13;
    private static final int COR_PFM_CHANGE_ID = 14;
    private static final int CSF_PACKAGE_ADDED_ID = 1001;
    private static final int CSF_PACKAGE_REPLACED_ID = 1002;
    private static final int CSF_PACKAGE_REMOVED_ID = 1003;
    private static final int CSF_BOOT_COMPLETED_ID = 1004;
    private static final int CSF_REFRESH_SYNC_CONFIG_ID = 1005;
    // Static job ids end.

    // Static job id upper bound; greater ids are alarm jobs
    @VisibleForTesting
    static final int ALARM_JOB_ID_START = 2000;

    /**
     * Created when the class is initialised, so the constructor has filled the map before
     * getInstance can return it.
     */
    private static final JobIds INSTANCE = new JobIds();


    /**
     * Pair compares both of its members for equality, so a pair built fresh at lookup time finds
     * the entry stored under equal values.
     */
    @VisibleForTesting
    final Map<Pair<JobId.JobOwner, JobId.JobReason>, JobId> ids = new ArrayMap<>();

    /**
     * Registering the same pair again would replace the earlier entry, because put overwrites by
     * key.
     */
    private JobIds() {
        // Add Csf client sync service jobs
        registerJobId(ICS_NOTIFICATION_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.ICS_NOTIFICATION);
        registerJobId(PACKAGE_ADDED_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.PACKAGE_ADDED);
        registerJobId(PACKAGE_REPLACED_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.PACKAGE_REPLACED);
        registerJobId(PACKAGE_REMOVED_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.PACKAGE_REMOVED);
        registerJobId(BOOT_COMPLETED_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.BOOT_COMPLETED);
        registerJobId(REFRESH_SYNC_CONFIG_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.REFRESH_SYNC_CONFIG);
        registerJobId(GLOBAL_SYNC_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.GLOBAL_SYNC);
        registerJobId(FTUE_JOB_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.FTUE);
        registerJobId(USER_ACCOUNT_ADDED_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.USER_ACCOUNT_ADDED);
        registerJobId(USER_ACCOUNT_REMOVED_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.USER_ACCOUNT_REMOVED);
        registerJobId(NO_RESTORE_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.NO_RESTORE);
        registerJobId(LOCALE_CHANGE_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.LOCALE_CHANGE);
        registerJobId(RESTORE_CONTENT_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.RESTORE_CONTENT);
        registerJobId(COR_PFM_CHANGE_ID, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.COR_PFM_CHANGE);
        // Add Csf maintenance service jobs
        registerJobId(CSF_PACKAGE_ADDED_ID, JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.PACKAGE_ADDED);
        registerJobId(CSF_PACKAGE_REPLACED_ID, JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.PACKAGE_REPLACED);
        registerJobId(CSF_PACKAGE_REMOVED_ID, JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.PACKAGE_REMOVED);
        registerJobId(CSF_BOOT_COMPLETED_ID, JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.BOOT_COMPLETED);
        registerJobId(CSF_REFRESH_SYNC_CONFIG_ID, JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.REFRESH_SYNC_CONFIG);
    }

    public static JobIds getInstance() {
        return INSTANCE;
    }

    /**
     * Create a new instance of {@link AlarmJobIds}
     * @param context The context.
     */
    public AlarmJobIds getAlarmJobIds(final Context context) {
        // Each call returns a new object, but all of them read one preferences counter, so ids
        // keep rising across calls. Starting at the bound makes the first alarm id 2001, just
        // inside the alarm range.
        return new AlarmJobIds(context, ALARM_JOB_ID_START);
    }

    @Nullable
    public JobId getStaticJobId(final JobId.JobOwner jobOwner, final JobId.JobReason jobReason) {
        // A pair that was never registered, such as maintenance service with FTUE, yields null
        // after an error is logged.
        final JobId ret = ids.get(Pair.create(jobOwner, jobReason));
        if (ret == null) {
            Logger.e(String.format("Static job %s is not registered", jobToString(jobOwner, jobReason)));
        }
        return ret;
    }

    @Nullable
    public JobId getJobId(final int jobId) {
        // For numbers above 2000 this never returns null, because findJobId builds an alarm job
        // for them.
        JobId ret = findJobId(jobId);
        if (ret == null) {
            Logger.e(String.format("Job with id %s is not registered", jobId));
        }
        return ret;
    }

    public boolean isJobSupported(int jobId) {
        // Anything above the bound is accepted without a lookup. 2001 gives true, while 2000, 0
        // and negative numbers pass only if a fixed job was registered with that id, and none of
        // these was.
        return jobId > ALARM_JOB_ID_START || findJobId(jobId) != null;
    }

    private JobId findJobId(final int id) {
        JobId ret = null;
        // The bound itself counts as a fixed id, which matches registerJobId accepting 2000. If
        // two pairs shared an id, the first one found in map iteration order would win.
        if (id <= ALARM_JOB_ID_START) {
            for (final JobId jobId : ids.values()) {
                if (jobId.getId() == id) {
                    ret = jobId;
                    break;
                }
            }
        } else {
            // A fresh object is made on every call. SimpleJobId compares its fields, so two
            // lookups of the same number are still equal.
            ret = new SimpleJobId(id, JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.SYNC_PROVIDER_ALARM);
        }
        return ret;
    }

    @VisibleForTesting
    void registerJobId(int id, JobId.JobOwner jobOwner, JobId.JobReason jobReason) {
        // Rejecting ids above the bound keeps fixed ids out of the alarm range, which the
        // number-based lookups depend on to tell the two kinds apart.
        if (id > ALARM_JOB_ID_START) {
            throw new IllegalArgumentException(String.format(Locale.US, "Job id %d is not supported. "
                    + "Ids greater than %d are reserved for alarm jobs", id, ALARM_JOB_ID_START));
        } else {
            ids.put(Pair.create(jobOwner, jobReason), new SimpleJobId(id, jobOwner, jobReason));
        }
    }

    /**
     * Uses the enum names, giving for example "CLIENT_SYNC_SERVICE:FTUE".
     */
    private String jobToString(JobId.JobOwner jobOwner, JobId.JobReason jobReason) {
        return String.format("%s:%s", jobOwner, jobReason);
    }
}
