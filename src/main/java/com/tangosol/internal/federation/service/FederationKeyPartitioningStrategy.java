package com.tangosol.internal.federation.service;

import com.tangosol.net.PartitionedService;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.PartitionSet;

/**
 * An implementation of {@link KeyPartitioningStrategy}s that forces all
 * {@link KeyPartitioningStrategy.PartitionAwareKey}s to be redirected to
 * their partition IDs; all other keys are handled by the delegate.
 */
public class FederationKeyPartitioningStrategy
        implements KeyPartitioningStrategy
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Constructs a {@code FederationKeyPartitioningStrategy}.
     *
     * @param delegate  the {@link KeyPartitioningStrategy} to delegate to
     */
    public FederationKeyPartitioningStrategy(KeyPartitioningStrategy delegate)
        {
        f_delegate = delegate;
        }


    // ----- KeyPartitioningStrategy interface ------------------------------

    @Override
    public void init(PartitionedService service)
        {
        // The service is kept only so getAssociatedPartitions can size its PartitionSet. init must
        // run before that method, because m_service is set nowhere else.
        m_service = service;
        f_delegate.init(service);
        }

    @Override
    public int getKeyPartition(Object oKey)
        {
        // The id carried by a PartitionAwareKey is used as is, with no check against the partition
        // count. A null key goes to the delegate, because instanceof is false for null.
        return oKey instanceof KeyPartitioningStrategy.PartitionAwareKey
               ? ((KeyPartitioningStrategy.PartitionAwareKey) oKey).getPartitionId()
               : f_delegate.getKeyPartition(oKey);
        }

    @Override
    public PartitionSet getAssociatedPartitions(Object oKey)
        {
        if (oKey instanceof KeyPartitioningStrategy.PartitionAwareKey)
            {
            // The set is sized to the service's partition count and holds just one partition. For
            // example, a key carrying id 5 under 257 partitions yields a 257-wide set with only 5
            // marked.
            PartitionSet parts = new PartitionSet(m_service.getPartitionCount());
            parts.add(((KeyPartitioningStrategy.PartitionAwareKey) oKey).getPartitionId());
            return parts;
            }
        else
            {
            return f_delegate.getAssociatedPartitions(oKey);
            }
        }


    // ----- FederationKeyPartitioningStrategy methods ------------------------

    /**
     * Return the underlying {@link KeyPartitioningStrategy}.
     *
     * @return the delegate {@link KeyPartitioningStrategy}
     */
    public KeyPartitioningStrategy getDelegate()
        {
        return f_delegate;
        }


    // ----- data fields ----------------------------------------------------

    /**
     * The underlying {@link KeyPartitioningStrategy}.
     */
    protected final KeyPartitioningStrategy f_delegate;

    /**
     * The backing partitioned service.
     */
    protected PartitionedService m_service;
    }
