package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.TransactionImpl;

/**
 * Rebuilds the transaction of a prepared branch that no connection holds,
 * from the versions it wrote.
 */
public class RecoveryTransactionFactory
    {
    /**
     * Rebuild a prepared transaction.
     *
     * @param xid       the transaction id
     * @param sService  the service name
     *
     * @return the branch
     */
    public static XABranch createTransaction(TransactionId xid, String sService)
        {
        ServiceContext       context = ServiceContext.getContext(sService);
        ReconstructedSession session = new ReconstructedSession(context);
        session.recoverSyntheticKeys(xid);
        return new TransactionImpl(xid, session, false, false, context);
        }
    }
