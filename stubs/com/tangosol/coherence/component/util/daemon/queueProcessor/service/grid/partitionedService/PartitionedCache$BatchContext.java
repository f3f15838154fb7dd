/*
 * Stand-in for the grid's core: the batch context child component
 * (PartitionedCache$BatchContext) of the partitioned cache service, here
 * one change that a thread makes to the storage: the entries it enlists,
 * across caches, until it commits or rolls back.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.util.Binary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries that one change enlists, by cache and key.
 */
public class PartitionedCache$BatchContext
    {
    /**
     * Return the entry of the key in the storage, enlisting it if this
     * change has not yet.
     *
     * @param storage  the storage of the cache
     * @param binKey   the serialized key
     *
     * @return the entry
     */
    public PartitionedCache$Storage.StorageEntry enlist(PartitionedCache$Storage storage, Binary binKey)
        {
        return f_mapEntries.computeIfAbsent(new EntryKey(storage.getCacheName(), binKey),
                                            key -> storage.new StorageEntry(binKey, false));
        }

    /**
     * Return the enlisted entries that were changed.
     *
     * @return the changed entries
     */
    public List<PartitionedCache$Storage.StorageEntry> getChangedEntries()
        {
        List<PartitionedCache$Storage.StorageEntry> listChanged = new ArrayList<>();
        for (PartitionedCache$Storage.StorageEntry entry : f_mapEntries.values())
            {
            if (entry.isDirty())
                {
                listChanged.add(entry);
                }
            }
        return listChanged;
        }

    /**
     * Put back the original values of the changed entries.
     */
    void rollback()
        {
        for (PartitionedCache$Storage.StorageEntry entry : f_mapEntries.values())
            {
            entry.rollback();
            }
        }

    // ----- inner class: EntryKey ------------------------------------------

    /**
     * An entry's identity: its cache and its serialized key.
     *
     * @param sCacheName  the cache name
     * @param binKey      the serialized key
     */
    private record EntryKey(String sCacheName, Binary binKey)
        {
        }

    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$BatchContext.class;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The enlisted entries.
     */
    private final Map<EntryKey, PartitionedCache$Storage.StorageEntry> f_mapEntries = new LinkedHashMap<>();
    }
