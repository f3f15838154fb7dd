/*
 * Holds the state shared by federation messages: a serialized implementation version, plus
 * receive-side context set through setters after a message is created or read, namely the control
 * that processes it, its endpoint, its participant name, its byte length and its receive time.
 * FederationMessageFactory stamps the version when it builds a message. The Channel accessors,
 * isExecuteInOrder and run all throw UnsupportedOperationException, so callers must process these
 * messages through process(Continuation) instead.
 */
package com.tangosol.internal.federation.protocol;

import com.oracle.coherence.common.net.exabus.EndPoint;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.net.messaging.Channel;

/**
 * Base class for federation messages.
 */
@SuppressWarnings("unused")
public abstract class AbstractFederationMessage
        extends AbstractEvolvable
        implements FederationMessage, EvolvablePortableObject
    {
    @Override
    public void setControl(FederatedCacheControl control)
        {
        m_control = control;
        }

    @Override
    public void setEndPoint(EndPoint endPoint)
        {
        m_endPoint = endPoint;
        }

    @Override
    public void setParticipantName(String sParticipant)
        {
        m_sParticipant = sParticipant;
        }

    @Override
    public void setMessageLength(long cb)
        {
        m_cb = cb;
        }

    @Override
    public void setReceivedTimestamp(long ldt)
        {
        m_ldtReceived = ldt;
        }

    @Override
    public FederatedCacheControl getControl()
        {
        return m_control;
        }

    @Override
    public EndPoint getEndPoint()
        {
        return m_endPoint;
        }

    @Override
    public String getParticipantName()
        {
        return m_sParticipant;
        }

    @Override
    public long getMessageLength()
        {
        return m_cb;
        }

    @Override
    public long getReceivedTimestamp()
        {
        return m_ldtReceived;
        }

    /**
     * Every subclass inherits this throwing behaviour unless it overrides it; no channel is ever
     * stored.
     */
    @Override
    public Channel getChannel()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public void setChannel(Channel channel)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public boolean isExecuteInOrder()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public void run()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public int getImplVersion()
        {
        return m_nImplVersion;
        }

    /**
     * FederationMessageFactory.createMessage calls this with its own protocol version, so
     * getImplVersion reports the version the message was created for.
     */
    public void setImplVersion(int nVersion)
        {
        m_nImplVersion = nVersion;
        }

    private int m_nImplVersion;

    /**
     * These fields describe one local receipt of a message, not its content, so they are transient
     * and none of them is written by the serialization methods.
     */
    private transient long                   m_cb;
    private transient long                   m_ldtReceived;
    private transient FederatedCacheControl  m_control;
    private transient EndPoint               m_endPoint;
    private transient String                 m_sParticipant;
    }
