package com.tangosol.coherence.config.scheme;

import com.tangosol.coherence.config.CacheMapping;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.config.expression.Expression;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.internal.federation.service.FederatedBackingMapManager;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.federation.FederatedServiceLoadBalancer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The {@link FederatedScheme} (a &lt;federated-scheme&gt;) is the
 * {@link DistributedScheme} of the caches of a federated cache service: the
 * topologies the caches use, the backing map scheme of the service's internal
 * (journal) caches and their names.
 */
public class FederatedScheme
        extends DistributedScheme
    {
    /**
     * Construct a {@link FederatedScheme}, whose service is named
     * {@link #TYPE_FEDERATED} until another name is set.
     */
    public FederatedScheme()
        {
        // A scheme without another service name uses the service type, "FederatedCache", as its
        // name.
        setServiceName(TYPE_FEDERATED);
        }

    // ----- DistributedScheme methods --------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceType()
        {
        // The type stays FederatedCache whatever service name is set.
        return TYPE_FEDERATED;
        }

    /**
     * {@inheritDoc}
     * <p>
     * The manager of a federated service is a
     * {@link FederatedBackingMapManager}; the service's internal caches (the
     * journal, envelope and ack caches) are named after the service and
     * mapped, unfederated, to this scheme.
     */
    @Override
    public BackingMapManager realizeBackingMapManager(ExtensibleConfigurableCacheFactory ccf)
        {
        // The internal cache names derive from the service name. Service "FederatedCache" gives
        // "FederatedCache-journal", "FederatedCache-envelope" and "FederatedCache-ack", so
        // services with different names never share them.
        String sService  = getServiceName();
        String sJournal  = sService + "-journal";
        String sEnvelope = sService + "-envelope";
        String sAck      = sService + "-ack";

        // Each call replaces the stored names with the ones derived from the current service name.
        setInternalCacheNames(new HashSet<>(Arrays.asList(sJournal, sEnvelope, sAck)));
        for (String sCache : getInternalCacheNames())
            {
            // Mapping to this scheme's own name makes the internal caches use the same scheme as
            // the caches they serve.
            CacheMapping mapping = new CacheMapping(sCache, getSchemeName());
            // Marking the mappings unfederated keeps the internal caches out of federation.
            mapping.setFederated(false);
            // The mappings go into the factory's own cache configuration, so they resolve through
            // the same registry as the other mappings.
            ccf.getCacheConfig().getMappingRegistry().register(mapping);
            }

        // The manager gets the same names that were just stored; the load balancer is null when
        // none is configured.
        return new FederatedBackingMapManager(ccf)
                .setJournalCacheName(sJournal)
                .setEnvelopeCacheName(sEnvelope)
                .setAckCacheName(sAck)
                .setInternalCacheNames(getInternalCacheNames())
                .setLoadBalancer(m_loadBalancer);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the backing map scheme of the internal (journal) caches.
     *
     * @return the backing map scheme of the internal caches
     */
    public BackingMapScheme getJournalcacheBackingMapScheme()
        {
        return m_schemeJournalcacheBackingMap;
        }

    /**
     * Return the names of the service's internal caches.
     *
     * @return the names of the internal caches (unmodifiable)
     */
    public Set<String> getInternalCacheNames()
        {
        return m_setInternalCacheNames;
        }

    /**
     * Set the names of the service's internal caches.
     *
     * @param setNames  the names of the internal caches
     */
    public void setInternalCacheNames(Set<String> setNames)
        {
        // The set is copied and wrapped, so later changes to the caller's set do not reach the
        // scheme and callers of the getter cannot modify it; a null set throws
        // NullPointerException.
        m_setInternalCacheNames = Collections.unmodifiableSet(new HashSet<>(setNames));
        }

    /**
     * Return the references to the topologies the caches use.
     *
     * @return the topology references, or null if none is configured (the
     *         caches then use the only topology of the federation)
     */
    public List<TopologyReference> getTopologies()
        {
        return m_listTopologies;
        }

    /**
     * Set the references to the topologies the caches use.
     *
     * @param listTopologies  the topology references, or null for none
     */
    @Injectable("topologies")
    public void setTopologies(List<TopologyReference> listTopologies)
        {
        // The list is stored as given, without a copy.
        m_listTopologies = listTopologies;
        }

    /**
     * Set the load balancer that orders the service's members for the
     * participants that look the service up.
     *
     * @param loadBalancer  the load balancer, or null for none
     */
    @Injectable("load-balancer")
    public void setLoadBalancer(FederatedServiceLoadBalancer loadBalancer)
        {
        m_loadBalancer = loadBalancer;
        }

    // ----- inner class: TopologyReference ---------------------------------

    /**
     * A reference to a topology of the federation, with the name of the cache
     * that the changes go to on the destinations.
     */
    public static class TopologyReference
        {
        /**
         * Return the name of the topology.
         *
         * @param resolver  the resolver of the parameters in scope
         *
         * @return the topology name, or null if none is set
         */
        public String getName(ParameterResolver resolver)
            {
            // The field is read once, so the null check and the evaluation use the same
            // expression.
            Expression<String> expr = m_exprName;
            return expr == null ? null : expr.evaluate(resolver);
            }

        /**
         * Set the name of the topology.
         *
         * @param expr  the topology name
         */
        @Injectable
        public void setName(Expression<String> expr)
            {
            m_exprName = expr;
            }

        /**
         * Set the name of the cache that the changes go to on the
         * destinations.
         *
         * @param expr  the destination cache name
         */
        @Injectable("cache-name")
        public void setCacheName(Expression<String> expr)
            {
            m_exprCacheName = expr;
            }

        /**
         * Return the name of the cache that the changes of a cache go to on
         * the destinations: the configured name, else the cache's own name.
         *
         * @param resolver    the resolver of the parameters in scope
         * @param sCacheName  the name of the cache
         *
         * @return the destination cache name
         */
        public String resolveDestinationCacheName(ParameterResolver resolver, String sCacheName)
            {
            Expression<String> expr  = m_exprCacheName;
            String             sDest = expr == null ? null : expr.evaluate(resolver);

            // A null or empty resolved name falls back to the cache's own, so with cache-name ""
            // the changes of cache "orders" go to "orders" on the destinations.
            return sDest == null || sDest.isEmpty() ? sCacheName : sDest;
            }

        // ----- data members -----------------------------------------------

        /**
         * The name of the topology.
         */
        private Expression<String> m_exprName;

        /**
         * The name of the destination cache, or null for the cache's own.
         */
        private Expression<String> m_exprCacheName;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The type of the service of a federated scheme.
     */
    public static final String TYPE_FEDERATED = "FederatedCache";

    // ----- data members ---------------------------------------------------

    /**
     * The backing map scheme of the internal caches.
     */
    private BackingMapScheme m_schemeJournalcacheBackingMap = new BackingMapScheme();

    /**
     * The names of the internal caches.
     */
    private Set<String> m_setInternalCacheNames = Collections.emptySet();

    /**
     * The references to the topologies the caches use.
     */
    private List<TopologyReference> m_listTopologies;

    /**
     * The load balancer of the service, if any.
     */
    private FederatedServiceLoadBalancer m_loadBalancer;
    }
