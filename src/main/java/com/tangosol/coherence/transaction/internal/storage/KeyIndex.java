package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.util.LongArray;
import com.tangosol.util.SparseArray;

/**
 * Per-partition map from a synthetic index to its natural key. Every method is synchronized, so
 * the lookup-then-add in takeSyntheticKey cannot hand out two indexes for one natural key through
 * this class.
 */
public class KeyIndex {

    public KeyIndex(int iPartition) {
        super();
        m_iPartition = iPartition;
    }

    /**
     * Same as {@link #getSyntheticKey(Object)} except creates a synthetic key
     * if one does not already exist
     *
     * @param oNatural the natural key
     *
     * @return the synthetic key
     */
    public synchronized SyntheticKey takeSyntheticKey(Object oNatural) {
        // LongArray has no add-if-absent, so look the key up first
        long lIndex = m_naturalKeys.indexOf(oNatural);
        // indexOf is negative when the natural key is absent. Adding it assigns a new index in the
        // sparse array.
        if (lIndex < 0) {
            lIndex = m_naturalKeys.add(oNatural);
        }

        // A new SyntheticKey object is built on every call, pairing this partition with the index.
        return new SyntheticKey(m_iPartition, lIndex);
    }

    /**
     * Extracts a synthetic key from a natural key.
     *
     * @param oNatural the natural key
     *
     * @return the synthetic key, or null if none exists
     */
    public synchronized SyntheticKey getSyntheticKey(Object oNatural) {
        long lIndex = m_naturalKeys.indexOf(oNatural);
        return (lIndex >= 0) ? new SyntheticKey(m_iPartition, lIndex) : null;
    }

    /**
     * Extracts a natural key from a synthetic key
     *
     * @param lSynthetic the synthetic key
     *
     * @return the natural key
     */
    public synchronized Object getNaturalKey(long lSynthetic) {
        return m_naturalKeys.get(lSynthetic);
    }

    /**
     * Does the access log have a natural key for a synthetic key?
     *
     * @param lSynthetic the synthetic key
     * @return true if and only if the item was found
     */
    public synchronized boolean containsNaturalKey(long lSynthetic) {
        return m_naturalKeys.exists(lSynthetic);
    }

    /**
     * Adds a key to the access log.
     *
     * @param lSynthetic the synthetic key
     * @param oNatural the natural key
     */
    public synchronized void addKey(long lSynthetic, Object oNatural) {
        // Overwrites whatever natural key was already stored at this index.
        m_naturalKeys.set(lSynthetic, oNatural);
    }

    /**
     * The partition index being covered.
     */
    private int m_iPartition;

    /**
     * synthetic to natural key access log.
     */
    private final LongArray m_naturalKeys = new SparseArray();
}
