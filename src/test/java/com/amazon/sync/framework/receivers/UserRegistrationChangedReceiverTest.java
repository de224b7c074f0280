/*
 * Checks what the registration receiver does on account-added and no-restore broadcasts. The
 * current user is reloaded from the account, and job 9 or 11 is scheduled. Job 8, the job the FTUE
 * start broadcast schedules in DelegatedBroadcastReceiverTest, is added when FTUE may start. For
 * account-added, allowAccountAddedTriggerFtue decides this from the user, the backup feature and
 * the profile's restore state.
 */
package com.amazon.sync.framework.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import amazon.device.restore.OobeRestoreState;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.sync.AppTest;
import com.amazon.sync.Host;
import com.amazon.sync.framework.providers.UserInfoProvider;
import com.amazon.sync.provider.ipc.api.UserInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UserRegistrationChangedReceiverTest extends AppTest {

    private static final String DIRECTED_ID = "amzn1.account.TEST";

    /**
     * Adds an account of the sign-in service's type named DIRECTED_ID. Its COR and username user
     * data are what the loaded user's cor and userName are read from.
     */
    private void registerAccount() {
        final Bundle attributes = new Bundle();
        attributes.putString("COR", "US");
        attributes.putString("com.amazon.dcp.sso.property.username", "Pat");
        AccountManager.get(app).addAccountExplicitly(new Account(DIRECTED_ID, MAPAccountManager.ACCOUNT_TYPE), null, attributes);
    }

    /**
     * Sorted so that the expected lists can be written in ascending order.
     */
    private List<Integer> pendingJobIds() {
        final List<Integer> ids = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            ids.add(job.getId());
        }
        ids.sort(null);
        return ids;
    }

    @Test
    public void accountAddedReloadsTheUserStartsFtueAndSchedulesTheAccountJob() {
        // Before any account exists, the provider returns the UNREGISTERED_USER instance itself.
        assertSame(UserInfo.UNREGISTERED_USER, UserInfoProvider.getInstance(app).getCurrentUser());
        registerAccount();

        Host.broadcast(new Intent("com.amazon.dcp.sso.action.account.added"));

        final UserInfo user = UserInfoProvider.getInstance(app).getCurrentUser();
        assertEquals(DIRECTED_ID, user.directedId);
        assertEquals("US", user.cor);
        assertEquals("Pat", user.userName);
        // registerAccount stores no pfm value, so it stays null.
        assertNull(user.pfm);
        assertEquals(List.of(8, 9), pendingJobIds());
    }

    @Test
    public void noRestoreStartsFtueAndSchedulesItsJob() {
        Host.broadcast(new Intent("com.amazon.device.restore.intent.NO_RESTORE"));
        assertEquals(List.of(8, 11), pendingJobIds());
    }

    @Test
    public void accountAddedStartsFtueOnlyForAUserWhoseRestoreIsDoneOrNotAvailable() {
        final UserRegistrationChangedReceiver receiver = new UserRegistrationChangedReceiver();
        // The unregistered user is refused.
        assertFalse(receiver.allowAccountAddedTriggerFtue(app, UserInfo.UNREGISTERED_USER));

        registerAccount();
        final UserInfo user = UserInfoProvider.getInstance(app).getCurrentUser();
        // A registered user on a device without the backup feature is allowed, with no restore
        // state set.
        assertTrue(receiver.allowAccountAddedTriggerFtue(app, user));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BACKUP, true);
        // Once backup is a feature, the same user is refused while no restore state is set and
        // while it is IN_PROGRESS, and allowed at COMPLETE.
        assertFalse(receiver.allowAccountAddedTriggerFtue(app, user));
        final int profile = MultipleProfileHelper.myProfileId();
        // The state is written for the current profile id, which is where the check reads it.
        Settings.Secure.putStringForUser(app.getContentResolver(), OobeRestoreState.RESTORE_STATE, "IN_PROGRESS", profile);
        assertFalse(receiver.allowAccountAddedTriggerFtue(app, user));
        Settings.Secure.putStringForUser(app.getContentResolver(), OobeRestoreState.RESTORE_STATE, "COMPLETE", profile);
        assertTrue(receiver.allowAccountAddedTriggerFtue(app, user));

        // Without FTUE the account job alone is scheduled.
        Settings.Secure.putStringForUser(app.getContentResolver(), OobeRestoreState.RESTORE_STATE, "IN_PROGRESS", profile);
        Host.broadcast(new Intent("com.amazon.dcp.sso.action.account.added"));
        // Job 9 alone: account-added still schedules its own job, and only job 8 is left out.
        assertEquals(List.of(9), pendingJobIds());
    }
}
