package com.amazon.sync.framework.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.firemetrics.MetricReporter;
import com.amazon.firemetrics.MetricsValidationException;
import com.amazon.sync.framework.metrics.CsfMetric;
import com.amazon.sync.framework.metrics.CsfMetricsManagerProvider;
import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Storage for Sync data. We only use one database to store everything Sync related. Everyone
 * should assume init() and shutdown() can be called more than once. Before you do anything, make
 * sure you have a handle to the SyncDataStore by calling {@link
 * SyncDataStore#getInstance(Context)}. The first time you call getInstance, it will create one and
 * every subsequent call will simply return the existing instance. After calling init() you must
 * call shutdown() to close all of the SQLite connections, thread pools, and free all associated
 * resources.
 */
public class SyncDataStore {
    /** The timeout (in seconds) to wait for graceful shutdown. */
    private static final long SHUTDOWN_TIMEOUT_SEC = 10;

    /** Singleton of SyncDataStore. */
    private static volatile SyncDataStore s_instance;

    /** Database open helper. It takes care of database initialization. */
    private DBOpenHelper m_dbHelper;

    /** Thread pool executor to run database init. */
    private ThreadPoolExecutor m_executorService;

    /** Database object obtained asynchronously. */
    private volatile Future<SQLiteDatabase> m_futureDb;

    /** CountDownLatch to let everyone know that db is now ready to be used. */
    private volatile CountDownLatch m_dbInitialized;

    /** Lock that everyone should obtain before attempting to touch the database. */
    private final Object m_dbLock;

    /** Map of SyncState that keeps track of sync data on a per source basis. */
    private final ConcurrentMap<String, SyncState> m_sourceSyncMap;

    /** {@link CsfMetric} object which denotes a problem with a corrupted database. */
    private final CsfMetric m_dbCorruptHandlerMetric;
    /**
     * A {@link CsfMetric} object which denotes that we have deleted the database as it could be
     * corrupt.
     */
    private final CsfMetric m_dbDeleteFromCorruptionMetric;

    /** {@link MetricReporter} for this application */
    private final MetricReporter m_metricReporter;

    /**
     * Gets a single instance of {@link SyncDataStore}.
     *
     * @return The instance of SyncDataStore
     */
    public static SyncDataStore getInstance(final Context context) {
        // Double-checked locking on the volatile field. Only the first caller's context is used;
        // later contexts are ignored.
        if (s_instance == null) {
            synchronized (SyncDataStore.class) {
                if (s_instance == null) {
                    s_instance = new SyncDataStore(context);
                }
            }
        }

        return s_instance;
    }

    /** Default constructor. */
    private SyncDataStore(Context context) {
        m_dbHelper = new DBOpenHelper(context);
        // Count 1 means init has not run since construction, the last shutdown or a failed open;
        // init brings it to 0.
        m_dbInitialized = new CountDownLatch(1);
        m_dbLock = new Object();
        m_sourceSyncMap = new ConcurrentHashMap<String, SyncState>();
        // create csf metrics
        m_dbCorruptHandlerMetric = new CsfMetric(CsfMetric.CORRUPT_HANDLER);
        m_dbDeleteFromCorruptionMetric = new CsfMetric(CsfMetric.DELETE_FROM_CORRUPTION);
        m_metricReporter = CsfMetricsManagerProvider.getMetricsManager(
                context.getApplicationContext());
    }

    /**
     * Initializes the SyncDataStore asynchronously but returns immediately. Repeat calls to this
     * method will not init the store again.
     */
    public void init() {
        synchronized (m_dbLock) {
            // A count of 0 means init already ran, so repeat calls do nothing until shutdown or a
            // failed open replaces the latch.
            if (m_dbInitialized.getCount() != 0) {
                // Initialize everything
                m_sourceSyncMap.clear();
                if (m_executorService == null) {
                    // One thread serializes database opens, and the unbounded queue never rejects
                    // a submission.
                    m_executorService = new ThreadPoolExecutor(
                            /* corePoolSize= */ 1,
                            /* maxPoolSize= */ 1,
                            /* threadKeepAliveTime= */ 10,
                            /* keep alive unit */ TimeUnit.SECONDS,
                            /* queue */ new LinkedBlockingQueue<Runnable>(),
                            /* thread factory */ new ThreadFactory() {
                                @Override
                                public Thread newThread(Runnable runnable) {
                                    return new Thread(runnable, "SyncDataStore Thread");
                                }
                            });
                    // The thread exits after 10 idle seconds, so no thread lingers once the open
                    // is done.
                    m_executorService.allowCoreThreadTimeOut(true);
                }

                // The open runs off the caller's thread. The future holds either the database or
                // the exception thrown by openOrCreateDatabase.
                m_futureDb = m_executorService.submit(new Callable<SQLiteDatabase>() {
                    @Override
                    public SQLiteDatabase call() throws Exception {
                        return
                                m_dbHelper.openOrCreateDatabase(new SyncDBErrorHandler());
                    }
                });

                // The latch opens as soon as the task is queued, not when the database is open.
                // getDatabase then blocks in m_futureDb.get() until the open finishes.
                m_dbInitialized.countDown();
            }
            // else no-op
        }
    }

    /** Shuts down the SyncDataStore gracefully. Blocks until shutdown is complete. */
    public void shutdown() {
        synchronized (m_dbLock) {
            // A queued open is cancelled first, so it cannot reopen the database after the close.
            if (m_futureDb != null) {
                m_futureDb.cancel(false);
            }
            // close or try to close database
            m_dbHelper.close();

            // reset CountDownLatch and reference to Future in case user calls init()
            // again.
            if (m_futureDb != null) {
                // Clearing the future and replacing the latch together lets a later init submit a
                // new open.
                m_futureDb = null;
                m_dbInitialized = new CountDownLatch(1);
            }

            if (m_executorService == null) {
                Logger.v("SyncDataStore has already shut down");
                return;
            }

            // Nothing new is accepted, and a cancelled open is skipped.
            m_executorService.shutdown();

            try {
                if (m_executorService.awaitTermination(
                        SHUTDOWN_TIMEOUT_SEC,
                        TimeUnit.SECONDS)) {
                    Logger.d("SyncDataStore has shut down");
                    return;
                }
            } catch (InterruptedException ie) {
                Logger.w(ie, "SyncDataStore interrupted while waiting to shutdown");
            } finally {
                // The reference is dropped even after a timeout or interrupt. The next init builds
                // a new executor and any stuck thread is left behind.
                m_executorService = null;
            }

            // database should at least be closed by now so returning anyway
            Logger.e("Unable to shutdown SyncDataStore gracefully. Exiting");
        }
    }

    /**
     * The state of how a sync source is doing. An example is an APL.
     *
     * @param providerId A unique identifier for the sync source in concern.
     */
    public SyncState getSyncState(final String providerId) {
        // Lock-free fast path. Only a cache miss takes m_dbLock and touches the database.
        SyncState syncState = m_sourceSyncMap.get(providerId);

        if (syncState == null) {
            synchronized (m_dbLock) {
                // Reads the row while holding m_dbLock, which can block for the 5-second wait plus
                // the database open. putIfAbsent keeps whichever instance reached the map first.
                SyncState newSyncState = new SyncState(getDatabase(), providerId);
                syncState = m_sourceSyncMap.putIfAbsent(providerId, newSyncState);
                if (syncState == null) {
                    syncState = newSyncState;
                }
            }
        }

        return syncState;
    }

    /**
     * Commits the syncState to persistent store.
     *
     * @param syncState object to commit to db
     */
    public void saveSyncState(final SyncState syncState) {
        if (syncState == null) {
            Logger.w("Unable to commit sync state - syncState is null");
            return;
        }

        synchronized (m_dbLock) {
            // The map entry is replaced only when the row was written.
            if (syncState.commit(getDatabase())) {
                m_sourceSyncMap.put(syncState.getId(), syncState);
            }
        }
    }

    /** Gets a handle to the actual database. */
    private SQLiteDatabase getDatabase() {
        try {
            // Callers already hold m_dbLock, and Java locks are reentrant, so calling init from
            // here does not deadlock. After 5 seconds without an init, this starts one itself.
            if (!m_dbInitialized.await(5, TimeUnit.SECONDS)) {
                // probably hanging for some reason, try to kick off the init again.
                init();
            }

            // Blocks with no timeout until the open task finishes.
            return m_futureDb.get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(
                    "getDatabase has been interrupted. Probably shutting down",
                    ie.getCause());
        } catch (ExecutionException ee) {
            // Wraps whatever the open threw, for example the IOException from directory creation
            // or the SQLException from schema creation. The failed open is not kept: with a new
            // latch, the next access starts another.
            m_dbInitialized = new CountDownLatch(1);
            throw new RuntimeException("unable to obtain DB", ee);
        }
    }

    /**
     * Class to define a onCorruption function and implement it such that when database is detected
     * as corrupted, we can recreate the database
     */
    private class SyncDBErrorHandler implements DatabaseErrorHandler {
        @Override
        public void onCorruption(SQLiteDatabase database) {
            Logger.e("Corrupted database detected. Attempting to resolve");
            // we want to report a metric for every call we make to this function
            try {
                // Recorded on every corruption callback, even when the integrity check later
                // passes.
                m_metricReporter.record(m_dbCorruptHandlerMetric);
            } catch (MetricsValidationException e) {
                Logger.e("Exception when reporting metric: "
                        + m_dbCorruptHandlerMetric.getMetricName());
            }

            // validates and closes db; databaseOk is true only if the integrity check passed
            boolean databaseOk = validateAndCloseDb(database);

            if (databaseOk) {
                Logger.w("No corruption in the sync database");
            } else {
                // delete database => can fail. Ignore return value
                try {
                    m_metricReporter.record(m_dbDeleteFromCorruptionMetric);
                } catch (MetricsValidationException e) {
                    Logger.e("Exception when reporting metric: "
                            + m_dbDeleteFromCorruptionMetric.getMetricName());
                }
                // Closes the handle given to the callback as well before the file is removed.
                // closeQuietly ignores a second close.
                closeQuietly(database);
                // Also closes the helper's own handle. A failed delete is only logged.
                m_dbHelper.deleteDatabase();
            }

            // whatever happens, shut down SyncDataStore so it can be initialized again. It runs on
            // its own thread: the open that reports the corruption holds the helper's lock, and a
            // caller of getDatabase may hold m_dbLock while it waits for that open.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    shutdown();
                }
            }, "SyncDataStore shutdown").start();
        }

        /**
         * Validates the database for corruption. The passed database will always be closed if the
         * database is open. This method returns false if a SQLiteException is thrown or the
         * database is not open, so that the database gets deleted.
         *
         * @param database database to be checked for corruption
         * @return true if database is not corrupt
         */
        private boolean validateAndCloseDb(SQLiteDatabase database) {
            boolean isDbValid = false;
            // A handle that is not open cannot be checked and counts as corrupt, so the file gets
            // deleted.
            if (database.isOpen()) {
                try {
                    // from the docs, this can be expensive
                    isDbValid = database.isDatabaseIntegrityOk();
                } catch (SQLiteException sqe) {
                    // we know for a fact that the db is in a bad state, set it to not OK
                    isDbValid = false;
                } finally {
                    // Runs on every path where the handle was open, including when the integrity
                    // check throws.
                    closeQuietly(database);
                }
            }

            return isDbValid;
        }

        /** Close a SQLiteDatabase handle. Don't log the exception */
        private void closeQuietly(SQLiteDatabase database) {
            // Closes a database quietly. Does not care about the status of the database
            try {
                // Exceptions are swallowed so the caller always goes on to delete and shut down.
                database.close();
            } catch (SQLiteException sqe) {
                // ignore
            }
        }
    }
}
