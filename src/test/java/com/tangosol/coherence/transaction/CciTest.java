/*
 * Drives a CCI connection through its LocalTransaction while a second connection to the same
 * service watches the same cache: a rolled-back put never becomes visible, a committed one appears
 * only at commit, and after either end the connection is back in auto-commit so later puts are
 * seen at once.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.transaction.internal.ra.spi.cci.ManagedConnectionFactoryImpl;

import javax.resource.NotSupportedException;
import javax.resource.cci.LocalTransaction;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CCI connections of the resource adapter.
 */
public class CciTest
    {
    @Test
    public void shouldDemarcateThroughCciLocalTransaction()
            throws Exception
        {
        ConnectionFactory              factory = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory();
        javax.resource.cci.Connection  con     = (javax.resource.cci.Connection) factory.createConnection("TxTestService");
        OptimisticNamedCache           cache   = ((Connection) con).getNamedCache("cci");
        // This second connection observes what the first has made visible to others.
        OptimisticNamedCache           seen    = factory.createConnection("TxTestService").getNamedCache("cci");
        LocalTransaction               ltx     = con.getLocalTransaction();

        ltx.begin();
        cache.put("a", 1);
        ltx.rollback();
        assertTrue(((Connection) con).isAutoCommit());
        assertNull(seen.get("a"));

        ltx.begin();
        cache.put("b", 2);
        assertNull(seen.get("b"));
        ltx.commit();
        assertTrue(((Connection) con).isAutoCommit());
        assertEquals(2, seen.get("b"));

        cache.put("c", 3);
        assertEquals(3, seen.get("c"));
        // Interactions are not supported by this CCI connection.
        assertThrows(NotSupportedException.class, con::createInteraction);
        con.close();
        assertTrue(((Connection) con).isClosed());
        }
    }
