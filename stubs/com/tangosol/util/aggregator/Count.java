/*
 * Stand-in for the grid's core: com.tangosol.util.aggregator.Count.
 */
package com.tangosol.util.aggregator;

import com.tangosol.util.extractor.IdentityExtractor;

/**
 * Counts the entries; the result is an Integer.
 */
public class Count
        extends AbstractAggregator
    {
    /**
     * Construct a Count.
     */
    public Count()
        {
        super(IdentityExtractor.INSTANCE);
        }

    public Count supply()
        {
        return new Count();
        }

    protected void init(boolean fFinal)
        {
        m_c = 0;
        }

    protected void process(Object o, boolean fFinal)
        {
        m_c += fFinal ? (Integer) o : 1;
        }

    protected Object finalizeResult(boolean fFinal)
        {
        return m_c;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The count.
     */
    private int m_c;
    }
