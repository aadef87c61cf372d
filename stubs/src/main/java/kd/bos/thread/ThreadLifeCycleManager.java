/*
 * Stands in for the host platform's thread life-cycle hooks: work handed to a pool runs with the
 * RequestContext of the thread that handed it over, and the pool thread's own context comes back
 * afterwards.
 */
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public final class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    /** Captures the caller's context now and sets it around run(). */
    public static Runnable wrapRunnable(Runnable runnable) {
        RequestContext context = RequestContext.get();
        return () -> {
            RequestContext previous = RequestContext.get();
            RequestContext.set(context);
            try {
                runnable.run();
            } finally {
                RequestContext.set(previous);
            }
        };
    }

    /** Every task reaches execute (submit and invokeAll go through it), where it is wrapped. */
    public static ExecutorService wrapExecutorService(ExecutorService pool) {
        return new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                pool.execute(wrapRunnable(command));
            }

            @Override
            public void shutdown() {
                pool.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return pool.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return pool.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return pool.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return pool.awaitTermination(timeout, unit);
            }
        };
    }
}
