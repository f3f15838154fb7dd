/*
 * A reply to a federation request, serialized by POF as request id, failure flag and result at
 * indexes 0 to 2, and read back in that order. The request id links the response to the request it
 * answers. process does nothing, so receiving a response starts no work from the message itself.
 */
package com.tangosol.internal.federation.protocol;

import com.oracle.coherence.common.base.Continuation;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Response;

import java.io.IOException;

/**
 * A response to a federation request.
 */
@SuppressWarnings("unused")
public class FederationResponse
        extends AbstractFederationMessage
        implements Response
    {
    // ----- Message interface -----------------------------------------

    @Override
    public void process(Continuation<Message> continuation)
        {
        // no processing is performed for responses
        }

    // ---- Response interface -------------------------------------------------

    @Override
    public int getTypeId()
        {
        return TYPE_ID;
        }

    @Override
    public long getRequestId()
        {
        return m_nRequestId;
        }

    @Override
    public void setRequestId(long nId)
        {
        m_nRequestId = nId;
        }

    @Override
    public boolean isFailure()
        {
        return m_fFailure;
        }

    @Override
    public void setFailure(boolean fFailure)
        {
        m_fFailure = fFailure;
        }

    @Override
    public Object getResult()
        {
        return m_oResult;
        }

    @Override
    public void setResult(Object oResult)
        {
        m_oResult = oResult;
        }

    // ---- PortableObject interface ---------------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        m_nRequestId = in.readLong(0);
        m_fFailure   = in.readBoolean(1);
        // The result is read as an untyped object, so its class must be known to the POF context
        // on both sides.
        m_oResult    = in.readObject(2);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(0, m_nRequestId);
        out.writeBoolean(1, m_fFailure);
        out.writeObject(2, m_oResult);
        }

    // ---- Object methods  ----------------------------------------------------

    @Override
    public String toString()
        {
        // The result appears through its own toString, so a large result makes this string just as
        // large.
        return "FederationResponse{" +
                "m_nRequestId=" + m_nRequestId +
                ", m_fFailure=" + m_fFailure +
                ", m_oResult=" + m_oResult +
                '}';
        }

    // ---- constants ------------------------------------------------------------

    public static final int TYPE_ID = 432;

    // ---- data members ------------------------------------------------------------

    private long    m_nRequestId;
    private boolean m_fFailure;
    private Object  m_oResult;
    }
