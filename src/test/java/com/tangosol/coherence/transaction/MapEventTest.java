/*
 * Checks that listeners on a transactional cache get one event per committed logical change, with
 * its old and new values. The test registers two Recorder listeners, one for every key and one
 * only for "f", and each keeps "kind key old>new" strings in the order they were received. A
 * transaction that is rolled back must produce no event, and a listener that has been removed gets
 * nothing more.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Map events of a transactional cache.
 */
public class MapEventTest
    {
    @Test
    public void shouldDeliverLogicalEvents()
            throws Exception
        {
        Connection           con   = ((ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory())
                .createConnection("TxTestService");
        OptimisticNamedCache cache = con.getNamedCache("events");
        Recorder all   = new Recorder();
        Recorder byKey = new Recorder();
        cache.addMapListener(all);
        // This listener gets events for key "f" only; lite is false, so old and new values are
        // delivered.
        cache.addMapListener(byKey, "f", false);

        cache.insert("e", 1);
        cache.update("e", 2, null);
        cache.put("f", 3);
        cache.delete("e", null);
        // The insert of "g" is rolled back, so it appears in neither list.
        con.setAutoCommit(false);
        cache.insert("g", 4);
        con.rollback();
        // all is removed before "f" is deleted, so that delete reaches byKey only, once the commit
        // below completes it.
        cache.removeMapListener(all);
        cache.remove("f");
        con.commit();
        assertEquals(List.of("inserted e null>1", "updated e 1>2", "inserted f null>3", "deleted e 2>null"), all.f_list);
        assertEquals(List.of("inserted f null>3", "deleted f 3>null"), byKey.f_list);
        }

    /**
     * Records the events it gets.
     */
    static class Recorder
            implements MapListener
        {
        public void entryInserted(MapEvent evt)
            {
            record("inserted", evt);
            }

        public void entryUpdated(MapEvent evt)
            {
            record("updated", evt);
            }

        public void entryDeleted(MapEvent evt)
            {
            record("deleted", evt);
            }

        /**
         * @param sKind  the kind of event
         * @param evt    the event
         */
        private void record(String sKind, MapEvent evt)
            {
            // A missing old or new value prints as "null", as in "inserted e null>1".
            f_list.add(sKind + " " + evt.getKey() + " " + evt.getOldValue() + ">" + evt.getNewValue());
            }

        /**
         * The events.
         */
        final List<String> f_list = new ArrayList<>();
        }
    }
