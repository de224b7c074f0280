/*
 * Runs the FTUE authority's sync. The sync moves no data and only writes a log line naming the
 * authority and the account.
 */
package com.amazon.sync.framework.ftue;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.amazon.sync.provider.ipc.api.logger.Logger;

/**
 * Sync adapter of the FTUE authority. The FTUE sync carries no data: running it marks that the
 * FTUE ran on the sync account.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context) {
        // With autoInitialize true, the base class handles an initialization request itself, by
        // marking the account syncable, instead of calling onPerformSync.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Logger.i("FTUE sync performed for authority %s on %s", authority, account);
    }
}
