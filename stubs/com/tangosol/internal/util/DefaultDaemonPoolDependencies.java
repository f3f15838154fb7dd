/*
 * Stand-in for the grid's core: com.tangosol.internal.util.DefaultDaemonPoolDependencies,
 * the name, thread group and guardian of the threads of a daemon pool.
 */
package com.tangosol.internal.util;

import com.tangosol.net.Guardian;

/**
 * The settings of a daemon pool: the name of its threads, their thread group,
 * and the {@link Guardian} that recovers a task overrunning its timeout.
 */
public class DefaultDaemonPoolDependencies
    {
    // ----- accessors ------------------------------------------------------

    /**
     * Return the Guardian of the pool's threads.
     *
     * @return the Guardian, or null if the tasks are not guarded
     */
    public Guardian getGuardian()
        {
        return m_guardian;
        }

    /**
     * Set the Guardian of the pool's threads.
     *
     * @param guardian  the Guardian
     *
     * @return this object
     */
    public DefaultDaemonPoolDependencies setGuardian(Guardian guardian)
        {
        m_guardian = guardian;
        return this;
        }

    /**
     * Return the name of the pool (and of its threads).
     *
     * @return the name
     */
    public String getName()
        {
        return m_sName;
        }

    /**
     * Set the name of the pool (and of its threads).
     *
     * @param sName  the name
     *
     * @return this object
     */
    public DefaultDaemonPoolDependencies setName(String sName)
        {
        m_sName = sName;
        return this;
        }

    /**
     * Return the thread group of the pool's threads.
     *
     * @return the thread group, or null for the creating thread's group
     */
    public ThreadGroup getThreadGroup()
        {
        return m_group;
        }

    /**
     * Set the thread group of the pool's threads.
     *
     * @param group  the thread group
     *
     * @return this object
     */
    public DefaultDaemonPoolDependencies setThreadGroup(ThreadGroup group)
        {
        m_group = group;
        return this;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The Guardian of the threads.
     */
    private Guardian m_guardian;

    /**
     * The name.
     */
    private String m_sName = "DaemonPool";

    /**
     * The thread group.
     */
    private ThreadGroup m_group;
    }
