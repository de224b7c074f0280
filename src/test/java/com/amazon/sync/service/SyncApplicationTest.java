/*
 * Checks what the application sets up when it starts: a receiver for package removals, the
 * debuggable flag, the sync account and a provider cache loaded from the app's own provider
 * service. The package, service and flag are set before restartApp so that the new start sees
 * them.
 */
package com.amazon.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.amazon.sync.AppTest;
import com.amazon.sync.Host;
import com.amazon.sync.framework.CSFInit;
import com.amazon.sync.framework.providers.SyncProviderPair;
import com.amazon.sync.framework.receivers.ApplicationChangedReceiver;
import com.amazon.sync.provider.ipc.api.utils.BuildProperties;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.util.Set;

public class SyncApplicationTest extends AppTest {

    @Test
    public void startWatchesPackagesRecordsDebuggableCreatesAccountAndLoadsProviders() throws Exception {
        Host.installPackage(app.getPackageName(), Host.PLATFORM_KEY);
        Host.addProviderService(app.getPackageName(), Host.SAMPLE_SERVICE, R.xml.test_syncproviders);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        restartApp();

        boolean watching = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // The filter must also have the package scheme. Package broadcasts carry a package:
            // uri, and a filter without a data scheme does not match an intent with data.
            watching |= receiver.broadcastReceiver instanceof ApplicationChangedReceiver
                    && receiver.intentFilter.hasAction(Intent.ACTION_PACKAGE_REMOVED)
                    && receiver.intentFilter.hasDataScheme("package");
        }
        assertTrue(watching);
        // Follows FLAG_DEBUGGABLE, set on the application info above.
        assertTrue(BuildProperties.isDebuggable());

        final Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));
        assertEquals(account, account());
        // The account is held by AccountManager, not only built.
        assertEquals(account, AccountManager.get(app).getAccountsByType(account.type)[0]);

        final Set<SyncProviderPair> providers =
                CSFInit.getInstance(app).getSyncProviderCache().getProvidersByAction("com.amazon.sync.service.GLOBAL_SYNC");
        assertEquals(Host.SAMPLE_AUTHORITY, providers.iterator().next().providerConfig.getContentAuthority());
    }
}
