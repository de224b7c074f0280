/*
 * Stand-in for the device's sign-in service (not available here). Its state is kept in Android's
 * own AccountManager, so this start has nothing to set up.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public final class MAPInit {

    private MAPInit() {}

    public static MAPInit getInstance(Context context) {
        return new MAPInit();
    }

    public void initialize() {
    }
}
