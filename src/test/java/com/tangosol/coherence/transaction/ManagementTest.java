/*
 * Checks the management views of TxTestService. A TransactionalCache over "mgmt" shows only
 * committed state, so the removed "b" and the "c" written in an open transaction do not appear,
 * and it rejects writes. A ServiceWrapper over the service context lists the cache and reports the
 * service name.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.ServiceWrapper;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.coherence.transaction.internal.storage.JmxTableStats;
import com.tangosol.coherence.transaction.internal.storage.TransactionalCache;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The management views of a transactional service.
 */
public class ManagementTest
    {
    @Test
    public void shouldShowCommittedValuesAndLogicalTables()
            throws Exception
        {
        ConnectionFactory factory = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory();
        OptimisticNamedCache cache = factory.createConnection("TxTestService").getNamedCache("mgmt");
        // The first connection is in auto-commit, so "a" and "b" are committed and then "b" is
        // removed.
        cache.putAll(Map.of("a", 1, "b", 2));
        cache.remove("b");
        Connection open = factory.createConnection("TxTestService");
        // open's transaction is never committed, so "c" must stay out of the view.
        open.setAutoCommit(false);
        open.getNamedCache("mgmt").put("c", 3);

        TransactionalCache view = new TransactionalCache("mgmt", "TxTestService", new JmxTableStats());
        assertEquals(Map.of("a", 1), Map.copyOf(view));
        // The view is read-only; a put fails with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> view.put("d", 4));

        ServiceWrapper service = new ServiceWrapper(ServiceContext.getContext("TxTestService"));
        assertTrue(Collections.list(service.getCacheNames()).contains("mgmt"));
        assertEquals("TxTestService", service.getInfo().getServiceName());
        }
    }
