package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.FilterWrapper;
import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.EntrySetOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeFilterOperation;
import com.tangosol.coherence.transaction.internal.operation.QueryOperation;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.processor.UpdaterProcessor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The {@link PartitionedSetWrapper} is an abstract implementation of a
 * {@link java.util.Set} bound to an {@link OptimisticNamedCacheImpl}
 * that returns only the iterator's partition specific information. The Set may be
 * updated as any other partitioned Set but implicitly uses entry processors.
 *
 */
public abstract class PartitionedSetWrapper
        implements Set
    {
    /**
     * Construct a PartitionedSet as a wrapper of a Coherence
     * <code>NamedCache</code>.
     *
     * @param operation the backing query operation (reference)
     * @param namedCache the backing cache (reference)
     */
    public PartitionedSetWrapper(QueryOperation operation, OptimisticNamedCacheImpl namedCache)
        {
        // Both values are kept by reference. Subclasses read and change the live cache through
        // them.
        m_operation = operation;
        m_cache = namedCache;
        }

    // ----- PartitionedSetWrapper methods ----------------------------------

    /**
     * Return the Set for the results, converting the Map format
     * to the appropriate Set format.
     *
     * @param results - the {@link QueryOperation} result set as a Map
     *
     */
    protected abstract Set getSet(Map results);

    public boolean add(Object o)
        {
        throw new UnsupportedOperationException();
        }

    public boolean addAll(Collection collection)
        {
        throw new UnsupportedOperationException();
        }

    /**
     * The iterator walks the data through getPartitionedSet one partition at a time, so the whole
     * cache is never loaded at once.
     */
    public Iterator iterator()
        {
        return new PartitionedIteratorWrapper(this);
        }

    /**
     * Size and emptiness come from the whole cache, not from the query operation's results.
     */
    public boolean isEmpty()
        {
        return m_cache.isEmpty();
        }

    public int size()
        {
        return m_cache.size();
        }

    public void clear()
        {
        getCache().clear();
        }

    /**
     * Both toArray forms load the full content through getCompleteSet.
     */
    public Object[] toArray()
        {
        return getCompleteSet().toArray();
        }

    public Object[] toArray(Object[] array)
        {
        return getCompleteSet().toArray(array);
        }

    /**
     * Equality and hash depend only on the backing cache. Two wrappers over the same cache are
     * equal even when their operations or element kinds differ.
     */
    public boolean equals(Object o)
        {
        if (!(o instanceof PartitionedSetWrapper))
            {
            return false;
            }

        PartitionedSetWrapper that = (PartitionedSetWrapper) o;
        return (this.m_cache.equals(that.m_cache));
        }

    public int hashCode()
        {
        return m_cache.hashCode();
        }

    // ----- accessors ------------------------------------------------------

    /**
    * Obtain the underlying cache underpinning the transactional
    * {@link Set}.
    *
    * @return the backing cache
    */
   protected OptimisticNamedCacheImpl getCache()
        {
        return m_cache;
        }

    /**
    * Obtain the underlying {@link QueryOperation} underpinning the transactional
    * {@link Set}.
    *
    * @return the backing query operation
    */
    protected QueryOperation getOperation()
        {
        return m_operation;
        }

    // ----- partitioned accessors ------------------------------------------

    /**
     * Used by partitioned Iterators for retrieving partition set matches.
     *
     * @param partition the partition ID to filter results
     *
     * @return a Tx Set consisting of partitioned key and/or values
     */
    protected Set getPartitionedSet(int partition)
        {
        // The QueryOperation is shared, and its PartitionSet is changed in place. The lock stops
        // another caller from adding its partition at the same time and seeing results from two
        // partitions.
        synchronized (m_operation)
            {
            // the shared query operation
            QueryOperation operation = getOperation();

            // The partition set is changed in place rather than copied.
            PartitionSet partitionSet = operation.getPartitionSet();

            // limit the query operation to the underlying partition
            partitionSet.add(partition);

            // invoke the operation, extract the result set, and reset the partition set
            try { return getSet(getCache().invoke(operation).getResults()); }
            finally { partitionSet.remove(partition); }
            }
        }

    // ----- updatable methods ----------------------------------------------

    /**
     * Update all elements in a collection (partition) if the element meets the filter criteria.
     *
     * @param filter - the update filter
     * @param value - the update value (canonical)
     *
     * @return true if the partitioned set was changed as a result of the operation
     */
    protected boolean updateAll(Filter filter, Object value)
        {
        // A fresh operation is built for each call, so the shared m_operation and its partition
        // set are never changed here.
        InvokeFilterOperation op = new InvokeFilterOperation(m_operation.getServiceName());
        OptimisticNamedCacheImpl cache = getCache();
        // The filter is wrapped with the service context and cache name before it is sent.
        filter = new FilterWrapper(filter, cache.getServiceContext(), cache.getCacheName());
        op.setPredicate(filter);
        // With a null ValueUpdater, UpdaterProcessor replaces the whole entry value with the given
        // value.
        op.setEntryProcessor(new UpdaterProcessor((ValueUpdater) null, value));

        Map results = cache.invoke(op).getResults();
        // A null or empty result means no entry matched, so the Set is reported unchanged.
        return results != null && results.size() > 0;
        }

    /**
     * Return the entire cache content as a Set. This should be avoided for Sets
     * that don't fit in a JVMs local heap.
     *
     * @return a Set that represents the elements in a partitioned set
     */
    protected Set getCompleteSet()
        {
        // A fresh operation is used here too, so the shared operation is left alone. AlwaysFilter
        // selects every entry.
        EntrySetOperation op = new EntrySetOperation(m_operation.getServiceName());
        OptimisticNamedCacheImpl cache = getCache();
        op.setPredicate(new FilterWrapper(AlwaysFilter.INSTANCE, cache.getServiceContext(), cache.getCacheName()));
        return getSet(getCache().invoke(op).getResults());
        }

    // ----- data members ---------------------------------------------------

    protected final QueryOperation m_operation;
    private final OptimisticNamedCacheImpl m_cache;
    }
