package com.tangosol.internal.federation.service;

import com.oracle.coherence.common.net.SocketProvider;
import com.tangosol.coherence.config.builder.EvictionPolicyBuilder;
import com.tangosol.coherence.config.builder.MapBuilder;
import com.tangosol.coherence.config.scheme.AbstractJournalScheme;
import com.tangosol.coherence.config.scheme.BackingMapScheme;
import com.tangosol.coherence.config.scheme.CachingScheme;
import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.coherence.config.scheme.FlashJournalScheme;
import com.tangosol.coherence.config.scheme.LocalScheme;
import com.tangosol.coherence.config.scheme.ObservableCachingScheme;
import com.tangosol.coherence.config.scheme.RamJournalScheme;
import com.tangosol.coherence.config.scheme.ReadWriteBackingMapScheme;
import com.tangosol.coherence.config.unit.Units;
import com.tangosol.config.ConfigurationException;
import com.tangosol.config.expression.Expression;
import com.tangosol.config.expression.LiteralExpression;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.JournalCacheEvictionPolicy;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.AddressProvider;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.net.federation.FederatedServiceLoadBalancer;
import com.tangosol.net.management.MBeanHelper;
import com.tangosol.util.ObservableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Backing map manager for a federated cache service. Caches named in the federated scheme's
 * internal cache names are built from the journal cache backing map scheme. Every other cache gets
 * its FederatedCacheMetadata registered before the superclass builds its map.
 */
