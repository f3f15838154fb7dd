/*
 * Stand-in for the grid's core: com.tangosol.net.BackingMapContext, the
 * storage of one cache as an entry processor or an interceptor sees it.
 */
package com.tangosol.net;

import com.tangosol.util.InvocableMap;

/**
 * The storage of one cache of a partitioned service.
 */
public interface BackingMapContext
    {
    /**
     * Return the storage context of the service.
     *
     * @return the backing map manager context
     */
    public BackingMapManagerContext getManagerContext();

    /**
     * Return the name of the cache.
     *
     * @return the cache name
     */
    public String getCacheName();

    /**
     * Return the entry of the key for update, enlisting it in the current
     * change (the key must be in a partition of that change).
     *
     * @param oKey  the key in internal (binary) form
     *
     * @return the entry, or null if the key cannot be enlisted
     */
    public InvocableMap.Entry getBackingMapEntry(Object oKey);

    /**
     * Return a read-only view of the entry of the key.
     *
     * @param oKey  the key in internal (binary) form
     *
     * @return the entry, or null if the key is not owned here
     */
    public InvocableMap.Entry getReadOnlyEntry(Object oKey);
    }
