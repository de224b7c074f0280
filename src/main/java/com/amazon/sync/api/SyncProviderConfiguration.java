/*
 * A read-only view of one declared sync provider: it names the provider by package and component
 * class, gives the authority its syncs run on, and says how often it is polled.
 */
package com.amazon.sync.api;

/**
 * The configuration that a package declares for one of its sync providers.
 */
public interface SyncProviderConfiguration {

    /** The authority that a sync for this provider is requested on. */
    String getContentAuthority();

    /** The class name of the provider component in its package. */
    String getSyncProviderClass();

    /** Seconds between polls; 0 or less when the provider is not polled. */
    long getPollingPeriod();

    String getPackageName();
}
