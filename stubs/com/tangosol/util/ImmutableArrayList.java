/*
 * Stand-in for the grid's core: com.tangosol.util.ImmutableArrayList, an
 * immutable list that is also a Set. Only the members this project calls.
 */
package com.tangosol.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * An immutable List of distinct elements, usable as a Set.
 */
public class ImmutableArrayList
        extends AbstractList
        implements Set
    {
    /**
     * Construct a list holding the elements of the array.
     *
     * @param ao  the elements
     */
    public ImmutableArrayList(Object[] ao)
        {
        m_ao = ao.clone();
        }

    /**
     * Construct the list of the collection's elements.
     *
     * @param coll  the elements
     */
    public ImmutableArrayList(Collection coll)
        {
        m_ao = coll.toArray();
        }

    public Object get(int i)
        {
        return m_ao[i];
        }

    public int size()
        {
        return m_ao.length;
        }

    @Override
    public Spliterator spliterator()
        {
        return Spliterators.spliterator(m_ao, Spliterator.ORDERED);
        }

    /**
     * Return the list as a set (its elements are distinct).
     *
     * @return the set
     */
    public Set getSet()
        {
        return this;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The elements.
     */
    private final Object[] m_ao;
    }
