/*
 * Stand-in for the grid's core:
 * com.tangosol.net.partition.DefaultKeyPartitioningStrategy, the strategy a
 * partitioned service uses when none is configured.
 */
package com.tangosol.net.partition;

import com.tangosol.net.PartitionedService;

/**
 * Places a PartitionAwareKey in its partition and any other key by its
 * associated key's (or its own) hash modulo the partition count.
 */
public class DefaultKeyPartitioningStrategy
        implements KeyPartitioningStrategy
    {
    public void init(PartitionedService service)
        {
        m_service = service;
        }

    public int getKeyPartition(Object oKey)
        {
        if (oKey instanceof PartitionAwareKey)
            {
            return ((PartitionAwareKey) oKey).getPartitionId();
            }
        KeyAssociator associator = m_service.getKeyAssociator();
        Object        oKeyAssoc  = associator == null ? null : associator.getAssociatedKey(oKey);
        Object        oKeyHash   = oKeyAssoc == null ? oKey : oKeyAssoc;
        return oKeyHash == null ? 0 : (oKeyHash.hashCode() & Integer.MAX_VALUE) % m_service.getPartitionCount();
        }

    public PartitionSet getAssociatedPartitions(Object oKey)
        {
        PartitionSet parts = new PartitionSet(m_service.getPartitionCount());
        parts.add(getKeyPartition(oKey));
        return parts;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service.
     */
    private PartitionedService m_service;
    }
