package com.tangosol.coherence.transaction.example;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl;
import com.tangosol.coherence.transaction.internal.xa.XAResourceImpl;

import java.util.TreeMap;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Does the container's and the transaction manager's part for the resource
 * adapter: a local transaction with connection events, a two-phase XA
 * commit, and the recovery of a prepared branch by a resource that has no
 * state for it; it prints what a second connection sees.
 */
public class XATransactionExample
    {
    public static void main(String[] asArg)
            throws Exception
        {
        ManagedConnectionImpl mc    = connect();
        Connection            con   = (Connection) mc.getConnection(null, null);
        OptimisticNamedCache  cache = con.getNamedCache("orders");
        OptimisticNamedCache  seen  = ((Connection) connect().getConnection(null, null)).getNamedCache("orders");

        // the container: a local transaction, told by connection events
        mc.addConnectionEventListener(new ConnectionEventListener()
            {
            public void connectionClosed(ConnectionEvent evt)
                {
                System.out.println("event: connection closed");
                }

            public void localTransactionStarted(ConnectionEvent evt)
                {
                System.out.println("event: local transaction started");
                }

            public void localTransactionCommitted(ConnectionEvent evt)
                {
                System.out.println("event: local transaction committed");
                }

            public void localTransactionRolledback(ConnectionEvent evt)
                {
                System.out.println("event: local transaction rolled back");
                }

            public void connectionErrorOccurred(ConnectionEvent evt)
                {
                System.out.println("event: connection error");
                }
            });
        LocalTransaction ltx = mc.getLocalTransaction();
        ltx.begin();
        cache.put("o1", "new");
        ltx.commit();
        System.out.println("after the local transaction, the other connection sees: " + new TreeMap<>(seen));

        // the transaction manager: a two-phase commit of one branch
        XAResource xr  = mc.getXAResource();
        Xid        xid = xid(1);
        xr.start(xid, XAResource.TMNOFLAGS);
        cache.put("o1", "paid");
        cache.put("o2", "new");
        xr.end(xid, XAResource.TMSUCCESS);
        System.out.println("prepare: " + (xr.prepare(xid) == XAResource.XA_OK ? "XA_OK" : "XA_RDONLY")
                + ", the other connection sees: " + new TreeMap<>(seen));
        xr.commit(xid, false);
        System.out.println("after commit, the other connection sees: " + new TreeMap<>(seen));

        // a prepared branch that a restarted transaction manager recovers
        Xid xid2 = xid(2);
        xr.start(xid2, XAResource.TMNOFLAGS);
        cache.remove("o2");
        xr.end(xid2, XAResource.TMSUCCESS);
        xr.prepare(xid2);
        ((XAResourceImpl) xr).removeGlobalTxState(xid2);   // what a restart loses
        XAResource xrNew = connect().getXAResource();
        Xid[]      axid  = xrNew.recover(XAResource.TMSTARTRSCAN);
        System.out.println("a new resource recovers " + axid.length + " prepared branch(es)");
        for (Xid xidRecovered : axid)
            {
            xrNew.commit(xidRecovered, false);
            }
        System.out.println("after recovery, the other connection sees: " + new TreeMap<>(seen));
        con.close();
        }

    /**
     * @return a new managed connection to the example's service
     */
    private static ManagedConnectionImpl connect()
            throws Exception
        {
        return (ManagedConnectionImpl) new ManagedConnectionFactoryImpl()
                .createManagedConnection(null, new ConnectionRequestInfoImpl("TxService"));
        }

    /**
     * @param n  a number
     *
     * @return an Xid of that number
     */
    private static Xid xid(int n)
        {
        byte[] abGlobal = ("example-" + n).getBytes();
        return new Xid()
            {
            public int getFormatId()
                {
                return 1;
                }

            public byte[] getGlobalTransactionId()
                {
                return abGlobal;
                }

            public byte[] getBranchQualifier()
                {
                return new byte[] {1};
                }
            };
        }
    }
