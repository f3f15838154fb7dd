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
     * @param connection The physical connection for which local transactions shall be demarcated
     */
    public LocalTransactionImpl(Connection connection)
        {
        m_connection  = connection;
        }

    /**
     * Begin a local transaction.
     *
     * @throws ResourceException generic exception if operation fails
     */
    public void begin()
            throws ResourceException
        {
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
        m_connection.commit();
        }

    /**
     * Rollback a local transaction.
     *
     * @throws ResourceException generic exception if operation fails
     */
    public void rollback()
            throws ResourceException
        {
        m_connection.rollback();
        }

    /**
     * The wrapped physical connection.
     */
    private Connection m_connection;
    }
