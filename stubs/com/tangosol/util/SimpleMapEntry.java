/*
 * Stand-in for the grid's core: com.tangosol.util.SimpleMapEntry, a plain
 * key/value pair.
 */
package com.tangosol.util;

import java.util.AbstractMap;

/**
 * A serializable key/value pair with Map.Entry equality.
 */
public class SimpleMapEntry
        extends AbstractMap.SimpleEntry
    {
    /**
     * Construct an entry.
     *
     * @param oKey    the key
     * @param oValue  the value
     */
    public SimpleMapEntry(Object oKey, Object oValue)
        {
        super(oKey, oValue);
        }
    }
