package com.selderix.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The library's worker threads: one thread for tasks that must run in order, a pool for the rest.
 */
public class ThreadPool {

    private static ThreadPool instance;

    /**
     * One thread, so serial tasks run one at a time in the order they were added.
     */
    private final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    /**
     * Grows a thread for each task that finds no idle one, with no upper bound.
     */
    private final ExecutorService parallelExecutor = Executors.newCachedThreadPool();

    /**
     * After stopThreadPool() the next call makes a new pool.
     */
    public static synchronized ThreadPool getInstantiation() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public void addSerialTask(Runnable task) {
        // After stopThreadPool this throws RejectedExecutionException. Use getInstantiation() for
        // a fresh pool.
        serialExecutor.execute(task);
    }

    public void addParallelTask(Runnable task) {
        parallelExecutor.execute(task);
    }

    /**
     * Takes no new tasks; those already queued still run.
     */
    public void stopThreadPool() {
        synchronized (ThreadPool.class) {
            // Clears the singleton only if it is still this pool, so a newer pool is kept.
            if (instance == this) {
                instance = null;
            }
        }
        serialExecutor.shutdown();
        parallelExecutor.shutdown();
    }

    /**
     * After stopThreadPool(), waits up to timeoutMillis for the ordered tasks already queued.
     */
    public boolean awaitSerialTasks(long timeoutMillis) throws InterruptedException {
        // Returns false on timeout. Before stopThreadPool it always waits the full time.
        return serialExecutor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
