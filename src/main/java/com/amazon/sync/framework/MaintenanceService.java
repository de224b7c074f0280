/*
 * Handles boot, package change and config-refresh jobs by dispatching on the intent action to the
 * worker's Background pool. The value returned to onStartJob is true only when a task was queued,
 * so the job stays open until that task runs the JobResult callback. In skipped cases it is false
 * and the job ends at once.
 */
package com.amazon.sync.framework;

import android.app.job.JobParameters;
import android.content.Intent;

import com.amazon.firemetrics.MetricsValidationException;
import com.amazon.sync.framework.job.JobIds;
import com.amazon.sync.framework.metrics.CsfMetric;
import com.amazon.sync.framework.metrics.CsfMetricsManagerProvider;
import com.amazon.sync.provider.ipc.api.logger.Logger;

/**
 * Service that handles maintenance jobs (boot complete, package changes and
 * configuration refreshes) by delegating them to ContentSyncServiceWorker.
 */
public class MaintenanceService extends BaseService {
    /**
     * Custom action asking for a config refresh of one package, whose name comes in the string
     * extra REFRESH_CONFIG_INTENT_EXTRA.
     */
    private static final String REFRESH_CONFIG_INTENT_ACTION = "com.amazon.kindle.intent.REFRESH_SYNC_CONFIGURATION";
    private static final String REFRESH_CONFIG_INTENT_EXTRA = "package";

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.v("MaintenanceService.onCreate");
    }

    @Override
    boolean handleSyncWork(Intent intent, final JobResult result) {
        final ContentSyncServiceWorker worker = getWorker(this);
        boolean needsReschedule = true;

        // BaseService passes on only intents with a non-null action, so switching on the string
        // cannot throw here.
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
                // Boot also reschedules the config-refresh job and resets the stored alarm job ids
                // before the worker's boot handling is queued.
                RefreshProviderConfigJob.scheduleJob(getApplicationContext());
                JobIds.getInstance().getAlarmJobIds(getApplicationContext()).reset();
                worker.handleBootComplete(result);
                CsfMetric bootCompleteMetric = new CsfMetric(CsfMetric.BOOT_COMPLETE);
                try {
                    CsfMetricsManagerProvider.getMetricsManager(getApplicationContext()).record(bootCompleteMetric);
                } catch (MetricsValidationException e) {
                    Logger.e("Exception when reporting metric: " + bootCompleteMetric.getMetricName());
                }
                break;

            case Intent.ACTION_PACKAGE_ADDED:
                // An add that is part of an update is skipped here; the same update also sends
                // ACTION_PACKAGE_REPLACED, handled below.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // For data package:com.example the scheme-specific part is com.example.
                    worker.handlePackageAdded(intent.getData().getSchemeSpecificPart(), result);
                } else {
                    needsReschedule = false;
                }

                break;
            case REFRESH_CONFIG_INTENT_ACTION:
                String packageName = intent.getStringExtra(REFRESH_CONFIG_INTENT_EXTRA);
                // A missing package extra ends the job at once; otherwise the worker runs its
                // package-replaced path for that package.
                if (packageName != null) {
                    // this is technically not replacing a package, but we're mimicking that for simplicity
                    worker.handlePackageReplaced(packageName, result);
                } else {
                    needsReschedule = false;
                }
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                worker.handlePackageReplaced(intent.getData().getSchemeSpecificPart(), result);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                // A removal during an update is skipped for the same reason as the add case.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    worker.handlePackageRemoved(intent.getData().getSchemeSpecificPart(), result);
                } else {
                    needsReschedule = false;
                }
                break;
            default:
                needsReschedule = false;
                break;
        }

        return needsReschedule;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Logger.i("Stopping job with id " + jobParams.getJobId());
        return false;
    }


}
