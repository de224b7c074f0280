package com.amazon.sync.framework.interval;

import com.amazon.sync.api.SyncEvent;
import com.amazon.sync.api.SyncProviderConfiguration;
import com.amazon.sync.framework.providers.SyncProviderPair;

/**
 * This facilitates matching and scheduling of jobs for sync providers.
 */
public interface SyncScheduler {


    /**
     * @param intent the intent or event we want to match
     * @return the matched Sync Provider and SyncProviderConfiguration pair.
     */
    SyncProviderPair match(SyncEvent intent);

    /**
     * Arranges a future sync event for the provider described by config.
     */
    void schedule(SyncProviderConfiguration config);

    /**
     * Undoes schedule for the same config.
     */
    void cancel(SyncProviderConfiguration config);
}
