/*
 * Stand-in for the grid's core: com.oracle.coherence.common.collections.PredicateIterator,
 * an iterator over the elements of another that pass a test.
 */
package com.oracle.coherence.common.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * An Iterator over the elements of another iterator that the predicate
 * accepts.
 *
 * @param <T>  the element type
 */
public class PredicateIterator<T>
        implements Iterator<T>
    {
    /**
     * Construct a PredicateIterator.
     *
     * @param iter       the iterator to filter
     * @param predicate  the test an element must pass
     */
    public PredicateIterator(Iterator<T> iter, Predicate<? super T> predicate)
        {
        f_iter      = iter;
        f_predicate = predicate;
        }

    // ----- Iterator interface ---------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean hasNext()
        {
        while (!m_fNext && f_iter.hasNext())
            {
            T value = f_iter.next();
            if (f_predicate.test(value))
                {
                m_next  = value;
                m_fNext = true;
                }
            }
        return m_fNext;
        }

    /**
     * {@inheritDoc}
     */
    public T next()
        {
        if (!hasNext())
            {
            throw new NoSuchElementException();
            }
        T value = m_next;
        m_next  = null;
        m_fNext = false;
        return value;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The iterator filtered.
     */
    private final Iterator<T> f_iter;

    /**
     * The test.
     */
    private final Predicate<? super T> f_predicate;

    /**
     * The next accepted element, if {@link #m_fNext}.
     */
    private T m_next;

    /**
     * True when {@link #m_next} holds an element not yet returned.
     */
    private boolean m_fNext;
    }
