/*
 * Holds static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.amazon.sync.provider.ipc.api.utils;

/**
 * Small helpers shared by the sync service and its providers.
 */
public final class Utils {

    private Utils() {}

    /** Returns value, or throws NullPointerException when it is null. */
    public static <T> T requireNonNull(final T value) {
        // The exception carries no message.
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
