/*
 * Stand-in for the grid's core: com.tangosol.util.extractor.ReflectionExtractor.
 */
package com.tangosol.util.extractor;

import com.tangosol.util.Base;

/**
 * An extractor that calls a public no-argument method of the target.
 */
public class ReflectionExtractor
        extends AbstractExtractor
    {
    /**
     * Construct the extractor.
     *
     * @param sMethod  the method name
     */
    public ReflectionExtractor(String sMethod)
        {
        m_sMethod = sMethod;
        }

    @Override
    public Object extract(Object oTarget)
        {
        if (oTarget == null)
            {
            return null;
            }
        try
            {
            return oTarget.getClass().getMethod(m_sMethod).invoke(oTarget);
            }
        catch (ReflectiveOperationException e)
            {
            throw Base.ensureRuntimeException(e, "Failed to call " + m_sMethod + " on " + oTarget.getClass().getName());
            }
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof ReflectionExtractor && m_sMethod.equals(((ReflectionExtractor) o).m_sMethod);
        }

    @Override
    public int hashCode()
        {
        return m_sMethod.hashCode();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The method name.
     */
    private final String m_sMethod;
    }
