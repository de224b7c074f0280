/*
 * Defers the choice to show a value until it is turned into text. toString checks
 * BuildProperties.isDebuggable on every call, so a wrapped value passed to a log shows only when
 * the flag is set at the moment of formatting.
 */
package com.amazon.sync.provider.ipc.api.logger;

import com.amazon.sync.provider.ipc.api.utils.BuildProperties;

/**
 * Wraps a value that is private to the user, so that a log shows it only on debuggable builds.
 */
public final class PrivateObject {

    private static final String HIDDEN = "<private>";

    private final Object m_value;

    private PrivateObject(final Object value) {
        m_value = value;
    }

    public static PrivateObject wrap(final Object value) {
        return new PrivateObject(value);
    }

    @Override
    public String toString() {
        return BuildProperties.isDebuggable() ? String.valueOf(m_value) : HIDDEN;
    }
}
