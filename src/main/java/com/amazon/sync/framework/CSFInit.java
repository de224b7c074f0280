/*
 * Lazily creates one process-wide instance and, on initialize, starts MAP, then builds the sync
 * account and provider cache on a one-off background thread. The result is held in a Future, and
 * getAccount and getSyncProviderCache block on it. They must follow initialize() or they throw
 * IllegalStateException. Setup runs once per instance, guarded by the synchronized initialize and
 * the m_isInitialized flag.
 */
package com.amazon.sync.framework;

import android.accounts.Account;
import android.content.Context;
import android.text.format.DateUtils;

import com.amazon.identity.auth.device.api.MAPInit;
import com.amazon.sync.framework.account.AccountMgr;
import com.amazon.sync.framework.providers.SyncProviderCache;
import com.amazon.sync.framework.providers.SyncProviderXmlLoader;
import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This is used to initialize the Content Sync Framework
 */
public final class CSFInit {
    /**
     * 5 * 1000 = 5000 ms. This only sets how often a timeout is logged while waiting;
     * getInitializedState keeps waiting after each one.
     */
    private static final long INITIALIZED_STATE_TIMEOUT = 5 * DateUtils.SECOND_IN_MILLIS;
    private static final boolean ENABLE_SYSTRACE = false;

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile CSFInit s_instance;

    public static CSFInit getInstance(Context context) {
        if (s_instance == null) {
            synchronized (CSFInit.class) {
                if (s_instance == null) {
                    // The context passed on the first call is kept for the life of the process;
                    // contexts passed on later calls are ignored.
                    s_instance = new CSFInit(context);
                }
            }
        }
        return s_instance;
    }

    private final Context m_context;
    private volatile boolean m_isInitialized = false;
    /**
     * Read by getter threads without the lock, hence volatile. It is written before
     * m_isInitialized, so a reader that sees the flag set also sees this future.
     */
    private volatile Future<InitializedState> m_futureState;


    private CSFInit(Context context) {
        m_context = context;
        Logger.init(m_context);
    }

    /**
     * This is used to initialize the Content Sync Framework
     */
    public synchronized void initialize() {
        if (!m_isInitialized) {
            Logger.d("Initializing CSFInit");
            MAPInit mapInit = MAPInit.getInstance(m_context);
            mapInit.initialize();

            ExecutorService executor = Executors.newSingleThreadExecutor();
            m_futureState = executor.submit(new Callable<InitializedState>() {
                @Override
                public InitializedState call() throws Exception {
                    Account account = AccountMgr.createSyncAccount(m_context);
                    SyncProviderCache cache = new SyncProviderCache(m_context, account);
                    cache.update(SyncProviderXmlLoader.all(m_context));

                    InitializedState state = new InitializedState();
                    state.m_syncProviderCache = cache;
                    state.m_account = account;
                    return state;
                }
            });
            // The submitted setup still runs; the thread ends after it.
            executor.shutdown();

            m_isInitialized = true;
        }
    }

    public SyncProviderCache getSyncProviderCache() {
        return getInitializedState().m_syncProviderCache;
    }

    public Account getAccount() {
        return getInitializedState().m_account;
    }

    private InitializedState getInitializedState() {
        if (!m_isInitialized) {
            Logger.w("CSFInit has not been initialized");
            throw new IllegalStateException("CSFInit has not been initialized");
        }

        // Waits without giving up: an interrupt or a timeout loops back into get, so a caller
        // blocks until setup finishes. Only a setup failure ends the loop, logging the cause and
        // returning null.
        while (true) {
            try {
                return m_futureState.get(INITIALIZED_STATE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                continue;
            } catch (ExecutionException e) {
                Logger.e(e.getCause(), "Unable to initialize CSFInit");
                break;
            } catch (TimeoutException e) {
                Logger.e("Timeout waiting to initialize CSFInit");
                // even if we timeout, we should continue waiting to make sure initialization has been completed
            }
        }

        return null;
    }

    /**
     * Filled on the executor thread; Future.get makes its fields visible to the thread that reads
     * them.
     */
    private static class InitializedState {
        private SyncProviderCache m_syncProviderCache;
        private Account m_account;
    }
}
