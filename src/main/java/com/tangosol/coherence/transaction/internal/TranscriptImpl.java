/*
 * Records a transaction's operations in the order they are added, and derives from them the set of
 * tables that some mutating operation writes.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list-based {@link Transcript}.
 */
public class TranscriptImpl
        implements Transcript
    {
    @Override
    public void addOperation(Operation op)
        {
        m_listOps.add(op);
        }

    @Override
    public List<Operation> getOperations()
        {
        // Returns the backing list itself, so a caller's changes to it show in the transcript.
        return m_listOps;
        }

    @Override
    public Set<String> getModifiedTables()
        {
        // A HashSet keeps a table written by several operations only once; an empty list, or one
        // holding only reads, gives an empty set.
        Set<String> setTables = new HashSet<>();
        for (Operation op : m_listOps)
            {
            if (op.isMutating())
                {
                setTables.add(op.getTableName());
                }
            }
        return setTables;
        }

    /**
     * The operations.
     */
    private final List<Operation> m_listOps = new ArrayList<>();
    }
