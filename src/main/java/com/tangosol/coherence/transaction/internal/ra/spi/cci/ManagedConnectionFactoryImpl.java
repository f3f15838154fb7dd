/*
 * Overrides the adapter's managed connection factory only so that the managed connections it
 * creates are the ManagedConnectionImpl of this cci package; all other factory behaviour is
 * inherited.
 */
package com.tangosol.coherence.transaction.internal.ra.spi.cci;

import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

/**
 * A factory of managed connections that hand out CCI connection handles.
 */
public class ManagedConnectionFactoryImpl
        extends com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl
    {
    @Override
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
        {
        // The cast assumes a ConnectionRequestInfoImpl; any other ConnectionRequestInfo type fails
        // with ClassCastException, while null passes the cast unchanged.
        return new ManagedConnectionImpl(this, subject, (ConnectionRequestInfoImpl) info);
        }
    }
