package com.amazon.sync.framework.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.amazon.sync.framework.ClientSyncService;
import com.amazon.sync.framework.MaintenanceService;
import com.amazon.sync.framework.job.JobId;
import com.amazon.sync.framework.job.JobIds;
import com.amazon.sync.framework.utils.BundleUtils;
import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Broadcast receiver for intents which schedule jobs with the Job Scheduler Service.
 */
public abstract class DelegatedBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Schedules one job per entry of getJobId, in list order, each carrying the received intent as
     * extras. An owner with no matching service throws, so the later entries are never scheduled.
     * A null entry is only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        Logger.i("Got Intent %s", action);

        // Schedule job to process the intent
        final List<JobId> jobIds = this.getJobId(intent);
        for (JobId jobId : jobIds)
        {
            if (jobId != null)
            {
                ComponentName serviceComponent;
                // Only these two owners map to a job service. A new owner needs its own case here,
                // or the throw below stops the receiver.
                switch (jobId.getOwner())
                {
                    case CLIENT_SYNC_SERVICE:
                        serviceComponent = new ComponentName(context, ClientSyncService.class);
                        break;
                    case CSF_MAINTENANCE_SERVICE:
                        serviceComponent = new ComponentName(context, MaintenanceService.class);
                        break;
                    default:
                        String errMessage = String.format("Service component matching owner %s for job id %d not found.",
                                jobId.getOwner(), jobId.getId());
                        throw new IllegalStateException(errMessage);
                }
                Logger.i("Scheduling job %s, with id: %d for action %s", jobId, jobId.getId(), action);
                // Built anew for each job so the service can rebuild the intent with
                // BundleUtils.buildIntent. Extra values of types a PersistableBundle cannot hold
                // are left out.
                PersistableBundle extras = BundleUtils.buildPersistableBundle(intent);
                JobInfo jobInfo = buildJobInfo(jobId.getId(), serviceComponent, extras);

                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Scheduling an id that is already in use replaces the pending job with that id,
                // so repeated broadcasts collapse into one job per id. The result code is only
                // logged, and a failed schedule is not retried.
                int jobScheduleStatus = jobScheduler.schedule(jobInfo);
                Logger.i("Job with id %d schedule status is %d: ", jobId.getId(), jobScheduleStatus);
            }
            else
            {
                Logger.wtf("JobId matching intent action %s not found.", intent.getAction());
            }
        }
    }


    /**
     * @param jobId The job id used to identify the job
     * @param serviceComponent The component to execute the job.
     * @param extras The extra data to be pass to job service callback.
     * @return the JobInfo of the job that should be scheduled with the Job Scheduler.
     */
    private JobInfo buildJobInfo(int jobId, ComponentName serviceComponent, PersistableBundle extras)
    {
        // A zero override deadline lets the job run as soon as possible without waiting on any
        // constraint. build() rejects a job that has neither constraints nor a deadline.
        return new JobInfo.Builder(jobId, serviceComponent)
                .setExtras(extras)
                .setOverrideDeadline(0)
                .build();
    }

    /**
     * Returns the jobs to schedule for this intent, in scheduling order. Null entries are logged
     * and skipped, and an empty list schedules nothing.
     */
    abstract List<JobId> getJobId(Intent intent);

    /**
     * Schedules the locale change job of the client sync service.
     */
    public static final class LocaleChangedBroadcastListener extends DelegatedBroadcastReceiver
    {
        @Override
        List<JobId> getJobId(Intent intent)
        {
            return Collections.singletonList(JobIds.getInstance()
                    .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.LOCALE_CHANGE));
        }
    }

    /**
     * Schedules the refresh sync config jobs of the client sync service and the maintenance service.
     */
    public static final class RefreshSyncConfigBroadcastReceiver extends DelegatedBroadcastReceiver
    {

        @Override
        List<JobId> getJobId(Intent intent)
        {
            // Both owners get a job for the same reason, and the client sync job is scheduled
            // first.
            return Arrays.asList(
                    JobIds.getInstance()
                            .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.REFRESH_SYNC_CONFIG),
                    JobIds.getInstance()
                            .getStaticJobId(JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.REFRESH_SYNC_CONFIG)
            );
        }
    }

    /**
     * Schedules the boot completed jobs of the client sync service and the maintenance service.
     */
    public static final class BootCompleteBroadcastListener extends DelegatedBroadcastReceiver
    {
        @Override
        List<JobId> getJobId(Intent intent)
        {
            return Arrays.asList(
                    JobIds.getInstance()
                            .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.BOOT_COMPLETED),
                    JobIds.getInstance()
                            .getStaticJobId(JobId.JobOwner.CSF_MAINTENANCE_SERVICE, JobId.JobReason.BOOT_COMPLETED)
            );
        }
    }

    /**
     * Schedules the FTUE job of the client sync service.
     */
    public static final class FtueBroadcastListener extends DelegatedBroadcastReceiver
    {
        @Override
        List<JobId> getJobId(Intent intent)
        {
            return Collections.singletonList(JobIds.getInstance()
                    .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.FTUE));
        }
    }

    /**
     * Schedules the global sync job of the client sync service.
     */
    public static final class GlobalSyncBroadcastReceiver extends DelegatedBroadcastReceiver
    {
        @Override
        List<JobId> getJobId(Intent intent)
        {
            return Collections.singletonList(JobIds.getInstance()
                    .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.GLOBAL_SYNC));
        }
    }

    /**
     * Schedules the ICS notification job of the client sync service.
     */
    public static final class IcsBroadcastListener extends DelegatedBroadcastReceiver
    {
        @Override
        List<JobId> getJobId(Intent intent)
        {
            return Collections.singletonList(JobIds.getInstance()
                    .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.ICS_NOTIFICATION));
        }
    }

    /**
     * Schedules the COR/PFM change job of the client sync service.
     */
    public static final class CorPfmChangedBroadcastListener extends DelegatedBroadcastReceiver
    {
        @Override
        List<JobId> getJobId(Intent intent)
        {
            return Collections.singletonList(JobIds.getInstance()
                    .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.COR_PFM_CHANGE));
        }
    }

    /**
     * Schedules the restore content job of the client sync service.
     */
    public static final class RestoreContentBroadcastListener extends DelegatedBroadcastReceiver
    {
        @Override
        List<JobId> getJobId(Intent intent)
        {
            return Collections.singletonList(JobIds.getInstance()
                    .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.RESTORE_CONTENT));
        }
    }

    /**
     * Handles user registration changes through {@link UserRegistrationChangedReceiver}.
     */
    public static final class UserRegistrationBroadcastListener extends UserRegistrationChangedReceiver
    {}

    /**
     * Handles the no restore choice through {@link UserRegistrationChangedReceiver} and schedules
     * the no restore job of the client sync service.
     */
    public static final class NoRestoreBroadcastListener extends UserRegistrationChangedReceiver
    {
        /**
         * Replaces the account added and removed mapping, so the NO_RESTORE action schedules this
         * job. The inherited onReceive still refreshes the user and starts the FTUE.
         */
        @Override
        List<JobId> getJobId(Intent intent)
        {
            return Collections.singletonList(JobIds.getInstance()
                    .getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.NO_RESTORE));
        }
    }
}
