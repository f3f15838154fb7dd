/*
 * Presents the backing optimistic cache as a set of key/value entries. Iteration and the base
 * class's partition and full-content queries expose each result map's entry set, while membership
 * tests read values by key from the cache. Bulk removal and retention build an InFilter that
 * compares each cache entry, copied by EntryExtractor, with copies of the caller's entries, and
 * hand it to updateAll, which sets every matching value to Storage.NIL in one filtered invocation.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.QueryOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.extractor.AbstractExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.InFilter;
import com.tangosol.util.filter.NotFilter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
* The {@link PartitionedEntrySetWrapper} is an implementation of a
* {@link java.util.Set} specific to a backing partitioned
* {@link OptimisticNamedCacheImpl} that only returns the iterator's
* partition specific Entry information. The Set may be updated as any
* other partitioned Set but implicitly uses entry processors.
*
*/
public class PartitionedEntrySetWrapper
        extends PartitionedSetWrapper
    {

    /**
    * Construct a PartitionedSet as a wrapper of a backing cache.
    *
    * @param operation the backing query operation (reference)
    * @param namedCache the backing named cache (reference)
    */
    public PartitionedEntrySetWrapper(QueryOperation operation, OptimisticNamedCacheImpl namedCache)
        {
        super(operation, namedCache);
        }

    // ----- PartitionedSetWrapper methods ----------------------------------

    protected Set getSet(Map results)
        {
        // The base class passes in each query result map, from one partition or the whole cache,
        // so the elements are that map's own entries.
        return results.entrySet();
        }

    // ----- Set interface --------------------------------------------------

    @Override
    public boolean contains(Object oEntry)
        {
        if (oEntry instanceof Map.Entry)
            {
            Map.Entry entry = (Map.Entry) oEntry;
            // An entry counts only if the cache's current value for its key equals the entry's
            // value; Base.equals treats two nulls as equal.
            Object   oValue = getCache().get(entry.getKey());
            return Base.equals(entry.getValue(), oValue);
            }
        return false;
        }

    @Override
    public boolean containsAll(Collection collection)
        {
        // Keys are gathered first so all values come back from a single getAll call, and any
        // element that is not an entry fails the whole test.
        Collection keyCollection = new LinkedList();
        for (Iterator iter = collection.iterator(); iter.hasNext();)
            {
            Object o = iter.next();
            if (o instanceof Map.Entry)
                {
                keyCollection.add(((Map.Entry) o).getKey());
                }
            else
                {
                return false;
                }
            }

        Map map = getCache().getAll(keyCollection);
        // A different number of returned mappings than requested keys fails the test before any
        // value is compared.
        if (map.size() != keyCollection.size())
            {
            return false;
            }

        for (Iterator iter = collection.iterator(); iter.hasNext();)
            {
            Object o = iter.next();
            Map.Entry entry = (Map.Entry) o;
            Object oValue = map.get(entry.getKey());
            // The containsKey check tells a key mapped to null apart from a key the cache does not
            // hold.
            if ((oValue == null && !map.containsKey(entry.getKey())) || !entry.getValue().equals(oValue))
                {
                return false;
                }
            }
        return true;
        }

    @Override
    public boolean remove(Object oEntry)
        {
        if (oEntry instanceof Map.Entry)
            {
            Object oKey = ((Map.Entry) oEntry).getKey();
            // contains runs first, so the key is removed only while the cache still maps it to
            // this value, and true needs a non-null old value from remove.
            return contains(oEntry) && getCache().remove(oKey) != null;
            }
        return false;
        }

    @Override
    public boolean removeAll(Collection collection)
        {
        // A null or empty argument returns false without touching the cache; otherwise entries
        // equal in key and value to any given entry are set to Storage.NIL, and true means
        // updateAll reported processed entries.
        return collection != null && collection.size() != 0
                && updateAll(new InFilter(new EntryExtractor(), getSerializableEntrySet(collection)), Storage.NIL);
        }

    @Override
    public boolean retainAll(Collection collection)
        {
        // With nothing to retain, AlwaysFilter selects every entry; otherwise entries unequal to
        // every given entry are selected, e.g. retaining {a=1} over {a=1, b=2} updates only b.
        Filter filter = (collection == null || collection.size() == 0)
                        ? (Filter) AlwaysFilter.INSTANCE
                        : new NotFilter(
                                new InFilter(new EntryExtractor(),
                                        getSerializableEntrySet(collection)));

        return updateAll(filter, Storage.NIL);
        }

    private Set getSerializableEntrySet(Collection collection)
        {
        // Non-entry elements are skipped, and each entry becomes a SimpleMapEntry so the filter
        // argument holds plain key/value pairs compared by key and value.
        Set entrySet = new HashSet();
        for (Iterator iter = collection.iterator(); iter.hasNext();)
            {
            Object o = iter.next();
            if (o instanceof Map.Entry)
                {
                Map.Entry entry = (Map.Entry) o;
                entrySet.add(new SimpleMapEntry(entry.getKey(), entry.getValue()));
                }
            }
        return entrySet;
        }

    // ----- inner class EntryExtractor -------------------------------------

    /**
     * EntryExtractor extracts a serializable copy of an
     * {@link java.util.Map.Entry} so that cache entries can be matched
     * against a set of entries.
     *
     */
    public static class EntryExtractor
            extends AbstractExtractor
            implements ExternalizableLite, PortableObject
        {
        @Override
        public Object extractFromEntry(Map.Entry entry)
            {
            // The copy is matched against the set from getSerializableEntrySet, so both key and
            // value must be equal.
            return new SimpleMapEntry(entry.getKey(), entry.getValue());
            }

        /**
         * The extractor has no fields, so its serialized forms carry no data.
         */
        @Override
        public void readExternal(DataInput in) throws IOException
            {
            // no implementation
            }

        @Override
        public void writeExternal(DataOutput out) throws IOException
            {
            // no implementation
            }

        @Override
        public void readExternal(PofReader in) throws IOException
            {
            // no implementation
            }

        @Override
        public void writeExternal(PofWriter out) throws IOException
            {
            // no implementation
            }
        }
    }
