/*
 * Drives XA branches through the XAResource of managed connections that
 * ManagedConnectionFactoryImpl creates for TxTestService. The tests cover start and end flags
 * (suspend, resume, join, fail), two-phase and one-phase commit, rollback, recover, and the error
 * codes for illegal calls. A write made outside any branch goes back to auto-commit. The xid
 * helpers build Xids with format id 1, one byte of global id and one byte of branch qualifier, so
 * equal numbers give equal ids.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl;
import com.tangosol.coherence.transaction.internal.xa.XAResourceImpl;

import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * XA branches through the resource adapter's XAResource.
 */
public class XATransactionTest
    {
    @Test
    public void shouldRunBranches()
            throws Exception
        {
        ManagedConnectionImpl mc    = connect();
        XAResource            xr    = mc.getXAResource();
        Connection            con   = (Connection) mc.getConnection(null, null);
        OptimisticNamedCache  cache = con.getNamedCache("xa");
        OptimisticNamedCache  seen  = ((Connection) connect().getConnection(null, null)).getNamedCache("xa");

        // two-phase commit, with suspend/resume and join
        Xid xid = xid(1);
        // Starting a branch enlists mc; after the last end it is no longer enlisted.
        xr.start(xid, XAResource.TMNOFLAGS);
        assertTrue(mc.isEnlisted());
        cache.put("a", 1);
        // Suspend and resume, and later TMJOIN after a TMSUCCESS end, reattach the same branch, so
        // "a", "b" and "c" all go into xid.
        xr.end(xid, XAResource.TMSUSPEND);
        xr.start(xid, XAResource.TMRESUME);
        cache.put("b", 2);
        xr.end(xid, XAResource.TMSUCCESS);
        xr.start(xid, XAResource.TMJOIN);
        cache.put("c", 3);
        xr.end(xid, XAResource.TMSUCCESS);
        assertFalse(mc.isEnlisted());
        assertNull(seen.get("a"));
        // The first prepare answers XA_OK; a repeated prepare of the same prepared branch answers
        // XA_RDONLY instead of failing.
        assertEquals(XAResource.XA_OK, xr.prepare(xid));
        assertEquals(XAResource.XA_RDONLY, xr.prepare(xid));
        // A prepared branch is reported by recover until it is committed, and then no longer.
        assertArrayEquals(new Xid[] {xid}, xr.recover(XAResource.TMSTARTRSCAN));
        xr.commit(xid, false);
        assertEquals(3, seen.size());
        assertEquals(0, xr.recover(XAResource.TMSTARTRSCAN).length);

        // one-phase commit, rollback, and a branch ended with TMFAIL
        Xid xid2 = xid(2);
        xr.start(xid2, XAResource.TMNOFLAGS);
        cache.remove("a");
        xr.end(xid2, XAResource.TMSUCCESS);
        // One-phase commit removes "a" without a prepare.
        xr.commit(xid2, true);
        Xid xid3 = xid(3);
        xr.start(xid3, XAResource.TMNOFLAGS);
        cache.remove("b");
        // Ending with TMFAIL makes the branch rollback-only: prepare fails with XAER_PROTO, and
        // rollback keeps "b" at 2.
        xr.end(xid3, XAResource.TMFAIL);
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> xr.prepare(xid3)).errorCode);
        xr.rollback(xid3);
        assertNull(seen.get("a"));
        assertEquals(2, seen.get("b"));

        // outside the branches the connection is back in auto-commit mode
        cache.put("d", 4);
        assertEquals(4, seen.get("d"));
        }

    @Test
    public void shouldShareGlobalTransactionBetweenBranches()
            throws Exception
        {
        ManagedConnectionImpl mc1    = connect();
        ManagedConnectionImpl mc2    = connect();
        XAResource            xr1    = mc1.getXAResource();
        XAResource            xr2    = mc2.getXAResource();
        OptimisticNamedCache  cache1 = ((Connection) mc1.getConnection(null, null)).getNamedCache("xaShared");
        OptimisticNamedCache  cache2 = ((Connection) mc2.getConnection(null, null)).getNamedCache("xaShared");
        // Both Xids share global id 30 and differ only in branch qualifier.
        Xid                   xid1   = xid(30, 1);
        Xid                   xid2   = xid(30, 2);

        // as a transaction manager joins a second resource of the same RM to an active branch
        xr1.start(xid1, XAResource.TMNOFLAGS);
        // The second resource joins the branch started by the first, so writes from both
        // connections go into xid1.
        xr2.start(xid1, XAResource.TMJOIN);
        cache1.put("a", 1);
        cache2.put("b", 2);
        xr1.end(xid1, XAResource.TMSUCCESS);
        xr2.end(xid1, XAResource.TMSUCCESS);
        // xid2 is a second branch of the same global transaction; its prepare answers XA_RDONLY,
        // and the commit of xid1 alone makes "c" visible too.
        xr2.start(xid2, XAResource.TMNOFLAGS);
        cache2.put("c", 3);
        xr2.end(xid2, XAResource.TMSUCCESS);

        // the second branch answers read-only: the global transaction is prepared already
        assertEquals(XAResource.XA_OK, xr1.prepare(xid1));
        assertEquals(XAResource.XA_RDONLY, xr2.prepare(xid2));
        xr1.commit(xid1, false);

        // a joined branch ended with TMFAIL by each resource, or after a TMSUCCESS, rolls back
        for (int nFirstEnd : new int[] {XAResource.TMFAIL, XAResource.TMSUCCESS})
            {
            // Each round runs a joined branch; however the first resource ends it, the second ends
            // with TMFAIL and the rollback discards "e".
            Xid xid = xid(31 + nFirstEnd, 1);
            xr1.start(xid, XAResource.TMNOFLAGS);
            xr2.start(xid, XAResource.TMJOIN);
            cache2.put("e", 5);
            xr1.end(xid, nFirstEnd);
            xr2.end(xid, XAResource.TMFAIL);
            xr1.rollback(xid);
            }

        // the joining connection is back in auto-commit mode too
        cache2.put("d", 4);
        // The final contents hold no "e" from the failed rounds.
        assertEquals(Map.of("a", 1, "b", 2, "c", 3, "d", 4),
                Map.copyOf(((Connection) connect().getConnection(null, null)).getNamedCache("xaShared")));
        }

    @Test
    public void shouldRejectIllegalCalls()
            throws Exception
        {
        XAResource xr  = connect().getXAResource();
        Xid        xid = xid(10);
        // Committing a branch that was never started fails with XAER_NOTA.
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xr.commit(xid, true)).errorCode);
        // TMSUSPEND is not a valid start flag, so start fails with XAER_INVAL.
        assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class,
                () -> xr.start(xid, XAResource.TMSUSPEND)).errorCode);
        xr.start(xid, XAResource.TMNOFLAGS);
        // Another resource starting the same active Xid with TMNOFLAGS fails with XAER_DUPID.
        assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class,
                () -> connect().getXAResource().start(xid, XAResource.TMNOFLAGS)).errorCode);
        // Preparing a branch that has not been ended fails with XAER_PROTO.
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> xr.prepare(xid)).errorCode);
        xr.end(xid, XAResource.TMSUCCESS);
        xr.forget(xid);
        // recover accepts only scan flags; TMJOIN fails with XAER_INVAL.
        assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class, () -> xr.recover(XAResource.TMJOIN)).errorCode);

        // Resources of the same service count as the same resource manager, which is what allows
        // the TMJOIN in shouldShareGlobalTransactionBetweenBranches.
        assertTrue(xr.isSameRM(connect().getXAResource()));
        // A timeout of 0 is accepted, and the resource then reports 300.
        assertTrue(xr.setTransactionTimeout(0));
        assertEquals(300, xr.getTransactionTimeout());
        }

    @Test
    public void shouldRecoverPreparedBranchWithoutState()
            throws Exception
        {
        ManagedConnectionImpl mc  = connect();
        XAResourceImpl        xr  = (XAResourceImpl) mc.getXAResource();
        Xid                   xid = xid(20);
        xr.start(xid, XAResource.TMNOFLAGS);
        ((Connection) mc.getConnection(null, null)).getNamedCache("recover").put("k", 1);
        xr.end(xid, XAResource.TMSUCCESS);
        xr.prepare(xid);
        // Drops the branch's global state, leaving only what prepare stored; a new resource still
        // finds the branch with recover and commits it.
        xr.removeGlobalTxState(xid);   // what a restart loses

        XAResource xrNew = connect().getXAResource();
        assertArrayEquals(new Xid[] {xid}, xrNew.recover(XAResource.TMSTARTRSCAN));
        xrNew.commit(xid, false);
        OptimisticNamedCache seen = ((Connection) connect().getConnection(null, null)).getNamedCache("recover");
        assertEquals(1, seen.get("k"));
        // The put succeeds, so the commit during recovery released the lock on "k".
        seen.put("k", 2);   // the lock was released
        }

    // ----- helpers --------------------------------------------------------

    /**
     * @return a new managed connection to the test service
     */
    static ManagedConnectionImpl connect()
            throws Exception
        {
        return (ManagedConnectionImpl) new ManagedConnectionFactoryImpl()
                .createManagedConnection(null, new ConnectionRequestInfoImpl("TxTestService"));
        }

    /**
     * @param n  a number
     *
     * @return an Xid of that number
     */
    static Xid xid(int n)
        {
        return xid(n, 1);
        }

    /**
     * @param n        a number
     * @param nBranch  a branch number
     *
     * @return an Xid of that number and branch
     */
    static Xid xid(int n, int nBranch)
        {
        // The (byte) casts keep the low eight bits of each number, so xid(10) has global id {10}
        // and branch qualifier {1}.
        return new Xid()
            {
            public int getFormatId()
                {
                return 1;
                }

            public byte[] getGlobalTransactionId()
                {
                return new byte[] {(byte) n};
                }

            public byte[] getBranchQualifier()
                {
                return new byte[] {(byte) nBranch};
                }
            };
        }
    }
