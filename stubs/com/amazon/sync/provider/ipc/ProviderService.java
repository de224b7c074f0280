/*
 * Stand-in for the separate provider service app (not available here), bound by the sync service
 * over IProviderCalls. The real one asks each provider's own code; this one answers from the sync
 * context alone: a provider needs a sync when it never synced or when its polling period has passed
 * since its last sync.
 */
package com.amazon.sync.provider.ipc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.amazon.sync.api.SyncRequestInfo;
import com.amazon.sync.provider.ipc.api.IProviderCalls;
import com.amazon.sync.provider.ipc.api.SyncContextImpl;

import java.util.concurrent.TimeUnit;

public class ProviderService extends Service {

    private final IProviderCalls.Stub m_binder = new IProviderCalls.Stub() {
        @Override
        public SyncRequestInfo checkSyncNeededForComponent(ComponentName component, SyncContextImpl context) {
            long lastSyncTime = context.getLastSyncTime();
            long pollingPeriod = TimeUnit.SECONDS.toMillis(context.getProviderConfiguration().getPollingPeriod());
            if (lastSyncTime == 0 || System.currentTimeMillis() - lastSyncTime >= pollingPeriod) {
                return new SyncRequestInfo(false, false, new Bundle());
            }
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }
}
