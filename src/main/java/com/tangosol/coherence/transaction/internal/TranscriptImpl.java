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
    public void addOperation(Operation op)
        {
        f_listOps.add(op);
        }

    public List<Operation> getOperations()
        {
        return f_listOps;
        }

    public Set<String> getModifiedTables()
        {
        Set<String> setTables = new HashSet<>();
        for (Operation op : f_listOps)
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
    private final List<Operation> f_listOps = new ArrayList<>();
    }
