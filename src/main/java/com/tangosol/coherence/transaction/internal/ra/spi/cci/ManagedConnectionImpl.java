package com.tangosol.coherence.transaction.internal.ra.spi.cci;

import com.tangosol.coherence.transaction.internal.ra.cci.ConnectionHandle;
import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

/**
 * CCI flavour of the managed connection. Handles it returns wrap the internal connection handle in
 * a CCI ConnectionHandle.
 */
public class ManagedConnectionImpl
        extends com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl
    {
    public ManagedConnectionImpl(ManagedConnectionFactoryImpl managedconnectionfactory, Subject subject,
                                 ConnectionRequestInfoImpl connectionrequestinfo)
        {
        super(managedconnectionfactory, subject, connectionrequestinfo);
        }

    /**
     * Returns a CCI connection handle wrapping an internal connection handle
     * for this managed connection.
     *
     * @param subject                security info
     * @param connectionrequestinfo  connection request info
     *
     * @throws ResourceException if a connection can not be established
     */
    @Override
    public Object getConnection(Subject subject, ConnectionRequestInfo connectionrequestinfo) throws ResourceException
        {
        // The subject and request info are not used here. Each call creates a new handle pair
        // bound to this managed connection.
        return new ConnectionHandle(new com.tangosol.coherence.transaction.internal.ra.ConnectionHandle(this));
        }
    }
