/*
 * Stand-in for the grid's core: com.tangosol.util.TaskDaemon, a daemon thread
 * running queued and periodic tasks one at a time.
 */
package com.tangosol.util;

import com.tangosol.net.CacheFactory;

import java.util.PriorityQueue;

/**
 * A {@link Daemon} that runs tasks one at a time: those given to
 * {@link #executeTask(Runnable)} in order, as soon as possible; those given to
 * {@link #executePeriodicTask(Runnable, long)} again and again. Tasks queued
 * before {@link #start()} run once it is started. A task that throws is
 * logged and does not stop the daemon.
 */
public class TaskDaemon
        extends Daemon
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a TaskDaemon.
     *
     * @param sName  the name of the thread
     */
    public TaskDaemon(String sName)
        {
        super(sName);
        }

    // ----- TaskDaemon methods ---------------------------------------------

    /**
     * Queue a task to run once, after the tasks already due.
     *
     * @param task  the task
     */
    public void executeTask(Runnable task)
        {
        enqueue(new ScheduledTask(task, now(), 0L));
        }

    /**
     * Run a task every cIntervalMillis, the first time one interval from now.
     *
     * @param task             the task
     * @param cIntervalMillis  the interval
     */
    public void executePeriodicTask(Runnable task, long cIntervalMillis)
        {
        if (cIntervalMillis <= 0L)
            {
            throw new IllegalArgumentException("Interval must be positive: " + cIntervalMillis);
            }
        enqueue(new ScheduledTask(task, now() + cIntervalMillis, cIntervalMillis));
        }

    /**
     * Stop the daemon.
     *
     * @param fDrain  true to run the queued one-time tasks first (periodic
     *                tasks are dropped); false to stop after the running task,
     *                which is interrupted
     */
    public void stop(boolean fDrain)
        {
        if (fDrain)
            {
            synchronized (f_queue)
                {
                f_queue.removeIf(task -> task.f_cIntervalMillis > 0L);
                m_fDrain = true;
                f_queue.notifyAll();
                }
            }
        else
            {
            stop();
            }
        }

    // ----- Daemon methods -------------------------------------------------

    @Override
    public void run()
        {
        while (!isStopping())
            {
            ScheduledTask task;
            synchronized (f_queue)
                {
                task = f_queue.peek();
                if (task == null)
                    {
                    if (m_fDrain)
                        {
                        stop();
                        return;
                        }
                    waitForTask(0L);
                    continue;
                    }

                long cWait = task.m_ldtDue - now();
                if (cWait > 0L)
                    {
                    waitForTask(cWait);
                    continue;
                    }
                f_queue.poll();
                }

            try
                {
                task.f_task.run();
                }
            catch (Throwable e)
                {
                CacheFactory.log("Task " + task.f_task + " on " + this + " failed: " + e, CacheFactory.LOG_ERR);
                CacheFactory.log(e);
                }

            if (task.f_cIntervalMillis > 0L && !isStopping())
                {
                task.m_ldtDue = now() + task.f_cIntervalMillis;
                enqueue(task);
                }
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return the current time of a clock that never goes back, in milliseconds.
     *
     * @return the time
     */
    protected static long now()
        {
        return System.nanoTime() / 1000000L;
        }

    /**
     * Add a task to the queue and wake the thread.
     *
     * @param task  the task
     */
    protected void enqueue(ScheduledTask task)
        {
        synchronized (f_queue)
            {
            task.m_nSeq = ++m_nSeq;
            f_queue.add(task);
            f_queue.notifyAll();
            }
        }

    /**
     * Wait on the queue (the caller holds its monitor).
     *
     * @param cMillis  the wait, 0 for until notified
     */
    protected void waitForTask(long cMillis)
        {
        try
            {
            f_queue.wait(cMillis);
            }
        catch (InterruptedException e)
            {
            // stop() interrupts; the loop checks isStopping()
            Thread.interrupted();
            }
        }

    // ----- inner class: ScheduledTask -------------------------------------

    /**
     * A task with the time it is next due.
     */
    protected static class ScheduledTask
            implements Comparable<ScheduledTask>
        {
        /**
         * Construct a ScheduledTask.
         *
         * @param task             the task
         * @param ldtDue           the time it is due
         * @param cIntervalMillis  the interval, 0 for a one-time task
         */
        protected ScheduledTask(Runnable task, long ldtDue, long cIntervalMillis)
            {
            f_task            = task;
            m_ldtDue          = ldtDue;
            f_cIntervalMillis = cIntervalMillis;
            }

        @Override
        public int compareTo(ScheduledTask that)
            {
            int n = Long.compare(m_ldtDue, that.m_ldtDue);
            return n == 0 ? Long.compare(m_nSeq, that.m_nSeq) : n;
            }

        // ----- data members -----------------------------------------------

        /**
         * The task.
         */
        private final Runnable f_task;

        /**
         * The interval, 0 for a one-time task.
         */
        private final long f_cIntervalMillis;

        /**
         * The time the task is next due.
         */
        private long m_ldtDue;

        /**
         * The order in which the task was queued.
         */
        private long m_nSeq;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The tasks by due time, then queueing order.
     */
    private final PriorityQueue<ScheduledTask> f_queue = new PriorityQueue<>();

    /**
     * The last queueing order number.
     */
    private long m_nSeq;

    /**
     * True once stop(true) has been called.
     */
    private boolean m_fDrain;
    }
