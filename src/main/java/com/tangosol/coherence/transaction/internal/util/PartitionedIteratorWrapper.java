package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.net.PartitionedService;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a {@link PartitionedSetWrapper} one partition at a time.
 */
public class PartitionedIteratorWrapper
        implements Iterator
    {
    /**
     * Create an iterator over a set view.
     *
     * @param set  the set view
     */
    public PartitionedIteratorWrapper(PartitionedSetWrapper set)
        {
        m_set         = set;
        m_cPartitions = ((PartitionedService) set.getCache().getCacheService()).getPartitionCount();
        }

    @Override
    public boolean hasNext()
        {
        while (!m_iter.hasNext() && m_iPartition < m_cPartitions)
            {
            m_iter = m_set.getPartitionedSet(m_iPartition++).iterator();
            }
        return m_iter.hasNext();
        }

    @Override
    public Object next()
        {
        if (!hasNext())
            {
            throw new NoSuchElementException();
            }
        return m_oLast = m_iter.next();
        }

    @Override
    public void remove()
        {
        m_set.remove(m_oLast);
        }

    /**
     * The set view.
     */
    private final PartitionedSetWrapper m_set;

    /**
     * The number of partitions.
     */
    private final int m_cPartitions;

    /**
     * The next partition to read.
     */
    private int m_iPartition;

    /**
     * The iterator over the current partition.
     */
    private Iterator m_iter = Collections.emptyIterator();

    /**
     * The last element returned.
     */
    private Object m_oLast;
    }
