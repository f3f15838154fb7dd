package com.tangosol.coherence.config.builder.federation;

import com.tangosol.coherence.config.builder.AddressProviderBuilder;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.coherence.config.builder.WrapperSocketAddressProviderBuilder;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.util.Base;

/**
 * Builder for participant destinations.
 *
 */
public class ParticipantDestinationBuilder
{
    /**
     * Add the dependency injection
     *
     * @param deps    the dependencies
     */
    public void addDependencies(Participant.DefaultDependencies deps)
    {
        // The name is required even when no address provider is set, so an unnamed destination
        // fails here.
        validate();

        // Without remote-addresses, this destination adds nothing to the participant's
        // dependencies.
        if (m_bldrAddressProvider != null)
        {
            deps.setAddressProviderBuilder(m_sName, m_bldrAddressProvider);
        }
    }

    /**
     * Verify that the {@link ParticipantDestinationBuilder} has been configured with the necessary
     * information for adding a destination address provider.
     */
    protected void validate()
    {
        Base.checkNotNull(m_sName, "Participant destination name");
    }

    /**
     * Null until setName is called.
     */
    public String getName()
    {
        return m_sName;
    }

    /**
     * Set the name of the destination
     *
     * @param sName  the name of the destination, as a {@link String}
     */
    @Injectable
    public void setName(String sName)
    {
        m_sName = sName;

    }

    /**
     * Return the remote address provider to use with this {@link ParticipantDestinationBuilder}.
     *
     * @return the remote address provider to use with this {@link ParticipantDestinationBuilder}
     */
    public ParameterizedBuilder<SocketAddressProvider> getRemoteAddressProviderBuilder()
    {
        return m_bldrAddressProvider;
    }

    /**
     * Set the remote address provider to use with this {@link ParticipantDestinationBuilder}.
     *
     * @param bldr the remote address provider to use with this {@link ParticipantDestinationBuilder}
     */
    @Injectable("remote-addresses")
    public void setRemoteAddressProviderBuilder(AddressProviderBuilder bldr)
    {
        // A null builder is ignored and keeps any previously set provider.
        if (bldr != null)
        {
            m_bldrAddressProvider = new WrapperSocketAddressProviderBuilder(bldr);
        }
    }

    /**
     * Name for destination
     */
    private String m_sName;

    /**
     * Destination address provider builder
     */
    private ParameterizedBuilder<SocketAddressProvider> m_bldrAddressProvider;
}
