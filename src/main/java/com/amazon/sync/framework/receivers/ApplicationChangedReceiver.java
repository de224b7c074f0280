/*
 * Turns package added, replaced and removed broadcasts into job ids. The constructor registers the
 * receiver at runtime. getJobId maps each action to a reason and returns the two static jobs for
 * that reason.
 */
package com.amazon.sync.framework.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.sync.framework.job.JobId;
import com.amazon.sync.framework.job.JobIds;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Watches for packages being added, replaced and removed. These broadcasts reach no manifest
 * receiver of an app that targets API 26 or later, so the receiver registers itself with the
 * application context.
 */
public final class ApplicationChangedReceiver extends DelegatedBroadcastReceiver
{
    public ApplicationChangedReceiver(final Context context)
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI as their data, and a filter without a data
        // scheme would match none of them.
        filter.addDataScheme("package");
        // Registers on whatever context is passed in. The receiver gets broadcasts from
        // construction until it is unregistered from that context.
        context.registerReceiver(this, filter);
    }

    /**
     * Schedules the client sync job and then the maintenance job for the package change. Other
     * actions schedule nothing.
     */
    @Override
    List<JobId> getJobId(Intent intent)
    {
        final JobId.JobReason reason;
        // String.valueOf turns a null action into the text "null", so the switch cannot throw and
        // such an intent falls to default.
        switch (String.valueOf(intent.getAction()))
        {
            case Intent.ACTION_PACKAGE_ADDED:
                reason = JobId.JobReason.PACKAGE_ADDED;
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                reason = JobId.JobReason.PACKAGE_REPLACED;
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                reason = JobId.JobReason.PACKAGE_REMOVED;
                break;
            default:
                return Collections.emptyList();
        }
        // The order is kept: the client sync service's job comes before the maintenance service's
        // job for the same reason.
        return Arrays.asList(
                JobIds.getInstance().getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, reason),
                JobIds.getInstance().getStaticJobId(JobId.JobOwner.CSF_MAINTENANCE_SERVICE, reason));
    }
}
