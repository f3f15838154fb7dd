/*
 * Stand-in for the grid's core: com.tangosol.net.Guardable, guarded work that
 * can be recovered when it overruns its timeout.
 */
package com.tangosol.net;

/**
 * Work guarded by a {@link Guardian} through {@link GuardSupport}.
 */
public interface Guardable
    {
    /**
     * Recover from having overrun the timeout (e.g. interrupt the thread doing
     * the work).
     */
    public void recover();
    }
