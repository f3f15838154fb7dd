/*
 * Stand-in for the grid's core: com.tangosol.util.extractor.AbstractExtractor,
 * the base of extractors that target the key or the value of an entry.
 */
package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

import java.io.Serializable;
import java.util.Map;

/**
 * An extractor that applies to the key or the value of an entry.
 */
public abstract class AbstractExtractor
        implements ValueExtractor, Serializable
    {
    /**
     * Extract from a target object; subclasses that only work on entries
     * need not support it.
     *
     * @param oTarget  the target
     *
     * @return the extracted value
     */
    public Object extract(Object oTarget)
        {
        throw new UnsupportedOperationException(getClass().getName() + " extracts from entries only");
        }

    /**
     * Extract from the key or the value of the entry, as the target says.
     *
     * @param entry  the entry
     *
     * @return the extracted value
     */
    public Object extractFromEntry(Map.Entry entry)
        {
        return extract(m_nTarget == KEY ? entry.getKey() : entry.getValue());
        }

    // ----- constants ------------------------------------------------------

    /**
     * Extract from the value.
     */
    public static final int VALUE = 0;

    /**
     * Extract from the key.
     */
    public static final int KEY = 1;

    // ----- data members ---------------------------------------------------

    /**
     * The target of extraction: VALUE or KEY.
     */
    protected int m_nTarget = VALUE;
    }
