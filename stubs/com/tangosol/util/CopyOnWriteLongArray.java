/*
 * Stand-in for the grid's core: com.tangosol.util.CopyOnWriteLongArray, a
 * LongArray read without locks and copied on each change.
 */
package com.tangosol.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A thread-safe {@link LongArray}: readers see an immutable snapshot; each
 * change copies it, changes it and publishes the copy.
 */
public class CopyOnWriteLongArray
        implements LongArray
    {
    @Override
    public Object get(long lIndex)
        {
        return m_map.get(lIndex);
        }

    @Override
    public synchronized Object set(long lIndex, Object oValue)
        {
        TreeMap<Long, Object> map = new TreeMap<>(m_map);
        Object                oOld = map.put(lIndex, oValue);
        m_map = map;
        return oOld;
        }

    @Override
    public synchronized long add(Object oValue)
        {
        TreeMap<Long, Object> map    = new TreeMap<>(m_map);
        long                  lIndex = map.isEmpty() ? 0L : map.lastKey() + 1;
        map.put(lIndex, oValue);
        m_map = map;
        return lIndex;
        }

    @Override
    public boolean exists(long lIndex)
        {
        return m_map.containsKey(lIndex);
        }

    @Override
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

    @Override
    public String toString()
        {
        return "CopyOnWriteLongArray" + m_map;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The current snapshot of the values by index (never changed once
     * published).
     */
    private volatile TreeMap<Long, Object> m_map = new TreeMap<>();
    }
