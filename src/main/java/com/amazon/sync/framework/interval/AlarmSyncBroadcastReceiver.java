package com.amazon.sync.framework.interval;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;
import android.support.annotation.VisibleForTesting;
import android.util.Pair;

import com.amazon.sync.framework.ClientSyncService;
import com.amazon.sync.framework.job.JobIds;
import com.amazon.sync.framework.utils.BundleUtils;
import com.amazon.sync.provider.ipc.api.logger.Logger;
import com.amazon.sync.provider.ipc.api.logger.PrivateObject;

/**
 * AlarmSyncBroadcastReceiver
 * ## Description
 * Broadcast Receiver used by AlarmManager
 */
public final class AlarmSyncBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action detected for Alarm schedule for a SyncProvider
     */
    public static final String ACTION_SYNC_PROVIDER_ALARM = "com.amazon.sync.PROVIDER_ALARM";

    /**
     * Schema name for the uri which contains provider Id. The fragment within the uri contain the provider Id. The URI
     * will have a provider id packed inside when set get called.
     */
    static final String PROVIDER_ID = "providerId";

    /**
     * Extra field used to store information about the provider assigned to connect
     */
    static final String PROVIDER_NAME = "providerName";


    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // An intent whose data can't be unpacked is logged and dropped, and no job is scheduled.
        final Pair<String, Integer> providerId = unpackProviderId(intent.getData());
        if (providerId == null) {
            Logger.w("No providerId detected - %s", PrivateObject.wrap(intent.toString()));
        } else {
            Logger.i("Received Alarm - %s", PrivateObject.wrap(providerId.first));
            // write the provider id to be transferred to the service which will handle the sync task.
            final PersistableBundle intentParam = new PersistableBundle();
            intentParam.putString(BundleUtils.INTENT_ACTION, ACTION_SYNC_PROVIDER_ALARM);
            final PersistableBundle intentBundle = new PersistableBundle();
            // Only the numeric config id is forwarded, under the PROVIDER_ID key that
            // AlarmSyncScheduler.match looks up.
            intentBundle.putInt(PROVIDER_ID, providerId.second);
            intentParam.putPersistableBundle(BundleUtils.INTENT_EXTRAS, intentBundle);
            // Each alarm takes a fresh id from the persisted counter, so an earlier alarm's job
            // that is still pending is not replaced under the same id.
            final int alarmJobId = JobIds.getInstance().getAlarmJobIds(context).getId();
            // With a deadline of 0 and no other constraints, the job runs as soon as the scheduler
            // allows.
            final JobInfo jobInfo = new JobInfo.Builder(alarmJobId,
                    new ComponentName(context, ClientSyncService.class))
                    .setExtras(intentParam)
                    .setOverrideDeadline(0)
                    .build();
            final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            final int result = jobScheduler.schedule(jobInfo);
            Logger.d("Job schedule result for job %d : %d", alarmJobId, result);
        }
    }

    /**
     * Unpack the {@code Pair<content_authority ,provider_config_id>} from the uri
     *
     * @param taskId the {@link Uri} to unpack
     * @return the pair of content authority and provider config id in the uri, null if one of the attribute is missing
     */
    private static Pair<String, Integer> unpackProviderId(Uri taskId) {
        Pair<String, Integer> ret = null;
        if (taskId != null) {
            // Only URIs in the PROVIDER_ID scheme, as written by packProviderId, are accepted. Any
            // other scheme gives null.
            if (!PROVIDER_ID.equals(taskId.getScheme())) {
                return null;
            }
            try {
                // The fragment carries the config id as text, e.g. "-42" parses back to -42. A
                // missing or non-numeric fragment throws, is logged, and null is returned.
                ret = new Pair<>(taskId.getSchemeSpecificPart(), Integer.parseInt(taskId.getFragment()));
            } catch (NumberFormatException ex) {
                Logger.e(ex, "Unable to get providerId from the fragment %s", taskId.getFragment());
            }
        }
        return ret;
    }

    /**
     * Pack the {@code Pair<content_authority, provider_config_id>} into a {@link Uri}.
     *
     * @param contentAuthority SyncProvider content_authority
     * @param providerId       SyncProvider config id
     * @return the provider id packed in a {@link Uri}
     */
    @VisibleForTesting
    static Uri packProviderId(final String contentAuthority, final int providerId) {
        // The id is stored as fragment text so unpackProviderId can parse it back. Negative hash
        // codes survive as well, e.g. "-42".
        return Uri.fromParts(PROVIDER_ID, contentAuthority, String.valueOf(providerId));
    }
}
