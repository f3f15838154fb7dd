package com.tangosol.coherence.transaction.internal.operation;

import java.util.Collection;

/**
 * Counts the entries visible to the transaction, per part of the values
 * cache; the parts are summed.
 */
public class SizeOperation
        extends EntrySetOperation
        implements ParallelAggregatorOperation
    {
    /**
     * Zero-parameter constructor, for serialization.
     */
    public SizeOperation()
        {
        }

    /**
     * Create a SizeOperation for a service.
     *
     * @param sServiceName  the service name
     */
    public SizeOperation(String sServiceName)
        {
        super(sServiceName);
        }

    @Override
    public Id getId()
        {
        return Id.Size;
        }

    public Object aggregateResults(Collection collResults)
        {
        int c = 0;
        for (Object o : collResults)
            {
            c += (Integer) o;
            }
        return c;
        }

    public ParallelAggregatorOperation getParallelAggregator()
        {
        return this;
        }
    }
