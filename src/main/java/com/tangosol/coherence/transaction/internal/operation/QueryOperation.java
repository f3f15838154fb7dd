package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.PartitionedService;
import com.tangosol.net.partition.PartitionSet;

/**
 * An {@link EntrySetOperation} limited to a set of partitions, run partition
 * by partition by the set views of a transactional cache.
 */
public class QueryOperation
        extends EntrySetOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public QueryOperation()
        {
        }

    /**
     * Create a QueryOperation for a service, with an empty partition set.
     *
     * @param sServiceName  the service name
     */
    public QueryOperation(String sServiceName)
        {
        super(sServiceName);
        setPartitionSet(new PartitionSet(((PartitionedService) getSchema().getService()).getPartitionCount()));
        }

    @Override
    public Id getId()
        {
        return Id.Query;
        }
    }
