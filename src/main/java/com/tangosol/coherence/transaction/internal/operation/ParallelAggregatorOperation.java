package com.tangosol.coherence.transaction.internal.operation;

import java.util.Collection;

/**
 * An operation whose results are computed per part of the entries and then
 * combined.
 */
public interface ParallelAggregatorOperation
        extends Operation
    {
    /**
     * Combine the partial results.
     *
     * @param collResults  the partial results
     *
     * @return the result
     */
    public Object aggregateResults(Collection collResults);

    /**
     * @return this operation if its work can be split, null otherwise
     */
    public ParallelAggregatorOperation getParallelAggregator();
    }
