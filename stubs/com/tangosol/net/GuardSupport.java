/*
 * Stand-in for the grid's core: com.tangosol.net.GuardSupport, the guard of a
 * thread's current work, which a heartbeat extends.
 */
package com.tangosol.net;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Guards the work running on a thread: unless the work is released, or the
 * thread sends a {@link #heartbeat(long) heartbeat}, before the timeout, the
 * {@link Guardian} is asked to {@link Guardian#recover(Guardable) recover}
 * the {@link Guardable}. The deadlines are checked on one shared daemon thread.
 */
public class GuardSupport
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a GuardSupport; see {@link #guard(Guardian, Guardable, long)}.
     *
     * @param guardian   the Guardian
     * @param guardable  the Guardable
     */
    protected GuardSupport(Guardian guardian, Guardable guardable)
        {
        f_guardian  = guardian;
        f_guardable = guardable;
        }

    // ----- GuardSupport methods -------------------------------------------

    /**
     * Guard the work the calling thread starts now, for cMillis.
     *
     * @param guardian   the Guardian to call if the work overruns
     * @param guardable  the Guardable to recover
     * @param cMillis    the timeout
     *
     * @return the guard, to {@link #release()} when the work is done
     */
    public static GuardSupport guard(Guardian guardian, Guardable guardable, long cMillis)
        {
        GuardSupport guard = new GuardSupport(guardian, guardable);

        s_tlGuard.set(guard);
        guard.m_ldtDeadline = System.currentTimeMillis() + cMillis;
        guard.schedule(cMillis);
        return guard;
        }

    /**
     * Tell the guard of the calling thread's work, if any, that the work is
     * alive and will need up to cMillis more.
     *
     * @param cMillis  the time the work may take from now
     */
    public static void heartbeat(long cMillis)
        {
        GuardSupport guard = s_tlGuard.get();
        if (guard != null)
            {
            guard.m_ldtDeadline = System.currentTimeMillis() + cMillis;
            }
        }

    /**
     * Stop guarding: the work is done. Must be called by the guarded thread.
     */
    public synchronized void release()
        {
        m_fReleased = true;
        if (s_tlGuard.get() == this)
            {
            s_tlGuard.remove();
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Schedule the next check of the deadline.
     *
     * @param cMillis  the delay
     */
    protected void schedule(long cMillis)
        {
        s_timer.schedule(this::check, Math.max(0L, cMillis), TimeUnit.MILLISECONDS);
        }

    /**
     * Check the deadline: call the Guardian if it has passed, otherwise check
     * again at the (extended) deadline.
     */
    protected synchronized void check()
        {
        if (m_fReleased)
            {
            return;
            }

        long cRemain = m_ldtDeadline - System.currentTimeMillis();
        if (cRemain > 0L)
            {
            schedule(cRemain);
            }
        else
            {
            m_fReleased = true;
            try
                {
                f_guardian.recover(f_guardable);
                }
            catch (Throwable e)
                {
                CacheFactory.log("Recovery of " + f_guardable + " failed: " + e, CacheFactory.LOG_ERR);
                }
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The guard of each thread's current work.
     */
    private static final ThreadLocal<GuardSupport> s_tlGuard = new ThreadLocal<>();

    /**
     * The thread checking the deadlines.
     */
    private static final ScheduledThreadPoolExecutor s_timer = new ScheduledThreadPoolExecutor(1, runnable ->
        {
        Thread thread = new Thread(runnable, "GuardSupport");
        thread.setDaemon(true);
        return thread;
        });

    /**
     * The Guardian.
     */
    private final Guardian f_guardian;

    /**
     * The guarded work.
     */
    private final Guardable f_guardable;

    /**
     * The time by which the work must be released or heartbeat again.
     */
    private volatile long m_ldtDeadline;

    /**
     * True once the work is released or recovered.
     */
    private boolean m_fReleased;
    }
