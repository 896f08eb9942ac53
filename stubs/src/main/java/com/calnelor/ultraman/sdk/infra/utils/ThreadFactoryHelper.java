// Stand-in for the host SDK: builds thread pools with named threads.
package com.calnelor.ultraman.sdk.infra.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool builder.
 */
public class ThreadFactoryHelper {

    private ThreadFactoryHelper() {
    }

    /**
     * A fixed pool of poolSize threads named "name-N" with a queue of queueSize tasks.
     */
    public static ThreadPoolExecutor buildThreadPool(int poolSize, int queueSize, String name, boolean daemon) {
        AtomicInteger counter = new AtomicInteger();
        return new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueSize), r -> {
                    Thread thread = new Thread(r, name + "-" + counter.incrementAndGet());
                    thread.setDaemon(daemon);
                    return thread;
                });
    }
}
