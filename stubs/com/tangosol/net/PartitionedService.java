/*
 * Stand-in for the grid's core: com.tangosol.net.PartitionedService, a
 * service whose data is split into partitions owned by members. The members
 * are those ServiceWrapper delegates.
 */
package com.tangosol.net;

import com.tangosol.net.partition.KeyAssociator;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.PartitionAssignmentStrategy;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.PartitionSet;

import java.util.Set;

/**
 * A service whose data lives in partitions owned by members.
 */
public interface PartitionedService
        extends Service
    {
    public int getPartitionCount();

    public int getBackupCount();

    public KeyAssociator getKeyAssociator();

    public KeyPartitioningStrategy getKeyPartitioningStrategy();

    public PartitionAssignmentStrategy getPartitionAssignmentStrategy();

    public Member getKeyOwner(Object oKey);

    public Member getPartitionOwner(int nPartition);

    public int getOwnershipVersion(int nPartition);

    public Member getBackupOwner(int nPartition, int nBackup);

    public PartitionSet getOwnedPartitions(Member member);

    public Set getOwnershipEnabledMembers();

    public Member getOwnershipSenior();

    public void addPartitionListener(PartitionListener listener);

    public void removePartitionListener(PartitionListener listener);
    }
