/*
 * Reacts to account-added, account-removed and no-restore broadcasts by making the user provider
 * look up the current user again, deciding whether to broadcast a start-FTUE intent, and then
 * handing the intent to the base receiver, which schedules one job for each id that getJobId
 * returns. The FTUE broadcast is always sent before any job is scheduled. For account added, FTUE
 * starts only for a registered user, and only when the device has no backup feature or the
 * profile's restore state is COMPLETE; for no restore it always starts. getJobId maps account
 * added and account removed to their client sync service jobs and returns an empty list for any
 * other action, so subclasses such as the no-restore listener supply their own ids.
 */
package com.amazon.sync.framework.receivers;

import amazon.device.restore.OobeRestoreState;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.sync.framework.job.JobId;
import com.amazon.sync.framework.job.JobIds;
import com.amazon.sync.framework.providers.UserInfoProvider;
import com.amazon.sync.provider.ipc.api.UserInfo;
import com.amazon.sync.provider.ipc.api.logger.Logger;
import com.amazon.sync.provider.ipc.api.logger.PrivateObject;
import com.amazon.sync.service.Manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles account added/removed and no restore broadcasts: refreshes the current user,
 * starts the FTUE where allowed and schedules the matching jobs.
 */
public class UserRegistrationChangedReceiver extends DelegatedBroadcastReceiver
{

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // With a null intent or action nothing happens: no log, no FTUE and no call to the base
        // receiver, so no job is scheduled.
        if (intent != null && intent.getAction() != null)
        {
            final String action = intent.getAction();

            Logger.v("UserRegistrationChangedReceiver.onReceive action = %s", action);

            final UserInfoProvider userInfoProvider = UserInfoProvider.getInstance(context);
            // Invalidating first makes getCurrentUser look the user up again for this broadcast.
            userInfoProvider.invalidateUser();
            final UserInfo user = userInfoProvider.getCurrentUser();

            boolean notifyFtue = false;

            if ("com.amazon.dcp.sso.action.account.added".equals(action))
            {
                Logger.d("User %s has registered", PrivateObject.wrap(user.directedId));
                notifyFtue = allowAccountAddedTriggerFtue(context, user);
            }
            else if ("com.amazon.device.restore.intent.NO_RESTORE".equals(action))
            {
                Logger.d("User %s has chosen not to restore...", PrivateObject.wrap(user.directedId));
                // Choosing not to restore starts FTUE with no further checks on the user or the
                // restore state.
                notifyFtue = true;
            }
            else if ("com.amazon.dcp.sso.action.account.removed".equals(action))
            {
                // Account removal never triggers FTUE; only its job is scheduled below.
                Logger.d("User has deregistered - Profile %d",user.profileId);
            }

            if (notifyFtue)
            {
                notifyFtue(context, user);
            }

            // Runs for every action, whether or not FTUE was triggered; the job ids come from
            // getJobId of the runtime subclass.
            super.onReceive(context, intent);
        }
    }

    /**
     * For example, a registered user with the backup feature present and restore state "COMPLETE"
     * gives true, any other restore state gives false, and the unregistered sentinel gives false
     * whatever the device supports.
     */
    public boolean allowAccountAddedTriggerFtue(final Context context, final UserInfo user)
    {
        boolean doFtue = false;

        // Identity comparison, so only that exact sentinel instance counts as unregistered.
        if ( user == UserInfo.UNREGISTERED_USER )
        {
            doFtue = false;
        }
        else if ( ! context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BACKUP) )
        {
            // Without the backup feature the restore state is not read at all, and FTUE is
            // allowed.
            Logger.w("Backup and Restore functionality has been disabled on this device");
            doFtue = true;
        }
        else
        {
            // The restore state is read for the profile of the running process, not for the
            // profile stored in user.
            final int profileId =  MultipleProfileHelper.myProfileId();
            doFtue = "COMPLETE".equals(OobeRestoreState.getRestoreStateForProfile(context, profileId));

            Logger.d("allowAccountAddedTriggerFtue: Profile = %d, returning %b", profileId, doFtue);

        }

        return doFtue;
    }

    private static void notifyFtue(final Context context, final UserInfo user)
    {
        Logger.d("FTUE: Notify device for FTUE to begin for user %s, profile %d",
                PrivateObject.wrap(user.directedId), user.profileId);
        // Delivery is limited to this app's own package and to receivers that hold the FTUE
        // permission.
        final Intent intent = new Intent();
        intent.setAction("com.amazon.kindle.intent.START_FTUE");
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent, Manifest.permission.FTUE);
    }

    @Override
    List<JobId> getJobId(Intent intent)
    {
        // Any other action, including no restore, leaves this list empty, so the base receiver's
        // loop schedules nothing.
        List<JobId> jobIds = new ArrayList<>();
        if (intent != null && intent.getAction() != null)
        {
            String action = intent.getAction();
            if ( "com.amazon.dcp.sso.action.account.added".equals(action) )
            {
                jobIds.add(JobIds.getInstance().getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.USER_ACCOUNT_ADDED));
            }
            else if ( "com.amazon.dcp.sso.action.account.removed".equals(action) )
            {
                jobIds.add(JobIds.getInstance().getStaticJobId(JobId.JobOwner.CLIENT_SYNC_SERVICE, JobId.JobReason.USER_ACCOUNT_REMOVED));
            }
        }

        return jobIds;
    }
}
