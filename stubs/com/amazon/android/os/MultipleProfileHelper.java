/*
 * Stand-in for the device platform's profile helper (not available here): a profile is an Android
 * user.
 */
package com.amazon.android.os;

import android.os.UserHandle;

public final class MultipleProfileHelper {

    private MultipleProfileHelper() {}

    public static int myProfileId() {
        return UserHandle.myUserId();
    }
}
