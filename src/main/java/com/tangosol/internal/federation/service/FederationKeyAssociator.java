package com.tangosol.internal.federation.service;

import com.tangosol.net.PartitionedService;
import com.tangosol.net.partition.KeyAssociator;
import com.tangosol.net.partition.KeyPartitioningStrategy;

/**
 * An implementation of a {@link KeyAssociator} that forces all
 * {@link KeyPartitioningStrategy.PartitionAwareKey}s to **not** return
 * associated keys; all other keys are handled by the delegate.
 */
public class FederationKeyAssociator
        implements KeyAssociator
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Constructs a {@code FederationKeyAssociator}.
     *
     * @param delegate  the {@link KeyAssociator} to delegate to
     */
    public FederationKeyAssociator(KeyAssociator delegate)
        {
        f_delegate = delegate;
        }


    // ----- KeyAssociator interface ----------------------------------------

    @Override
    public void init(PartitionedService service)
        {
        // The delegate is initialised with the same service, so its associations match the
        // partitioning in use.
        f_delegate.init(service);
        }

    @Override
    public Object getAssociatedKey(Object oKey)
        {
        // A PartitionAwareKey never gets an associated key, so it stays bound to its own partition
        // id. All other keys, including null, go to the delegate unchanged.
        return oKey instanceof KeyPartitioningStrategy.PartitionAwareKey ? null : f_delegate.getAssociatedKey(oKey);
        }


    // ----- FederationKeyAssociator methods ---------------------------------

    /**
     * Return the underlying {@link KeyAssociator}.
     *
     * @return the delegate {@link KeyAssociator}
     */
    public KeyAssociator getDelegate()
        {
        return f_delegate;
        }


    // ----- data fields ----------------------------------------------------

    /**
     * The underlying {@link KeyAssociator}.
     */
    protected final KeyAssociator f_delegate;
    }
