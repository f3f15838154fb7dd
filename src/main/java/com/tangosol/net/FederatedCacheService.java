package com.tangosol.net;

import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.destination.ControllerStatus;

/**
 * A distributed cache service whose caches are federated: their changes are
 * replicated to other clusters (participants), and the changes of those are
 * applied to them.
 */
public interface FederatedCacheService
        extends DistributedCacheService
    {
    /**
     * Return the status of replication to each destination, merged over the
     * service's storage members.
     *
     * @return the merged controller status
     */
    public ControllerStatus retrieveControllerStatus();

    /**
     * Change the replication state of a participant (start, stop, pause,
     * fail) on all the service's members.
     *
     * @param sParticipant  the participant name
     * @param cmd           the state change
     */
    public void updateParticipantState(String sParticipant, StateChangeCommand cmd);
    }
