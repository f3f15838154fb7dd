package com.tangosol.net.events.federation;

import com.tangosol.net.events.Event;

/**
 * An event a federated service raises for a partition it synchronizes with
 * a participant (a replicate-all).
 */
public interface FederatedPartitionEvent
        extends Event<FederatedPartitionEvent.Type>
    {
    /**
     * Return the partition.
     *
     * @return the partition id
     */
    public int getPartitionId();

    /**
     * Return the name of the remote participant the partition is sent to.
     *
     * @return the remote participant name
     */
    public String getParticipant();

    /**
     * Return the name of the local participant.
     *
     * @return the local participant name
     */
    public String getLocalParticipant();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The types of FederatedPartitionEvent.
     */
    public static enum Type
        {
        /**
         * The partition's contents are being sent to the participant.
         */
        SYNCING,

        /**
         * The participant acknowledged all of the partition's contents.
         */
        SYNCED
        }
    }
