package com.tangosol.coherence.config.builder.federation;

import com.oracle.coherence.common.util.Duration;
import com.tangosol.coherence.config.builder.AddressProviderBuilder;
import com.tangosol.coherence.config.builder.NamedEventInterceptorBuilder;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.coherence.config.builder.WrapperSocketAddressProviderBuilder;
import com.tangosol.coherence.config.unit.Millis;
import com.tangosol.coherence.config.unit.Seconds;
import com.tangosol.config.ConfigurationException;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.util.Base;

import java.util.List;

/**
 *  Builder for participant.
 *
 */
public class ParticipantBuilder
{
    /**
     * Instantiate a Particiapnt
     *
     * @return participant
     */
    public Participant realize()
    {
        // Only the name is checked. A missing name fails here, before the dependencies are
        // touched.
        validate();

        Participant.DefaultDependencies deps = m_deps;

        String sName = deps.getName();
        String sAction = m_sAction;

        // A null or empty action leaves whatever initial action the dependencies already hold.
        if (sAction != null && sAction.length() > 0)
        {
            try
            {
                // Case-insensitive and trimmed, so " foo " is looked up as "FOO".
                deps.setInitialAction(StateChangeCommand.Action.valueOf(sAction.toUpperCase().trim()));
            }
          catch (Exception e)
            {
                // Any lookup failure, including an unknown name, is reported as a configuration
                // error. The original exception is not attached.
                throw new ConfigurationException(String.format("Invalid initial action %s specified for Participant %s",
                                                               sAction, sName),
                                                               "Specify a valid participant initial action");
            }
        }

        // Exact, case-sensitive match against the cluster name, which needs a running cluster.
        // This only ever sets the local flag to true, never back to false.
        if (sName.equals(CacheFactory.getCluster().getClusterName()))
        {
            deps.setLocal(true);
            CacheFactory.log(String.format("Local Participant '%s' identified", sName), CacheFactory.LOG_INFO);
        }

        // Type, address provider and interceptors are copied in at realize time, so their setters
        // can be called in any order before this. m_deps is the same object on every call, so
        // repeated realize calls mutate it again.
        deps.setType(m_type);
        deps.setAddressProviderBuilder(m_bldrAddressProvider);
        deps.setEventInterceptorBuilders(m_listEventInterceptorBuilders);

        if (m_participantDestinationBuilders != null)
        {
            // Each destination adds its own named address provider alongside the participant-wide
            // one set above.
            for (ParticipantDestinationBuilder bldr :m_participantDestinationBuilders)
            {
                bldr.addDependencies(deps);
            }
        }

        return new Participant(deps);
    }

    /**
     * Set the name of the initial action.
     *
     * @param sAction  the name of the initial action, as a {@link String}
     */
    @Injectable
    public void setInitialAction(String sAction)
    {
        m_sAction = sAction;

    }

    /**
     * Setter for participant NameService builder
     *
     * @param bldr  the builder
     */
    @Injectable("name-service-addresses")
    public void setNameServiceAddressProviderBuilder(AddressProviderBuilder bldr)
    {
        // The deprecation notice is logged on every call, even when bldr is null.
        CacheFactory.log("The use of the <name-service-addresses> for a federated cache <participant> element "
                         + "is deprecated. Use <remote-addresses> instead.", CacheFactory.LOG_INFO);

        if (bldr != null)
        {
            // Shares the field with setRemoteAddressProviderBuilder, so whichever non-null builder
            // is injected last wins. A null builder keeps the earlier value.
            m_bldrAddressProvider = new WrapperSocketAddressProviderBuilder(bldr);
        }
    }

    /**
     * Setter for participant remote address provider builder
     * <p>
     * Note - will override name-service-address if both are specified.
     *
     * @param bldr  the builder
     */
    @Injectable("remote-addresses")
    public void setRemoteAddressProviderBuilder(AddressProviderBuilder bldr)
    {
        if (bldr != null)
        {
            // A null builder is ignored and keeps any provider set through name-service-addresses.
            m_bldrAddressProvider = new WrapperSocketAddressProviderBuilder(bldr);
        }
    }

    /**
     * Setter for participant batch size
     *
     * @param cEntries  number of entries in a batch
     */
    @Injectable
    public void setBatchSize(int cEntries)
    {
        m_deps.setBatchEntryCount(cEntries);
    }

    /**
     * Setter for participant connect timeout value
     *
     * @param timeout which has the magnitude of {@link Duration.Magnitude#SECOND SECOND}
     */
    @Injectable
    public void setConnectTimeout(Seconds timeout)
    {
        // Converted to milliseconds, so a 30 second timeout is stored as 30000.
        m_deps.setConnectTimeoutMillis(timeout.as(Duration.Magnitude.MILLI));
    }

