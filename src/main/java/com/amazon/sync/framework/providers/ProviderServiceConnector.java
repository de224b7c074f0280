/*
 * Keeps at most one binding to the sync provider service and asks it whether a provider component
 * needs to sync. A caller blocks in waitForConnection while a single-thread executor runs bind;
 * the binding's Android callbacks install or drop the connection and call notifyAll to wake the
 * waiter. After each use an unbind is scheduled 5 s later; it closes the connection if it has been
 * idle that long, and otherwise schedules itself again. The connector's monitor guards all shared
 * state. wait releases that monitor, so the executor thread and the callbacks can enter while a
 * caller waits.
 */
package com.amazon.sync.framework.providers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.SystemClock;

import com.amazon.sync.api.SyncRequestInfo;
import com.amazon.sync.provider.ipc.api.IProviderCalls;
import com.amazon.sync.provider.ipc.api.SyncContextImpl;
import com.amazon.sync.provider.ipc.api.logger.Logger;
import com.amazon.sync.provider.ipc.api.logger.PrivateObject;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ProviderServiceConnector {

    /**
     * With each wait lasting up to 500 ms, a caller gives up after about 5 s without a connection.
     */
    static final int NUM_CONNECTION_ATTEMPTS = 10;
    /** Delay before a scheduled bind attempt. */
    private static final long TIME_BETWEEN_CONNECTION_ATTEMPTS_MS = 500L;
    /**
     * Longest single wait on the monitor before the next bind attempt is counted.
     */
    private static final long WAIT_TIME_FOR_CONNECTION = 500L;
    /**
     * With core thread timeout allowed, the executor's only thread ends after 5 s with no work.
     */
    private static final long THREAD_POOL_KEEP_ALIVE_MS = 5000;
    /**
     * Both the delay of a scheduled unbind and the idle time after which a connection counts as
     * timed out.
     */
    private static final long SOURCE_HOLDING_TIME_MS = 5000;
    /**
     * Number of attempts checkSyncNeededForProvider makes, counting the first.
     */
    private static final int DEAD_OBJECT_EXCEPTION_RETRIES = 5;
    private final Context m_context;
    private final UserInfoProvider m_userInfoProvider;
    private final ScheduledThreadPoolExecutor m_serviceConnectionExecutor;
    /** must be used within synchronized (this) blocks */
    volatile ProviderServiceConnection m_providerServiceConn;
    /**
     * The pending unbind task. scheduleUnbind adds one only when none is pending, so at most one
     * is queued.
     */
    volatile Future<?> m_unbindOperation;
    private static final String PROVIDER_SERVICE_ACTION =
            "com.amazon.sync.provider.ipc.SYNC_PROVIDER_SERVICE_CONNECT";
    private static final String PROVIDER_SERVICE_CLASS = "com.amazon.sync.provider.ipc.ProviderService";
    private static final String PROVIDER_SERVICE_PACKAGE = "com.amazon.sync.provider.ipc";
    /**
     * Naming the component makes this an explicit intent that can bind only that one service
     * class.
     */
    private static final Intent SERVICE_INTENT =
            new Intent(PROVIDER_SERVICE_ACTION)
                    .setComponent(
                            new ComponentName(PROVIDER_SERVICE_PACKAGE, PROVIDER_SERVICE_CLASS));

    public ProviderServiceConnector(Context context) {
        this(context, UserInfoProvider.getInstance(context));
    }

    ProviderServiceConnector(Context context, UserInfoProvider userInfoProvider) {
        // Keeping the application context means the connector never holds on to a shorter-lived
        // context.
        this.m_context = context.getApplicationContext();
        this.m_userInfoProvider = userInfoProvider;
        // One thread runs bind and unbind tasks one at a time, in submission order.
        m_serviceConnectionExecutor = new ScheduledThreadPoolExecutor(1);
        m_serviceConnectionExecutor.setKeepAliveTime(
                THREAD_POOL_KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
        m_serviceConnectionExecutor.allowCoreThreadTimeOut(true);
    }

    public synchronized SyncRequestInfo checkSyncNeededForProvider(
            SyncProviderPair syncProviderPair, SyncContextImpl context) {
        SyncRequestInfo result = null;
        // Only DeadObjectException retries, up to 5 times, each on a new binding. Any other
        // exception, or no connection after waiting, stops at once and returns null.
        for (int x = 0; x < DEAD_OBJECT_EXCEPTION_RETRIES; ++x) {
            ProviderServiceConnection connection = waitForConnection();
            if (connection == null) {
                Logger.e("Unable to bind to sync provider service");
                break;
            }
            try {
                Logger.v(
                        "ProviderServiceConnector.checkSyncNeededForProvider -- component name: %s",
                        PrivateObject.wrap(syncProviderPair.providerComponent));
                result =
                        connection
                                .getAppCallback()
                                .checkSyncNeededForComponent(
                                        syncProviderPair.providerComponent, context);
                break;
            } catch (DeadObjectException ex) {
                Logger.e(ex, "Dead object exception when checking if sync is needed. Will retry.");
                // The dead connection is dropped here: its disconnect callback can't run while this
                // method holds the monitor, and the retry would be handed the same connection.
                onServiceDisconnected(connection);
            } catch (Exception ex) {
                Logger.e(
                        ex,
                        "Error occurred while checking if sync is needed for component %s",
                        PrivateObject.wrap(syncProviderPair.providerComponent));
                break;
            } finally {
                // Runs after every attempt that got a connection, even a failed one, so an idle
                // binding is always dropped later; the null-connection break happens before this
                // try and schedules nothing.
                scheduleUnbind();
            }
        }
        return result;
    }

    /**
     * The task calls the synchronized bind, so it blocks on the executor thread until the caller
     * releases the monitor by waiting.
     */
    public synchronized void requestBind() {
        m_serviceConnectionExecutor.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        bind();
                    }
                });
    }

    /**
     * Same as requestBind, but after a 500 ms delay; used for the second and later attempts.
     */
    public synchronized void scheduleBind() {
        m_serviceConnectionExecutor.schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        bind();
                    }
                },
                TIME_BETWEEN_CONNECTION_ATTEMPTS_MS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Called from the binding's connect callback. Any older connection is closed first so only one
     * binding stays open, and notifyAll wakes a caller waiting in waitForConnection.
     */
    public synchronized void onServiceConnected(ProviderServiceConnection connection) {
        if (m_providerServiceConn != null) m_providerServiceConn.close();
        m_providerServiceConn = connection;
        notifyAll();
    }

    /**
     * Example: three checks within 5 s share one pending unbind instead of queuing three.
     */
    public synchronized void scheduleUnbind() {
        if (m_unbindOperation == null || m_unbindOperation.isDone())
            m_unbindOperation =
                    m_serviceConnectionExecutor.schedule(
                            new Runnable() {
                                @Override
                                public void run() {
                                    unbind();
                                }
                            },
                            SOURCE_HOLDING_TIME_MS,
                            TimeUnit.MILLISECONDS);
    }

    /**
     * A stale connection that is no longer the current one is only closed; the shared field and
     * waiters are left alone.
     */
    public synchronized void onServiceDisconnected(ProviderServiceConnection connection) {
        connection.close();
        if (connection == m_providerServiceConn) {
            m_providerServiceConn = null;
            notifyAll();
        }
    }

    public synchronized void bind() {
        // getConnection also marks an existing connection as used, which postpones its idle
        // timeout.
        if (getConnection() != null) return;
        boolean success = false;
        ProviderServiceConnection connection = new ProviderServiceConnection();
        try {
            // True means only that the bind request was accepted; the connection arrives later
            // through onServiceConnected.
            if (connection.bind()) {
                success = true;
            }
        } catch (SecurityException e) {
            Logger.e(e, "Security exception when trying to connect to sync provider service");
        } finally {
            if (!success) {
                Logger.e("Attempt to bind to sync provider service failed");
                // Closing and notifying lets the waiter move on to its next attempt instead of
                // sleeping out the full 500 ms.
                onConnectionFailed(connection);
            }
        }
    }

    /** Drops an idle connection, or checks again later while it is still in use. */
    private synchronized void unbind() {
        if (timeoutConnection()) return;
        // This task is still running here, so its Future is not done; clearing it is what lets
        // scheduleUnbind queue a new check.
        m_unbindOperation = null;
        scheduleUnbind();
    }

    private synchronized ProviderServiceConnection waitForConnection() {
        int tries = 1;
        // The first attempt binds right away; later attempts bind after the scheduled delay.
        while (m_providerServiceConn == null && tries <= NUM_CONNECTION_ATTEMPTS) {
            Logger.d("Attempting to bind to sync provider service (%d/%d)", tries, NUM_CONNECTION_ATTEMPTS);
            if (tries == 1) requestBind();
            else scheduleBind();
            // An interrupted wait is repeated without counting as an attempt.
            while (true) {
                try {
                    // Returns early on notifyAll from a connect, disconnect or failure, or after
                    // 500 ms; meanwhile the monitor is released.
                    wait(WAIT_TIME_FOR_CONNECTION);
                    tries++;
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
        ProviderServiceConnection connection = m_providerServiceConn;
        // Marking the connection used restarts its idle clock, so a pending unbind does not close
        // it just after it is handed out.
        if (connection != null) connection.markUsed();
        return connection;
    }

    private synchronized ProviderServiceConnection getConnection() {
        ProviderServiceConnection connection = m_providerServiceConn;
        if (connection != null) connection.markUsed();
        return connection;
    }

    private synchronized void onConnectionFailed(ProviderServiceConnection connection) {
        connection.close();
        notifyAll();
    }

    /**
     * Closes the provider service connection if it has been idle for too long.
     *
     * @return whether no provider service connection remains
     */
    private synchronized boolean timeoutConnection() {
        // No connection left, so unbind stops rescheduling; waiters are woken to check again.
        if (m_providerServiceConn == null) {
            notifyAll();
            return true;
        }
        // Example: last used at 10000 ms and now 15000 ms gives 5000 >= 5000, so the connection is
        // closed.
        if (m_providerServiceConn.isTimedOut()) {
            m_providerServiceConn.close();
            m_providerServiceConn = null;
            notifyAll();
            return true;
        }
        return false;
    }

    /**
     * Inner class: its callbacks forward to the enclosing connector's synchronized methods.
     */
    public class ProviderServiceConnection implements ServiceConnection {

        private long m_lastUsed;
        /**
         * Null until the service connects, so getAppCallback returns null before then.
         */
        private IProviderCalls m_providerCalls;

        ProviderServiceConnection() {
            m_lastUsed = SystemClock.uptimeMillis();
        }

        public void markUsed() {
            m_lastUsed = SystemClock.uptimeMillis();
        }

        public IProviderCalls getAppCallback() {
            return m_providerCalls;
        }

        boolean bind() {
            return m_context.bindService(
                    SERVICE_INTENT, this, Context.BIND_ALLOW_OOM_MANAGEMENT | Context.BIND_AUTO_CREATE);
        }

        void close() {
            Logger.d("Unbinding from sync provider service");
            try {
                m_context.unbindService(this);
            } catch (IllegalArgumentException e) {
                // The connection may not be registered with the Context manager if bind was called
                // but onServiceConnected was not.
            }
        }

        boolean isTimedOut() {
            return SystemClock.uptimeMillis() - m_lastUsed >= SOURCE_HOLDING_TIME_MS;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.d("Service connected for component %s", PrivateObject.wrap(className));
            // Turns the raw binder into a typed proxy for the remote calls.
            m_providerCalls = IProviderCalls.Stub.asInterface(service);
            // May block on Android's callback thread until the connector's monitor is free.
            ProviderServiceConnector.this.onServiceConnected(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.d("Source %s disconnected", className);
            ProviderServiceConnector.this.onServiceDisconnected(this);
        }
    }
}
