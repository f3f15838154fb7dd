/*
 * Stand-in for the grid's core: com.tangosol.util.MapIndex, the index of a
 * cache on an extracted value.
 */
package com.tangosol.util;

/**
 * An index from the keys of a cache to the values an extractor takes from
 * their entries.
 */
public interface MapIndex
    {
    /**
     * Return the value extracted from the entry of the key (given as an
     * object or in serialized form), or null if the key is not indexed.
     *
     * @param oKey  the key
     *
     * @return the extracted value
     */
    public Object get(Object oKey);
    }
