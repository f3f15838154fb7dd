/*
 * Stand-in for the grid's core: com.tangosol.net.events.partition.TransactionEvent,
 * the event a partitioned service raises for the entries a request changes,
 * before they are committed.
 */
package com.tangosol.net.events.partition;

import com.tangosol.net.events.Event;
import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * An event for the entries a partitioned service is committing together.
 */
public interface TransactionEvent
        extends Event<TransactionEvent.Type>
    {
    /**
     * Return the entries being committed, of all caches; an interceptor of
     * a COMMITTING event may change them or enlist others, which are
     * committed with them.
     *
     * @return the entries
     */
    public Set<BinaryEntry> getEntrySet();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The types of TransactionEvent.
     */
    public static enum Type
        {
        /**
         * The entries are about to be committed.
         */
        COMMITTING
        }
    }
