/*
 * Keeps one process-wide flag, which other code reads through isDebuggable.
 */
package com.amazon.sync.provider.ipc.api.utils;

/**
 * Properties of the running build, recorded by the application when it starts.
 */
public final class BuildProperties {

    /**
     * volatile, so a value set on one thread is seen by readers on other threads. It is false
     * until setDebuggable runs.
     */
    private static volatile boolean s_debuggable;

    private BuildProperties() {}

    public static void setDebuggable(final boolean debuggable) {
        s_debuggable = debuggable;
    }

    /** Whether private values may show in logs and metrics are echoed to the log. */
    public static boolean isDebuggable() {
        return s_debuggable;
    }
}
