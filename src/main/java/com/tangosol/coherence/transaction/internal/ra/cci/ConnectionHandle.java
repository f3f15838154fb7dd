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
        f_handle = handle;
        }

    // ----- javax.resource.cci.Connection interface ------------------------

    public Interaction createInteraction()
            throws ResourceException
        {
        throw new NotSupportedException("Interactions are not supported; use getNamedCache");
        }

    public LocalTransaction getLocalTransaction()
        {
        return new LocalTransaction()
            {
            public void begin()
                {
                f_handle.setAutoCommit(false);
                }

            public void commit()
                {
                f_handle.commit();
                f_handle.setAutoCommit(true);
                }

            public void rollback()
                {
                f_handle.rollback();
                f_handle.setAutoCommit(true);
                }
            };
        }

    public ConnectionMetaData getMetaData()
            throws ResourceException
        {
        ManagedConnectionMetaDataImpl metaData = new ManagedConnectionMetaDataImpl();
        String                        sName    = metaData.getEISProductName();
        String                        sVersion = metaData.getEISProductVersion();
        return new ConnectionMetaData()
            {
            public String getEISProductName()
                {
                return sName;
                }

            public String getEISProductVersion()
                {
                return sVersion;
                }

            public String getUserName()
                {
                return null;
                }
            };
        }

    public ResultSetInfo getResultSetInfo()
            throws ResourceException
        {
        throw new NotSupportedException("Result sets are not supported");
        }

    // ----- Connection interface -------------------------------------------

    public OptimisticNamedCache getNamedCache(String sCacheName)
        {
        return f_handle.getNamedCache(sCacheName);
        }

    public void commit()
        {
        f_handle.commit();
        }

    public void rollback()
        {
        f_handle.rollback();
        }

    public void close()
        {
        f_handle.close();
        }

    public boolean isClosed()
        {
        return f_handle.isClosed();
        }

    public void setAutoCommit(boolean fAutoCommit)
        {
        f_handle.setAutoCommit(fAutoCommit);
        }

    public boolean isAutoCommit()
        {
        return f_handle.isAutoCommit();
        }

    public void setEager(boolean fEager)
        {
        f_handle.setEager(fEager);
        }

    public boolean isEager()
        {
        return f_handle.isEager();
        }

    public void setIsolationLevel(Isolation isolation)
        {
        f_handle.setIsolationLevel(isolation);
        }

    public Isolation getIsolationLevel()
        {
        return f_handle.getIsolationLevel();
        }

    public void setTransactionTimeout(int nSeconds)
        {
        f_handle.setTransactionTimeout(nSeconds);
        }

    public int getTransactionTimeout()
        {
        return f_handle.getTransactionTimeout();
        }

    public TransactionState getTransactionState()
        {
        return f_handle.getTransactionState();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The connection handle.
     */
    private final com.tangosol.coherence.transaction.internal.ra.ConnectionHandle f_handle;
    }
