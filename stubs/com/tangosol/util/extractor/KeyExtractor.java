/*
 * Stand-in for the grid's core: com.tangosol.util.extractor.KeyExtractor.
 */
package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

/**
 * An extractor that applies another extractor to the key of an entry.
 *
 * @param <T>  the type of the key
 * @param <E>  the type of the extracted value
 */
public class KeyExtractor<T, E>
        extends AbstractExtractor
    {
    /**
     * Construct the extractor.
     *
     * @param extractor  the extractor applied to the key
     */
    public KeyExtractor(ValueExtractor extractor)
        {
        m_extractor = extractor;
        m_nTarget   = KEY;
        }

    /**
     * Construct the extractor that calls a method of the key.
     *
     * @param sMethod  the method name
     */
    public KeyExtractor(String sMethod)
        {
        this(new ReflectionExtractor(sMethod));
        }

    @Override
    public Object extract(Object oTarget)
        {
        return m_extractor.extract(oTarget);
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof KeyExtractor && m_extractor.equals(((KeyExtractor) o).m_extractor);
        }

    @Override
    public int hashCode()
        {
        return 31 + m_extractor.hashCode();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The extractor applied to the key.
     */
    private final ValueExtractor m_extractor;
    }
