/*
 * Stand-in for the grid's core: the view map child component
 * (PartitionedCache$ViewMap) of the partitioned cache service, here the
 * NamedCache that clients use: it converts keys and values to and from
 * their serialized form and runs every operation as a change of the storage
 * under the service lock.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Binary;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache of the service, in object form.
 */
public class PartitionedCache$ViewMap
        extends AbstractMap
        implements NamedCache
    {
    /**
     * Construct the view of the cache.
     *
     * @param service  the service
     * @param mapBinary  the binary map of the cache
     */
    PartitionedCache$ViewMap(PartitionedCache service, PartitionedCache$BinaryMap mapBinary)
        {
        f_service = service;
        f_storage = mapBinary.getStorage();
        f_storage.setView(this);
        }

    // ----- NamedCache interface -------------------------------------------

    public String getCacheName()
        {
        return f_storage.getCacheName();
        }

    public CacheService getCacheService()
        {
        return f_service;
        }

    public boolean isActive()
        {
        return !m_fReleased && !m_fDestroyed;
        }

    public boolean isDestroyed()
        {
        return m_fDestroyed;
        }

    public boolean isReleased()
        {
        return m_fReleased;
        }

    public void release()
        {
        f_service.releaseCache(this);
        }

    public void destroy()
        {
        f_service.destroyCache(this);
        }

    // ----- Map interface --------------------------------------------------

    @Override
    public boolean equals(Object o)
        {
        return o == this;
        }

    @Override
    public int hashCode()
        {
        return System.identityHashCode(this);
        }

    public int size()
        {
        synchronized (f_service.getLock())
            {
            return f_storage.getBackingMap().size();
            }
        }

    public boolean containsKey(Object oKey)
        {
        synchronized (f_service.getLock())
            {
            return f_storage.getBackingMap().containsKey(f_service.toInternal(oKey));
            }
        }

    public Object get(Object oKey)
        {
        synchronized (f_service.getLock())
            {
            Binary binValue = (Binary) f_storage.getBackingMap().get(f_service.toInternal(oKey));
            return binValue == null ? null : f_service.fromInternal(binValue);
            }
        }

    public Object put(Object oKey, Object oValue)
        {
        return invoke(oKey, entry -> entry.setValue(oValue));
        }

    public Object remove(Object oKey)
        {
        return invoke(oKey, entry ->
            {
            Object oValue = entry.getValue();
            entry.remove(false);
            return oValue;
            });
        }

    public void clear()
        {
        synchronized (f_service.getLock())
            {
            invokeAll(new ArrayList(keySet(null)), entry ->
                {
                entry.remove(false);
                return null;
                });
            }
        }

    /**
     * Return a snapshot of the entries.
     *
     * @return the entries
     */
    public Set entrySet()
        {
        return entrySet(null, null);
        }

    public Map getAll(Collection colKeys)
        {
        Map map = new HashMap();
        synchronized (f_service.getLock())
            {
            for (Object oKey : colKeys)
                {
                Binary binValue = (Binary) f_storage.getBackingMap().get(f_service.toInternal(oKey));
                if (binValue != null)
                    {
                    map.put(oKey, f_service.fromInternal(binValue));
                    }
                }
            }
        return map;
        }

    /**
     * Put the value; the stand-in does not expire entries.
     *
     * @param oKey     the key
     * @param oValue   the value
     * @param cMillis  ignored
     *
     * @return the previous value
     */
    public Object put(Object oKey, Object oValue, long cMillis)
        {
        // The expiry in cMillis is ignored in this stub, so the entry never expires, unlike
        // Coherence, where this put gives the entry that time to live.
        return put(oKey, oValue);
        }

    public boolean lock(Object oKey, long cWait)
        {
        // This stub throws for every explicit lock request, unlike a Coherence partitioned cache,
        // which grants or refuses the lock on the key.
        throw new UnsupportedOperationException("The stand-in service has no explicit locks");
        }

    public boolean lock(Object oKey)
        {
        return lock(oKey, 0L);
        }

    public boolean unlock(Object oKey)
        {
        // Unlocking throws here as well, unlike Coherence, which releases a lock that the caller
        // holds.
        throw new UnsupportedOperationException("The stand-in service has no explicit locks");
        }

    // ----- queries --------------------------------------------------------

    public Set keySet(Filter filter)
        {
        Set setKeys = new LinkedHashSet();
        synchronized (f_service.getLock())
            {
            for (PartitionedCache$Storage.StorageEntry entry : f_storage.select(filter))
                {
                setKeys.add(entry.getKey());
                }
            }
        return setKeys;
        }

    public Set entrySet(Filter filter)
        {
        return entrySet(filter, null);
        }

    public Set entrySet(Filter filter, Comparator comparator)
        {
        List<Map.Entry> listEntries = new ArrayList<>();
        synchronized (f_service.getLock())
            {
            for (PartitionedCache$Storage.StorageEntry entry : f_storage.select(filter))
                {
                listEntries.add(new SimpleEntry(entry.getKey(), entry.getValue()));
                }
            }
        // With a null comparator this stub keeps the order that select gives, unlike Coherence,
        // which then orders the entries by their values' natural order.
        if (comparator != null)
            {
            listEntries.sort((e1, e2) -> comparator.compare(e1.getValue(), e2.getValue()));
            }
        return new LinkedHashSet<>(listEntries);
        }

    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        synchronized (f_service.getLock())
            {
            // This stub ignores fOrdered and the comparator, unlike Coherence, which uses them to
            // build a sorted index.
            f_storage.addIndex(extractor);
            }
        }

    public void removeIndex(ValueExtractor extractor)
        {
        synchronized (f_service.getLock())
            {
            f_storage.getIndexMap().remove(extractor);
            }
        }

    // ----- InvocableMap interface -----------------------------------------

    public Object invoke(Object oKey, EntryProcessor agent)
        {
        Map mapResult = invokeAll(Collections.singletonList(oKey), agent);
        return mapResult.get(oKey);
        }

    public Map invokeAll(Collection collKeys, EntryProcessor agent)
        {
        return f_service.process(this, agent, batch ->
            {
            Set setEntries = new LinkedHashSet();
            for (Object oKey : collKeys)
                {
                setEntries.add(batch.enlist(f_storage, f_service.toInternal(oKey)));
                }
            return setEntries;
            });
        }

    public Map invokeAll(Filter filter, EntryProcessor agent)
        {
        return f_service.process(this, agent, batch ->
            {
            Set setEntries = new LinkedHashSet();
            for (PartitionedCache$Storage.StorageEntry entry : f_storage.select(filter))
                {
                setEntries.add(batch.enlist(f_storage, entry.getBinaryKey()));
                }
            return setEntries;
            });
        }

    public Object aggregate(Collection collKeys, EntryAggregator agent)
        {
        synchronized (f_service.getLock())
            {
            Set setEntries = new LinkedHashSet();
            for (Object oKey : collKeys)
                {
                PartitionedCache$Storage.StorageEntry entry =
                        (PartitionedCache$Storage.StorageEntry) f_storage.getReadOnlyEntry(f_service.toInternal(oKey));
                if (entry.isPresent())
                    {
                    setEntries.add(entry);
                    }
                }
            return aggregateEntries(setEntries, agent);
            }
        }

    public Object aggregate(Filter filter, EntryAggregator agent)
        {
        synchronized (f_service.getLock())
            {
            List<PartitionedCache$Storage.StorageEntry> listEntries = f_storage.select(filter);
            for (PartitionedCache$Storage.StorageEntry entry : listEntries)
                {
                entry.m_fReadOnly = true;
                }
            return aggregateEntries(new LinkedHashSet(listEntries), agent);
            }
        }

    // ----- ObservableMap interface ----------------------------------------

    public void addMapListener(MapListener listener)
        {
        addMapListener(listener, (Filter) null, false);
        }

    public void removeMapListener(MapListener listener)
        {
        removeMapListener(listener, (Filter) null);
        }

    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        // The fLite flag is ignored here and every key listener is registered the same way, unlike
        // Coherence, where a lite listener may get events without the old and new values.
        f_storage.addListener(listener, null, oKey, true);
        }

    public void removeMapListener(MapListener listener, Object oKey)
        {
        f_storage.removeListener(listener, null, oKey, true);
        }

    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        // The fLite flag is ignored here as well for filter listeners, unlike Coherence, where a
        // lite registration may deliver events without values.
        f_storage.addListener(listener, filter, null, false);
        }

    public void removeMapListener(MapListener listener, Filter filter)
        {
        f_storage.removeListener(listener, filter, null, false);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Aggregate the entries as the local member's part: a streaming
     * aggregator accumulates a supplied part and a supplied final
     * aggregator combines its partial result; a parallel-aware one runs
     * its parallel aggregator and aggregates that result.
     *
     * @param setEntries  the entries
     * @param agent       the aggregator
     *
     * @return the result
     */
    private Object aggregateEntries(Set setEntries, EntryAggregator agent)
        {
        if (agent instanceof StreamingAggregator)
            {
            StreamingAggregator aggPart = ((StreamingAggregator) agent).supply();
            for (Object oEntry : setEntries)
                {
                if (!aggPart.accumulate((InvocableMap.Entry) oEntry))
                    {
                    break;
                    }
                }
            StreamingAggregator aggFinal = ((StreamingAggregator) agent).supply();
            aggFinal.combine(aggPart.getPartialResult());
            return aggFinal.finalizeResult();
            }
        if (agent instanceof ParallelAwareAggregator)
            {
            ParallelAwareAggregator aggParallel = (ParallelAwareAggregator) agent;
            Object oPart = aggParallel.getParallelAggregator().aggregate(setEntries);
            return aggParallel.aggregateResults(Collections.singletonList(oPart));
            }
        return agent.aggregate(setEntries);
        }

    /**
     * Return the storage of the cache.
     *
     * @return the storage
     */
    PartitionedCache$Storage getStorage()
        {
        return f_storage;
        }

    /**
     * Mark the view released or not.
     *
     * @param fReleased  true once released
     */
    void setReleased(boolean fReleased)
        {
        m_fReleased = fReleased;
        }

    /**
     * Mark the view destroyed.
     */
    void setDestroyed()
        {
        m_fDestroyed = true;
        }

    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$ViewMap.class;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service.
     */
    private final PartitionedCache f_service;

    /**
     * The storage of the cache.
     */
    private final PartitionedCache$Storage f_storage;

    /**
     * True once released.
     */
    private volatile boolean m_fReleased;

    /**
     * True once destroyed.
     */
    private volatile boolean m_fDestroyed;
    }
