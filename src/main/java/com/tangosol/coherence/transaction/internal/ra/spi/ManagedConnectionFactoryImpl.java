package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.ra.ConnectionFactoryImpl;
import com.tangosol.util.Base;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LazyAssociatableConnectionManager;
import javax.resource.spi.LazyEnlistableConnectionManager;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Implementation of a Factory of container-managed ManagedConnectionImpl
 * instances.
 * <p>
 * The ManagedConnectionFactoryImpl class implements factory for
 * ManagedConnections and is serializable, so it can be stored in a serialized
 * state.
 */
public class ManagedConnectionFactoryImpl
        implements ManagedConnectionFactory,
                   ValidatingManagedConnectionFactory
    {
    // ----- ManagedConnectionFactory interface -----------------------------

    /**
     * Creates a Connection Factory instance.
     * <p>
     * The ConnectionManagerImpl is an default implementation of a
     * ConnectionManager, provided by the Connector. It is also possible that an
     * Application server supports its own ConnectionManager
     * implementation. In that case, the ResourceAdapter can use that
     * ConnectionManager interface.
     *
     * @return ConnectionFactory instance
     * @exception ResourceException Thrown if operation fails.
     */
    public Object createConnectionFactory()
            throws ResourceException
        {
        // This path never calls setConnectionManager, so the lazy managers keep whatever a
        // previous call set. ConnectionManagerImpl implements neither lazy interface.
        return new ConnectionFactoryImpl(this, new ConnectionManagerImpl());
        }

    /**
     * Creates a new managed connection.
     *
     * @param subject       authenticated Subject representing the user
     * @param info          ConnectionRequestInfoImpl instance containing the
     *      properties to use for obtaining physical connection
     * @return newly-created managed connection
     * @exception ResourceException - Thrown if operation fails.
     */
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
            throws ResourceException
        {
        // Any other ConnectionRequestInfo type fails with ClassCastException. A null info passes
        // through, and the ManagedConnectionImpl constructor replaces it with the default request
        // info.
        ConnectionRequestInfoImpl requestInfo = (ConnectionRequestInfoImpl) info;
        return new ManagedConnectionImpl(this, subject, requestInfo);
        }

    /**
     * Returns a matched managed connection from the candidate set of
     * connections.
     * <p>
     * The connection pool that provided the set of connection passes the user
     * informations (subject and connectionRequestInfo) in addition to the set
     * of connection The method returns the most suitable connection to the
     * calling application/connection pool.  If no appropriate connection
     * matches, return null.
     *
     * @param connectionSet set of connection to be searched for a matching
     *      connection
     * @param subject       the passed-in subject
     * @param info          the ConnectionRequestInfo representing an
     *      unique resource principal
     * @return managed connection
     * @exception ResourceException Thrown if operation fails.
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo info)
            throws ResourceException
        {
        ManagedConnectionImpl managedConnection;
        ConnectionRequestInfoImpl connectionRequestInfo;
        Iterator iter;

        // Every element must be a ManagedConnectionImpl. The first match in the set's iteration
        // order is returned. An empty set yields null.
        for (iter = connectionSet.iterator(); iter.hasNext();)
            {
            // Check against each connection in the set
            managedConnection = (ManagedConnectionImpl)iter.next();

            ServiceConnection connection = managedConnection.getConnection();

            connection.getService().getInfo().getServiceName();

            connectionRequestInfo = managedConnection.getConnectionRequestInfo();
            // A null request is compared against the default request info, the same substitution
            // the ManagedConnectionImpl constructor makes, so default-built connections match it.
            ConnectionRequestInfoImpl newRequestInfo = info == null ? ManagedConnectionImpl.DEFAULT_CONNECTION_INFO :
                                                       (ConnectionRequestInfoImpl) info;

            // Factory equality holds for any ManagedConnectionFactoryImpl, so connections from
            // another factory instance match too. Subjects are compared by equals, with a null
            // subject matching only a null subject. Isolation, commit option, eager and timeout
            // are not compared because initConnection overwrites them below.
            if (Base.equals(managedConnection.getManagedConnectionFactory(), this) &&
                Base.equals(managedConnection.getSubject(), subject) &&
                Base.equals(connectionRequestInfo.getServiceName(), newRequestInfo.getServiceName()) &&
                Base.equals(connectionRequestInfo.getConfigURI(), newRequestInfo.getConfigURI()) &&
                Base.equals(connectionRequestInfo.getXmlConfig(), newRequestInfo.getXmlConfig()) &&
                Base.equals(connectionRequestInfo.getClassLoader(), newRequestInfo.getClassLoader()))
                {
                // a matching connection was found, clean up the state
                managedConnection.initConnection(newRequestInfo);
                // The connection keeps its original, final request info, so
                // getConnectionRequestInfo still reports the values it was created with rather
                // than newRequestInfo.
                return managedConnection;
                }
            }

        // no matching connection was found
        return null;
        }

    /**
     * Creates a Connection Factory instance.
     * <p>
     * In this case, the ResourceAdapter is passed the ConnectionManager
     * instance supplied by the container, which is then used by the
     * ConnectionFactoryImpl instance.
     *
     * @param connectionManager ConnectionManager to be used by
     *      ConnectionFactory instance
     * @return ConnectionFactory instance
     * @exception ResourceException Thrown if operation fails.
     */
    public Object createConnectionFactory(ConnectionManager connectionManager)
            throws ResourceException
        {
        // Records the container's lazy managers on this factory, where every managed connection it
        // created reads them in enlist and cleanup. A manager implementing neither interface
        // leaves the previous values in place.
        setConnectionManager(connectionManager);

        return new ConnectionFactoryImpl(this, connectionManager);
        }

    /**
     * Sets the log writer for this ManagedConnectionFactory instance.
     *
     * @param printWriter a PrintWriter object
     * @exception ResourceException Thrown if operation fails.
     */
    public void setLogWriter(PrintWriter printWriter)
            throws ResourceException
        {
        m_logWriter = printWriter;
        }

    /**
     * Gets the log writer for this ManagedConnectionFactory instance.
     *
     * @return PrintWriter instance
     * @exception ResourceException Thrown if operation fails.
     */
    public PrintWriter getLogWriter()
            throws ResourceException
        {
        return m_logWriter;
        }

    /**
     * Returns a set of invalid connections from a candidate set of connections.
     * <p>
     * The Connections can be invalid because the physical connection to the EIS
     * has gone bad or the connection has timed out.  The method is used by the
     * connection pool and in benign cases, just closes the connection (after
     * this call).
     *
     * @param connectionSet Set of connections to be tested.
     * @return set of invalid connections
     * @exception ResourceException Thrown if operation fails
     */
    public Set getInvalidConnections(Set connectionSet)
            throws ResourceException
        {
        // A new set is returned and the candidate set is left unmodified. An empty candidate set
        // yields an empty result.
        Set setInvalid = new HashSet();
        ManagedConnectionImpl managedConnection;
        Iterator iter;

        for (iter = connectionSet.iterator(); iter.hasNext();)
            {
            managedConnection = (ManagedConnectionImpl)iter.next();
            if (!managedConnection.isValid())
                {
                setInvalid.add(managedConnection);
                }
            }

        return setInvalid;
        }

    /**
     * Returns hash code for this managed connectionFactory object.
     *
     * @return 7
     */
    public int hashCode()
        {
        // A constant hash keeps hashCode consistent with equals below, where every instance equals
        // every other. All instances therefore act as one key in hash-based collections.
        return 7;
        }

    /**
     * Determine if the specified object is equal to this object.
     *
     * @return true if the the specified object is an instance of
     * ManagedConnectionFactoryImpl; false otherwise.
     */
    public boolean equals(Object o)
        {
        // Any two instances compare equal regardless of their lazy managers or log writers, and
        // matchManagedConnections depends on this. Null is never an instance, so it yields false.
        if (o instanceof ManagedConnectionFactoryImpl)
            {
            return true;
            }
        else
            {
            return false;
            }
        }

    /**
     * Return the LazyAssociatableConnectionManager used to do connection
     * associations.
     *
     * @return the LazyAssociatableConnectionManager
     */
    public LazyAssociatableConnectionManager getLazyAssociatableConnectionManager()
        {
        return m_lazyAssociatableConnectionManager;
        }

    // ----- internal -------------------------------------------------------

    /**
     * Set the ConnectionManager implementation used by this
     * ManagedConnectionFactory.
     *
     * @param connectionManager the ConnectionManager
     */
    protected void setConnectionManager(ConnectionManager connectionManager)
        {
        // A container manager may implement both lazy interfaces, one, or neither, so each is
        // checked separately.
        if (connectionManager instanceof LazyEnlistableConnectionManager)
            {
            m_lazyEnlistableConnectionManager = (LazyEnlistableConnectionManager)connectionManager;
            }

        if (connectionManager instanceof LazyAssociatableConnectionManager)
            {
            m_lazyAssociatableConnectionManager = (LazyAssociatableConnectionManager)connectionManager;
            }
        }

    /**
     * Lazy-enlist the specified ManagedConnection.
     *
     * @param managedConnection the ManagedConnection
     */
    protected void enlist(ManagedConnection managedConnection)
            throws ResourceException
        {
        // Without a lazy-enlistable container manager, enlisting is skipped silently, and
        // setupTransaction may then start a local transaction instead.
        if (m_lazyEnlistableConnectionManager != null)
            {
            m_lazyEnlistableConnectionManager.lazyEnlist(managedConnection);
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The LazyEnlistableConnectionManager.
     */
    private LazyEnlistableConnectionManager m_lazyEnlistableConnectionManager;

    /**
     * The LazyAssociatableConnectionManager.
     */
    private LazyAssociatableConnectionManager m_lazyAssociatableConnectionManager;

    /**
     * The PrintWriter passed by the Application Server upon a call to
     * setLogWriter.
     */
    private PrintWriter m_logWriter;
    }
