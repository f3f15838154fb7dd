/*
 * Stand-in for the grid's core: com.tangosol.net.ExtensibleConfigurableCacheFactory,
 * the cache factory of a cache configuration (a CacheConfig assembled by a
 * program; no XML), with the backing map managers of its distributed
 * services.
 */
package com.tangosol.net;

import com.tangosol.coherence.config.CacheConfig;
import com.tangosol.coherence.config.CacheMapping;
import com.tangosol.coherence.config.ResolvableParameterList;
import com.tangosol.coherence.config.builder.MapBuilder;
import com.tangosol.coherence.config.scheme.BackingMapScheme;
import com.tangosol.coherence.config.scheme.CachingScheme;
import com.tangosol.coherence.config.scheme.DistributedScheme;
import com.tangosol.config.expression.Parameter;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.cache.TypeAssertion;
import com.tangosol.net.events.InterceptorRegistry;
import com.tangosol.net.events.internal.InterceptorManager;
import com.tangosol.net.events.internal.Registry;
import com.tangosol.util.ResourceRegistry;
import com.tangosol.util.SimpleResourceRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@link ConfigurableCacheFactory} of a {@link CacheConfig}: a cache
 * uses the caching scheme its cache mapping names.
 */
public class ExtensibleConfigurableCacheFactory
        implements ConfigurableCacheFactory
    {
    /**
     * Construct an {@link ExtensibleConfigurableCacheFactory}, with the
     * registry of its event interceptors and the manager that registers the
     * configured ones in its resource registry.
     *
     * @param config  the cache configuration
     */
    public ExtensibleConfigurableCacheFactory(CacheConfig config)
        {
        f_config = config;

        Registry registry = new Registry();
        f_registry.registerResource(InterceptorRegistry.class, registry);
        f_registry.registerResource(InterceptorManager.class,
                new InterceptorManager(registry, ExtensibleConfigurableCacheFactory.class.getClassLoader()));
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the cache configuration.
     *
     * @return the cache configuration
     */
    public CacheConfig getCacheConfig()
        {
        return f_config;
        }

    /**
     * Return the registry of the factory's resources.
     *
     * @return the resource registry
     */
    public ResourceRegistry getResourceRegistry()
        {
        return f_registry;
        }

    /**
     * Return the registry of the event interceptors of the factory's caches
     * and services: the {@link InterceptorRegistry} in the factory's resource
     * registry, which whoever assembles the factory registers.
     *
     * @return the interceptor registry, or null if none is registered
     */
    public InterceptorRegistry getInterceptorRegistry()
        {
        return f_registry.getResource(InterceptorRegistry.class);
        }

    // ----- cache access ---------------------------------------------------

    /**
     * Return the cache of the name, ensuring the service of its scheme.
     * The stand-in's cache mappings declare no types, so the assertion has
     * nothing to check.
     *
     * @param sCacheName  the cache name
     * @param loader      the class loader of the cache
     * @param assertion   the assertion of the cache's types
     *
     * @return the cache
     *
     * @throws IllegalArgumentException if the cache is not mapped to a
     *         distributed scheme
     */
    public NamedCache ensureTypedCache(String sCacheName, ClassLoader loader, TypeAssertion assertion)
        {
        CachingScheme scheme = findCachingScheme(sCacheName);
        if (!(scheme instanceof DistributedScheme))
            {
            throw new IllegalArgumentException("Cache " + sCacheName + " is not mapped to a distributed scheme");
            }

        DistributedScheme schemeDist = (DistributedScheme) scheme;

        return (NamedCache) schemeDist.realizeMap(instantiateResolver(sCacheName),
                new MapBuilder.Dependencies(this, null, loader, sCacheName, schemeDist.getServiceType()));
        }

    /**
     * Return the caching scheme that the mapping of the cache names.
     *
     * @param sCacheName  the cache name
     *
     * @return the caching scheme
     *
     * @throws IllegalArgumentException if the cache has no mapping or the
     *         mapping names an unknown scheme
     */
    public CachingScheme findCachingScheme(String sCacheName)
        {
        CacheMapping mapping = f_config.getMappingRegistry().findCacheMapping(sCacheName);
        if (mapping == null)
            {
            throw new IllegalArgumentException("No cache mapping for cache " + sCacheName);
            }

        CachingScheme scheme = f_config.findSchemeBySchemeName(mapping.getSchemeName());
        if (scheme == null)
            {
            throw new IllegalArgumentException("Cache " + sCacheName + " is mapped to the undefined scheme "
                    + mapping.getSchemeName());
            }
        return scheme;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return a resolver of the parameters in scope for a cache: "cache-name".
     *
     * @param sCacheName  the cache name
     *
     * @return the resolver
     */
    protected static ParameterResolver instantiateResolver(String sCacheName)
        {
        ResolvableParameterList resolver = new ResolvableParameterList();
        resolver.add(new Parameter("cache-name", sCacheName));
        return resolver;
        }

    // ----- inner class: Manager -------------------------------------------

    /**
     * The {@link BackingMapManager} of a distributed service: a cache's
     * backing map is realized by the inner scheme of the backing map scheme
     * of the distributed scheme its mapping names.
     */
    public static class Manager
            implements BackingMapManager
        {
        /**
         * Construct a {@link Manager}.
         *
         * @param factory  the cache factory
         */
        public Manager(ExtensibleConfigurableCacheFactory factory)
            {
            f_factory = factory;
            }

        // ----- BackingMapManager interface --------------------------------

        /**
         * Initialize the manager with the context of its service.
         *
         * @param context  the backing map manager context
         */
        public void init(BackingMapManagerContext context)
            {
            m_context = context;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public BackingMapManagerContext getContext()
            {
            return m_context;
            }

        /**
         * Return the cache factory.
         *
         * @return the cache factory
         */
        public ExtensibleConfigurableCacheFactory getCacheFactory()
            {
            return f_factory;
            }

        /**
         * Realize the backing map of the cache.
         *
         * @param sName  the cache name
         *
         * @return the backing map
         */
        public Map instantiateBackingMap(String sName)
            {
            DistributedScheme        scheme           = findDistributedScheme(sName);
            BackingMapScheme         schemeBackingMap = scheme.getBackingMapScheme();
            CachingScheme            schemeInner      = schemeBackingMap.getInnerScheme();
            ParameterResolver        resolver         = getResolver(sName);
            BackingMapManagerContext context          = getContext();
            MapBuilder.Dependencies  dependencies     = new MapBuilder.Dependencies(f_factory, context,
                    context.getClassLoader(), sName, scheme.getServiceType());

            Map map = schemeBackingMap.isPartitioned(resolver, false)
                    ? instantiatePartitionedBackingMap(schemeInner, resolver, dependencies, schemeInner)
                    : schemeInner.realizeMap(resolver, dependencies);

            setBackingMap(sName, map);

            return map;
            }

        /**
         * Realize the map of the backup copies of the cache's entries; the
         * backups are held on the heap.
         *
         * @param sName  the cache name
         *
         * @return the backup map
         */
        public Map instantiateBackupMap(String sName)
            {
            return new ConcurrentHashMap();
            }

        /**
         * Release the backing map of the cache.
         *
         * @param sName  the cache name
         * @param map    the backing map
         */
        public void releaseBackingMap(String sName, Map map)
            {
            f_mapBackingMaps.remove(sName, map);
            }

        /**
         * Return true if the backing map of the cache is persisted: its
         * backing map scheme is not transient.
         *
         * @param sName  the cache name
         *
         * @return true if the backing map is persisted
         */
        public boolean isBackingMapPersistent(String sName)
            {
            return !findDistributedScheme(sName).getBackingMapScheme().isTransient(getResolver(sName));
            }

        /**
         * Return true if the backing map of the cache is persisted, by
         * snapshots or by active persistence alike.
         *
         * @param sName      the cache name
         * @param fSnapshot  true for a snapshot
         *
         * @return true if the backing map is persisted
         */
        public boolean isBackingMapPersistent(String sName, boolean fSnapshot)
            {
            return isBackingMapPersistent(sName);
            }

        // ----- Manager methods --------------------------------------------

        /**
         * Return the caching scheme of the cache.
         *
         * @param sName  the cache name
         *
         * @return the caching scheme
         *
         * @throws IllegalArgumentException if the cache is not mapped to a
         *         scheme
         */
        public CachingScheme findCachingScheme(String sName)
            {
            return f_factory.findCachingScheme(sName);
            }

        /**
         * Return the resolver of the parameters in scope for the cache.
         *
         * @param sName  the cache name
         *
         * @return the resolver
         */
        public ParameterResolver getResolver(String sName)
            {
            return instantiateResolver(sName);
            }

        /**
         * Record the backing map of the cache.
         *
         * @param sName  the cache name
         * @param map    the backing map
         */
        public void setBackingMap(String sName, Map map)
            {
            f_mapBackingMaps.put(sName, map);
            }

        /**
         * Realize a partitioned backing map through a
         * {@link PartitionedBackingMapManager}. The stand-in does not split
         * the map by partition: its one map holds the entries of all the
         * member's partitions.
         *
         * @param bldrMap       the builder of the partitions' maps
         * @param resolver      the resolver of the parameters in scope
         * @param dependencies  what the map is made for
         * @param scheme        the scheme of the partitions' maps
         *
         * @return the backing map
         */
        protected Map instantiatePartitionedBackingMap(MapBuilder bldrMap, ParameterResolver resolver,
                MapBuilder.Dependencies dependencies, CachingScheme scheme)
            {
            PartitionedBackingMapManager mgr =
                    new PartitionedBackingMapManager(f_factory, dependencies, resolver, bldrMap);

            mgr.init(getContext());

            return mgr.instantiateBackingMap(dependencies.getCacheName());
            }

        /**
         * Return the distributed scheme of the cache.
         *
         * @param sName  the cache name
         *
         * @return the distributed scheme
         *
         * @throws IllegalArgumentException if the cache is not mapped to a
         *         distributed scheme
         */
        private DistributedScheme findDistributedScheme(String sName)
            {
            CachingScheme scheme = findCachingScheme(sName);
            if (scheme instanceof DistributedScheme)
                {
                return (DistributedScheme) scheme;
                }
            throw new IllegalArgumentException("Cache " + sName + " is not mapped to a distributed scheme");
            }

        // ----- data members -----------------------------------------------

        /**
         * The cache factory.
         */
        private final ExtensibleConfigurableCacheFactory f_factory;

        /**
         * The backing maps by cache name.
         */
        private final Map<String, Map> f_mapBackingMaps = new ConcurrentHashMap<>();

        /**
         * The context of the service.
         */
        private BackingMapManagerContext m_context;
        }

    // ----- inner class: PartitionedBackingMapManager ----------------------

    /**
     * The manager of the maps of the partitions of a partitioned backing
     * map: each is realized by one builder.
     */
    public static class PartitionedBackingMapManager
            extends Manager
        {
        /**
         * Construct a {@link PartitionedBackingMapManager}.
         *
         * @param factory       the cache factory
         * @param dependencies  what the maps are made for
         * @param resolver      the resolver of the parameters in scope
         * @param bldrMap       the builder of the partitions' maps
         */
        public PartitionedBackingMapManager(ExtensibleConfigurableCacheFactory factory,
                MapBuilder.Dependencies dependencies, ParameterResolver resolver, MapBuilder bldrMap)
            {
            super(factory);

            f_dependencies = dependencies;
            f_resolver     = resolver;
            f_bldrMap      = bldrMap;
            }

        // ----- Manager methods --------------------------------------------

        /**
         * Realize a partition's map.
         *
         * @param sName  the cache name
         *
         * @return the map
         */
        @Override
        public Map instantiateBackingMap(String sName)
            {
            return f_bldrMap.realizeMap(f_resolver, f_dependencies);
            }

        // ----- data members -----------------------------------------------

        /**
         * What the maps are made for.
         */
        private final MapBuilder.Dependencies f_dependencies;

        /**
         * The resolver of the parameters in scope.
         */
        private final ParameterResolver f_resolver;

        /**
         * The builder of the partitions' maps.
         */
        private final MapBuilder f_bldrMap;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The cache configuration.
     */
    private final CacheConfig f_config;

    /**
     * The registry of the factory's resources.
     */
    private final ResourceRegistry f_registry = new SimpleResourceRegistry();
    }
