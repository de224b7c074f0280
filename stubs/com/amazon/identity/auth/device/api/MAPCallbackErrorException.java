/*
 * Stand-in for the device's sign-in service (not available here): the error a request ends with.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public class MAPCallbackErrorException extends Exception {

    private final Bundle m_errorBundle;

    public MAPCallbackErrorException(Bundle errorBundle) {
        super("Request failed: " + errorBundle);
        m_errorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return m_errorBundle;
    }
}
