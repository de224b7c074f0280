/*
 * Runs a periodic platform job that builds a ContentSyncServiceWorker for the account from CSFInit
 * and asks it to check and schedule periodic providers. The worker receives a JobResult that, when
 * run, reports the job finished without rescheduling. onStopJob shuts the worker down, and
 * scheduleJob registers the job on a six-hour period on API 26 and above.
 */
package com.amazon.sync.framework;

import amazon.os.Build;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build.VERSION_CODES;

import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.concurrent.TimeUnit;

public class RefreshProviderConfigJob extends JobService {
    private ContentSyncServiceWorker worker;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Logger.i("RefreshProviderConfigJob.onStartJob");
        worker = new ContentSyncServiceWorker(getApplicationContext(), CSFInit.getInstance(getApplicationContext()).getAccount());
        JobResult jobResult = new JobResult(jobParameters);
        worker.checkAndSchedulePeriodicProviders(jobResult);
        // Returning true keeps the job active until JobResult calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the scheduler not to retry this interrupted run.
        worker.shutdown();
        return false;
    }

    protected final void runJobFinished(JobParameters jobParameters, boolean needsReschedule) {
        Logger.i("RefreshProviderConfigJob.runJobFinished JobId: " + jobParameters.getJobId() + " needsReschedule : " + needsReschedule);
        jobFinished(jobParameters, needsReschedule);
    }

    /** Reports the job as finished, without rescheduling, once the worker is done. */
    public final class JobResult implements Runnable {
        private final JobParameters jobParameters;

        public JobResult(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        public void run() {
            // Passing false asks for no retry, while the six-hour periodic cadence still applies.
            runJobFinished(jobParameters, false);
        }
    }

    public static void scheduleJob(Context context) {
        // Below API 26 nothing is scheduled and only a log line is written.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(CSFJobId.REFRESH_CONFIGS.getJobId(), new ComponentName(context, RefreshProviderConfigJob.class));
            builder.setPeriodic(TimeUnit.HOURS.toMillis(6L));
            // schedule returns JobScheduler.RESULT_SUCCESS or RESULT_FAILURE, and the result is
            // only logged.
            int schedule = jobScheduler.schedule(builder.build());
            Logger.i("RefreshProviderConfigJob job status : " + schedule);
            return;
        }
        Logger.i("Periodic Config refresh job required only on API level 26 and above.");
    }
}
