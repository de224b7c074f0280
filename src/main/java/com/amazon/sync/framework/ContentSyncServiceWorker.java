/*
 * Turns each service request into a task on ManagedThreadPool that calls the matching SyncManager
 * method and then the caller's callback, which for jobs ends the job. Sync and periodic sync
 * intents share the single Sync thread, so they run one at a time in order. All other requests go
 * to the multi-threaded Background pool. If a SyncManager call throws, the callback is skipped and
 * the pool only logs the error.
 */
package com.amazon.sync.framework;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

final class ContentSyncServiceWorker {
    private final ManagedThreadPool m_threadPool;
    private final SyncManager m_syncManager;

    ContentSyncServiceWorker(Context context, Account account) {
        // getSyncProviderCache blocks until CSFInit's setup finishes and throws
        // IllegalStateException if CSFInit.initialize was never called, so the worker must be
        // built after that.
        m_syncManager = new SyncManager(context, account, CSFInit.getInstance(context).getSyncProviderCache());
        m_threadPool = new ManagedThreadPool();
        // init runs asynchronously. The Background pool has many threads and the Sync pool is
        // separate, so nothing here orders init before handlers queued later.
        m_threadPool.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                m_syncManager.init();
            }
        });
    }

    /**
     * True while any task is running or queued, or within idleTime ms of the last submission.
     */
    boolean isActive(long idleTime) {
        return m_threadPool.isActive(idleTime);
    }

    /**
     * Stops SyncManager before its pools. ManagedThreadPool.shutdown lets already queued tasks
     * run, waiting up to 10 seconds per pool.
     */
    void shutdown() {
        m_syncManager.shutdown();
        m_threadPool.shutdown();
    }

    void handleBootComplete(final Runnable callback) {
        m_threadPool.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                m_syncManager.handleBootComplete();
                callback.run();
            }
        });
    }

    void handlePackageAdded(final String packageName, final Runnable callback) {
        m_threadPool.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                m_syncManager.handlePackageAdded(packageName);
                callback.run();
            }
        });
    }

    void handlePackageReplaced(final String packageName, final Runnable callback) {
        m_threadPool.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                m_syncManager.handlePackageReplaced(packageName);
                callback.run();
            }
        });
    }

    void handlePackageRemoved(final String packageName, final Runnable callback) {
        m_threadPool.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                m_syncManager.handlePackageRemoved(packageName);
                callback.run();
            }
        });
    }

    void handleSyncIntent(final Intent intent, final Runnable callback) {
        m_threadPool.runOnThread(ManagedThreadPool.Type.Sync, new Runnable() {
            @Override
            public void run() {
                m_syncManager.handleSyncIntent(intent);
                callback.run();
            }
        });
    }

    void handlePeriodicSyncIntent(final Intent intent, final Runnable callback) {
        m_threadPool.runOnThread(ManagedThreadPool.Type.Sync, new Runnable() {
            @Override
            public void run() {
                m_syncManager.handlePeriodicSyncIntent(intent);
                callback.run();
            }
        });
    }

    void checkAndSchedulePeriodicProviders(final Runnable callback) {
        m_threadPool.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                m_syncManager.checkAndSchedulePeriodicProviders();
                callback.run();
            }
        });
    }
}
