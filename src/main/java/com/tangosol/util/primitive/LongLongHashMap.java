/*
 * Holds a set of long keys as the boxed key set of a HashMap whose stored values are always 0L.
 * Updates and lookups go straight to the map. Both keyIterator and visitAll walk its key set, so
 * they follow HashMap order.
 */
package com.tangosol.util.primitive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A {@link LongLongMap} held in a hash map.
 */
public class LongLongHashMap
        implements LongLongMap
    {
    // ----- LongLongMap interface ------------------------------------------

    @Override
    public boolean add(long lKey)
        {
        // Because no stored value is null, null means the key was absent. A duplicate add returns
        // false and leaves the map unchanged.
        return f_map.putIfAbsent(lKey, 0L) == null;
        }

    @Override
    public boolean remove(long lKey)
        {
        // A non-null result means the key was present.
        return f_map.remove(lKey) != null;
        }

    @Override
    public boolean containsKey(long lKey)
        {
        return f_map.containsKey(lKey);
        }

    @Override
    public int size()
        {
        return f_map.size();
        }

    @Override
    public boolean isEmpty()
        {
        return f_map.isEmpty();
        }

    @Override
    public void clear()
        {
        f_map.clear();
        }

    @Override
    public LongIterator keyIterator()
        {
        Iterator<Long> iter = f_map.keySet().iterator();
        return new LongIterator()
            {
            @Override
            public boolean hasNext()
                {
                return iter.hasNext();
                }

            @Override
            public long nextLong()
                {
                return iter.next();
                }

            @Override
            public void remove()
                {
                // Removes the last returned key from the backing map itself.
                iter.remove();
                }
            };
        }

    @Override
    public void visitAll(EntryVisitor visitor)
        {
        for (Long LKey : f_map.keySet())
            {
            // The visitor gets the current key. Changing the map from inside visit would break the
            // key-set iteration.
            visitor.visit(() -> LKey);
            }
        }


    // ----- data members ---------------------------------------------------

    /**
     * The keys and their values.
     */
    private final Map<Long, Long> f_map = new HashMap<>();
    }
