/*
 * Runs client sync jobs: alarm-driven periodic intents and all other actions are queued on the
 * worker's single Sync thread.
 */
package com.amazon.sync.framework;

import android.app.job.JobParameters;
import android.content.Intent;

import com.amazon.sync.framework.interval.AlarmSyncBroadcastReceiver;
import com.amazon.sync.provider.ipc.api.logger.Logger;

/**
 * Service that handles client sync jobs by delegating the intents to
 * ContentSyncServiceWorker.
 */
public class ClientSyncService extends BaseService {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.v("ClientSyncService.onCreate");
    }

    @Override
    boolean handleSyncWork(Intent intent, final JobResult result) {
        // Always true: onStartJob returns this, telling the job scheduler that work continues
        // after return. The job ends when the worker runs the JobResult callback, which calls
        // jobFinished without rescheduling.
        boolean needsReschedule = true;
        final ContentSyncServiceWorker worker = getWorker(getApplicationContext());
        String action = intent.getAction();

        if (AlarmSyncBroadcastReceiver.ACTION_SYNC_PROVIDER_ALARM.equals(action)) {
            worker.handlePeriodicSyncIntent(intent,result);
        } else {
            worker.handleSyncIntent(intent,result);
        }

        return needsReschedule;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Logger.i("Stopping job with id " + jobParams.getJobId());
        // False: a job stopped by the system is not retried.
        return false;
    }
}
