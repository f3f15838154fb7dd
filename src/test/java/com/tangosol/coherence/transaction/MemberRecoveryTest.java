package com.tangosol.coherence.transaction;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.SimpleXid;
import com.tangosol.coherence.transaction.internal.TransactionImpl;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.xa.XAConnection;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Recovery of the transactions of a member that left the service.
 */
public class MemberRecoveryTest
    {
    @Test
    public void shouldCompleteTransactionsOfLeftMember()
            throws Exception
        {
        // The XAConnection is cast from a fresh managed connection; the transactions below are
        // associated with it by hand, not started through XAResource.
        XAConnection   con     = (XAConnection) XATransactionTest.connect().getConnection();
        ServiceContext context = ServiceContext.getContext("TxTestService");
        // Taken before the test so that the +2 check below ignores recoveries from earlier tests.
        long           cBefore = context.getMemberState().getJmxStats().getRecoveredCount();

        // member 2 took Xid block 7 and left with two transactions open;
        // it had started to commit the first one
        Member member = new com.tangosol.coherence.component.net.Member(2);
        // Records block 7 as member 2's, so the transactions whose Xids fall in that block count
        // as member 2's when it leaves.
        context.getSchema().getXidMemberTable().invoke(member, new XidManager.RegisterBlockProcessor(7));
        TransactionImpl txCommitting = write(con, context, 1, "c");
        write(con, context, 2, "r");
        // A version stored for the synthetic key of "c" marks the first transaction as committing.
        // Recovery then commits "c" and rolls back "r", as the map check below shows.
        context.getSchema().getVersionsTableByName("member", null).put(
                txCommitting.getSession().getSyntheticKeyMap().get("member").iterator().next(), 100L);

        ((PartitionedCache) context.getService()).dispatchMemberEvent(
                new MemberEvent(context.getService(), MemberEvent.MEMBER_LEFT, member));

        OptimisticNamedCache cache = ((Connection) XATransactionTest.connect().getConnection(null, null))
                .getNamedCache("member");
        assertEquals(Map.of("c", 1), Map.copyOf(cache));
        // Both open transactions of member 2 count as recovered.
        assertEquals(cBefore + 2, context.getMemberState().getJmxStats().getRecoveredCount());
        // The member's recovery entry is gone once its transactions are done.
        assertNull(context.getSchema().getRecoveryTable().get(member));
        cache.put("c", 2);   // the locks were released
        cache.put("r", 2);
        }

    /**
     * Write an entry in a transaction of Xid block 7, left open.
     *
     * @param con      the connection
     * @param context  the ServiceContext
     * @param nId      the id of the transaction in the block
     * @param sKey     the key
     *
     * @return the transaction
     */
    private static TransactionImpl write(XAConnection con, ServiceContext context, int nId, String sKey)
        {
        // The block number sits above bit 48 and the id below it. For example, block 7 with nId 1
        // gives 0x0007000000000001.
        TransactionImpl tx = new TransactionImpl(new SimpleXid((7L << 48) | nId), new Session(), false, true, context);
        con.associateTransaction(tx);
        con.getNamedCache("member").put(sKey, 1);
        return tx;
        }
    }
