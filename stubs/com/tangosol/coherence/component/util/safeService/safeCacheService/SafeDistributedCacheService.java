/*
 * Stand-in for the grid's core: the safe distributed cache service component
 * (com.tangosol.coherence.component.util.safeService.safeCacheService.SafeDistributedCacheService),
 * the DistributedCacheService that callers are handed.
 */
package com.tangosol.coherence.component.util.safeService.safeCacheService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.safeService.SafeCacheService;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.Member;
import com.tangosol.net.partition.KeyAssociator;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.PartitionAssignmentStrategy;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.PartitionSet;

import java.util.Set;

/**
 * A DistributedCacheService that wraps the running partitioned service.
 */
public class SafeDistributedCacheService
        extends SafeCacheService
        implements DistributedCacheService
    {
    /**
     * Construct the component.
     *
     * @param sName       the name
     * @param compParent  the parent
     * @param fInit       true to initialize it now
     */
    public SafeDistributedCacheService(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    // ----- DistributedCacheService interface ------------------------------

    public boolean isLocalStorageEnabled()
        {
        return running().isLocalStorageEnabled();
        }

    public int getPartitionCount()
        {
        return running().getPartitionCount();
        }

    public int getBackupCount()
        {
        return running().getBackupCount();
        }

    public KeyAssociator getKeyAssociator()
        {
        return running().getKeyAssociator();
        }

    public KeyPartitioningStrategy getKeyPartitioningStrategy()
        {
        return running().getKeyPartitioningStrategy();
        }

    public PartitionAssignmentStrategy getPartitionAssignmentStrategy()
        {
        return running().getPartitionAssignmentStrategy();
        }

    public Member getKeyOwner(Object oKey)
        {
        return running().getKeyOwner(oKey);
        }

    public Member getPartitionOwner(int nPartition)
        {
        return running().getPartitionOwner(nPartition);
        }

    public int getOwnershipVersion(int nPartition)
        {
        return running().getOwnershipVersion(nPartition);
        }

    public Member getBackupOwner(int nPartition, int nBackup)
        {
        return running().getBackupOwner(nPartition, nBackup);
        }

    public PartitionSet getOwnedPartitions(Member member)
        {
        return running().getOwnedPartitions(member);
        }

    public Set getOwnershipEnabledMembers()
        {
        return running().getOwnershipEnabledMembers();
        }

    public Member getOwnershipSenior()
        {
        return running().getOwnershipSenior();
        }

    public void addPartitionListener(PartitionListener listener)
        {
        running().addPartitionListener(listener);
        }

    public void removePartitionListener(PartitionListener listener)
        {
        running().removePartitionListener(listener);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return the running service as a DistributedCacheService.
     *
     * @return the running service
     */
    protected DistributedCacheService running()
        {
        return (DistributedCacheService) getRunningService();
        }
    }
