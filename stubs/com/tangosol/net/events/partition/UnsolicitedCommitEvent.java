/*
 * Stand-in for the grid's core: com.tangosol.net.events.partition.UnsolicitedCommitEvent,
 * the event a partitioned service raises for entries changed in its backing
 * maps without a request (e.g. expiry, eviction, a direct backing-map put).
 */
package com.tangosol.net.events.partition;

import com.tangosol.net.events.Event;
import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * An event for entries that changed outside a request.
 */
public interface UnsolicitedCommitEvent
        extends Event<UnsolicitedCommitEvent.Type>
    {
    /**
     * Return the changed entries.
     *
     * @return the entries
     */
    public Set<BinaryEntry> getEntrySet();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The types of UnsolicitedCommitEvent.
     */
    public static enum Type
        {
        /**
         * The entries have been committed.
         */
        COMMITTED
        }
    }
