package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.Connection;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

/**
 * Implementation of LocalTransaction.
 */
public class LocalTransactionImpl
            implements LocalTransaction
    {
    /**
     * Create a new instance of LocalTransactionImpl.
     * @param managedConnection The managed connection for which local transactions shall be demarcated
     */
    public LocalTransactionImpl(ManagedConnectionImpl managedConnection)
        {
        m_managedConnection = managedConnection;
        // The connection is captured once, so this object always works on the XAConnection of the
        // managed connection it was created for.
        m_connection        = managedConnection.getConnection();
        }

    /**
     * Begin a local transaction.
     *
     * @throws ResourceException generic exception if operation fails
     */
    public void begin()
            throws ResourceException
        {
        // Turning off auto-commit does not by itself mark a local transaction. The managed
        // connection sets its flag later, in setupTransaction, and only if the connection is not
        // enlisted.
        m_connection.setAutoCommit(false);
        }

    /**
     * Commit a local transaction.
     *
     * @throws ResourceException generic exception if operation fails
     */
    public void commit()
            throws ResourceException
        {
        // The managed connection's commit does nothing unless a local transaction was flagged. If
        // it throws, auto-commit stays off.
        m_managedConnection.commit();
        m_connection.setAutoCommit(true);
        }

    /**
     * Rollback a local transaction.
     *
     * @throws ResourceException generic exception if operation fails
     */
    public void rollback()
            throws ResourceException
        {
        // Same order as commit. Rollback is skipped without a flagged local transaction, but
        // auto-commit is restored either way.
        m_managedConnection.rollback();
        m_connection.setAutoCommit(true);
        }

    /**
     * The managed connection, which ends its local transaction and tells its
     * listeners.
     */
    private ManagedConnectionImpl m_managedConnection;

    /**
     * The wrapped physical connection.
     */
    private Connection m_connection;
    }
