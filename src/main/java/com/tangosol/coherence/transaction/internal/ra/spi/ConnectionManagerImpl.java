package com.tangosol.coherence.transaction.internal.ra.spi;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Implementation of an Adapter connection management.
 * <p>
 * ConnectionManagerImpl handles connection management while the management of
 * connection is delegated to a ManagedConnectionFactory.
 * <p>
 * Some application servers have its own connection manager implementation. In
 * that case, the application server connection manager takes the responsibility
 * for connection pooling. This class is only useful in stand-alone environment
 * where the ManagedConnectionFactory does not depend on a container's connection
 * manager implementation.
 */
public class ConnectionManagerImpl
        implements ConnectionManager
    {
    // ----- ConnectionManager interface ------------------------------------

    /**
     * Allocate a new connection using this connection manager.
     *
     * @param managedConnectionFactory  ManagedConnectionFactory used for connection management
     * @param connectionRequestInfo ConnectionRequestInfo that is passed along
     *                          to ManagedConnectionFactory
     * @return Connection object
     * @exception ResourceException Thrown if operation fails.
     */
    public Object allocateConnection(ManagedConnectionFactory managedConnectionFactory,
                                     ConnectionRequestInfo connectionRequestInfo)
                                     throws ResourceException
        {
        // no connection pooling implemented, create a new physical connection
        final ManagedConnection managedConnection =
                managedConnectionFactory.createManagedConnection(null,
                        connectionRequestInfo);

        // Every call builds a new ManagedConnection with a null Subject and returns a handle from
        // it, so nothing is pooled or reused here. Closing the handle does not return the physical
        // connection anywhere, because no event listener is registered on the new managed
        // connection.
        return managedConnection.getConnection(null, connectionRequestInfo);

        }
    }
