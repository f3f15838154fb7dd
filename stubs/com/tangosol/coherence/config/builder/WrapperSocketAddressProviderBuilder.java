/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.builder.WrapperSocketAddressProviderBuilder,
 * which offers an AddressProviderBuilder as a builder of SocketAddressProviders.
 */
package com.tangosol.coherence.config.builder;

import com.tangosol.coherence.config.ParameterList;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.SocketAddressProvider;

/**
 * A {@link ParameterizedBuilder} of {@link SocketAddressProvider}s that
 * realizes the {@link com.tangosol.net.AddressProvider} of the wrapped
 * {@link AddressProviderBuilder}.
 */
public class WrapperSocketAddressProviderBuilder
        implements ParameterizedBuilder<SocketAddressProvider>
    {
    /**
     * Construct a {@link WrapperSocketAddressProviderBuilder}.
     *
     * @param bldr  the builder of the address provider
     */
    public WrapperSocketAddressProviderBuilder(AddressProviderBuilder bldr)
        {
        f_bldr = bldr;
        }

    // ----- ParameterizedBuilder interface ---------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public SocketAddressProvider realize(ParameterResolver resolver, ClassLoader loader,
            ParameterList listParameters)
        {
        return f_bldr.realize(resolver, loader, listParameters);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The builder of the address provider.
     */
    private final AddressProviderBuilder f_bldr;
    }
