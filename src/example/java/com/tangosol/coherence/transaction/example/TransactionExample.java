/*
 * Runs one connection's transactions against the "accounts" cache: it inserts and commits, then
 * makes a conditional update and a put that it rolls back, then tries a duplicate insert and makes
 * a conditional delete that it commits. After each step it prints what a second connection on the
 * same service reads. Both connections come from one factory made without a container.
 */
package com.tangosol.coherence.transaction.example;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.ConnectionFactory;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.util.aggregator.Count;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Runs transactions through the resource adapter in non-managed mode (the
 * example does the container's part) and prints what a second connection
 * sees.
 */
public class TransactionExample
    {
    public static void main(String[] asArg)
            throws Exception
        {
        ConnectionFactory    factory = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory();
        Connection           con     = factory.createConnection("TxService");
        // The second connection observes; its reads show when the first connection's writes become
        // visible.
        Connection           other   = factory.createConnection("TxService");
        OptimisticNamedCache cache   = con.getNamedCache("accounts");
        OptimisticNamedCache seen    = other.getNamedCache("accounts");

        // With auto-commit on, each insert would commit at once, and the first print would already
        // list both entries.
        con.setAutoCommit(false);
        cache.insert("alice", 100);
        cache.insert("bob", 50);
        System.out.println("before commit, the other connection sees: " + new TreeMap<>(seen));
        con.commit();
        System.out.println("after commit, the other connection sees:  " + new TreeMap<>(seen));

        // EqualsFilter on IdentityExtractor tests the cached value itself, so alice becomes 90
        // only while she holds the committed 100.
        cache.update("alice", 90, new EqualsFilter(IdentityExtractor.INSTANCE, 100));
        cache.put("carol", 10);
        try
            {
            seen.put("alice", 0);
            }
        catch (RuntimeException e)
            {
            System.out.println("a write of an entry the open transaction wrote fails: " + e.getMessage());
            }
        // Rollback drops both the update to alice and the put of carol.
        con.rollback();
        System.out.println("after rollback, the other connection sees: " + new TreeMap<>(seen));

        try
            {
            cache.insert("bob", 1);
            }
        catch (RuntimeException e)
            {
            System.out.println("insert of an existing key fails: " + e.getMessage());
            }
        // Bob is deleted only while his value is still 50.
        cache.delete("bob", new EqualsFilter(IdentityExtractor.INSTANCE, 50));
        con.commit();
        // The TreeSet sorts the keys so the output order does not depend on the cache. The size
        // and a Count over AlwaysFilter give the entry count two ways.
        System.out.println("after delete and commit: keys " + new TreeSet<>(seen.keySet())
                + ", values " + new ArrayList<>(seen.values())
                + ", size " + seen.size() + ", count " + seen.aggregate(AlwaysFilter.INSTANCE, new Count()));
        con.close();
        other.close();
        }
    }
