/*
 * Owns two executors keyed by Type: a one-thread Sync pool that runs its tasks strictly in order
 * and a large Background pool whose tasks run at background priority. Every submission stamps
 * m_lastExecutionTime. isActive combines that stamp with the pools' running and queued work to
 * tell whether the owner is still busy. Both pools are ErrorHandlingExecutors, so an exception
 * thrown by a task is logged rather than lost inside its Future.
 */
package com.amazon.sync.framework;

import android.os.SystemClock;

import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/* This class provides the objects owned by the ContentSyncServiceWorker with two thread pools.
 * They consist of one serialized Sync thread used to perform user-initiated client syncs and one
 * multi-threaded Background thread pool used to perform background or scheduled syncs
 * as well as handle other request from OS to the service.
 */
final class ManagedThreadPool {
    enum Type {
        Sync,
        Background
    }

    /**
     * A java.lang.Thread priority on the 1 to 10 scale (normal is 5), set when each Background
     * thread is created; the Android scheduling priority is set separately per task.
     */
    private static int THREAD_PRIORITY_BACKGROUND = 4;
    /**
     * For example, 4 processors give 100 threads.
     */
    private static int BKGD_THREAD_POOL_MAX_SIZE = Runtime.getRuntime().availableProcessors() * 25;
    private final Map<Type, ThreadPoolExecutor> m_threadPools;
    private long m_lastExecutionTime;

    ManagedThreadPool() {
        m_threadPools = new HashMap<Type, ThreadPoolExecutor>();
        // One thread with an unbounded queue; its core thread does not time out, so it stays alive
        // until shutdown.
        m_threadPools.put(Type.Sync, new ErrorHandlingExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "Sync worker thread");
                    }
                }));

        // Core size equals max size and the queue is unbounded, so each submission starts a new
        // thread until the pool holds that many; only then do tasks queue. allowCoreThreadTimeOut
        // lets threads idle for 10 seconds exit, so a quiet pool shrinks to zero.
        ThreadPoolExecutor bgkExecutor = new ErrorHandlingExecutor(BKGD_THREAD_POOL_MAX_SIZE, BKGD_THREAD_POOL_MAX_SIZE, 10,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Background worker thread");
                t.setPriority(THREAD_PRIORITY_BACKGROUND);
                return t;
            }
        });
        bgkExecutor.allowCoreThreadTimeOut(true);
        m_threadPools.put(Type.Background, bgkExecutor);
        updateLastExecutionTime();
    }

    /**
     * Pools are stopped one after another, each given up to 10 seconds to finish, so this can
     * block about 20 seconds. A pool that does not finish in time is logged and left to finish on
     * its own.
     */
    void shutdown() {
        for (Map.Entry<Type, ThreadPoolExecutor> e : m_threadPools.entrySet()) {
            ThreadPoolExecutor executorService = e.getValue();
            executorService.shutdown();

            try {
                if (executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    Logger.v("%s threadpool has shut down", e.getKey());
                    continue;
                }
            } catch (InterruptedException ex) {
                Logger.w(ex, "%s threadpool interrupted while waiting to shutdown", e.getKey());
            }
            Logger.e("Unable to shutdown %s threadpool gracefully. Giving up", e.getKey());
        }
    }

    boolean isActive(long idleTime) {
        for (ThreadPoolExecutor execService : m_threadPools.values()) {
            if (execService.getActiveCount() > 0 || !execService.getQueue().isEmpty()) {
                return true;
            }
        }

        // With no pool busy and idleTime 60000, a last submission 30 s ago returns true and one 90
        // s ago returns false. uptimeMillis does not advance in deep sleep.
        return sinceLastExecutionTime() <= idleTime;
    }

    void runOnBackgroundThread(Runnable command) {
        updateLastExecutionTime();
        m_threadPools.get(Type.Background).submit(new Runnable() {
            @Override
            public void run() {
                // Applied per task, since each pool thread runs many tasks.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                command.run();
            }
        });
    }

    void runOnThread(Type threadPoolType, Runnable command) {
        if (threadPoolType == Type.Background) {
            runOnBackgroundThread(command);
        } else {
            updateLastExecutionTime();
            // Sync tasks are submitted unwrapped, so they keep the thread's default priority.
            m_threadPools.get(threadPoolType).submit(command);
        }
    }

    private void updateLastExecutionTime() {
        m_lastExecutionTime = SystemClock.uptimeMillis();
    }

    private long sinceLastExecutionTime() {
        return SystemClock.uptimeMillis() - m_lastExecutionTime;
    }

    private static class ErrorHandlingExecutor extends ThreadPoolExecutor {
        private ErrorHandlingExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                      LinkedBlockingQueue<Runnable> workQueue,
                                      ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            // submit wraps each task in a FutureTask, which catches the task's exception, so t is
            // null here and the error must be read back from the Future. isDone avoids blocking,
            // and get rethrows the task's exception as the cause of an ExecutionException.
            if (t == null && r instanceof Future<?>) {
                try {
                    Future<?> future = (Future<?>) r;
                    if (future.isDone()) {
                        future.get();
                    }
                } catch (CancellationException ce) {
                    t = ce;
                } catch (ExecutionException ee) {
                    t = ee.getCause();
                } catch (InterruptedException ie) {
                    // restore the interrupt flag
                    Thread.currentThread().interrupt();
                }
            }

            if (t != null) {
                Logger.e(t, "Unhandled exception detected on %s\n", Thread.currentThread());
            }
        }
    }
}