    /**
     * Setter for participant connect retry timeout value
     *
     * @param timeout which has the magnitude of {@link Duration.Magnitude#SECOND SECOND}
     */
    @Injectable
    public void setConnectRetryTimeout(Seconds timeout)
    {
        m_deps.setConnectRetryTimeoutMillis(timeout.as(Duration.Magnitude.MILLI));
    }

    /**
     * Setter for participant name
     *
     * @param sName participant name
     */
    @Injectable
    public void setName(String sName)
    {
        m_deps.setName(sName);
    }

    /**
     * Setter for participant send interval value
     *
     * @param interval which has the magnitude of {@link Duration.Magnitude#MILLI MILLI}
     */
    @Injectable
    public void setSendInterval(Millis interval)
    {
        // Already in milliseconds, so the value is stored as is.
        m_deps.setSendIntervalMillis(interval.as(Duration.Magnitude.MILLI));
    }

    /**
     * Setter for participant send timeout value
     *
     * @param timeout which has the magnitude of {@link Duration.Magnitude#SECOND SECOND}
     */
    @Injectable
    public void setSendTimeout(Seconds timeout)
    {
        m_deps.setSendTimeoutMillis(timeout.as(Duration.Magnitude.MILLI));
    }

    /**
     * Setter for participant geo-ip
     *
     * @param sGeoIp geo-ip
     */
    @Injectable
    public void setGeoIp(String sGeoIp)
    {
        m_deps.setGeoIp(sGeoIp);
    }

    /**
     * Setter for maximum connection bandwidth
     *
     * @param bandwidth  the maximum bandwidth, represented as a {@link String}
     */
    @Injectable
    public void setMaxBandwidth(String bandwidth)
    {
        m_deps.setMaxBandwidth(bandwidth);
    }

    /**
     * Set the state that indicates whether old values are send
     * from this participant.
     *
     * @param fIsSend  old values are sent from this participant when true
     */
    @Injectable
    public void setSendOldValue(boolean fIsSend)
    {
        m_deps.setSendOldValue(fIsSend);
    }

    /**
     * Setter for participant destination builder
     *
     * @param listBuilders  participant destination builders
     */
    @Injectable("participant-destinations")
    public void setParticipantDestinationBuilders(List<ParticipantDestinationBuilder> listBuilders)
    {
        m_participantDestinationBuilders = listBuilders;
    }

    /**
     * Setter for participant type
     *
     * @param type Participant type
     */
    @Injectable("participant-type")
    public void setType(Participant.Type type)
    {
        m_type = type;
    }

    /**
     * Setter for participant interceptors
     *
     * @param listBuilders  interceptor builders
     */
    @Injectable("interceptors")
    public void setEventInterceptorBuilders(List<NamedEventInterceptorBuilder> listBuilders)
    {
        m_listEventInterceptorBuilders = listBuilders;
    }

    /**
     * Set this participant's unique ID.
     *
     * @param nID the unique ID
     */
    public void setId(int nID)
    {
        // Called by FederationBuilder just before realize.
        m_deps.setId(nID);
    }

    /**
     * Set a flag indicating this participant should be used to load
     * entries.
     *
     * @param fFederatedLoading the flag value
     */
    @Injectable("backing-map-scheme/read-write-backing-map-scheme/cachestore-scheme/federated-loading")
    public void setFederatedLoading(boolean fFederatedLoading)
    {
        m_deps.setFederatedLoading(fFederatedLoading);
    }

    /**
     * Return the dependencies for this participant
     *
     * @return the dependencies for this participant
     */
    public Participant.DefaultDependencies getDependencies()
    {
        // Returns the live dependencies object that the setters write into. FederationBuilder
        // reads the participant name from it.
        return m_deps;
    }

    /**
     * Verify that the {@link ParticipantBuilder} has been configured with the necessary
     * information for creating a {@link Participant}
     */
    protected void validate()
    {
        Base.checkNotNull(m_deps.getName(), "Participant name");
    }

    /**
     * {@link Participant} dependencies
     */
    private Participant.DefaultDependencies m_deps = new Participant.DefaultDependencies();

    /**
     * {@link Participant} state action
     */
    private String m_sAction;

    /**
     * {@link Participant} type
     */
    private Participant.Type m_type = Participant.Type.CLUSTER;

    /**
     * {@link Participant} address provider builder.
     */
    private ParameterizedBuilder<SocketAddressProvider> m_bldrAddressProvider;

    /**
     * Event interceptor builders
     */
    private List<NamedEventInterceptorBuilder> m_listEventInterceptorBuilders;

    /**
     * Participant destination builders
     */
    private List<ParticipantDestinationBuilder> m_participantDestinationBuilders;
}
