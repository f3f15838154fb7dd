package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The results of an operation: a map of natural key to result, the versions
 * written and the first error met.
 */
public class Results
        extends HashMap
    {
    /**
     * Add the results of another part of the work.
     *
     * @param that  the other results
     */
    public void combine(Results that)
        {
        putAll(that);
        m_setWritten.addAll(that.m_setWritten);
        if (m_exception == null)
            {
            m_exception = that.m_exception;
            }
        }

    /**
     * @return true if an error was met
     */
    public boolean hasError()
        {
        return m_exception != null;
        }

    /**
     * @return the error, or null
     */
    public RuntimeException getException()
        {
        return m_exception;
        }

    /**
     * @param e  the error
     */
    public void setException(RuntimeException e)
        {
        m_exception = e;
        }

    /**
     * @return the XidSyntheticKeys of the versions written
     */
    public Set<XidSyntheticKey> getWrittenKeys()
        {
        return m_setWritten;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The XidSyntheticKeys of the versions written.
     */
    private final Set<XidSyntheticKey> m_setWritten = new HashSet<>();

    /**
     * The first error.
     */
    private RuntimeException m_exception;
    }
