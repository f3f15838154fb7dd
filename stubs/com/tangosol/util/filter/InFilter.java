/*
 * Stand-in for the grid's core: com.tangosol.util.filter.InFilter.
 */
package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

import java.util.Set;

/**
 * A Filter that matches when the extracted value is in a given set.
 */
public class InFilter
        extends ExtractorFilter
    {
    /**
     * Construct the filter.
     *
     * @param extractor  the extractor
     * @param setValues  the values to match
     */
    public InFilter(ValueExtractor extractor, Set setValues)
        {
        super(extractor);
        m_setValues = setValues;
        }

    protected boolean evaluateExtracted(Object oExtracted)
        {
        return m_setValues.contains(oExtracted);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The values to match.
     */
    private Set m_setValues;
    }
