/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.builder.AddressProviderBuilder,
 * the configured builder of an AddressProvider (e.g. <remote-addresses>).
 */
package com.tangosol.coherence.config.builder;

import com.tangosol.net.AddressProvider;

/**
 * A {@link ParameterizedBuilder} of {@link AddressProvider}s.
 */
public interface AddressProviderBuilder
        extends ParameterizedBuilder<AddressProvider>
    {
    }
