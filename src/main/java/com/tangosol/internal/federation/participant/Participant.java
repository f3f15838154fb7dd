package com.tangosol.internal.federation.participant;

import com.tangosol.coherence.config.builder.NamedEventInterceptorBuilder;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.util.Base;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Participant} represents a party of a federation channel.  Each
 * participant has a name which is used to route updates from one
 * participant to another.  The {@link Participant} maintains the combination of
 * configuration settings that define the connectivity to the participant which
 * include:
 *  <p>
 *    <ol>
 *      <li>A name and id for the participant.</li>
 *      <li>The builders of the {@link SocketAddressProvider}(s) used to connect/accept connections.</li>
 *    </ol>
 *  </p>
 */
public class Participant
    {

    /**
     * CLUSTER is the default a DefaultDependencies starts with; INTERCEPTOR is used only when
     * setType or a copied Dependencies supplies it.
     */
    public enum Type
        {
        /**
         * A cluster participant.
         */
        CLUSTER,

        /**
         * An interceptor participant.
         */
        INTERCEPTOR
        }

    /**
     * Construct a {@link Participant} instance.
     *
     * @param deps  the {@link Participant.Dependencies}
     */
    public Participant(Dependencies deps)
        {
        // The settings are always copied into a DefaultDependencies. This is why
        // setConnectRetryTimeoutMillis can cast f_deps. A null deps leaves every field at its
        // DefaultDependencies default.
        f_deps = new DefaultDependencies(deps);
        }

    // ---- accessors --------------------------------------------------------

    /**
     * Returns the numeric Id associated with the {@link Participant}.
     *
     * @return the numeric Id of the {@link Participant}.
     */
    public int getId()
        {
        return f_deps.getId();
        }

    /**
     * Return the name of the {@link Participant}.
     *
     * @return  the name of the {@link Participant}
     */
    public String getName()
        {
        return f_deps.getName();
        }

    /**
     * Return the geographic location of the participant.
     *
     * @return  the geographic location of the participant
     */
    public String getGeoIp()
        {
        return f_deps.getGeoIp();
        }

    /**
     * Return the maximum bandwidth limit of the participant.
     *
     * @return  the maximum bandwidth limit of the participant.
     */
    public long getMaxBandwidth()
        {
        return f_deps.getMaxBandwidth();
        }

    /**
     * Return {@code true} if the participant sends old values.
     *
     * @return  {@code true} if the participant sends old values
     */
    public boolean isSendOldValue()
        {
        return f_deps.isSendOldValue();
        }

    /**
     * Return true if federated loading is enabled for this participant.
     *
     * @return  true if federated loading is enabled for this participant
     */
    public boolean isFederatedLoading()
        {
        return f_deps.isFederatedLoading();
        }

    /**
     * Return the initial state of the participant.
     *
     * @return  the initial state of the participant
     */
    public StateChangeCommand.Action getInitialAction()
        {
        return f_deps.getInitialAction();
        }

    /**
     * Returns the default {@link ParameterizedBuilder} which creates the
     * {@link SocketAddressProvider} for this {@link Participant}.
     *
     * @return the {@link ParameterizedBuilder} which creates the
     *         {@link SocketAddressProvider}
     */
    @Deprecated
    public ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder()
        {
        return f_deps.getAddressProviderBuilder();
        }

    /**
     * Returns the {@link ParameterizedBuilder} which creates the
     * {@link SocketAddressProvider} for the destination participant, falling
     * back to the default builder if none is registered for the destination.
     *
     * @param sDestination  the destination participant name
     *
     * @return the {@link ParameterizedBuilder} which creates the
     *         {@link SocketAddressProvider}
     */
    public ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder(String sDestination)
        {
        // A destination-specific builder wins over the default builder.
        ParameterizedBuilder<SocketAddressProvider> bldr = f_deps.getAddressProviderBuilderMap().get(sDestination);
        // With no entry for the destination, the default builder is returned. This may be null if
        // it was never set.
        return bldr == null ? f_deps.getAddressProviderBuilder() : bldr;
        }

    /**
     * Return {@code true} iff there is NOT an actual remote participant and data is stored locally
     *
     * @return  {@code true} iff there is NOT an actual remote participant and data is stored locally
     */
    public boolean isLocal()
        {
        return f_deps.isLocal();
        }

    /**
     * Return the connect timeout in milliseconds.
     *
     * @return  the timeout in milliseconds
     */
    public long getConnectTimeoutMillis()
        {
        return f_deps.getConnectTimeoutMillis();
        }

    /**
     * Return the timeout in milliseconds between retry attempts when trying to connect to the participant.
     *
     * @return  the timeout in milliseconds between retry attempts when trying to connect to the participant
     */
    public long getConnectRetryTimeoutMillis()
        {
        return f_deps.getConnectRetryTimeoutMillis();
        }

    /**
     * Sets the timeout in milliseconds between retry attempts when trying to connect to the participant.
     *
     * @param cTimeoutMillis  the timeout in milliseconds between retry attempts when trying to connect to the participant
     */
    public void setConnectRetryTimeoutMillis(long cTimeoutMillis)
        {
        ((DefaultDependencies) f_deps).setConnectRetryTimeoutMillis(cTimeoutMillis);
        }

    /**
     * Return whether an address provider builder is registered for the participating {@code sDestination}.
     *
     * @param sDestination  the destination participant name
     *
     * @return {@code true} if a builder is registered for the destination
     */
    public boolean isDirectConnect(String sDestination)
        {
        // This is true only for an explicit per-destination entry.
        // getAddressProviderBuilder(String) can still return a builder through the default when
        // this is false.
        return f_deps.getAddressProviderBuilderMap().containsKey(sDestination);
        }

    /**
     * Return the send timeout in milliseconds.
     *
     * @return          the timeout in milliseconds
     */
    public long getSendTimeoutMillis()
        {
        return f_deps.getSendTimeoutMillis();
        }

    /**
     * Return the interval by which changes are sent to the participant.
     *
     * @return  the interval by which changes are sent to the participant
     */
    public long getSendIntervalMillis()
        {
        return f_deps.getSendIntervalMillis();
        }

    /**
     * Return the number of entries to batch.
     *
     * @return  the number of entries to batch
     */
    public int getBatchEntryCount()
        {
        return f_deps.getBatchEntryCount();
        }

    /**
     * Return the type of {@link Participant}.
     *
     * @return the {@link Participant.Type}.
     */
    public Type getType()
        {
        return f_deps.getType();
        }

    /**
     * Return the list of event interceptor builders for this participant.
     *
     * @return  the list of {@link NamedEventInterceptorBuilder}s
     */
    public List<NamedEventInterceptorBuilder> getEventInterceptorBuilders()
        {
        return f_deps.getEventInterceptorBuilders();
        }

    // ---- Object implementation --------------------------------------------
    @Override
    public String toString()
        {
        // Prints the name and id only, e.g. "Participant{Name=A, ID=1}"; a name that was never set
        // prints as "null".
        return String.format("Participant{Name=%s, ID=%d}", getName(), getId());
        }

    // ----- inner interface: Dependencies ----------------------------------

    public interface Dependencies
    {
    /**
     * A read-only view of the participant settings. DefaultDependencies is the mutable
     * implementation with chaining setters.
     */
    public int getId();

    public String getName();

    public ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder();

    public Map<String, ParameterizedBuilder<SocketAddressProvider>> getAddressProviderBuilderMap();

    public int getBatchEntryCount();

    public long getConnectTimeoutMillis();

    public long getConnectRetryTimeoutMillis();

    public boolean isLocal();

    public StateChangeCommand.Action getInitialAction();

    public long getSendIntervalMillis();

    public long getSendTimeoutMillis();

    public String getGeoIp();

    public long getMaxBandwidth();

    public boolean isSendOldValue();

    public boolean isFederatedLoading();

    public Participant.Type getType();

    public List<NamedEventInterceptorBuilder> getEventInterceptorBuilders();
    }

    // ----- inner class: DefaultDependencies -------------------------------

    public static class DefaultDependencies
        implements Participant.Dependencies
        {
        // ----- Constructors -------------------------------------------------

        public DefaultDependencies()
            {
            }

        /**
         * Copies field by field. The builder map and the interceptor list are taken by reference,
         * not copied, so the copy and its source share them.
         */
        public DefaultDependencies(Participant.Dependencies deps)
            {
            // With a null source the field initialisers below stay in effect, e.g. a 60000 ms
            // connect timeout and a batch of 50 entries.
            if (deps != null)
                {
                m_nId                           = deps.getId();
                m_sName                         = deps.getName();
                m_sGeoIp                        = deps.getGeoIp();
                m_action                        = deps.getInitialAction();
                m_fLocal                        = deps.isLocal();
                m_nMaxBandwidth                 = deps.getMaxBandwidth();
                m_fSendOldValue                 = deps.isSendOldValue();
                m_fFederatedLoading             = deps.isFederatedLoading();
                m_cConnectTimeoutMillis         = deps.getConnectTimeoutMillis();
                m_cConnectRetryTimeoutMillis    = deps.getConnectRetryTimeoutMillis();
                m_cSendTimeoutMillis            = deps.getSendTimeoutMillis();
                m_cSendIntervalMillis           = deps.getSendIntervalMillis();
                m_cBatchEntries                 = deps.getBatchEntryCount();
                m_bldAddressProvider            = deps.getAddressProviderBuilder();
                m_type                          = deps.getType();
                m_listEventInterceptorBuilders  = deps.getEventInterceptorBuilders();
                // Because the map is shared, a later setAddressProviderBuilder(String, ...) on
                // this copy is also seen through the source's map.
                m_mapBldAddressProviders        = deps.getAddressProviderBuilderMap();
                }
            }

        // ----- Dependencies interface ---------------------------------------

        @Override
        public int getId()
            {
            return m_nId;
            }

        /**
         * Every setter returns this so configuration calls can be chained.
         */
        public DefaultDependencies setId(int nId)
            {
            m_nId = nId;
            return this;
            }

        @Override
        public String getName()
            {
            return m_sName;
            }

        public DefaultDependencies setName(String sName)
            {
            m_sName = sName;
            return this;
            }

        @Override
        public ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder()
            {
            return m_bldAddressProvider;
            }

        public DefaultDependencies setAddressProviderBuilder(ParameterizedBuilder<SocketAddressProvider> bldr)
            {
            m_bldAddressProvider = bldr;

            return this;
            }

        @Override
        public Map<String, ParameterizedBuilder<SocketAddressProvider>> getAddressProviderBuilderMap()
            {
            return m_mapBldAddressProviders;
            }

        /**
         * Registers a builder for one destination, which isDirectConnect then reports. With the
         * default ConcurrentHashMap, a null destination or builder throws NullPointerException.
         */
        public DefaultDependencies setAddressProviderBuilder(String sDestination, ParameterizedBuilder<SocketAddressProvider> bldr)
            {
            m_mapBldAddressProviders.put(sDestination, bldr);

            return this;
            }

        @Override
        public int getBatchEntryCount()
            {
            return m_cBatchEntries;
            }

        public DefaultDependencies setBatchEntryCount(int cEntries)
            {
            m_cBatchEntries = cEntries;

            return this;
            }

        @Override
        public long getConnectTimeoutMillis()
            {
            return m_cConnectTimeoutMillis;
            }

        public DefaultDependencies setConnectTimeoutMillis(long cMillis)
            {
            m_cConnectTimeoutMillis = cMillis;

            return this;
            }

        @Override
        public long getConnectRetryTimeoutMillis()
            {
            return m_cConnectRetryTimeoutMillis;
            }

        public DefaultDependencies setConnectRetryTimeoutMillis(long cMillis)
            {
            m_cConnectRetryTimeoutMillis = cMillis;

            return this;
            }

        @Override
        public StateChangeCommand.Action getInitialAction()
            {
            return m_action;
            }

        public DefaultDependencies setInitialAction(StateChangeCommand.Action action)
            {
            m_action = action;

            return this;
            }

        @Override
        public boolean isLocal()
            {
            return m_fLocal;
            }

        public DefaultDependencies setLocal(boolean fLocal)
            {
            m_fLocal = fLocal;

            return this;
            }

        @Override
        public long getSendIntervalMillis()
            {
            return m_cSendIntervalMillis;
            }

        public DefaultDependencies setSendIntervalMillis(long cMillis)
            {
            m_cSendIntervalMillis = cMillis;

            return this;
            }

        @Override
        public long getSendTimeoutMillis()
            {
            return m_cSendTimeoutMillis;
            }

        public DefaultDependencies setSendTimeoutMillis(long cMillis)
            {
            m_cSendTimeoutMillis = cMillis;

            return this;
            }

        public DefaultDependencies setGeoIp(String sGeoIp)
            {
            m_sGeoIp = sGeoIp;

            return this;
            }

        @Override
        public String getGeoIp()
            {
            return m_sGeoIp;
            }

        /**
         * Unlike the other setters this takes text, which Base.parseBandwidth turns into the
         * stored long. Until it is called, the value stays at the -1 default.
         */
        public DefaultDependencies setMaxBandwidth(String bandwidth)
            {
            m_nMaxBandwidth = Base.parseBandwidth(bandwidth);
            return this;
            }

        @Override
        public long getMaxBandwidth()
            {
            return m_nMaxBandwidth;
            }

        public DefaultDependencies setSendOldValue(boolean fSendOldValue)
            {
            m_fSendOldValue = fSendOldValue;

            return this;
            }

        @Override
        public boolean isSendOldValue()
            {
            return m_fSendOldValue;
            }

        public DefaultDependencies setFederatedLoading(boolean fFederatedLoading)
            {
            m_fFederatedLoading = fFederatedLoading;

            return this;
            }

        @Override
        public boolean isFederatedLoading()
            {
            return m_fFederatedLoading;
            }

        @Override
        public Type getType()
            {
            return m_type;
            }

        public DefaultDependencies setType(Type type)
            {
            m_type = type;

            return this;
            }

        @Override
        public List<NamedEventInterceptorBuilder> getEventInterceptorBuilders()
            {
            return m_listEventInterceptorBuilders;
            }

        public DefaultDependencies setEventInterceptorBuilders(List<NamedEventInterceptorBuilder> eventInterceptorBuilders)
            {
            m_listEventInterceptorBuilders = eventInterceptorBuilders;

            return this;
            }

        // ----- data members -------------------------------------------------

        /**
         * The initial action for the participant.
         */
        private StateChangeCommand.Action               m_action                     = StateChangeCommand.Action.START;
        /**
         * Zero until set; the id is not derived from the name.
         */
        private int                                     m_nId;
        /**
         * Null until set.
         */
        private String                                  m_sName;
        private String                                  m_sGeoIp;
        private boolean                                 m_fLocal;
        /**
         * Kept at -1 unless setMaxBandwidth or the copy constructor assigns it.
         */
        private long                                    m_nMaxBandwidth              = -1L;
        private boolean                                 m_fSendOldValue              = true;
        private boolean                                 m_fFederatedLoading          = false;
        /**
         * 60000 ms, i.e. 60 seconds.
         */
        private long                                    m_cConnectTimeoutMillis      = 60000L;
        /**
         * Zero unless configured. Participant.setConnectRetryTimeoutMillis can change it after
         * construction.
         */
        private long                                    m_cConnectRetryTimeoutMillis = 0L;
        /**
         * 300000 ms, i.e. 5 minutes.
         */
        private long                                    m_cSendTimeoutMillis         = 300000L;
        /**
         * Zero unless set.
         */
        private long                                    m_cSendIntervalMillis;
        /**
         * Up to 50 entries per batch by default.
         */
        private int                                     m_cBatchEntries              = 50;
        private Participant.Type                        m_type                       = Type.CLUSTER;
        private ParameterizedBuilder<SocketAddressProvider>
                                                        m_bldAddressProvider;
        /**
         * A concurrent map, so per-destination registrations and lookups from
         * getAddressProviderBuilder(String) may run on different threads.
         */
        private Map<String, ParameterizedBuilder<SocketAddressProvider>>
                                                        m_mapBldAddressProviders      = new ConcurrentHashMap<>();
        /**
         * Null until setEventInterceptorBuilders or the copy constructor assigns it.
         */
        private List<NamedEventInterceptorBuilder>      m_listEventInterceptorBuilders;
        }

    // ---- data members -----------------------------------------------------

    /**
     * The {@link Participant.Dependencies} associated with the {@link Participant}.
     */
    public final Participant.Dependencies f_deps;
    }
