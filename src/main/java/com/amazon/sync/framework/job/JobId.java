/*
 * Describes a job by its numeric id, the reason it runs and the service that owns it. JobIds keys
 * its fixed jobs by an owner and reason pair, and SYNC_PROVIDER_ALARM marks the counter-based
 * alarm jobs.
 */
package com.amazon.sync.framework.job;

public interface JobId {

    int getId();

    JobReason getReason();

    JobOwner getOwner();

    enum JobOwner {

        CLIENT_SYNC_SERVICE, CSF_MAINTENANCE_SERVICE
    }

    enum JobReason {
        SYNC_PROVIDER_ALARM,
        PACKAGE_ADDED,
        PACKAGE_REPLACED,
        PACKAGE_REMOVED,
        BOOT_COMPLETED,
        REFRESH_SYNC_CONFIG,
        GLOBAL_SYNC,
        FTUE,
        USER_ACCOUNT_ADDED,
        USER_ACCOUNT_REMOVED,
        NO_RESTORE,
        LOCALE_CHANGE,
        RESTORE_CONTENT,
        COR_PFM_CHANGE,
        ICS_NOTIFICATION
    }
}
