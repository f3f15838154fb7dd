/*
 * Stand-in for the grid's core: com.tangosol.net.Guardian, the party (the
 * service) that recovers a guarded task which overran its timeout.
 */
package com.tangosol.net;

/**
 * Recovers the work guarded by {@link GuardSupport} when it has neither
 * finished nor sent a heartbeat within its timeout. A service is the Guardian
 * of the threads that it hands to its daemon pools.
 */
public interface Guardian
    {
    /**
     * Recover the given Guardable whose guarded work overran its timeout. By
     * default it is asked to recover itself.
     *
     * @param guardable  the Guardable
     */
    public default void recover(Guardable guardable)
        {
        guardable.recover();
        }
    }
