/*
 * Stand-in for the grid's core: com.tangosol.util.SparseArray, a LongArray
 * on a sorted map.
 */
package com.tangosol.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A LongArray kept in a sorted map.
 */
public class SparseArray
        implements LongArray
    {
    public Object get(long lIndex)
        {
        return m_map.get(lIndex);
        }

    public Object set(long lIndex, Object oValue)
        {
        return m_map.put(lIndex, oValue);
        }

    public long add(Object oValue)
        {
        long lIndex = m_map.isEmpty() ? 0L : m_map.lastKey() + 1;
        m_map.put(lIndex, oValue);
        return lIndex;
        }

    public boolean exists(long lIndex)
        {
        return m_map.containsKey(lIndex);
        }

    public long indexOf(Object oValue)
        {
        for (Map.Entry<Long, Object> entry : m_map.entrySet())
            {
            if (Base.equals(entry.getValue(), oValue))
                {
                return entry.getKey();
                }
            }
        return -1L;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The values by index.
     */
    private final TreeMap<Long, Object> m_map = new TreeMap<>();
    }
