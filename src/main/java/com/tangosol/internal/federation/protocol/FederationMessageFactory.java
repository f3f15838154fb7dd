/*
 * Builds federation messages for a single protocol version: createMessage looks up the class
 * registered for a type id in FederationPofContext, creates it through its no-arg constructor and
 * stamps it with this factory's version, which is what its getImplVersion then reports.
 */
package com.tangosol.internal.federation.protocol;

import com.tangosol.internal.federation.service.FederationPofContext;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;
import com.tangosol.util.Base;

/**
 * Message factory implementation.
 */
public class FederationMessageFactory
        implements Protocol.MessageFactory
    {
    /**
     * Construct a FederationMessageFactory for the provided version.
     *
     * @param protocol  the parent protocol instance
     * @param  nVersion  the version supported by the produced messages.
     */
    public FederationMessageFactory(Protocol protocol, int nVersion)
        {
        f_protocol = protocol;
        f_nVersion = nVersion;
        }

    @Override
    public Protocol getProtocol()
        {
        return f_protocol;
        }

    @Override
    public int getVersion()
        {
        return f_nVersion;
        }

    @Override
    public Message createMessage(int nType)
        {
        Class<? extends Message> clz = FederationPofContext.INSTANCE.getClass(nType);
        // An unregistered type id fails here with IllegalArgumentException, before any reflection
        // is attempted.
        if (clz == null)
            {
            throw new IllegalArgumentException("Unable to instantiate a Message of type: " + nType);
            }
        try
            {
            Message message = clz.newInstance();
            // Every registered type must extend AbstractFederationMessage; with assertions off, a
            // class that does not fails on the cast below, and that exception is caught by the
            // handler.
            assert message instanceof AbstractFederationMessage;
            ((AbstractFederationMessage) message).setImplVersion(getVersion());
            return message;
            }
        catch (Exception e)
           {
           // Reflection failures, such as an abstract class, a missing accessible no-arg
           // constructor or an exception thrown by the constructor, are rethrown unchecked with
           // the class name.
           throw Base.ensureRuntimeException(e, "error instantiating a message of type: " + clz.getName());
           }
        }

    // ---- data members -------------------------------------------------

    private final Protocol f_protocol;

    private final int f_nVersion;
    }
