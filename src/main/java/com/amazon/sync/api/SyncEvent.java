/*
 * Lets a sync provider read the extras of the event it is asked about, without handing it the
 * intent itself.
 */
package com.amazon.sync.api;

/**
 * An event that a sync may be run for: a broadcast intent, or a provider's polling alarm. Its
 * extras are those of the intent that caused it.
 */
public interface SyncEvent {

    boolean hasExtra(String name);

    /** Returns defaultValue when the extra is missing. */
    int getIntExtra(String name, int defaultValue);
}
