package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.QueryOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.util.Filter;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.KeyFilter;
import com.tangosol.util.filter.NotFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* The {@link PartitionedKeySetWrapper} is an implementation of a
* {@link java.util.Set} specific to a backing partitioned
* {@link OptimisticNamedCacheImpl} that only returns the iterator's
* partition specific key information. The Set may be updated as any
* other partitioned Set but implicitly uses entry processors.
*
*/
public class PartitionedKeySetWrapper
        extends PartitionedSetWrapper
    {
    /**
    * Construct a PartitionedSet as a wrapper of a backing cache.
    *
    * @param operation the backing query operation (reference)
    * @param namedCache the backing cache (reference)
    */
    public PartitionedKeySetWrapper(QueryOperation operation, OptimisticNamedCacheImpl namedCache)
        {
        // Both the query operation and the cache are kept by reference, so this Set reads and
        // writes the live cache.
        super(operation, namedCache);
        }

    // ----- PartitionedSetWrapper methods ----------------------------------

    protected Set getSet(Map results)
        {
        // Elements are the result keys only.
        return results.keySet();
        }

    // ----- Set methods ----------------------------------------------------

    @Override
    public boolean contains(Object key)
        {
        return getCache().containsKey(key);
        }

    /**
     * All keys are read in one getAll, and the size check rejects early when any key is missing.
     */
    @Override
    public boolean containsAll(Collection collection)
        {
        Map map = getCache().getAll(collection);
        if (map.size() != collection.size())
            {
            return false;
            }
        for (Iterator iter = collection.iterator(); iter.hasNext();)
            {
            if (!map.containsKey(iter.next()))
                {
                return false;
                }
            }
        return true;
        }

    /**
     * A key cannot be added without a value, so adding is rejected.
     */
    @Override
    public boolean add(Object o)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public boolean addAll(Collection collection)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public boolean remove(Object o)
        {
        // The result is false when the cache's remove returns null, including when the key was
        // absent.
        return getCache().remove(o) != null;
        }

    /**
     * A null or empty collection returns false without a cache call. The keys are copied into a
     * HashSet for the KeyFilter.
     */
    @Override
    public boolean removeAll(Collection collection)
        {
        return collection != null && collection.size() != 0
               && updateAll(new KeyFilter(new HashSet(collection)), Storage.NIL);
        }

    @Override
    public boolean retainAll(Collection collection)
        {
        // A null or empty collection is treated as keeping nothing, so AlwaysFilter clears every
        // entry.
        Filter filter = (collection == null || collection.size() == 0)
                        ? AlwaysFilter.INSTANCE
                        : (Filter) new NotFilter(new KeyFilter(new HashSet(collection)));

        return updateAll(filter, Storage.NIL);
        }
    }
