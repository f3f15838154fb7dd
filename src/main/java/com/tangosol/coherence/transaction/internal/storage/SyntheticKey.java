package com.tangosol.coherence.transaction.internal.storage;

import java.io.Serializable;

/**
 * A key that names a logical entry by its partition and its index in the
 * partition's {@link KeyIndex}, packed in one long.
 */
public class SyntheticKey
        implements Serializable
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a SyntheticKey from its packed form.
     *
     * @param lKey  the packed key
     */
    public SyntheticKey(long lKey)
        {
        m_lKey = lKey;
        }

    /**
     * Create a SyntheticKey from a partition and an index.
     *
     * @param iPartition  the partition
     * @param lIndex      the index in the partition
     */
    public SyntheticKey(int iPartition, long lIndex)
        {
        this(((long) iPartition << INDEX_BITS) | lIndex);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * @return the packed key
     */
    public long getKey()
        {
        return m_lKey;
        }

    /**
     * @return the partition
     */
    public int getPartition()
        {
        return getPartition(m_lKey);
        }

    /**
     * @return the index in the partition
     */
    public long getIndex()
        {
        return getIndex(m_lKey);
        }

    /**
     * @param lKey  a packed key
     *
     * @return its partition
     */
    public static int getPartition(long lKey)
        {
        return (int) (lKey >>> INDEX_BITS);
        }

    /**
     * @param lKey  a packed key
     *
     * @return its index in the partition
     */
    public static long getIndex(long lKey)
        {
        return lKey & ((1L << INDEX_BITS) - 1);
        }

    // ----- Object methods -------------------------------------------------

    public boolean equals(Object o)
        {
        return o instanceof SyntheticKey && ((SyntheticKey) o).m_lKey == m_lKey;
        }

    public int hashCode()
        {
        return Long.hashCode(m_lKey);
        }

    public String toString()
        {
        return getPartition() + ":" + getIndex();
        }

    // ----- constants and data members -------------------------------------

    /**
     * The number of low bits holding the index.
     */
    private static final int INDEX_BITS = 40;

    /**
     * The packed key.
     */
    private final long m_lKey;
    }
