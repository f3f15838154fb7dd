package com.tangosol.net.events.federation;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.net.events.Event;

import java.util.Map;

/**
 * An event a federated service raises for changes it federates: local
 * changes being committed, remote changes being applied, and changes being
 * sent to a participant. Its interceptors may alter or reject the changes
 * (see {@link ChangeRecord}).
 */
public interface FederatedChangeEvent
        extends Event<FederatedChangeEvent.Type>
    {
    /**
     * Return the changes, by cache name.
     *
     * @return the change records by cache name
     */
    public Map<String, Iterable<ChangeRecord<Object, Object>>> getChanges();

    /**
     * Return the name of the participant the event concerns: the local
     * participant for COMMITTING_LOCAL and COMMITTING_REMOTE, the
     * destination for REPLICATING.
     *
     * @return the participant name
     */
    public String getParticipant();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The types of FederatedChangeEvent.
     */
    public static enum Type
        {
        /**
         * Local changes are being committed and journaled for replication.
         */
        COMMITTING_LOCAL,

        /**
         * Changes from a remote participant are being applied locally.
         */
        COMMITTING_REMOTE,

        /**
         * Changes are being sent to a participant.
         */
        REPLICATING
        }
    }
