/*
 * Adapts the adapter's internal connection handle to both the transactional Connection API and the
 * JCA CCI Connection interface. Every transactional Connection method forwards to the wrapped
 * handle. A CCI local transaction is mapped onto auto-commit: begin switches it off, and commit or
 * rollback ends the work and switches it back on. Interactions and result sets are refused with
 * NotSupportedException. Metadata comes from the managed connection metadata.
 */
package com.tangosol.coherence.transaction.internal.ra.cci;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.TransactionState;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionMetaDataImpl;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

/**
 * A CCI connection handle: a {@link Connection} and a
 * {@link javax.resource.cci.Connection} on a connection handle of the
 * adapter, whose CCI local transaction is demarcated through the handle.
 */
public class ConnectionHandle
        implements Connection, javax.resource.cci.Connection
    {
    /**
     * Wrap a connection handle.
     *
     * @param handle  the connection handle
     */
    public ConnectionHandle(com.tangosol.coherence.transaction.internal.ra.ConnectionHandle handle)
        {
        m_handle = handle;
        }

    // ----- javax.resource.cci.Connection interface ------------------------

    @Override
    public Interaction createInteraction()
            throws ResourceException
        {
        throw new NotSupportedException("Interactions are not supported; use getNamedCache");
        }

    @Override
    public LocalTransaction getLocalTransaction()
        {
        // Each call returns a new LocalTransaction object, but all of them act on the same wrapped
        // handle, so the transaction state lives in the handle, not in the returned object.
        return new LocalTransaction()
            {
            @Override
            public void begin()
                {
                // Beginning consists only of leaving auto-commit mode; nothing else is started
                // here.
                m_handle.setAutoCommit(false);
                }

            @Override
            public void commit()
                {
                m_handle.commit();
                // Auto-commit is restored only after commit returns; if commit throws, this line
                // is skipped and the handle stays in manual mode.
                m_handle.setAutoCommit(true);
                }

            @Override
            public void rollback()
                {
                m_handle.rollback();
                // As with commit, a failing rollback leaves auto-commit off.
                m_handle.setAutoCommit(true);
                }
            };
        }

    @Override
    public ConnectionMetaData getMetaData()
            throws ResourceException
        {
        // Name and version are read once per getMetaData call and captured by the anonymous
        // object, so that metadata object keeps returning the same strings.
        ManagedConnectionMetaDataImpl metaData = new ManagedConnectionMetaDataImpl();
        String                        sName    = metaData.getEISProductName();
        String                        sVersion = metaData.getEISProductVersion();
        return new ConnectionMetaData()
            {
            @Override
            public String getEISProductName()
                {
                return sName;
                }

            @Override
            public String getEISProductVersion()
                {
                return sVersion;
                }

            @Override
            public String getUserName()
                {
                // The handle tracks no user, so the user name is always null.
                return null;
                }
            };
        }

    @Override
    public ResultSetInfo getResultSetInfo()
            throws ResourceException
        {
        throw new NotSupportedException("Result sets are not supported");
        }

    // ----- Connection interface -------------------------------------------

    @Override
    public OptimisticNamedCache getNamedCache(String sCacheName)
        {
        // This method and every one below it forward directly to the wrapped handle and add no
        // state of their own.
        return m_handle.getNamedCache(sCacheName);
        }

    @Override
    public void commit()
        {
        m_handle.commit();
        }

    @Override
    public void rollback()
        {
        m_handle.rollback();
        }

    @Override
    public void close()
        {
        m_handle.close();
        }

    @Override
    public boolean isClosed()
        {
        return m_handle.isClosed();
        }

    @Override
    public void setAutoCommit(boolean fAutoCommit)
        {
        m_handle.setAutoCommit(fAutoCommit);
        }

    @Override
    public boolean isAutoCommit()
        {
        return m_handle.isAutoCommit();
        }

    @Override
    public void setEager(boolean fEager)
        {
        m_handle.setEager(fEager);
        }

    @Override
    public boolean isEager()
        {
        return m_handle.isEager();
        }

    @Override
    public void setIsolationLevel(Isolation isolation)
        {
        m_handle.setIsolationLevel(isolation);
        }

    @Override
    public Isolation getIsolationLevel()
        {
        return m_handle.getIsolationLevel();
        }

    @Override
    public void setTransactionTimeout(int nSeconds)
        {
        m_handle.setTransactionTimeout(nSeconds);
        }

    @Override
    public int getTransactionTimeout()
        {
        return m_handle.getTransactionTimeout();
        }

    @Override
    public TransactionState getTransactionState()
        {
        return m_handle.getTransactionState();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The connection handle.
     */
    private final com.tangosol.coherence.transaction.internal.ra.ConnectionHandle m_handle;
    }