public class FederatedBackingMapManager
        extends ExtensibleConfigurableCacheFactory.Manager {

    /**
     * Set in init from the service; instantiateMetadata dereferences it, so init must run before
     * any non-internal backing map is created.
     */
    private FederatedCacheControl m_control;

    /**
     * Ctor.
     *
     * @param cacheFactory The CacheFactory that is configuring the BackingMapManager.
     */
    public FederatedBackingMapManager(ExtensibleConfigurableCacheFactory cacheFactory) {
        super(cacheFactory);
    }

    @Override
    public void init(BackingMapManagerContext context) {
        super.init(context);

        m_control = ((FederatedCacheComponent)context.getCacheService()).getFederatedCacheControl();

        // Only the exact string "0" (the field default) skips the journal eviction policy; any
        // other text, even "00", builds one. When skipped, m_bldrEvictionPolicy stays null and
        // instantiateBackingMap leaves the journal scheme's high units and eviction policy as
        // configured.
        if (!m_sJCacheHighUnits.equals("0")) {
            ConfigurableCacheMap.EvictionPolicy policy = new JournalCacheEvictionPolicy(((FederatedCacheComponent) context.getCacheService()).getFederatedCacheControl());

            EvictionPolicyBuilder bldrEvictionPolicy = new FederationEvictionPolicyBuilder();

            // The custom builder ignores its arguments and always returns this one policy
            // instance, so every journal map realized through this manager shares it.
            bldrEvictionPolicy.setCustomBuilder((resolver, loader, dependencies) -> policy);

            m_bldrEvictionPolicy = bldrEvictionPolicy;
        }
    }
    @Override
    public Map instantiateBackingMap(String sName) {
        FederatedScheme schemeFederated = findFederatedScheme(sName);

        if (schemeFederated.getInternalCacheNames().contains(sName)) {
            final BackingMapManagerContext context = getContext();
            final ClassLoader              loader  = context.getClassLoader();
            final ExtensibleConfigurableCacheFactory factory = getCacheFactory();

            EvictionPolicyBuilder bldrEvictionPolicy = m_bldrEvictionPolicy;
            BackingMapScheme      schemeBackingMap   = schemeFederated.getJournalcacheBackingMapScheme();
            CachingScheme         schemeCache        = schemeBackingMap.getInnerScheme();
            MapBuilder.Dependencies dependencies       = new MapBuilder.Dependencies(factory, context, loader, sName, context.getCacheService().getInfo().getServiceType());

            dependencies.setBlind(true);

            boolean fSetExpiryOnScheme = false;

            if (bldrEvictionPolicy != null) {
                CachingScheme     highUnitsScheme = schemeCache;
                // The expression ignores its resolver and reads the field each time it is
                // evaluated, so a later setJCacheHighunits call changes the units seen by maps
                // realized afterwards. Units parses the string, so a value such as "10MB" is
                // accepted.
                Expression<Units> exprUnits       = r -> new Units(m_sJCacheHighUnits);

                // For a read-write backing map the limit and policy go on its internal scheme,
                // because that scheme is the one that holds the entries.
                if (schemeCache instanceof ReadWriteBackingMapScheme) {
                    highUnitsScheme = ((ReadWriteBackingMapScheme) highUnitsScheme).getInternalScheme();
                }

                // The configured scheme object is changed in place, so these settings also apply
                // to every later map realized from it, including backups built from the same inner
                // scheme.
                if (highUnitsScheme instanceof AbstractJournalScheme) {
                    AbstractJournalScheme journalScheme = (AbstractJournalScheme) highUnitsScheme;
                    journalScheme.setHighUnits(exprUnits);
                    journalScheme.setEvictionPolicyBuilder(bldrEvictionPolicy);
                    // The flag records that the high units came from the journal cache setting. It
                    // stays false for scheme types other than journal and local schemes, which get
                    // no limit here.
                    fSetExpiryOnScheme = true;
                }
                else if (highUnitsScheme instanceof LocalScheme) {
                    LocalScheme localScheme = (LocalScheme) highUnitsScheme;
                    localScheme.setHighUnits(exprUnits);
                    localScheme.setEvictionPolicyBuilder(bldrEvictionPolicy);
                    fSetExpiryOnScheme = true;
                }
            }

            ParameterResolver resolver = getResolver(sName);
            ExtensibleConfigurableCacheFactory.PartitionedBackingMapManager mgrInner =
                    new ExtensibleConfigurableCacheFactory.PartitionedBackingMapManager(getCacheFactory(), dependencies, resolver, schemeCache) {};

            mgrInner.init(context);

            MapBuilder bldrMap = schemeCache;

            // An unset partitioned flag counts as false, so the map is realized directly from the
            // scheme.
            Map map = schemeBackingMap.isPartitioned(resolver, false)
                    ? instantiatePartitionedBackingMap(bldrMap, resolver, dependencies, schemeCache)
                    : bldrMap.realizeMap(resolver, dependencies);

            // Listeners are attached only when both the scheme and the realized map support them.
            if (schemeCache instanceof ObservableCachingScheme && map instanceof ObservableMap) {
                ObservableCachingScheme schemeObservable = (ObservableCachingScheme) schemeCache;

                schemeObservable.establishMapListeners(map, resolver, dependencies);
            }

            // warn if high units were set on the scheme definition itself rather than
            // through the <journalcache-highunits> element
            if (!fSetExpiryOnScheme && map instanceof ConfigurableCacheMap &&
                    ((ConfigurableCacheMap)map).getHighUnits() > 0)
            {
                CacheFactory.log("Setting high units on federation's internal caches may result in corruption of "
                        + "federation metadata; use the <journalcache-highunits> element instead", CacheFactory.LOG_WARN);
            }

            // The map is recorded before MBean registration, so a failure while registering still
            // leaves it tracked for release.
            setBackingMap(sName, map);

            MBeanHelper.registerCacheMBean(context.getCacheService(), sName,
                    "tier=back", map);

            return map;
        }
        else {
            ConcurrentMap<String, FederatedCacheMetadata> mapCacheMetadata = m_mapCacheMetadata;

            // The check skips building metadata, with its topology side effects, when metadata
            // already exists. If two threads race, putIfAbsent keeps the first value stored.
            if (!mapCacheMetadata.containsKey(sName)) {
                mapCacheMetadata.putIfAbsent(sName, instantiateMetadata(sName));
            }

            JournalTrace.log(String.format("Metadata for cache %s: %s", sName, mapCacheMetadata.get(sName)), 7);

            // Metadata for an ordinary cache exists before its backing map does, so lookups such
            // as isFederatedApplySynthetic work once the map is live.
            return super.instantiateBackingMap(sName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map instantiateBackupMap(String sName) {
        FederatedScheme federatedScheme = findFederatedScheme(sName);

        if (federatedScheme.getInternalCacheNames().contains(sName)) {
            CachingScheme  cacheScheme      = federatedScheme.getJournalcacheBackingMapScheme().getInnerScheme();
            ParameterResolver resolver        = getResolver(sName);
            final BackingMapManagerContext context   = getContext();
            final ClassLoader              loader    = context.getClassLoader();
            MapBuilder.Dependencies dependencies = new MapBuilder.Dependencies(getCacheFactory(), context, loader, sName, context.getCacheService().getInfo().getServiceType());
            dependencies.setBlind(true);

            CachingScheme checkScheme = cacheScheme;

            if (cacheScheme instanceof ReadWriteBackingMapScheme) {
                checkScheme = ((ReadWriteBackingMapScheme) cacheScheme).getInternalScheme();
            }

            // A journal-based internal cache always gets a journal backup, whatever journal scheme
            // is configured. A flash journal is tried first, and a RAM journal is used when that
            // returns null.
            if (checkScheme instanceof AbstractJournalScheme) {
                Map map = new FlashJournalScheme().realizeMap(resolver, dependencies);

                return map == null ? new RamJournalScheme().realizeMap(resolver, dependencies) : map;
            }
            else {
                // Any other scheme backs up with the same inner scheme as the primary, not the
                // superclass backup map.
                return cacheScheme.realizeMap(resolver, dependencies);
            }
        }
        else {
            return super.instantiateBackupMap(sName);
        }
    }

    @Override
    public void releaseBackingMap(String sName, Map map) {
        // Topology membership is only updated while the cluster runs. Cached metadata is removed
        // either way.
        if (CacheFactory.getCluster().isRunning()) {
            Federation federation = Federation.ensureFederation(CacheFactory.getCluster());
            ParameterResolver resolver = getResolver(sName);
            // first, remove this cache from the topology
            for (FederatedScheme.TopologyReference topologyRef : ensureTopologyRefs(sName, findFederatedScheme(sName), federation)) {
                federation.findTopology(topologyRef.getName(resolver)).getCacheNames().remove(sName);
            }
        }

        m_mapCacheMetadata.remove(sName);

        super.releaseBackingMap(sName, map);
    }

    @Override
    public boolean isBackingMapPersistent(String sName, boolean fSnapshot) {
        // Internal caches are left out of snapshots. For other persistence they follow the
        // single-argument check.
        if (fSnapshot && getInternalCacheNames().contains(sName)) {
            return false;
        }
        else {
            return isBackingMapPersistent(sName);
        }
    }

    // ----- FederatedBackingMapManager methods -----------------------------

    /**
     * Return whether or not the key/value pairs in the specified cache should
     * be synthetic on their destinations.
     *
     * @param sName  the name of the cache to check
     *
     * @return  return whether or not the key/value pairs in the specified cache
     *            should be synthetic on their destinations.
     */
    public boolean isFederatedApplySynthetic(String sName) {
        // Only valid once metadata exists for the cache, via instantiateBackingMap or
        // ensureMetadata. Otherwise get returns null and this throws NullPointerException.
        return m_mapCacheMetadata.get(sName).isSynthetic();
    }

    /**
     * Find the {@link FederatedScheme} for the specified cache.
     *
     * @param sCacheName  the name of the cache to find the scheme for
     *
     * @return the {@link FederatedScheme} for the specified cache
     */
    protected FederatedScheme findFederatedScheme(String sCacheName) {
        // Every cache handled here is assumed to map to a FederatedScheme; any other scheme makes
        // the cast throw ClassCastException.
        return (FederatedScheme) findCachingScheme(sCacheName);
    }

    /**
     * Create the {@link FederatedCacheMetadata} for the specified cache.
     *
     * @param sCacheName  the name of the cache to get the metadata for
     *
     * @return  the newly created {@link FederatedCacheMetadata}
     */
    protected FederatedCacheMetadata instantiateMetadata(String sCacheName) {
        // add the cache to the topologies it uses

        Federation                federation    = Federation.ensureFederation(CacheFactory.getCluster());
        FederatedCacheMetadata      metadata      = new FederatedCacheMetadata(sCacheName);
        ParameterResolver           resolver      = getResolver(sCacheName);
        FederatedScheme             scheme        = findFederatedScheme(sCacheName);

        // populate the metadata from the scheme
        metadata.setSynthetic(scheme.getBackingMapScheme().isFederateApplySynthetic(resolver));

        boolean fIsFederated =
                getCacheFactory().getCacheConfig().getMappingRegistry().findCacheMapping(sCacheName).isFederated();

        // set whether or not this cache is federated
        if (fIsFederated) {
            // Only caches whose mapping is marked federated are registered with the control.
            // Metadata and topology membership are still built for the others.
            m_control.addFederatedCache(sCacheName);
        }

        List<FederatedScheme.TopologyReference> listTopologyRefs = ensureTopologyRefs(sCacheName, scheme, federation);

        for (FederatedScheme.TopologyReference topologyRef : listTopologyRefs) {
            // The destination name is resolved per topology, so one cache can federate under
            // different names in different topologies.
            String sDestCache = topologyRef.resolveDestinationCacheName(resolver, sCacheName);
            String sTopology  = topologyRef.getName(resolver);

            // confirm that the topology exists
            Topology topology = federation.findTopology(sTopology);

            if (topology == null) {
                throw new ConfigurationException(String.format("Federation configuration not found for topology '%s'",
                        sTopology),
                                String.format("Ensure that a topology named '%s' exists in the <federation-config> "
                                        + "element of the operational configuration file", sTopology));
            }

            // add this cache to the list of federated caches included in the topology
            topology.getCacheNames().add(sCacheName);

            List<Topology.Group> listGroups = topology.getGroups();

            // confirm that we have a group
            if (listGroups.size() == 0) {
                throw new ConfigurationException(
                        String.format("The Federation topology %s is missing a group'", sTopology),
                            String.format("Ensure that a topology named '%s' contains a <groups> element in the "
                                    + "operational configuration file", sTopology));
            }

            for (Topology.Group group : listGroups) {
                for (String sParticipant : group.getParticipants()) {
                    // Each participant of each group is registered with that group's sender and
                    // repeater lists. A participant in two groups is registered once per group.
                    metadata.addParticipantMetadata(federation, sParticipant,
                            new FederatedCacheMetadata.ParticipantMetadata(sDestCache,
                                    group.getRoleParticipants().get(Topology.Role.SENDER),
                                    group.getRoleParticipants().get(Topology.Role.REPEATER)));
                }
            }
        }

        return metadata;
    }

    /**
     * Resolve or create TopologyReference references for the specified {@link FederatedScheme}.  If a cache
     * refers to a Federation topology, the topology is specified in the {@link FederatedScheme}.  If no
     * topology is specified, we need to confirm that there is one topology specified in the operational
     * configuration file, and use that topology.  If there is more than one, throw a configuration
     * exception as the topology to use is ambiguous.
     *
     * @param sCacheName the name of the cache we're creating references to the topology for
     * @param scheme  the {@link FederatedScheme}
     * @param federation - the {@link Federation} object
     *
     * @return the resolved/created {@link FederatedScheme.TopologyReference}s
     */
    protected List<FederatedScheme.TopologyReference> ensureTopologyRefs(String sCacheName, FederatedScheme scheme,
            Federation federation) {

        // Explicit references from the scheme are returned unchanged. A reference is only made up
        // when the scheme lists none.
        List<FederatedScheme.TopologyReference> listTopologyReferences = scheme.getTopologies();

        if (listTopologyReferences == null || listTopologyReferences.isEmpty()) {
            // if we haven't explicitly set the topology, we should look and see what is in the configuration
            Collection<Topology> listTopologies = federation.getTopologyDefinitions();

            // With no topology configured there is nothing to federate through, so configuration
            // fails.
            if (listTopologies.size() == 0) {
                throw new ConfigurationException(
                        String.format("Federation configuration for scheme %s used by cache %s not found",
                                scheme.getSchemeName(), sCacheName), "Ensure that the operational configuration "
                                    +  "file contains federation configuration");
            }
            else if (listTopologies.size() > 1) {
                // More than one configured topology makes the choice ambiguous, so a topology must
                // be named in the scheme.
                throw new ConfigurationException(
                        String.format("Topology configuration for federated scheme %s used by cache %s not found",
                                scheme.getSchemeName(), sCacheName),
                                    String.format("Specify a topology for federated scheme %s from the operational "
                                            + "configuration file", scheme.getSchemeName()));
            }
            else {
                // Exactly one topology: build a reference to it whose cache name is this cache.
                // For example, topology "T" and cache "orders" give a reference named "T" with
                // cache name "orders".
                Topology                   topology      = listTopologies.iterator().next();
                FederatedScheme.TopologyReference refTopology = new FederatedScheme.TopologyReference();

                refTopology.setName(new LiteralExpression<>(String.valueOf(topology.getName())));
                refTopology.setCacheName(new LiteralExpression<>(String.valueOf(sCacheName)));

                // The reference is rebuilt on every call and not stored on the scheme. The
                // returned list is immutable.
                listTopologyReferences = Collections.singletonList(refTopology);
            }
        }

        return listTopologyReferences;
    }

    /**
     * Return the name of the service we're using.
     *
     * @return the name of the service we're using
     */
    protected String getServiceName() {
        return getContext().getCacheService().getInfo().getServiceName();
    }

    /**
     * Retrieve the {@link FederatedCacheMetadata} for the cache.
     *
     * @param sCacheName  the name of the cache to retrieve the {@link FederatedCacheMetadata} for
     *
     * @return the {@link FederatedCacheMetadata} for the specified cache
     */
    public FederatedCacheMetadata getMetaData(String sCacheName) {
        return m_mapCacheMetadata.get(sCacheName);
    }

    /**
     * Return the {@link FederatedCacheMetadata} for the specified cache if it exists; if it does not exist,
     * create it and return it.
     *
     * @param sCache the name of the cache to return the {@link FederatedCacheMetadata} for
     *
     * @return the {@link FederatedCacheMetadata} for the specified cache
     */
    public FederatedCacheMetadata ensureMetadata(String sCache) {
        // ConcurrentHashMap runs the mapping function at most once per absent key. It must not
        // change m_mapCacheMetadata itself, which ConcurrentHashMap does not allow.
        return m_mapCacheMetadata.computeIfAbsent(sCache, v -> instantiateMetadata(sCache));
    }

    // ---- Getters/Setters ------------------------------------------------------

    /**
     * Return the name of the cache designated for acks.
     *
     * @return the name of the cache designated for acks
     */
    public String getAckCacheName() {
        return m_sAckCache;
    }

    /**
     * Set the name of the cache to use for acknowledgments.
     *
     * @param sAckCache  the name of the cache to use for acknowledgments
     */
    public FederatedBackingMapManager setAckCacheName(String sAckCache) {
        m_sAckCache = sAckCache;

        return this;
    }
    /**
     * Return the name of the cache designated for envelopes.
     *
     * @return the name of the cache designated for envelopes
     */
    public String getEnvelopeCacheName() {
        return m_sEnvelopeCache;
    }

    /**
     * Set the name of the cache used for journal envelopes.
     *
     * @param sEnvelopeCache  the name of the cache used for journal envelopes
     */
    public FederatedBackingMapManager setEnvelopeCacheName(String sEnvelopeCache) {
        this.m_sEnvelopeCache = sEnvelopeCache;

        return this;
    }

    /**
     * Get the name of the cache designated for the journal.
     *
     * @return the name of the cache designated for the journal
     */
    public String getJournalCacheName() {
        return m_sJournalCache;
    }

    /**
     * Set the name of the cache to be used for journal cache operations.
     *
     * @param sJournalCache  the name of the cache to be used for journal cache operations
     */
    public FederatedBackingMapManager setJournalCacheName(String sJournalCache) {
        this.m_sJournalCache = sJournalCache;

        return this;
    }

    /**
     * Return a set of the names of internal caches.
     *
     * @return a set of the names of internal caches
     */
    public Set<String> getInternalCacheNames() {
        return m_setInternalCacheNames;
    }

    /**
     * Set the names of internal caches.
     *
     * @param setInternalCacheNames  the names of internal caches
     */
    public FederatedBackingMapManager setInternalCacheNames(Set<String> setInternalCacheNames) {
        this.m_setInternalCacheNames = setInternalCacheNames;

        return this;
    }

    /**
     * Return the size of the journal cache high-units.
     *
     * @return the size of the journal cache high-units
     */
    public String getJCacheHighUnits() {
        return m_sJCacheHighUnits;
    }

    /**
     * Return whether or not the journal cache uses an elastic-data scheme.
     *
     * @return whether or not the journal cache uses an elastic-data scheme
     */
    public boolean isElasticData() {
        // Requires the journal cache name to be set and to resolve to a federated scheme. Elastic
        // data means the journal cache's storage, after unwrapping a read-write backing map, is a
        // journal scheme.
        CachingScheme scheme = findFederatedScheme(getJournalCacheName()).getJournalcacheBackingMapScheme().getInnerScheme();

        if (scheme instanceof ReadWriteBackingMapScheme) {
            scheme = ((ReadWriteBackingMapScheme) scheme).getInternalScheme();
        }

        return scheme instanceof AbstractJournalScheme;
    }

    /**
     * Return whether or not the old value should be sent.
     *
     * @return whether or not the old value should be sent
     */
    public boolean isSendOldValue() {
        return m_fSendOldValue;
    }

    /**
     * Indicates whether or not this cache supports federated loading.
     *
     * @return whether this cache supports federated loading
     */
    public boolean isFederatedLoading() {
        return m_fFederatedLoading;
    }

    /**
     * Set the size of the journal cache high-units.
     *
     * @param sHighUnits  the size of the journal cache high-units
     */
    public FederatedBackingMapManager setJCacheHighunits(String sHighUnits) {
        this.m_sJCacheHighUnits = sHighUnits;

        return this;
    }

    /**
     * Set whether or not the old value is sent.
     *
     * @param fSendOldValue  whether or not the old value is sent
     */
    public FederatedBackingMapManager setSendOldValue(boolean fSendOldValue) {
        m_fSendOldValue = fSendOldValue;

        return this;
    }

    /**
     * Set whether or not this cache supports federated loading.
     *
     * @param fFederatedLoading  whether or not this cache supports federated loading
     */
    public FederatedBackingMapManager setFederatedLoading(boolean fFederatedLoading) {
        m_fFederatedLoading = fFederatedLoading;

        return this;
    }

    /**
     * Return the name of the destination.
     *
     * @return  the name of the destination
     */
    public String getDestination() {
        return m_sDestination;
    }

    /**
     * Set the name of the destination.
     *
     * @param sDestination  the name of the destination
     */
    public FederatedBackingMapManager setDestination(String sDestination) {
        this.m_sDestination = sDestination;

        return this;
    }

    /**
     * Return the {@link FederatedServiceLoadBalancer} to be used by the served cache.
     *
     * @return  the {@link FederatedServiceLoadBalancer} to be used by the served cache
     */
    public FederatedServiceLoadBalancer getLoadBalancer() {
        return m_loadBalancer;
    }

    /**
     * Set the {@link FederatedServiceLoadBalancer} to be used by the served cache.
     *
     * @param loadBalancer  the {@link FederatedServiceLoadBalancer} to be used by the served cache
     */
    public FederatedBackingMapManager setLoadBalancer(FederatedServiceLoadBalancer loadBalancer) {
        m_loadBalancer = loadBalancer;

        return this;
    }

    /**
     * Get the {@link AddressProvider} to be used.
     *
     * @return  the {@link AddressProvider} to be used
     */
    public AddressProvider getAddressProvider() {
        return m_addressProvider;
    }

    /**
     * Set the {@link AddressProvider} to be used.
     *
     * @param addrProvider  the {@link AddressProvider} to be used
     */
    public FederatedBackingMapManager setAddressProvider(AddressProvider addrProvider) {
        this.m_addressProvider = addrProvider;

        return this;
    }

    /**
     * Get the {@link SocketProvider} to be used.
     *
     * @return the {@link SocketProvider} to be used
     */
    public SocketProvider getSocketProvider() {
        return m_socketProvider;
    }

    /**
     * Set the {@link SocketProvider} to be used.
     *
     * @param socketProvider  the {@link SocketProvider} to be used
     */
    public FederatedBackingMapManager setSocketProvider(SocketProvider socketProvider) {
        this.m_socketProvider = socketProvider;

        return this;
    }

    /**
     * Adds nothing to EvictionPolicyBuilder. init wraps the shared journal eviction policy in it.
     */
    public class FederationEvictionPolicyBuilder
            extends EvictionPolicyBuilder {
    }

    // ----- data members ---------------------------------------------------
    /**
     * The size to set for journal high units.
     */
    private String m_sJCacheHighUnits = "0";

    /**
     * Indicator of whether or not the old value is sent.
     */
    private boolean m_fSendOldValue = true;

    /**
     * Indicator of whether or not this cache supports federated loading.
     */
    private boolean m_fFederatedLoading = false;

    /**
     * The name of the destination.
     */
    private String m_sDestination;

    /**
     * The {@link EvictionPolicyBuilder} used by the journal cache.
     */
    private EvictionPolicyBuilder m_bldrEvictionPolicy;

    /**
     * The cache of {@link FederatedCacheMetadata}.
     */
    private ConcurrentMap<String, FederatedCacheMetadata> m_mapCacheMetadata = new ConcurrentHashMap<>();

    /**
     * The {@link FederatedServiceLoadBalancer} to be used by cache being served.
     */
    private FederatedServiceLoadBalancer m_loadBalancer;

    /**
     * The {@link AddressProvider} to be used.
     */
    private AddressProvider m_addressProvider;

    /**
     * The {@link SocketProvider} to be used.
     */
    private SocketProvider m_socketProvider;


    // ----- properties -----------------------------------------------------

    /**
     * The name of the cache to be used for acknowledgments.
     */
    private String m_sAckCache;

    /**
     * The name of the cache to be used for journal envelopes.
     */
    private String m_sEnvelopeCache;

    /**
     * The name of the journal cache.
     */
    private String m_sJournalCache;

    /**
     * The names of the internal caches.
     */
    private Set<String> m_setInternalCacheNames;
}
