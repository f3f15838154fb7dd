/*
 * Runs the resource adapter under a recording connection manager, Container, which creates the
 * managed connection, listens to its events and logs each request and event as a string. The test
 * drives a connection through commits and rollbacks, a cleanup and re-association, connection
 * matching and a container-demarcated local transaction, comparing the log after each phase.
 * Container.m_mc gives the test the managed connection behind its handle.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LazyAssociatableConnectionManager;
import javax.resource.spi.LazyEnlistableConnectionManager;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The resource adapter under a container's connection manager: lazy
 * enlistment and association, connection events, local transactions.
 */
public class ContainerTest
    {
    @Test
    public void shouldServeContainer()
            throws Exception
        {
        Container                    container = new Container();
        ManagedConnectionFactoryImpl factory   = new ManagedConnectionFactoryImpl();
        // Passing the container makes connection allocation go through
        // Container.allocateConnection, which stores the managed connection read just below.
        Connection                   con       = ((ConnectionFactory) factory.createConnectionFactory(container))
                .createConnection("TxTestService");
        OptimisticNamedCache         cache     = con.getNamedCache("jca");
        ManagedConnectionImpl        mc        = container.m_mc;

        // Each first put of a transaction asks for lazy enlistment, then reports the transaction
        // started; commit and rollback report their ends, giving the expected sequence.
        con.setAutoCommit(false);
        cache.put("a", 1);
        con.commit();
        cache.put("a", 2);
        con.rollback();
        assertEquals(List.of("enlist", "started", "committed", "enlist", "started", "rolledback"), container.m_listEvents);

        // cleanup dissociates the handle (reset to auto-commit); its next use re-associates it
        mc.cleanup();
        // The log is cleared so only what follows the cleanup is checked.
        container.m_listEvents.clear();
        // The value is 1 because the put of 2 was rolled back; this use first re-associates the
        // handle, then enlists.
        assertEquals(1, cache.get("a"));
        assertEquals(List.of("associate", "enlist"), container.m_listEvents);
        con.close();
        // The closed event follows associate and enlist, and carries the same handle the test
        // closed.
        assertEquals("closed", container.m_listEvents.get(2));
        assertSame(con, container.m_oClosed);

        // A managed connection matches only request info naming the same service; another service
        // yields null.
        assertSame(mc, factory.matchManagedConnections(Set.of(mc), null, new ConnectionRequestInfoImpl("TxTestService")));
        assertNull(factory.matchManagedConnections(Set.of(mc), null, new ConnectionRequestInfoImpl("Other")));
        // The live managed connection is not reported invalid.
        assertTrue(factory.getInvalidConnections(Set.of(mc)).isEmpty());

        // a container-demarcated local transaction
        OptimisticNamedCache cacheNew = ((Connection) mc.getConnection(null, null)).getNamedCache("jca");
        // Here the container demarcates the transaction through the managed connection rather than
        // through the handle.
        LocalTransaction     ltx      = mc.getLocalTransaction();
        ltx.begin();
        cacheNew.put("b", 1);
        // The put of b is rolled back, so b must be absent from the final key set.
        ltx.rollback();
        ltx.begin();
        cacheNew.put("c", 1);
        // Cleared so the log shows only the commit and the put after it.
        container.m_listEvents.clear();
        ltx.commit();
        // This auto-commit put logs enlist but no started event.
        cacheNew.put("d", 1);   // after the local transaction: auto-commit
        assertEquals(List.of("committed", "enlist"), container.m_listEvents);
        OptimisticNamedCache seen = ((ConnectionFactory) factory.createConnectionFactory(container))
                .createConnection("TxTestService").getNamedCache("jca");
        // A third connection sees a from the first commit, c from the container commit and d from
        // auto-commit.
        assertEquals(Set.of("a", "c", "d"), Set.copyOf(seen.keySet()));
        mc.destroy();
        // Destroying the managed connection must leave its current handle closed.
        assertTrue(mc.getConnection().isClosed());
        }

    // ----- inner class: Container -----------------------------------------

    /**
     * A connection manager that records what the adapter asks of it and the
     * events it sends.
     */
    static class Container
            implements ConnectionManager, LazyEnlistableConnectionManager, LazyAssociatableConnectionManager,
                       ConnectionEventListener
        {
        public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo info)
                throws ResourceException
            {
            // The created managed connection is kept so the test and associateConnection can reach
            // it.
            m_mc = (ManagedConnectionImpl) factory.createManagedConnection(null, info);
            // Registering as listener routes the adapter's connection and transaction events into
            // this log.
            m_mc.addConnectionEventListener(this);
            return m_mc.getConnection(null, info);
            }

        public void lazyEnlist(ManagedConnection mc)
            {
            m_listEvents.add("enlist");
            }

        public void associateConnection(Object oHandle, ManagedConnectionFactory factory, ConnectionRequestInfo info)
                throws ResourceException
            {
            m_listEvents.add("associate");
            // Association is delegated to the last managed connection, the only one this container
            // creates.
            m_mc.associateConnection(oHandle);
            }

        public void inactiveConnectionClosed(Object oHandle, ManagedConnectionFactory factory)
            {
            }

        public void connectionClosed(ConnectionEvent evt)
            {
            m_listEvents.add("closed");
            // The handle is kept so the test can check which connection was closed.
            m_oClosed = evt.getConnectionHandle();
            }

        public void localTransactionStarted(ConnectionEvent evt)
            {
            m_listEvents.add("started");
            }

        public void localTransactionCommitted(ConnectionEvent evt)
            {
            m_listEvents.add("committed");
            }

        public void localTransactionRolledback(ConnectionEvent evt)
            {
            m_listEvents.add("rolledback");
            }

        public void connectionErrorOccurred(ConnectionEvent evt)
            {
            // Errors are logged like other events, so any error would break the exact log
            // comparisons.
            m_listEvents.add("error");
            }

        /**
         * The last managed connection created.
         */
        ManagedConnectionImpl m_mc;

        /**
         * The recorded requests and events.
         */
        final List<String> m_listEvents = new ArrayList<>();

        /**
         * The handle of the last closed-connection event.
         */
        Object m_oClosed;
        }
    }
