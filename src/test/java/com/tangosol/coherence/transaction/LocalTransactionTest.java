/*
 * Exercises local transactions through connections made by a resource adapter connection factory
 * used outside a container. Each test gets connections from connect, turns auto-commit off where
 * it wants an explicit commit or rollback, and checks what other connections see. The tests cover
 * uncommitted visibility, write conflicts, isolation levels, whole-commit reads, rollback of a
 * failed auto-commit statement, filter and view updates, and operations that keep their state
 * through a binary round trip. All connections use TxTestService, and each test uses its own cache
 * name to keep its data apart.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.transaction.internal.operation.DeleteOperation;
import com.tangosol.coherence.transaction.internal.operation.InsertOperation;
import com.tangosol.coherence.transaction.internal.operation.PutOperation;
import com.tangosol.coherence.transaction.internal.operation.UpdateOperation;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.NullFilter;
import com.tangosol.util.aggregator.Count;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.processor.UpdaterProcessor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Local transactions through the resource adapter in non-managed mode.
 */
public class LocalTransactionTest
    {
    @Test
    public void shouldCommitRollBackAndConflict()
            throws Exception
        {
        Connection           con   = connect();
        Connection           other = connect();
        OptimisticNamedCache cache = con.getNamedCache("job");
        OptimisticNamedCache seen  = other.getNamedCache("job");

        // With auto-commit off, con's writes stay private until commit, so the other connection
        // still sees an empty cache.
        con.setAutoCommit(false);
        cache.insert("a", 100);
        cache.put("b", 50);
        assertTrue(seen.isEmpty());
        con.commit();
        assertEquals(Map.of("a", 100, "b", 50), new TreeMap<>(seen));

        // The validator passes because the committed value of a is 100, and con sees its own
        // uncommitted 90 at once.
        cache.update("a", 90, new EqualsFilter(IdentityExtractor.INSTANCE, 100));
        assertEquals(90, cache.get("a"));
        // While con holds an uncommitted change to a, a write to the same key through the other
        // connection fails.
        assertThrows(IllegalStateException.class, () -> seen.put("a", 0));
        // Rollback discards the update, so the other connection still reads the committed 100.
        con.rollback();
        assertEquals(100, seen.get("a"));

        // Each of these three calls fails: a already exists, and its value 100 does not match a
        // filter for 5.
        assertThrows(IllegalStateException.class, () -> cache.insert("a", 1));
        assertThrows(IllegalStateException.class, () -> cache.update("a", 1, new EqualsFilter(IdentityExtractor.INSTANCE, 5)));
        assertThrows(IllegalStateException.class, () -> cache.delete("a", new EqualsFilter(IdentityExtractor.INSTANCE, 5)));
        // The value 50 matches the filter, so b is gone after the next commit.
        cache.delete("b", new EqualsFilter(IdentityExtractor.INSTANCE, 50));
        con.commit();

        // Every read path (keys, values, a filtered entry set, size and an aggregate) must agree
        // on the single remaining entry a=100.
        assertEquals(Set.of("a"), new HashSet<>(seen.keySet()));
        assertEquals(Set.of(100), new HashSet<>(seen.values()));
        assertEquals(Map.of("a", 100), Map.copyOf(toMap(seen.entrySet(new EqualsFilter(IdentityExtractor.INSTANCE, 100)))));
        assertEquals(1, seen.size());
        assertEquals(1, seen.aggregate(AlwaysFilter.INSTANCE, new Count()));
        con.close();
        other.close();
        }

    @Test
    public void shouldReadByIsolationLevel()
            throws Exception
        {
        // The writer keeps the default auto-commit, so each put on it is committed at once, as the
        // later reads through the other connections show.
        Connection           writer = connect();
        OptimisticNamedCache cache  = writer.getNamedCache("isolation");
        cache.put("k", 1);

        Connection committed = connect();
        Connection snapshot  = connect();
        committed.setAutoCommit(false);
        snapshot.setAutoCommit(false);
        // committed stays at the default level and sees later commits, while snapshot asks for a
        // consistent read and keeps seeing k=1 after the writer commits k=2.
        snapshot.setIsolationLevel(Isolation.TX_CONSISTENT_READ);
        assertEquals(1, committed.getNamedCache("isolation").get("k"));
        assertEquals(1, snapshot.getNamedCache("isolation").get("k"));

        cache.put("k", 2);
        cache.put("n", 1);
        assertEquals(2, committed.getNamedCache("isolation").get("k"));
        assertEquals(1, snapshot.getNamedCache("isolation").get("k"));
        // writes are validated against the latest committed values
        assertThrows(IllegalStateException.class, () -> snapshot.getNamedCache("isolation").insert("n", 0));
        // Committing ends the snapshot: the next read sees k=2, and n keeps the writer's 1 because
        // the failed insert left nothing behind.
        snapshot.commit();
        assertEquals(1, cache.get("n"));
        assertEquals(2, snapshot.getNamedCache("isolation").get("k"));
        }

    @Test
    public void shouldReadWholeCommitsConsistently()
            throws Exception
        {
        OptimisticNamedCache cache = connect().getNamedCache("pairs");
        cache.putAll(Map.of("x", 0, "y", 0));
        Connection    con    = connect();
        AtomicBoolean fStop  = new AtomicBoolean();
        // The background writer commits x and y together, with the same counter value i, until
        // fStop is set.
        Thread        thread = new Thread(() ->
            {
            con.setAutoCommit(false);
            for (int i = 1; !fStop.get(); i++)
                {
                con.getNamedCache("pairs").putAll(Map.of("x", i, "y", i));
                con.commit();
                }
            });
        thread.start();

        Connection reader = connect();
        // Auto-commit stays on, so each getAll is its own statement and must see each commit
        // whole.
        reader.setIsolationLevel(Isolation.STMT_CONSISTENT_READ);
        try
            {
            // a commit in progress is seen whole or not at all
            for (int i = 0; i < 5000; i++)
                {
                Map map = reader.getNamedCache("pairs").getAll(Arrays.asList("x", "y"));
                assertEquals(map.get("x"), map.get("y"));
                }
            }
        finally
            {
            // Stopping and joining in finally ends the writer thread even when an assertion fails.
            fStop.set(true);
            thread.join();
            }
        }

    @Test
    public void shouldRollBackFailedAutoCommitStatement()
            throws Exception
        {
        OptimisticNamedCache cache = connect().getNamedCache("auto");
        // x exists beforehand, so InsertProcessor fails on x after it has already written y.
        cache.put("x", 1);
        // the second key fails after the first was written: nothing stays
        assertThrows(IllegalStateException.class, () -> cache.invokeAll(Arrays.asList("y", "x"), new InsertProcessor()));
        // y is absent, so the whole auto-committed statement was undone.
        assertFalse(cache.containsKey("y"));
        connect().getNamedCache("auto").put("y", 2);
        // getAll leaves out z, which was never written.
        assertEquals(Map.of("x", 1, "y", 2), cache.getAll(Arrays.asList("x", "y", "z")));
        }

    @Test
    public void shouldUpdateThroughFilterAndViews()
            throws Exception
        {
        OptimisticNamedCache cache = connect().getNamedCache("views");
        cache.putAll(Map.of("a", 1, "b", 2, "c", 3, "d", 3));
        // The filter selects c and d (value 3), and UpdaterProcessor with a null updater sets each
        // value to 4, so the result holds two keys.
        assertEquals(2, cache.invokeAll(new EqualsFilter(IdentityExtractor.INSTANCE, 3),
                                        new UpdaterProcessor(null, 4)).size());
        assertEquals(Set.of("c", "d"), cache.keySet(new EqualsFilter(IdentityExtractor.INSTANCE, 4)));
        // Removing through the key-set and values views deletes a and the entry whose value is 2,
        // which is b.
        cache.keySet().removeAll(Set.of("a"));
        cache.values().remove(2);
        assertEquals(Map.of("c", 4, "d", 4), new TreeMap<>(cache));
        assertEquals(Arrays.asList(4, 4), new ArrayList<>(cache.values()));
        // The lambda aggregator receives the existing entries for c, d and e; e is absent, so the
        // size is 2.
        assertEquals(2, cache.aggregate(Set.of("c", "d", "e"), (InvocableMap.EntryAggregator) Set::size));
        // remove returns the former value 4, which leaves d as the only entry.
        assertEquals(4, cache.remove("c"));

        // an entry committed anew while a view is iterated is met once
        List<Object> listKeys = new ArrayList<>();
        // Each step re-puts d from another connection, so d ends with the value 1; the iterator
        // must still yield d exactly once.
        for (Iterator iter = cache.keySet().iterator(); iter.hasNext(); )
            {
            listKeys.add(iter.next());
            connect().getNamedCache("views").put("d", listKeys.size());
            }
        assertEquals(List.of("d"), listKeys);

        // an entry goes with its own value only, a value once
        cache.put("e", 1);
        // d's value is 1 and not 2, so this entry remove matches nothing. With d and e both at 1,
        // removing the value 1 drops only one of them.
        assertFalse(cache.entrySet().remove(new AbstractMap.SimpleEntry<>("d", 2)));
        assertTrue(cache.values().remove(1));
        assertEquals(1, cache.size());
        }

    @Test
    public void shouldKeepAnOperationsStateThroughSerialization()
            throws Exception
        {
        OptimisticNamedCache cache = connect().getNamedCache("serialized");
        cache.put("a", 100);

        // a validator that the value does not match (null values only)
        DeleteOperation delete = roundTrip(new DeleteOperation("svc", "a", new NullFilter()));
        // roundTrip rebuilds the operation from its binary form, and its process method serves as
        // the EntryProcessor, so the restored validator still rejects the value 100.
        assertThrows(IllegalStateException.class, () -> cache.invoke("a", delete::process));
        UpdateOperation update = roundTrip(new UpdateOperation("svc", "a", 90, new NullFilter()));
        assertThrows(IllegalStateException.class, () -> cache.invoke("a", update::process));
        // With a null validator the restored update goes through and sets a to 90.
        cache.invoke("a", roundTrip(new UpdateOperation("svc", "a", 90, null))::process);
        cache.invoke("b", roundTrip(new InsertOperation("svc", "b", 1))::process);
        // PutOperation looks up the entry's own key in its map, so c gets 2.
        cache.invoke("c", roundTrip(new PutOperation("svc", Map.of("c", 2)))::process);
        assertEquals(Map.of("a", 90, "b", 1, "c", 2), new TreeMap<>(cache));
        }

    // ----- helpers --------------------------------------------------------

    /**
     * @return a new connection to the test service
     */
    private static Connection connect()
            throws Exception
        {
        // Each call builds a new ManagedConnectionFactoryImpl and casts the factory it creates to
        // ConnectionFactory for non-managed use.
        return ((ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory())
                .createConnection("TxTestService");
        }

    /**
     * @param setEntries  entries
     *
     * @return the entries as a map
     */
    private static Map toMap(Set<Map.Entry> setEntries)
        {
        Map map = new TreeMap();
        setEntries.forEach(e -> map.put(e.getKey(), e.getValue()));
        return map;
        }

    /**
     * @param op  an operation
     *
     * @return the operation as a storage member reads it
     */
    private static <T> T roundTrip(T op)
        {
        // An unchecked cast: the object read back from the binary is taken to have op's type.
        return (T) ExternalizableHelper.fromBinary(ExternalizableHelper.toBinary(op));
        }

    /**
     * Inserts the value 0; fails if the entry exists.
     */
    public static class InsertProcessor
            implements InvocableMap.EntryProcessor
        {
        public Object process(InvocableMap.Entry entry)
            {
            // The throw comes before setValue, so an existing entry is left untouched. This is
            // what makes x fail in the auto-commit test.
            if (entry.isPresent())
                {
                throw new IllegalStateException("exists");
                }
            entry.setValue(0);
            return null;
            }
        }
    }
