/*
 * Hands out transactional connections by asking the JCA ConnectionManager to allocate one from the
 * managed connection factory, with a ConnectionRequestInfo that carries the caller's service name,
 * class loader or connection spec. All five createConnection variants funnel into getConnection,
 * which casts the allocated object to Connection and turns a ResourceException into an
 * IllegalStateException that keeps it as the cause. A Reference can be stored and returned for
 * JNDI binding, while the factory and the manager are fixed at construction.
 */
package com.tangosol.coherence.transaction.internal.ra;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.ConnectionFactory;
import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;

/**
* Implementation of the ConnectionFactory.
*/
public class ConnectionFactoryImpl
        implements ConnectionFactory, Referenceable, Serializable
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Constructs ConnectionFactoryImpl.
    *
    * @param managedConnectionFactory  ManagedConnectionFactoryImpl
    * @param connectionManger          ConnectionManager
    */
    public ConnectionFactoryImpl(ManagedConnectionFactoryImpl managedConnectionFactory
                                 ,ConnectionManager connectionManger)
        {
        // Both collaborators are kept exactly as given; getConnection passes them unchanged to
        // every allocation.
        m_managedConnectionFactory = managedConnectionFactory;
        m_connectionManger         = connectionManger;
        }

    // ----- ConnectionFactory methods -----------------------------------

    @Override
    public com.tangosol.coherence.transaction.Connection createConnection()
        {
        // No request info is built for this overload, so allocateConnection receives null instead
        // of a ConnectionRequestInfoImpl.
        return getConnection(null);
        }

    @Override
    public com.tangosol.coherence.transaction.Connection createConnection(String sServiceName)
        {
        return getConnection(new ConnectionRequestInfoImpl(sServiceName));
        }

    @Override
    public com.tangosol.coherence.transaction.Connection createConnection(ClassLoader loader)
        {
        // The no-argument request info is created and only the class loader is set on it, so the
        // service name stays at whatever that constructor sets.
        ConnectionRequestInfoImpl info = new ConnectionRequestInfoImpl();
        info.setClassLoader(loader);
        return getConnection(info);
        }

    @Override
    public com.tangosol.coherence.transaction.Connection createConnection(String sServiceName, ClassLoader loader)
        {
        // The service name goes in through the constructor and the loader is set afterwards,
        // combining the two single-argument overloads.
        ConnectionRequestInfoImpl info = new ConnectionRequestInfoImpl(sServiceName);
        info.setClassLoader(loader);
        return getConnection(info);
        }

    @Override
    public com.tangosol.coherence.transaction.Connection createConnection(ConnectionSpec connectionSpec)
        {
        return getConnection(new ConnectionRequestInfoImpl(connectionSpec));
        }

    // ----- Referenceable methods ---------------------------------------

    /**
    * Referenced for storing in reference.
    *
    * @param reference  Reference
    */
    @Override
    public void setReference(Reference reference)
        {
        // Stored as given and handed back by getReference; nothing in this class builds a
        // Reference, so getReference returns null until this has been called.
        m_reference = reference;
        }

    /**
    * Return Reference for storing to JNDI.
    *
    * @return the Reference.
    *
    * @throws NamingException if proxy doesn't have implementation reference
    */
    @Override
    public Reference getReference()
            throws NamingException
        {
        return m_reference;
        }

    // ----- helpers -----------------------------------------------------

    /** Get a connection from the connection mgr.
    *
    * @param connectionRequestInfo  ConnectionRequestInfo
    *
    * @return the connection
    */
    private com.tangosol.coherence.transaction.Connection getConnection(ConnectionRequestInfo connectionRequestInfo)
        {

        try
            {
            // Allocation is delegated entirely to the connection manager; the object it returns is
            // cast to this package's Connection interface.
            return (com.tangosol.coherence.transaction.Connection)m_connectionManger.allocateConnection(m_managedConnectionFactory, connectionRequestInfo);
            }
        catch (ResourceException re)
            {
            // The checked ResourceException is rethrown unchecked because the createConnection
            // methods declare no checked exception; initCause keeps the original exception and its
            // stack for diagnosis.
            IllegalStateException ise = new IllegalStateException("Caught exception in getConnection : " + re.getMessage());
            ise.initCause(re);
            throw ise;
            }
        }

    // ----- data members ---------------------------------------------------

    /** The managed connection factory. */
    private ManagedConnectionFactoryImpl m_managedConnectionFactory;

    /** Connection manager. */
    private ConnectionManager m_connectionManger;

    /** Underlying Reference. */
    private Reference m_reference;
    }
