/*
 * Lets one writer at a time rebuild a shared value, while readers take the latest value without
 * locking.
 */
package com.amazon.sync.provider.ipc.api.utils;

/**
 * Holds a value that is replaced as a whole. Readers never wait and always see a complete value;
 * updates run one at a time.
 */
public final class GuardedResource<T> {

    /** Builds the new value. */
    public interface UpdateOperation<T> {
        T update();
    }

    private final Object m_updateLock = new Object();
    private volatile T m_value;

    /** The current value; null before the first set. */
    public T get() {
        return m_value;
    }

    /**
     * Replaces the value with the one that operation builds. When the operation throws, the value
     * becomes fallback and the exception goes on to the caller.
     */
    public void set(final UpdateOperation<T> operation, final T fallback) {
        synchronized (m_updateLock) {
            // Starting from fallback and assigning in finally means a throwing operation leaves
            // fallback stored, not the previous value. Example: with value A and fallback B, a
            // throwing update leaves B.
            T value = fallback;
            try {
                value = operation.update();
            } finally {
                m_value = value;
            }
        }
    }
}
