/*
 * Stand-in for the grid's core: com.tangosol.net.events.partition.cache.EntryEvent,
 * the event a partitioned cache raises for entries of one cache that were
 * inserted, updated or removed.
 */
package com.tangosol.net.events.partition.cache;

import com.tangosol.net.events.Event;
import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * An event for committed changes of entries of one cache.
 */
public interface EntryEvent
        extends Event<EntryEvent.Type>
    {
    /**
     * Return the changed entries.
     *
     * @return the entries
     */
    public Set<BinaryEntry> getEntrySet();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The types of EntryEvent.
     */
    public static enum Type
        {
        /**
         * The entries were inserted.
         */
        INSERTED,

        /**
         * The entries were updated.
         */
        UPDATED,

        /**
         * The entries were removed.
         */
        REMOVED
        }
    }
