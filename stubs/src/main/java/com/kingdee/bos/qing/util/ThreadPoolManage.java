/*
 * Stands in for the host platform's named thread pools. Each name gets one cached pool of daemon
 * threads. A wrapper set through setExecutorService is applied to the pool and to each submitted
 * runnable, on the submitting thread.
 */
package com.kingdee.bos.qing.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolManage {

    public enum QingThreadPoolName {
        QING_LONG_TIME_TASK_HANDLER
    }

    public interface IExecutorServiceWrapper {
        ExecutorService wrap(ExecutorService threadPool);

        Runnable wrapRunnable(Runnable runnable);
    }

    private static final Map<QingThreadPoolName, ExecutorService> POOLS = new EnumMap<>(QingThreadPoolName.class);

    private static volatile IExecutorServiceWrapper wrapper;

    private ThreadPoolManage() {
    }

    public static void setExecutorService(IExecutorServiceWrapper executorServiceWrapper) {
        wrapper = executorServiceWrapper;
    }

    public static Future<?> submit(QingThreadPoolName poolName, Runnable runnable) {
        ExecutorService pool = pool(poolName);
        IExecutorServiceWrapper current = wrapper;
        if (current == null) {
            return pool.submit(runnable);
        }
        return current.wrap(pool).submit(current.wrapRunnable(runnable));
    }

    private static synchronized ExecutorService pool(QingThreadPoolName poolName) {
        return POOLS.computeIfAbsent(poolName, name -> {
            AtomicInteger count = new AtomicInteger();
            return Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, name.name() + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        });
    }
}
