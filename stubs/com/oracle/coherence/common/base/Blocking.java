/*
 * Stand-in for the grid's core: com.oracle.coherence.common.base.Blocking,
 * the blocking calls (wait, sleep) a daemon makes in one place.
 */
package com.oracle.coherence.common.base;

/**
 * Blocking helpers: each one blocks the calling thread as the matching
 * {@link Object} or {@link Thread} method does.
 */
public abstract class Blocking
    {
    /**
     * Wait on the monitor of the given object, which the caller holds, until
     * it is notified.
     *
     * @param oMonitor  the object to wait on
     *
     * @throws InterruptedException if the thread is interrupted
     */
    public static void wait(Object oMonitor)
            throws InterruptedException
        {
        oMonitor.wait();
        }

    /**
     * Wait on the monitor of the given object, which the caller holds, until
     * it is notified or the time has passed.
     *
     * @param oMonitor  the object to wait on
     * @param cMillis   the longest wait in milliseconds; 0 waits without limit
     *
     * @throws InterruptedException if the thread is interrupted
     */
    public static void wait(Object oMonitor, long cMillis)
            throws InterruptedException
        {
        oMonitor.wait(Math.max(0L, cMillis));
        }

    /**
     * Sleep for the given time.
     *
     * @param cMillis  the time in milliseconds
     *
     * @throws InterruptedException if the thread is interrupted
     */
    public static void sleep(long cMillis)
            throws InterruptedException
        {
        Thread.sleep(cMillis);
        }
    }
