package com.amazon.sync.provider.ipc.api;

import android.content.ComponentName;
import com.amazon.sync.api.SyncRequestInfo;
import com.amazon.sync.provider.ipc.api.SyncContextImpl;

/** Calls from the sync service into the provider service, which asks the provider's own code. */
interface IProviderCalls {
    /** Returns the sync to request for the provider component, or null when none is needed. */
    SyncRequestInfo checkSyncNeededForComponent(in ComponentName component, in SyncContextImpl context);
}
