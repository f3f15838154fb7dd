/*
 * Stand-in for the grid's core: com.tangosol.util.EnumerationIterator, an
 * Iterator over an Enumeration.
 */
package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Iterates the elements of an Enumeration (remove is not supported).
 *
 * @param <E>  the type of the elements
 */
public class EnumerationIterator<E>
        implements Iterator<E>
    {
    /**
     * Construct an EnumerationIterator.
     *
     * @param enmr  the Enumeration
     */
    public EnumerationIterator(Enumeration<E> enmr)
        {
        f_enmr = enmr;
        }

    @Override
    public boolean hasNext()
        {
        return f_enmr.hasMoreElements();
        }

    @Override
    public E next()
        {
        return f_enmr.nextElement();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The Enumeration.
     */
    private final Enumeration<E> f_enmr;
    }
