// Stand-in for the host SDK: a sleep helper.
package com.calnelor.ultraman.cdc.utils;

import java.util.concurrent.TimeUnit;

/**
 * Sleep helper.
 */
public class TimeWaitUtils {

    private TimeWaitUtils() {
    }

    /**
     * Sleeps for the given time; an interrupt ends the sleep early and stays set on the thread.
     */
    public static void wakeupAfter(long time, TimeUnit unit) {
        try {
            unit.sleep(time);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
