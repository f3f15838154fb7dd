package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An operation on its way to storage and back: the operation, the entries
 * it is applied to, its results and named attributes.
 */
public class Message
    {
    /**
     * Create a message for an operation.
     *
     * @param op  the operation
     */
    public Message(Operation op)
        {
        m_op = op;
        }

    /**
     * Create a message for the same operation and attributes with empty
     * results, to carry the outcome of one part of the work.
     *
     * @return the new message
     */
    public Message copy()
        {
        Message msg = new Message(m_op);
        msg.m_mapAttributes.putAll(m_mapAttributes);
        return msg;
        }

    /**
     * @return the operation
     */
    public Operation getOperation()
        {
        return m_op;
        }

    /**
     * @param op  the operation
     */
    public void setOperation(Operation op)
        {
        m_op = op;
        }

    /**
     * @return the entries the operation is applied to
     */
    public Set getEntries()
        {
        return m_setEntries;
        }

    /**
     * @param setEntries  the entries the operation is applied to
     */
    public void setEntries(Set setEntries)
        {
        m_setEntries = setEntries == null ? Collections.emptySet() : setEntries;
        }

    /**
     * @return the results
     */
    public Results getResults()
        {
        return m_results;
        }

    /**
     * Bind an attribute.
     *
     * @param sName   the name
     * @param oValue  the value
     */
    public void bind(String sName, Object oValue)
        {
        m_mapAttributes.put(sName, oValue);
        }

    /**
     * @param sName  the name
     *
     * @return the attribute bound to the name, or null
     */
    public Object get(String sName)
        {
        return m_mapAttributes.get(sName);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The operation.
     */
    private Operation m_op;

    /**
     * The entries.
     */
    private Set m_setEntries = Collections.emptySet();

    /**
     * The results.
     */
    private final Results m_results = new Results();

    /**
     * The attributes.
     */
    private final Map<String, Object> m_mapAttributes = new HashMap<>();
    }
