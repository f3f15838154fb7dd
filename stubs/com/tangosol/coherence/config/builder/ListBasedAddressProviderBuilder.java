/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.builder.ListBasedAddressProviderBuilder,
 * the builder a list of <socket-address> elements (host and port) is
 * configured into.
 */
package com.tangosol.coherence.config.builder;

import com.tangosol.coherence.config.ParameterList;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.AddressProvider;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link AddressProviderBuilder} of a list of host and port pairs.
 */
public class ListBasedAddressProviderBuilder
        implements AddressProviderBuilder
    {
    /**
     * Add an address to the list.
     *
     * @param sHost  the host name or IP address
     * @param nPort  the port
     *
     * @return this builder
     *
     * @throws IllegalArgumentException if the port is out of range
     */
    public ListBasedAddressProviderBuilder add(String sHost, int nPort)
        {
        f_listAddresses.add(InetSocketAddress.createUnresolved(sHost, nPort));
        return this;
        }

    // ----- ParameterizedBuilder interface ---------------------------------

    /**
     * {@inheritDoc}
     * <p>
     * The host names are resolved when the provider is realized.
     */
    @Override
    public AddressProvider realize(ParameterResolver resolver, ClassLoader loader, ParameterList listParameters)
        {
        List<InetSocketAddress> listAddr = new ArrayList<>();
        for (InetSocketAddress addr : f_listAddresses)
            {
            listAddr.add(new InetSocketAddress(addr.getHostString(), addr.getPort()));
            }
        return new ListBasedAddressProvider(listAddr);
        }

    // ----- inner class: ListBasedAddressProvider --------------------------

    /**
     * An {@link AddressProvider} that hands out its addresses in order; after
     * the last one it returns null once and starts over; an accepted address
     * also makes it start over.
     */
    public static class ListBasedAddressProvider
            implements AddressProvider
        {
        /**
         * Construct a {@link ListBasedAddressProvider}.
         *
         * @param listAddr  the addresses
         */
        public ListBasedAddressProvider(List<InetSocketAddress> listAddr)
            {
            f_listAddr = new ArrayList<>(listAddr);
            }

        // ----- AddressProvider interface ----------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized InetSocketAddress getNextAddress()
            {
            List<InetSocketAddress> listAddr = f_listAddr;
            if (m_iNext < listAddr.size())
                {
                return listAddr.get(m_iNext++);
                }
            m_iNext = 0;
            return null;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized void accept()
            {
            m_iNext = 0;
            }

        /**
         * {@inheritDoc}
         * <p>
         * The next call returns the following address.
         */
        @Override
        public void reject(Throwable eCause)
            {
            }

        // ----- data members -----------------------------------------------

        /**
         * The addresses.
         */
        private final List<InetSocketAddress> f_listAddr;

        /**
         * The index of the next address to hand out.
         */
        private int m_iNext;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The configured host and port pairs, not yet resolved.
     */
    private final List<InetSocketAddress> f_listAddresses = new ArrayList<>();
    }
