package com.amazon.sync.framework;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.amazon.firemetrics.MetricsValidationException;
import com.amazon.sync.framework.job.JobIds;
import com.amazon.sync.framework.metrics.CsfMetric;
import com.amazon.sync.framework.metrics.CsfMetricsManagerProvider;
import com.amazon.sync.framework.utils.BundleUtils;
import com.amazon.sync.provider.ipc.api.logger.Logger;

/**
 * This is designed to be the base service class that is used as an entry point
 * into the Content Sync framework. It will react to incoming jobs and delegate the
 * decision making of what to do with the intents to a lazily created instance
 * of ContentSyncServiceWorker.
 */
public abstract class BaseService extends JobService {
    /**
     * Created on first use by getWorker and kept for the life of this service instance.
     */
    private ContentSyncServiceWorker m_worker;

    @Override
    public void onCreate() {
        // ContentSyncServiceWorker is instantiated lazily in getWorker
        CsfMetric onCreateMetric = new CsfMetric(CsfMetric.ON_CREATE);
        // A failed metric is only logged, so service creation goes on either way.
        try {
            CsfMetricsManagerProvider.getMetricsManager(getApplicationContext()).record(onCreateMetric);
        } catch (MetricsValidationException e) {
            Logger.e(e, "Exception when reporting metric: " + onCreateMetric.getMetricName());
        }
    }

    /**
     * The return value tells JobScheduler whether work is still running in the background. When it
     * is true, the JobResult handed to handleSyncWork must later call jobFinished.
     */
    @Override
    public final boolean onStartJob(JobParameters jobParameters) {

        // Stays false for unsupported job ids and intents without an action, so the job counts as
        // finished at once.
        boolean needReschedule = false;

        int jobId = jobParameters.getJobId();
        Logger.i("BaseService.onStartJob executing job with id: %d", jobId);
        // Check if the job is supported
        if (JobIds.getInstance().isJobSupported(jobId)) {
            // Extract the intent from job
            PersistableBundle extras = jobParameters.getExtras();
            Intent intent = BundleUtils.buildIntent(extras);
            // Make sure intent is valid with a action
            if (intent != null && intent.getAction() != null) {
                JobResult result = new JobResult(jobParameters);
                needReschedule = handleSyncWork(intent, result);
            } else {
                // No work is queued here, so returning false ends the job.
                Logger.wtf("Received intent action with Null. This is unexpected.");
            }
        } else {
            Logger.wtf("Job matching id : %d not supported.", jobId);
        }

        return needReschedule;
    }

    /**
     * Returns true only when the work was queued with result as its completion callback. Called
     * only with a non-null intent action.
     */
    abstract boolean handleSyncWork(Intent intent, final JobResult result);


    protected final void runJobFinished(JobParameters params, boolean needsReschedule) {
        Logger.i("BaseService.runJobFinished JobId: " + params.getJobId() + " needsReschedule : " + needsReschedule);
        this.jobFinished(params, needsReschedule);
    }

    /**
     * Completion callback passed to the worker. It always reports the job as finished with no
     * reschedule.
     */
    public final class JobResult implements Runnable {
        private final JobParameters jobParameters;

        public JobResult(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        public void run() {
            runJobFinished(jobParameters, false);
        }
    }

    /**
     * Called from onStartJob, on the main thread. The first call blocks until CSFInit's background
     * setup completes. It throws IllegalStateException if CSFInit.initialize has not run.
     */
    protected final ContentSyncServiceWorker getWorker(Context context) {
        if (m_worker == null) { // Initialize if it is null
            Logger.v("Instantiating ContentSyncServiceWorker");
            m_worker = new ContentSyncServiceWorker(context,CSFInit.getInstance(context).getAccount());
        }
        return m_worker;
    }

}
