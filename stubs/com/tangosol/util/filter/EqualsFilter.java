/*
 * Stand-in for the grid's core: com.tangosol.util.filter.EqualsFilter.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Base;
import com.tangosol.util.ValueExtractor;

/**
 * A Filter that matches when the extracted value equals a given value.
 */
public class EqualsFilter
        extends ExtractorFilter
    {
    /**
     * Construct the filter.
     *
     * @param extractor  the extractor
     * @param oValue     the value to compare with
     */
    public EqualsFilter(ValueExtractor extractor, Object oValue)
        {
        super(extractor);
        m_oValue = oValue;
        }

    protected boolean evaluateExtracted(Object oExtracted)
        {
        return Base.equals(oExtracted, m_oValue);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The value to compare with.
     */
    private Object m_oValue;
    }
