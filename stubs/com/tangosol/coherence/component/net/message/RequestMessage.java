/*
 * Stand-in for the grid's core: the request message component
 * (com.tangosol.coherence.component.net.message.RequestMessage), a message
 * whose sender polls its recipients for a result.
 */
package com.tangosol.coherence.component.net.message;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * A message that each recipient answers by adding to its result, which the
 * polling sender gets once all have answered.
 */
public class RequestMessage
        extends Message
    {
    /**
     * Construct the request component.
     *
     * @param sName       the name
     * @param compParent  the parent (the service)
     * @param fInit       true to initialize it now
     */
    public RequestMessage(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Return the result the recipients gave.
     *
     * @return the result
     */
    public Object getResult()
        {
        return m_oResult;
        }

    /**
     * Set the result; a recipient merges its answer with the one there.
     *
     * @param oResult  the result
     */
    public void setResult(Object oResult)
        {
        m_oResult = oResult;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The result.
     */
    private Object m_oResult;
    }
