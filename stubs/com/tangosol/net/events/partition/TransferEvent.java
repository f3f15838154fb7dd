/*
 * Stand-in for the grid's core: com.tangosol.net.events.partition.TransferEvent,
 * the event a partitioned service raises when a partition's ownership
 * changes on this member.
 */
package com.tangosol.net.events.partition;

import com.tangosol.net.events.Event;
import com.tangosol.util.BinaryEntry;

import java.util.Map;
import java.util.Set;

/**
 * An event for a partition that this member gains or loses.
 */
public interface TransferEvent
        extends Event<TransferEvent.Type>
    {
    /**
     * Return the partition.
     *
     * @return the partition id
     */
    public int getPartitionId();

    /**
     * Return the entries the partition brings, by cache name (an ARRIVED
     * event); empty for the other types.
     *
     * @return the entries by cache name
     */
    public Map<String, Set<BinaryEntry>> getEntries();

    // ----- inner interface: RecoveryTransferEvent -------------------------

    /**
     * A RECOVERED event: the partition was recovered from persistence.
     */
    public interface RecoveryTransferEvent
            extends TransferEvent
        {
        /**
         * Return the name of the snapshot the partition was recovered from,
         * or null if it was recovered from the active persistent store.
         *
         * @return the snapshot name or null
         */
        public String getSnapshotName();
        }

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The types of TransferEvent.
     */
    public static enum Type
        {
        /**
         * The partition was assigned to this member (it had no owner).
         */
        ASSIGNED,

        /**
         * The partition, with its entries, arrived from another member.
         */
        ARRIVED,

        /**
         * The partition departed to another member.
         */
        DEPARTED,

        /**
         * The partition was lost: no member held it.
         */
        LOST,

        /**
         * The partition was recovered from persistence on this member.
         */
        RECOVERED
        }
    }
