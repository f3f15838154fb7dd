package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.internal.ConfigHelper;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.ra.ConnectionHandle;
import com.tangosol.coherence.transaction.internal.xa.XAConnection;
import com.tangosol.coherence.transaction.internal.xa.XAResourceImpl;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.DissociatableManagedConnection;
import javax.resource.spi.LazyEnlistableManagedConnection;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * Implementation of the javax.resource.spi.ManagedConnection.
 * <p>
 * A ManagedConnectionImpl instance represents physical connection external
 * transaction manager and to ApplicationServer. The physical connection can be
 * enlisted and delisted from a transaction by the transaction manager. Also,
 * the application server can set/detect connection close events to
 * ManagedConnectionImpl instance.
 */
public class ManagedConnectionImpl
        implements ManagedConnection,
                   LazyEnlistableManagedConnection,
                   DissociatableManagedConnection
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a new instance of ManagedConnectionImpl
     * @param managedConnectionFactory The parent ManagedConnectionFactory instance
     * @param subject           the Subject associated with this connection;
     * the ManagedConnectionFactory uses it as well as the ConnectionRequestInfo
     * instance to match the right connection
     * @param info containing the set of properties that is required by the Connector send
     * by the Application/Application Server
     */
    public ManagedConnectionImpl(ManagedConnectionFactoryImpl managedConnectionFactory,
                                 Subject subject, ConnectionRequestInfoImpl info)
        {
        // A null request is replaced by the shared default, which is also stored as this
        // connection's request info and used for matching.
        info = info == null ? DEFAULT_CONNECTION_INFO : info;
        // allocate a connection to the Coherence cluster
        CacheService service = ConfigHelper.ensureTransactionalService(info.getServiceName(),
                                                                       info.getConfigURI(),
                                                                       info.getClassLoader(),
                                                                       info.getXmlConfig());
        // If ensureTransactionalService throws, construction fails before any field is set.
        m_connection     = new XAConnection(service);

        // save the managed connection factory
        m_managedConnectionFactory = managedConnectionFactory;

        // The subject may be null, as it always is when ConnectionManagerImpl allocates. Matching
        // compares it against the caller's subject.
        m_subject                  = subject;
        m_connectionRequestInfo    = info;
        m_isValid                  = true;

        // set the XAConnection to the requested configuration
        initConnection(info);
        }

    // ----- ManagedConnection interface ------------------------------------

    /**
     * Creates a new connection handle for the underlying physical connection
     * out of the managed connection.
     * <p>
     * The ConnectionFactoryImpl calls this method whenever an Application
     * component invokes the getConnection method on the ConnectionFactoryImpl.
     *
     * @param subject       authenticated Subject representing the user
     * @param info          connection parameters
     * @return ConnectionHandle ready to be used by the application
     * @exception ResourceException Thrown if operation fails.
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo info)
            throws ResourceException
        {
        // the subject and connection request info are ignored
        return new ConnectionHandle(this);
        }

    /**
     * Close the underlying physical connection and clean up this managed
     * connection.
     *
     * @exception ResourceException Thrown if operation fails.
     */
    public void destroy()
            throws ResourceException
        {
        // close the underlying XAConnection
        m_connection.close();

        // cleanup the managed connection
        cleanup();
        }

    /**
     * Cleans up the connection made in the getConnection method.
     * <p>
     * For shared connections, the method is used to indicate that the
     * Application Server no longer expects the physical connection to be in the
     * state it was given to this instance.
     * <p>
     * When the Application Server detects this method, it attempts to return
     * the ManagedConnectionImpl to the connection pool (when it is so
     * implemented).
     * <p>
     * The ManagedConnectionImpl clears any "Application" specific data so that
     * when the connection is re-used, the connection instance provides a
     * guarantee of clear connection.
     *
     * @exception ResourceException Thrown if operation fails.
     */
    public void cleanup()
            throws ResourceException
        {
        // With a lazy-associatable container manager, handles are only detached so the container
        // can associate them again later. Otherwise they are invalidated. Both paths empty the
        // handle map.
        if (m_managedConnectionFactory.getLazyAssociatableConnectionManager() != null)
            {
            dissociateConnections();
            }
        else
            {
            invalidateConnectionHandles();
            }

        // reset the connection state

        XAConnection connection = m_connection;

        // State is reset to the default request info, not to the values this connection was
        // created with. A later match reapplies the requested values through initConnection.
        connection.setAutoCommit(DEFAULT_CONNECTION_INFO.isAutoCommit());
        connection.setIsolationLevel(DEFAULT_CONNECTION_INFO.getIsolation());
        connection.setEager(DEFAULT_CONNECTION_INFO.isEager());
        // -1 differs from the 300 seconds initConnection applies for a zero timeout.
        connection.setTransactionTimeout(-1);
        }

    /**
     * Dissociates a connection handle from the ManagedConnectionImpl instance
     * and re-associates the handle with another ManagedConnectionImpl.
     *
     * @param connection reference to the connection proxy (ConnectionHandle)
     * to be re-associated with another MCF
     * @exception ResourceException Thrown if operation fails.
     */
    public void associateConnection(Object connection)
            throws ResourceException
        {
        // The argument must be a ConnectionHandle, otherwise a ClassCastException is thrown.
        ConnectionHandle connectionHandle = (ConnectionHandle)connection;

        connectionHandle.associateManagedConnection(this);
        }

    /**
     * Adds a application server connection event listener.
     * <p>
     * This method is used by the container to add a listener. To receive
     * asynchronous notifications of connection error and connection close from
     * the physical connection.
     *
     * @param connectionEventListener to be added to this instance
     */
    public void addConnectionEventListener(ConnectionEventListener connectionEventListener)
        {
        synchronized (m_connectionEventListeners)
            {
            // The set holds each listener once, so registering it twice still yields one
            // notification per event. Removing an unregistered listener has no effect.
            m_connectionEventListeners.add(connectionEventListener);
            }
        }

    /**
     * Removes from this instance, an application server connection event
     * listener.
     *
     * @param connectionEventListener ConnectionEventListener to be removed from
     * this instance
     */
    public void removeConnectionEventListener(ConnectionEventListener connectionEventListener)
        {
        synchronized (m_connectionEventListeners)
            {
            m_connectionEventListeners.remove(connectionEventListener);
            }
        }

    /**
     * Returns an instance of an XAResourceImpl instance, which serves like a
     * channel to inform the resource manager about the participating and
     * withdrawn transactions.
     *
     * @return the XAResource of the underlying connection
     * @exception ResourceException Thrown if operation fails.
     */
    public XAResource getXAResource()
            throws ResourceException
        {
        // isEnlisted casts this resource to XAResourceImpl, so the connection's resource must be
        // of that type.
        return m_connection.getXAResource();
        }

    /**
     * Returns an instance of an LocalTransaction - a transaction protocol
     * associated with the resource manager.
     * <p>
     * The instance return an instance of the local transaction. This is used by
     * application server (or container in general) once the container or the
     * Application has the knowledge that no transaction propagation would
     * happen.
     * <p>
     * Local transactions are specific to a resource manager and indirectly means
     * that the underlying TransactionManager is no longer required.
     *
     * @return generated instance
     * @exception ResourceException Thrown if operation fails.
     */
    public LocalTransaction getLocalTransaction()
            throws ResourceException
        {
        // A new object on every call, but all of them share this managed connection's flag and
        // physical connection, so the transaction state lives here.
        return new LocalTransactionImpl(this);
        }

    /**
     * Gets the metadata information for this connection's underlying EIS
     * resource manager instance.
     * <p>
     * An application server would use this to enquire about a set of EIS
     * informations.
     *
     * @return generated instance
     */
    public ManagedConnectionMetaData getMetaData()
            throws ResourceException
        {
        return new ManagedConnectionMetaDataImpl();
        }

    /**
     * Sets the log writer for this ManagedConnectionImpl instance.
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
     * Gets the log writer for this ManagedConnectionImpl instance, falling
     * back to the ManagedConnectionFactory's log writer.
     *
     * @return PrintWriter instance
     * @exception ResourceException Generic exception
     */
    public PrintWriter getLogWriter()
            throws ResourceException
        {
        // This connection's own writer wins. Otherwise the factory's writer is used, which may
        // also be null.
        if (m_logWriter != null)
            {
            return m_logWriter;
            }

        if (m_managedConnectionFactory != null)
            {
            return m_managedConnectionFactory.getLogWriter();
            }

        return null;
        }

    /**
     * Dissociate the connection handles for this ManagedConnectionImpl.
     *
     * @exception ResourceException Thrown if operation fails. 
     */
    public synchronized void dissociateConnections()
            throws ResourceException
        {
        // for each connection handle
        for (Iterator iter = m_handles.keySet().iterator(); iter.hasNext();)
            {
            // Handles already garbage collected have dropped out of the weak key set and are not
            // visited.
            ConnectionHandle connectionHandle = (ConnectionHandle)iter.next();

            connectionHandle.dissociate();
            }

        // clear the connection handles collection
        m_handles.clear();
        }

    // ----- public methods -------------------------------------------------

    /**
     * Obtain ConnectionRequestInfoImpl instance use to initialize this
     * ManagedConnectionImpl instance.
     * <p>
     * Return the ConnectionRequestInfoImpl instance use to create this
     * ManagedConnectionImpl. The ManagedConnectionFactoryImpl uses this method
     * to match ManagedConnectionImpl instances.
     *
     * @return ConnectionRequestInfoImpl instance
     */
    public ConnectionRequestInfoImpl getConnectionRequestInfo()
        {
        // The same instance is returned after reuse, because matching does not replace it.
        return m_connectionRequestInfo;
        }

    /**
     * Obtain the Subject instance use to initialize this
     * ManagedConnectionImpl instance.
     * <p>
     * Return the Subject instance use to create this ManagedConnectionImpl. The
     * ManagedConnectionFactoryImpl uses this method to match
     * ManagedConnectionImpl instances.
     *
     * @return Subject instance
     */
    public Subject getSubject()
        {
        return m_subject;
        }

    /**
     * Obtain the underlying physical connection.
     *
     * @return the Connection instance
     */
    public ServiceConnection getConnection()
        {
        return m_connection;
        }

    /**
     * Store a reference to the connection proxy instance that is associated
     * with this ManagedConnectionImpl.
     * <p>
     * In this instance the ManagedConnectionImpl stores a weak reference to the
     * ConnectionHandle instance, which it uses to notify the ConnectionHandle
     * when the state of the ManagedConnectionImpl changes.
     *
     * @param handle ConnectionHandle instance that is associated with this
     * ManagedConnectionImpl
     */
    public synchronized void associateConnectionProxy(ConnectionHandle handle)
        {
        if (handle == null)
            {
            return;
            }

        // Only the keys matter. Holding a handle as a weak key lets an abandoned handle be
        // collected without being closed. Re-adding a handle keeps a single entry.
        m_handles.put(handle, null);
        }

    /**
     * Dissociate a connection proxy from the ManagedConnectionImpl instance.
     *
     * @param handle the ConnectionHandle to disassociate
     */
    public synchronized void dissociateConnectionProxy(ConnectionHandle handle)
        {
        // Unlike associateConnectionProxy, a null handle is not ignored here. The handle is
        // dissociated even if it was never tracked.
        handle.dissociate();
        m_handles.remove(handle);
        }

    /**
     * Commit a local transaction.
     */
    public void commit()
        {
        if (m_fLocalTransaction)
            {
            // The flag is cleared before committing, so a failing commit neither notifies
            // listeners nor leaves a flag that a later close would roll back.
            m_fLocalTransaction = false;
            getConnection().commit();

            // notify connection listeners
            localTransactionCommitted();
            }
        }

    /**
     * Rollback a local transaction.
     */
    public void rollback()
        {
        if (m_fLocalTransaction)
            {
            // Cleared first for the same reason as in commit. The listeners hear of the rollback
            // only if it returns normally.
            m_fLocalTransaction = false;

            getConnection().rollback();

            // notify connection listeners
            localTransactionRolledback();
            }
        }

    /**
     * Close the specified connection proxy.
     * <p>
     * The method is invoked by a ConnectionHandle (connection proxy) instance,
     * to notify the ManagedConnectionImpl instance that the associated
     * connection proxied has been closed. Any local transaction in progress is
     * rolled back and the registered listeners are notified.
     *
     * @param handle the ConnectionHandle instance that was closed
     */
    public void close(ConnectionHandle handle)
        {
        // Outstanding local work is rolled back first, so listeners receive the rollback event
        // before the close event.
        if (m_fLocalTransaction)
            {
            rollback();
            }

        // notify the listeners that the handle was closed
        connectionClosed(handle);
        }

    /**
     * Notify the registered listeners that the connection handle was closed.
     *
     * @param handle the ConnectionHandle instance that was closed
     */
    public synchronized void connectionClosed(ConnectionHandle handle)
        {
        // notify the registered listeners that this managed connection is closed
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);

        // set the closed connection proxy
        connectionEvent.setConnectionHandle(handle);

        // Listeners are called in the HashSet's unspecified order. An exception from one listener
        // stops the remaining ones from being notified.
        Iterator iter = m_connectionEventListeners.iterator();
        while (iter.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener)iter.next();
            connectionEventListener.connectionClosed(connectionEvent);
            }
        }

    /**
     * Notify the registered listeners that an error occurred on the physical
     * connection.
     *
     * @param ex exception associated with the error condition (not null)
     */
    public synchronized void connectionErrorOccurred(Exception ex)
        {
        // notify connection error
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.CONNECTION_ERROR_OCCURRED, ex);

        // The exception travels in the event, and the same ordering rule applies as for close
        // events.
        Iterator iter = m_connectionEventListeners.iterator();
        while (iter.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener)iter.next();
            connectionEventListener.connectionErrorOccurred(connectionEvent);
            }
        }

    /**
     * Notify the registered connection listeners that the connection has begun a
     * local transaction.
     */
    public synchronized void localTransactionStarted()
        {
        // notify connection listeners
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_STARTED);

        Iterator iter = m_connectionEventListeners.iterator();
        while (iter.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener)iter.next();
            connectionEventListener.localTransactionStarted(connectionEvent);
            }
        }

    /**
     * Notify the registered connection listeners that the connection has
     * committed a local transaction.
     */
    public synchronized void localTransactionCommitted()
        {
        // notify connection listeners
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED);

        Iterator iter = m_connectionEventListeners.iterator();
        while (iter.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener)iter.next();
            connectionEventListener.localTransactionCommitted(connectionEvent);
            }
        }

    /**
     * Notify the registered connection listeners that the connection has rolled
     * back a local transaction.
     */
    public synchronized void localTransactionRolledback()
        {
        // notify connection listeners
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);

        Iterator iter = m_connectionEventListeners.iterator();
        while (iter.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener)iter.next();
            connectionEventListener.localTransactionRolledback(connectionEvent);
            }
        }

    /**
     * Obtain the ManagedConnectionFactoryImpl that created this
     * ManagedConnectionImpl instance.
     *
     * @return the ManagedConnectionFactoryImpl instance for this ManagedConnectionImpl
     */
    public ManagedConnectionFactoryImpl getManagedConnectionFactory()
        {
        return m_managedConnectionFactory;
        }

    /**
     * Setup the associated connection instance for a transactional usage.
     *
     * @exception ResourceException Generic exception
     */
    public void setupTransaction()
            throws ResourceException
        {
        // enlist the managed connection with the container TM.  Don't enlist if the managedconnection
        // is already enlisted.
        if (!isEnlisted())
            {
            // Enlisting is a no-op without a lazy-enlistable container manager. Enlistment is
            // checked again below because this call may have activated the XA resource.
            m_managedConnectionFactory.enlist(this);
            }

        // if the connection is not in auto-commit mode and not enlisted, start an LTX
        if (!m_connection.isAutoCommit() &&
           (!isEnlisted()) )
            {
            // A local transaction starts only when the connection is not in auto-commit mode and
            // is still not enlisted after the enlist attempt.
            m_fLocalTransaction = true;

            // notify the registered connection listeners that we've started a local transaction
            localTransactionStarted();
            }
        }

    /**
     * Check if the underlying physical connection is enrolled in a transaction.
     *
     * @return true if the connection is enlisted;false otherwise
     */
    public boolean isEnlisted()
        {
        // Enlisted means the XA resource reports itself active.
        return((XAResourceImpl)m_connection.getXAResource()).isActive();
        }

    /**
     * Check if the managed connection is in a valid state.
     *
     * @return true if the connection is valid;false otherwise
     */
    public boolean isValid()
        {
        return m_isValid;
        }

    /**
     * Set the local transaction timeout value for this connection.
     * @param  nSeconds the new timeout value
     */
    public void setTransactionTimeout(int nSeconds)
        {
        // This value lasts only until initConnection or cleanup overwrite it.
        getConnection().setTransactionTimeout(nSeconds);
        }

    /**
     * Return the timeout value for the managed connection.
     *
     * @return  nSeconds
     */
    public int getTransactionTimeout()
        {
        return getConnection().getTransactionTimeout();
        }

    /**
     * Log a message to this managed connection's log writer, if set, or to
     * the Coherence log otherwise.
     *
     * @param message  the message to log
     */
    public void log(String message)
        {
        if (m_logWriter != null)
            {
            // print appends no line separator. Messages sent to the writer carry no level, while
            // the fallback always logs at warning level.
            m_logWriter.print(message);
            }
        else
            {
            CacheFactory.log(message, CacheFactory.LOG_WARN);
            }
        }

    // ----- internal -------------------------------------------------------

    /**
     * Move each connection handle to an invalid state.
     *
     * @exception ResourceException Generic exception
     */
    private void invalidateConnectionHandles()
            throws ResourceException
        {
        // for each connection handle
        for (Iterator iter = m_handles.keySet().iterator(); iter.hasNext();)
            {
            ConnectionHandle handle = (ConnectionHandle)iter.next();

            // invalidate the connection handle
            handle.invalidate();
            }

        // clear the connection handles collection
        m_handles.clear();
        }

    /**
     * Initialize the underlying connection based on the given
     * ConnectionRequestInfo.
     * @param info The ConnectionRequestInfo containing the requested connection parameters
     */
    protected void initConnection(ConnectionRequestInfoImpl info)
        {
        int nSeconds      = info.getTimeout();

        // initialize the connection
        XAConnection connection = m_connection;

        connection.setAutoCommit(info.isAutoCommit());
        connection.setIsolationLevel(info.getIsolation());
        connection.setEager(info.isEager());
        // A zero timeout becomes 5*60 = 300 seconds, while 60 stays 60. Negative values are passed
        // through unchanged.
        connection.setTransactionTimeout((nSeconds == 0) ? 5*60 /* 5 mins default */: nSeconds);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The default connection request information.
     */
    protected static final ConnectionRequestInfoImpl DEFAULT_CONNECTION_INFO = new ConnectionRequestInfoImpl();

    /**
     * The ManagedConnectionFactoryImpl instance that created this
     * ManagedConnectionImpl instance.
     */
    private ManagedConnectionFactoryImpl m_managedConnectionFactory;

    /**
     * The PrintWriter passed by the Application Server upon a call to
     * setLogWriter.
     */
    private PrintWriter m_logWriter;

    /**
     * The ConnectionRequestInfo instance used to create this
     * ManagedConnectionImpl instance. If no ConnectionRequestInfoImpl was
     * given, the default connection request information is used.
     */
    private final ConnectionRequestInfoImpl m_connectionRequestInfo;

    /**
     * The Subject instance used to obtain this ManagedConnectionImpl instance.
     */
    private Subject m_subject;

    /**
     * Indicator whether this managed connection is in a valid state.
     */
    private boolean m_isValid;

    /**
     * Keep track of whether this managed connection has a local transaction in
     * progress that needs to be committed or rolled back.  A managed connection
     * is in local transaction mode when the underlying connection is not in
     * auto-commit mode and the connection has not been enlisted.  An
     * outstanding local transaction is rolled back when the connection is closed.
     */
    private boolean m_fLocalTransaction;

    /**
     * The registered ConnectionEventListener instances.
     */
    private final HashSet m_connectionEventListeners = new HashSet();

    /**
     * The underlying connection to the service.
     */
    private final XAConnection m_connection;

    /**
     * The ConnectionHandle instances associated with this managed connection,
     * held as weak references in the key set of a WeakHashMap.
     */
    private Map m_handles = new WeakHashMap();
    }
