/*
 * Holds one static executor that every caller shares. Its threads are daemons named "es-sync-1",
 * "es-sync-2" and so on, so they do not keep the JVM alive.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool that runs the chunks of a CDC sync.
 */
public class ThreadPoolExecutorUtils {

    /**
     * Core and maximum size are equal and the queue is unbounded, so the pool never grows past
     * this count. For example, 4 processors give 8 threads.
     */
    private static final int POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private static final ThreadFactory THREAD_FACTORY = runnable -> {
        Thread thread = new Thread(runnable, "es-sync-" + THREAD_NUMBER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    };

    public static ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), THREAD_FACTORY);
}
