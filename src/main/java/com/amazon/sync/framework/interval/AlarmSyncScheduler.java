package com.amazon.sync.framework.interval;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.amazon.sync.api.SyncEvent;
import com.amazon.sync.api.SyncProviderConfiguration;
import com.amazon.sync.framework.providers.SyncProviderCache;
import com.amazon.sync.framework.providers.SyncProviderPair;
import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * AlarmSyncScheduler
 * ## Description
 *
 * Schedules Sync Provider polling with alarms and matches the resulting events back to their Sync Provider.
 */
public class AlarmSyncScheduler implements SyncScheduler {

    private final Context m_context;
    private final SyncProviderCache m_syncProviderCache;

    /**
     * Create a scheduler for polling Sync Providers. Responsible for scheduling and canceling polling for Sync
     * Providers.
     *
     * @param context The context of the application.
     * @param syncProviderCache The {@link SyncProviderCache} holding the Sync Provider for the container.
     */
    public AlarmSyncScheduler(final Context context, final SyncProviderCache syncProviderCache) {
        this.m_context = context;
        this.m_syncProviderCache = syncProviderCache;
    }

    @Override
    public SyncProviderPair match(final SyncEvent intent) {
        final SyncProviderPair ret;
        if (!intent.hasExtra(AlarmSyncBroadcastReceiver.PROVIDER_ID)) {
            Logger.e("Unable to get providerId from the periodic sync intent");
            ret = null;
        } else {
            // The id is the config's hashCode, set in getPendingIntent. The default 0 is not used,
            // because the extra was checked above.
            ret = m_syncProviderCache.getProviderByConfigHashCode(intent.getIntExtra(AlarmSyncBroadcastReceiver.PROVIDER_ID, 0));
        }
        return ret;
    }

    @Override
    public void schedule(final SyncProviderConfiguration config) {
        // FLAG_UPDATE_CURRENT reuses the matching pending intent, so scheduling the same config
        // again replaces its alarm instead of adding one.
        final PendingIntent pi = getPendingIntent(m_context, config, PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.i("Setting Alarm for %s in %d seconds", config.getSyncProviderClass(), config.getPollingPeriod());
        final AlarmManager am = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        // This is a one-shot, non-wakeup alarm on time since boot. The period is in seconds, e.g.
        // 900 fires 900000 ms from now.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(config.getPollingPeriod())
                , pi);
    }

    @Override
    public void cancel(final SyncProviderConfiguration config) {
        // FLAG_NO_CREATE gives null when no pending intent exists for this config, in which case
        // there is nothing to cancel.
        final PendingIntent pi = getPendingIntent(m_context, config, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            Logger.i("Cancelling Alarm for %s", config.getSyncProviderClass());
            final AlarmManager am = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
    }

    /**
     * Gets the alarm PendingIntent.
     *
     * @return a pending intent to send to alarm manager
     */
    protected PendingIntent getPendingIntent(final Context context, final SyncProviderConfiguration config, final int flags) {
        final Intent intent = new Intent(context, AlarmSyncBroadcastReceiver.class);
        intent.putExtra(AlarmSyncBroadcastReceiver.PROVIDER_NAME,
                String.format("%s - %s", config.getContentAuthority(), config.getSyncProviderClass()));
        // The data URI holds the authority and hashCode, so each config gets its own pending
        // intent despite request code 0. Intent matching ignores extras.
        intent.setData(AlarmSyncBroadcastReceiver.packProviderId(config.getContentAuthority(), config.hashCode()));
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }


}
