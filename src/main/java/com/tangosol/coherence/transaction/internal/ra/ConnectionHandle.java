/*
 * Wraps a managed connection behind the application-facing Connection so the handle can be closed,
 * detached and re-attached while the managed connection lives on. Nearly every operation first
 * runs checkConditions, which rejects a closed handle and, when the handle has been dissociated,
 * asks the container's lazy-association manager to attach it again using the factory and request
 * info saved at construction. Local commit, rollback and switching autocommit on are refused while
 * the managed connection is enlisted in a global transaction. intercept prepares the transaction
 * before each cache call made through OptimisticNamedCacheProxy, and the flags m_isClosed and
 * m_isActive track whether the handle may be used and whether it currently holds a managed
 * connection.
 */
package com.tangosol.coherence.transaction.internal.ra;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.TransactionState;
import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl;
import com.tangosol.net.CacheFactory;

import javax.resource.ResourceException;
import javax.resource.spi.LazyAssociatableConnectionManager;

/**
 * Simple JCA Connection proxy.
 */
public class ConnectionHandle
        implements Proxy, Connection
    {
    // ----- constructor ----------------------------------------------------

    /**
     * Construct new ConnectionHandle.
     *
     * @param managedConnection  ManagedConnectionImpl
     */
    public ConnectionHandle(ManagedConnectionImpl managedConnection)
        {
        // The handle starts open and active; the factory and request info are copied out of the
        // managed connection now so checkAssociation can still re-associate after dissociate has
        // cleared m_managedConnection.
        setManagedConnection(managedConnection);
        m_isClosed              = false;
        m_isActive              = true;
        managedConnection.associateConnectionProxy(this);
        m_managedConnectionFactory = managedConnection.getManagedConnectionFactory();
        m_connectionRequestInfo    = managedConnection.getConnectionRequestInfo();
        }

    // ----- ConnectionHandle implementation ---------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public OptimisticNamedCache getNamedCache(String sTable)
        {
        // The returned connection is discarded; the proxy looks up the underlying cache through
        // this handle whenever it is used, so it follows any later re-association.
        checkConditions();
        getCoherenceConnection();
        return new com.tangosol.coherence.transaction.internal.ra.OptimisticNamedCacheProxy(this, sTable);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit()
        {
        checkConditions();
        ManagedConnectionImpl managedConnection = getManagedConnection();
        // While enlisted, a local commit is logged and refused with an IllegalStateException;
        // otherwise it is forwarded to the managed connection.
        if (managedConnection.isEnlisted())
            {
            String msg = "Illegal to call commit when enlisted in a global transaction.";
            log(msg);
            throw new IllegalStateException(msg);
            }  
        managedConnection.commit();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback()
        {
        checkConditions();
        ManagedConnectionImpl managedConnection = getManagedConnection();
        if (managedConnection.isEnlisted())
            {
            String msg = "Illegal to call rollback when enlisted in a global transaction.";
            log(msg);
            throw new IllegalStateException(msg);
            }  
        managedConnection.rollback();
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
        {
        // close can be called repeatedly: after the first call it returns at once.
        if (m_isClosed)
            {
            return;
            }
        m_isClosed = true;

        // A dissociated handle has no managed connection to release, so it is only marked closed.
        if (m_isActive)
            {
            getManagedConnection().close(this);
            }
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransactionState getTransactionState()
        {
        checkConditions();
        return getCoherenceConnection().getTransactionState();
        }

    public boolean isClosed() { return m_isClosed; }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAutoCommit(boolean auto)
        {  
        checkConditions();
        ManagedConnectionImpl managedConnection = getManagedConnection();
        // Nothing happens when the requested value equals the current one, so repeating the
        // current setting, or switching autocommit off, is allowed while enlisted; only switching
        // it on during enlistment throws.
        if (auto != managedConnection.getConnection().isAutoCommit())
            {
            if (auto && managedConnection.isEnlisted())
                {
                String msg = "Illegal to call setAutoCommit(true) when enlisted in global transaction.";
                log(msg);
                throw new IllegalStateException(msg);
                }
            managedConnection.getConnection().setAutoCommit(auto);
            }  
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoCommit()
        {
        checkConditions();
        return getCoherenceConnection().isAutoCommit();
        }

    /**
      * {@inheritDoc}
      */
    @Override
    public void setEager(boolean fEager)
        {
        checkConditions();
        getCoherenceConnection().setEager(fEager);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEager()
        {
        checkConditions();
        return getCoherenceConnection().isEager();
        }

    /**
      * {@inheritDoc}
      */
    @Override
    public void setIsolationLevel(Isolation isolation)
        {
        checkConditions();
        getCoherenceConnection().setIsolationLevel(isolation);
        }

    /**
      * {@inheritDoc}
      */
    @Override
    public Isolation getIsolationLevel()
        {
        checkConditions();
        return getCoherenceConnection().getIsolationLevel();
        }

    /**
      * {@inheritDoc}
      */
    @Override
    public void setTransactionTimeout(int nSeconds)
        {
        checkConditions();
        ManagedConnectionImpl managedConnection = getManagedConnection();
        // Unlike commit and rollback, an enlisted connection does not throw here; the call is
        // logged and the timeout is left unchanged.
        if (managedConnection.isEnlisted())
            {
            String msg = "Call to setTransactionTimeout() is ignored when enlisted in global transaction.";  
            log(msg);
            }
        else
            {
            managedConnection.setTransactionTimeout(nSeconds);
            }
        }

    /**
      * {@inheritDoc}
      */
    @Override
    public int getTransactionTimeout()
        {
        checkConditions();
        return getManagedConnection().getTransactionTimeout();
        }

    // ----- Interceptor methods --------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void intercept()
        {
        checkConditions();
        // Runs before every proxied cache call; the checked ResourceException from
        // setupTransaction is wrapped in an IllegalStateException with the original as cause.
        try
            {
            m_managedConnection.setupTransaction();
            }
        catch (ResourceException re)
            {
            IllegalStateException ise = new IllegalStateException("Caught exception during transaction enlistment : " + re.getMessage());
            ise.initCause(re);
            throw ise;
            }
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getDelegate()
        {
        return getCoherenceConnection();
        }

    // ----- Object overrides -----------------------------------------------

    /**
     * Finalizer.
     */
    protected void finalize()
            throws Throwable
            {
            // A handle garbage-collected while still open is logged and closed, so an active
            // managed connection still receives close(this).
            if (!m_isClosed)
                {
                log("ConnectionHandle.finalize : closing connection handle : " + this);
                close();
                }
            super.finalize();
            }

    // ----- ConnectionHandle methods ---------------------------------------

    /**
     * Set the managed connection and associate this handle with it.
     *
     * @param managedConnection  the managed connection, or null
     */
    protected void setManagedConnection(ManagedConnectionImpl managedConnection)
        {
        // Passing null leaves the handle without a managed connection; only a non-null one is told
        // about this handle.
        m_managedConnection = managedConnection;
        if (m_managedConnection != null)
            {
            m_managedConnection.associateConnectionProxy(this);
            }
        }

    /**
     * @return The underlying managed connection.
     */
    public ManagedConnectionImpl getManagedConnection()
        {
        return m_managedConnection;
        }

    /**
     * Dissociate the connection handle from the managed connection.
     */
    public void dissociate()
        {
        // Clearing m_isActive makes checkConditions attempt lazy re-association on the next use
        // instead of using the old connection.
        m_isActive = false;
        setManagedConnection(null);
        }

    /** Invalidate the connection handle so that it can not be reused. */
    public void invalidate()
        {
        // Unlike dissociate, this also marks the handle closed, so checkClosed rejects every later
        // call and re-association is never attempted.
        dissociate();
        m_isClosed = true;
        }

    /**
     * Log the message.
     *
     * @param message  the message to log.
     */
    protected void log(String message)
        {
        // After dissociation there is no managed connection to log through, so the message goes to
        // the Coherence log at warning level.
        ManagedConnectionImpl managedConnection = getManagedConnection();
        if (managedConnection != null)
            {
            managedConnection.log(message);
            }
        else
            {
            CacheFactory.log(message, CacheFactory.LOG_WARN);
            }
        }

    /** Associate the managed connection if not already associated. */
    public void associateManagedConnection(ManagedConnectionImpl managedConnection)
        {
        try
            {
            ManagedConnectionImpl currentManagedConnection = getManagedConnection();
            // The old managed connection is detached only when the handle is active and is moving
            // to a different one; the finally block installs the new connection and marks the
            // handle active even if that detach throws.
            if (m_isActive && currentManagedConnection != managedConnection)
                {
                currentManagedConnection.dissociateConnectionProxy(this);
                }
            }
        finally
            {
            setManagedConnection(managedConnection);
            m_isActive = true;
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Get underlying Connection.
     * @return Connection.
     */
    private Connection getCoherenceConnection()
        {
        // Reads through the current managed connection on each call, so it follows re-association.
        return getManagedConnection().getConnection();
        }

    /**
     * Ensure the handle is not closed and is associated with a managed
     * connection.
     */
    public void checkConditions()
    {
        // Closed state is checked before association so a closed handle is never re-associated.
        checkClosed();
        checkAssociation();
    }

    private void checkClosed()
        {
        if (m_isClosed)
            {
            String msg = "Can't invoke on a closed connection.";
            log(msg);
            throw new IllegalStateException(msg);
            }
        }

    private void checkAssociation()
    {
        // An active handle already holds its managed connection, so no container call is needed.
        if (m_isActive)
            {
            return;
            }

        try
            {
            LazyAssociatableConnectionManager lazyAssocConnectionManager =
                    m_managedConnectionFactory.getLazyAssociatableConnectionManager();
            // When the factory supplies no lazy-association manager, nothing is attached here.
            if (lazyAssocConnectionManager != null)
                {
                // The manager receives this handle together with the factory and request info
                // saved at construction, so it can attach a managed connection matching the
                // original request.
                lazyAssocConnectionManager.associateConnection(this, m_managedConnectionFactory, m_connectionRequestInfo);
                }
            }
        catch (ResourceException re)
            {
            String msg = "Exception caught during connection association : " +
                         re.getMessage();
            log(msg);
            IllegalStateException ise = new IllegalStateException(msg);
            ise.initCause(re);
            throw ise;
            }
    }

    // ----- data members ---------------------------------------------------

    /** Flag to indicate if already closed.   */
    private boolean m_isClosed;

    /** Flag that specifies whether this handle is actively associated with a
     * connection. */
    private boolean m_isActive;

    /** The underlying managed connection for this handle. */
    private ManagedConnectionImpl m_managedConnection;

    /** The managed connection factory used to create connection.
     *  This is needed for connection re-association. */
    private ManagedConnectionFactoryImpl m_managedConnectionFactory;

    /** The connection request info used to create the original connection.
     *  This is needed for connection re-association. */
    private ConnectionRequestInfoImpl m_connectionRequestInfo;
    }
