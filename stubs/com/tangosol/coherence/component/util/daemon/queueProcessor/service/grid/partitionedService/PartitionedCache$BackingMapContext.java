/*
 * Stand-in for the grid's core: the backing map context child component
 * (PartitionedCache$BackingMapContext) of the partitioned cache service, the
 * BackingMapManagerContext through which the backing map manager, entry
 * processors and interceptors reach the service's storage.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheService;
import com.tangosol.util.Binary;
import com.tangosol.util.Converter;
import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The storage context of the service.
 */
public class PartitionedCache$BackingMapContext
        implements BackingMapManagerContext
    {
    /**
     * Construct the context of the service.
     *
     * @param service  the service
     */
    PartitionedCache$BackingMapContext(PartitionedCache service)
        {
        f_service = service;
        }

    public Map getBackingMap(String sCacheName)
        {
        PartitionedCache$Storage storage = f_service.getStorage(sCacheName);
        return storage == null ? null : storage.getBackingMap();
        }

    public Map<ValueExtractor, MapIndex> getIndexMap(String sCacheName)
        {
        PartitionedCache$Storage storage = f_service.getStorage(sCacheName);
        synchronized (f_service.getLock())
            {
            return storage == null ? null : Collections.unmodifiableMap(storage.getIndexMap());
            }
        }

    public BackingMapManager getManager()
        {
        return f_service.getBackingMapManager();
        }

    public CacheService getCacheService()
        {
        return f_service;
        }

    public ClassLoader getClassLoader()
        {
        return f_service.getContextClassLoader();
        }

    public Converter getKeyToInternalConverter()
        {
        return f_service::toInternal;
        }

    public Converter getKeyFromInternalConverter()
        {
        return o -> f_service.fromInternal((Binary) o);
        }

    public Converter getValueToInternalConverter()
        {
        return f_service::toInternal;
        }

    public Converter getValueFromInternalConverter()
        {
        return o -> f_service.fromInternal((Binary) o);
        }

    public int getKeyPartition(Object oKey)
        {
        return f_service.getKeyPartition((Binary) oKey);
        }

    public Set<Binary> getPartitionKeys(String sCacheName, int nPartition)
        {
        return f_service.getPartitionKeys(sCacheName, nPartition);
        }

    public BackingMapContext getBackingMapContext(String sCacheName)
        {
        return f_service.getStorage(sCacheName);
        }

    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$BackingMapContext.class;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service.
     */
    private final PartitionedCache f_service;
    }
