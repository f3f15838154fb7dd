package com.tangosol.internal.federation.service;

import com.oracle.coherence.common.net.SocketProvider;
import com.oracle.coherence.common.net.exabus.Depot;
import com.oracle.coherence.common.net.exabus.MessageBus;
import com.tangosol.net.AddressProvider;
import com.tangosol.net.FederatedCacheService;
import com.tangosol.net.Member;
import com.tangosol.util.ObservableMap;

import java.util.Set;

/**
 * A set of methods required of the CacheService implementation
 * of a federated service.
 */
public interface FederatedCacheComponent
        extends FederatedCacheService {
    /**
     * Return the associate {@link FederatedCacheControl}.
     *
     * @return the associate {@link FederatedCacheControl}
     */
    FederatedCacheControl getFederatedCacheControl();

    /**
     * Return the name of the service.
     *
     * @return the name of the service
     */
    String getServiceName();

    /**
     * Return the version counter of the specified partition.
     *
     * @param nPartition  the partition number of the partition whose version is to be returned
     * @return the version counter of the specified partition
     */
    long getPartitionVersionCounter(int nPartition);

    /**
     * Return the participant state map for this service.
     *
     * @return the participant state map
     */
    ObservableMap getParticipantStateMap();

    /**
     * Return whether or not this member is the primary owner of the specified partition.
     *
     * @param nPartition  the partition to check primary ownership for
     *
     * @return whether or not this member is the primary owner of the specified partition
     */
    boolean isPrimaryOwner(int nPartition);

    /**
     * Create a {@link MessageBus} using the supplied configuration.
     *
     * @param sName  the name to provide to the {@link MessageBus}
     * @param socketProvider socket provider
     * @param addrProvider  address provider
     *
     * @return the {@link MessageBus}
     */
    MessageBus createMessageBus(String sName, SocketProvider socketProvider, AddressProvider addrProvider);

    /**
     * Return the {@link Depot} for this service.
     *
     * @return the {@link Depot} for this service
     */
    Depot getDepot();

    /**
     * Return the entries of the specified cache in the specified partition.
     *
     * @param nPartition  the partition
     * @param sCacheName  the name of the cache
     *
     * @return the entries of the cache in the partition
     */
    Set getAll(int nPartition, String sCacheName);

    /**
     * Callback upon creation of a {@link MessageBus}.
     *
     * @param sName  the name of the {@link MessageBus}
     */
    void onMessageBusCreated(String sName);

    /**
     * Receive notification that a {@link com.tangosol.coherence.component.comm.conn.Connection} to a Journal
     * {@link com.oracle.coherence.common.net.exabus.EndPoint} has either connected or disconnected.
     *
     * @param sName  the name of the connection
     * @param fIsUp  if true, the connection is up, otherwise it's not
     */
    void onConnectionEvent(String sName, boolean fIsUp);

    /**
     * Determines if the proposed Coherence version is supported by the members of the service specified.
     *
     * @param setMembers       set of {@link Member}s to check
     * @param nMajorVersion    Coherence major version to check for
     * @param nMinorVersion    Coherence minor version to check for
     * @param nPatchVersion    Coherence patch version to check for
     * @param nPatchSet        Coherence patch set version to check for
     * @param nPatchSetUpdate  Coherence patch set update version to check for
     *
     * @return  whether or not the version is supported on all the provided members
     */
    boolean isVersionCompatible(Set<Member> setMembers,
            int nMajorVersion, int nMinorVersion, int nPatchVersion, int nPatchSet, int nPatchSetUpdate);
}
