package com.tangosol.net.events.federation;

import com.tangosol.net.events.Event;

/**
 * An event a federated service raises when its connection to a destination
 * participant changes.
 */
public interface FederatedConnectionEvent
        extends Event<FederatedConnectionEvent.Type>
    {
    /**
     * Return the name of the participant the event concerns: a destination,
     * or the local participant for a backlog of its own.
     *
     * @return the participant name
     */
    public String getParticipantName();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The types of FederatedConnectionEvent.
     */
    public static enum Type
        {
        /**
         * A connection to the participant is being made.
         */
        CONNECTING,

        /**
         * The connection to the participant was lost or closed.
         */
        DISCONNECTED,

        /**
         * The participant has more work than it can take (sending to a
         * destination yields; the local participant asks senders to wait).
         */
        BACKLOG_EXCESSIVE,

        /**
         * The participant's backlog is back to normal.
         */
        BACKLOG_NORMAL,

        /**
         * Replication to the participant failed.
         */
        ERROR
        }
    }
