/*
 * Stand-in for the grid's core: com.tangosol.util.processor.ConditionalPut.
 */
package com.tangosol.util.processor;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;

/**
 * Sets the value of an entry if the filter matches the entry.
 */
public class ConditionalPut
        extends AbstractProcessor
    {
    /**
     * Construct the processor.
     *
     * @param filter   the condition, applied to the entry
     * @param oValue   the value to set
     * @param fReturn  true to return the current value when the condition fails
     */
    public ConditionalPut(Filter filter, Object oValue, boolean fReturn)
        {
        m_filter  = filter;
        m_oValue  = oValue;
        m_fReturn = fReturn;
        }

    /**
     * Put the value if the condition holds.
     *
     * @param entry  the entry
     *
     * @return null if the value was set, else the current value if asked for
     */
    public Object process(InvocableMap.Entry entry)
        {
        if (InvocableMapHelper.evaluateEntry(m_filter, entry))
            {
            entry.setValue(m_oValue);
            return null;
            }
        return m_fReturn ? entry.getValue() : null;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The condition.
     */
    private final Filter m_filter;

    /**
     * The value to set.
     */
    private final Object m_oValue;

    /**
     * Whether to return the current value when the condition fails.
     */
    private final boolean m_fReturn;
    }
