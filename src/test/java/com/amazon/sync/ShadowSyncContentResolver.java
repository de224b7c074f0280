/*
 * Makes ContentResolver.requestSync(SyncRequest) land in ShadowContentResolver's per-account
 * status, where Host.syncRequests and the tests read it.
 */
package com.amazon.sync;

import android.content.ContentResolver;
import android.content.SyncRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's sync framework: Robolectric has no content system service behind
 * ContentResolver.requestSync(SyncRequest), so a request is recorded as ShadowContentResolver
 * records the account and authority form.
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    @Implementation
    protected static void requestSync(SyncRequest request) {
        // Hands over to the inherited static account-and-authority form, which adds one to the
        // request count and keeps the bundle as the last extras.
        requestSync(request.getAccount(), request.getProvider(), request.getBundle());
    }
}
