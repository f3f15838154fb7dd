package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.ConnectionFactory;
import com.tangosol.coherence.transaction.ConnectionSpecImpl;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * An implementation of the ConnectionRequestInfo JCA interface.
 */
public class ConnectionRequestInfoImpl
        extends ConnectionSpecImpl
        implements ConnectionRequestInfo
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a new instance.
     */
    public ConnectionRequestInfoImpl()
        {
        }

    /**
     * Create a new instance.
     *
     * @param sServiceName {@link com.tangosol.net.CacheService} name to access
     */
    public ConnectionRequestInfoImpl(String sServiceName)
        {
        // The remaining properties keep the superclass defaults.
        super(sServiceName);
        }

    /**
     * Create a new instance from the given spec.
     *
     * @param connectionSpec a {@link ConnectionFactory.ConnectionSpec} to initialize this
     *        connection request info
     */
    public ConnectionRequestInfoImpl(ConnectionFactory.ConnectionSpec connectionSpec)
        {
        // connectionSpec must not be null. The service name goes to the superclass constructor and
        // every other property is copied through its setter.
        super(connectionSpec.getServiceName());

        setConfigURI(connectionSpec.getConfigURI());
        setXmlConfig(connectionSpec.getXmlConfig());
        setClassLoader(connectionSpec.getClassLoader());
        setIsolation(connectionSpec.getIsolation());
        // Of the copied values, only the service name, config URI, XML config and class loader
        // decide whether a pooled connection matches. Isolation, commit option, eager and timeout
        // are reapplied on every match.
        setCommitOption(connectionSpec.isAutoCommit());
        setEager(connectionSpec.isEager());
        setTimeout(connectionSpec.getTimeout());
        }
    }
