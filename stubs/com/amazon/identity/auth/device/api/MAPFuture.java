/*
 * Stand-in for the device's sign-in service (not available here): the result of a request.
 */
package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface MAPFuture<T> {

    /** Waits for the result; a request that ended with an error throws MAPCallbackErrorException. */
    T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException, MAPCallbackErrorException;
}
