/*
 * Stand-in for the grid's core: com.tangosol.util.Daemon, a named background
 * thread running the subclass's run() until stopped.
 */
package com.tangosol.util;

/**
 * A background (daemon) thread of a given name that runs {@link #run()}; the
 * subclass's run loop checks {@link #isStopping()}.
 */
public abstract class Daemon
        implements Runnable
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a Daemon.
     *
     * @param sName  the name of the thread
     */
    public Daemon(String sName)
        {
        f_sName = sName;
        }

    // ----- Daemon methods -------------------------------------------------

    /**
     * Start the thread; does nothing if it was started before.
     */
    public synchronized void start()
        {
        if (m_thread == null)
            {
            Thread thread = new Thread(this, f_sName);
            thread.setDaemon(true);
            m_thread = thread;
            thread.start();
            }
        }

    /**
     * Ask the thread to stop: {@link #isStopping()} becomes true and the
     * thread, if another one calls this, is interrupted to end a wait.
     */
    public synchronized void stop()
        {
        m_fStopping = true;

        Thread thread = m_thread;
        if (thread != null && thread != Thread.currentThread())
            {
            thread.interrupt();
            }
        }

    /**
     * Return true once {@link #stop()} has been called.
     *
     * @return true if the daemon is stopping
     */
    public boolean isStopping()
        {
        return m_fStopping;
        }

    @Override
    public String toString()
        {
        return getClass().getSimpleName() + '{' + f_sName + (m_fStopping ? ", stopping" : "") + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The thread name.
     */
    private final String f_sName;

    /**
     * The thread, once started.
     */
    private Thread m_thread;

    /**
     * True once stop() has been called.
     */
    private volatile boolean m_fStopping;
    }
