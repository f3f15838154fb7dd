package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.List;
import java.util.Set;

/**
 * The operations of a session waiting to be sent.
 */
public interface Transcript
    {
    /**
     * @param op  the operation to add
     */
    public void addOperation(Operation op);

    /**
     * @return the operations in order
     */
    public List<Operation> getOperations();

    /**
     * @return the tables the mutating operations write
     */
    public Set<String> getModifiedTables();
    }
