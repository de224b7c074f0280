/*
 * Stand-in for the device's sign-in service (not available here): told how a request ended.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {

    void onSuccess(Bundle result);

    void onError(Bundle error);
}
