/*
 * Stand-in for the grid's core: com.tangosol.net.BackingMapManagerContext.
 */
package com.tangosol.net;

import com.tangosol.util.Binary;
import com.tangosol.util.Converter;
import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.util.Map;
import java.util.Set;

/**
 * The storage side of a cache service, as its BackingMapManager sees it.
 */
public interface BackingMapManagerContext
    {
    /**
     * Return the raw map that stores the entries of the cache.
     *
     * @param sCacheName  the cache name
     *
     * @return the backing map, or null if the cache does not exist
     */
    public Map getBackingMap(String sCacheName);

    /**
     * Return the indexes of the cache (see NamedCache.addIndex) by extractor.
     *
     * @param sCacheName  the cache name
     *
     * @return the index map, or null if the cache does not exist
     */
    public Map<ValueExtractor, MapIndex> getIndexMap(String sCacheName);

    /**
     * Return the manager of the backing maps.
     *
     * @return the backing map manager
     */
    public BackingMapManager getManager();

    /**
     * Return the service.
     *
     * @return the cache service
     */
    public CacheService getCacheService();

    /**
     * Return the class loader of the service's values.
     *
     * @return the class loader
     */
    public ClassLoader getClassLoader();

    /**
     * Return the converter of keys to their internal (binary) form.
     *
     * @return the converter
     */
    public Converter getKeyToInternalConverter();

    /**
     * Return the converter of keys from their internal (binary) form.
     *
     * @return the converter
     */
    public Converter getKeyFromInternalConverter();

    /**
     * Return the converter of values to their internal (binary) form.
     *
     * @return the converter
     */
    public Converter getValueToInternalConverter();

    /**
     * Return the converter of values from their internal (binary) form.
     *
     * @return the converter
     */
    public Converter getValueFromInternalConverter();

    /**
     * Return the partition of the key.
     *
     * @param oKey  the key in internal (binary) form
     *
     * @return the partition
     */
    public int getKeyPartition(Object oKey);

    /**
     * Return the keys of the cache in the partition.
     *
     * @param sCacheName  the cache name
     * @param nPartition  the partition
     *
     * @return the keys in internal (binary) form
     */
    public Set<Binary> getPartitionKeys(String sCacheName, int nPartition);

    /**
     * Return the context of the cache's storage.
     *
     * @param sCacheName  the cache name
     *
     * @return the backing map context, or null if the cache does not exist
     */
    public BackingMapContext getBackingMapContext(String sCacheName);
    }
