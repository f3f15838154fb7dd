/*
 * Presents the values of the backing optimistic cache as a collection on top of the base class's
 * partition queries, exposing each result map through a set view of its values. Lookups search the
 * cache by value, while bulk removal and retention match each cache value itself, via
 * IdentityExtractor, against a HashSet of the caller's values and let updateAll set every match to
 * Storage.NIL.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.FilterWrapper;
import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.EntrySetOperation;
import com.tangosol.coherence.transaction.internal.operation.QueryOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.util.Filter;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.InFilter;
import com.tangosol.util.filter.NotFilter;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ValuesWrapper
        extends PartitionedSetWrapper
    {
    /**
     * Construct a view of the values held in the backing cache.
     *
     * @param operation the backing query operation
     * @param namedCache the backing cache
     */
    public ValuesWrapper(QueryOperation operation, OptimisticNamedCacheImpl namedCache)
        {
        super(operation, namedCache);
        }

    // ----- PartitionedSetWrapper methods ----------------------------------

    protected Set getSet(Map map)
        {
        // a view of the values: equal values of several entries each count
        return new AbstractSet()
            {
            public Iterator iterator()
                {
                return map.values().iterator();
                }

            // Size is the map's entry count, so a value under two keys counts twice: {a=1, b=1}
            // yields two elements.
            public int size()
                {
                return map.size();
                }
            };
        }

    // ----- Set set methods ------------------------------------------------

    public boolean contains(Object element)
        {
        return getCache().containsValue(element);
        }

    public boolean containsAll(Collection collection)
        {
        // One query fetches only entries whose value is among the given ones, then each given
        // value must appear in the result; an empty argument still queries and returns true.
        EntrySetOperation op = new EntrySetOperation(m_operation.getServiceName());
        OptimisticNamedCacheImpl cache = getCache();
        Filter filter = new InFilter(IdentityExtractor.INSTANCE, new HashSet(collection));
        op.setPredicate(new FilterWrapper(filter, cache.getServiceContext(), cache.getCacheName()));
        Map map = cache.invoke(op).getResults();

        for (Iterator iter = collection.iterator(); iter.hasNext();)
            {
            Object e = iter.next();
            if (!map.containsValue(e))
                {
                return false;
                }
            }

        return true;
        }

    // ----- Updatable methods ----------------------------------------------

    public boolean remove(Object o)
        {
        // remove one entry that holds the value, as Collection.remove does
        OptimisticNamedCacheImpl cache = getCache();
        // Every key holding o is found, but only the first one the iterator yields is removed, so
        // with {a=1, b=1} removing 1 leaves one entry; true follows whatever remove returns.
        Set setKeys = cache.keySet(new EqualsFilter(IdentityExtractor.INSTANCE, o));
        if (setKeys.isEmpty())
            {
            return false;
            }
        cache.remove(setKeys.iterator().next());
        return true;
        }

    public boolean retainAll(Collection collection)
        {
        // A null or empty argument selects every entry; otherwise entries whose value lies outside
        // the given values are set to Storage.NIL.
        Filter filter = ((collection == null || collection.size() == 0)
                        ? (Filter) AlwaysFilter.INSTANCE
                        : new NotFilter(
                                new InFilter(IdentityExtractor.INSTANCE, new HashSet(collection))));

        return updateAll(filter, Storage.NIL);
        }

    public boolean removeAll(Collection collection)
        {
        // Unlike remove, every entry holding any given value is set to Storage.NIL; a null or
        // empty argument returns false without an invocation.
        return collection != null && collection.size() != 0
               && updateAll(new InFilter(IdentityExtractor.INSTANCE, new HashSet(collection)), Storage.NIL);
        }
    }
