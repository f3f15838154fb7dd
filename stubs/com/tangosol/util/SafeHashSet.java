/*
 * Stand-in for the grid's core: com.tangosol.util.SafeHashSet, a hash set safe
 * for concurrent use and iteration.
 */
package com.tangosol.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash set whose iterators never throw
 * ConcurrentModificationException; null is not allowed.
 *
 * @param <E>  the type of the elements
 */
public class SafeHashSet<E>
        extends AbstractSet<E>
    {
    @Override
    public boolean add(E e)
        {
        return f_set.add(e);
        }

    @Override
    public boolean remove(Object o)
        {
        return f_set.remove(o);
        }

    @Override
    public boolean contains(Object o)
        {
        return f_set.contains(o);
        }

    @Override
    public Iterator<E> iterator()
        {
        return f_set.iterator();
        }

    @Override
    public int size()
        {
        return f_set.size();
        }

    @Override
    public void clear()
        {
        f_set.clear();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The elements.
     */
    private final Set<E> f_set = ConcurrentHashMap.newKeySet();
    }
