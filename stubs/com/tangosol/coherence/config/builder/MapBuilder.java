/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.builder.MapBuilder,
 * a builder of the maps that back caches.
 */
package com.tangosol.coherence.config.builder;

import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.ConfigurableCacheFactory;

import java.util.Map;

/**
 * A {@link MapBuilder} realizes the map of a cache.
 */
public interface MapBuilder
    {
    /**
     * Realize the map of a cache.
     *
     * @param resolver      the resolver of the parameters in scope
     * @param dependencies  what the map is made for
     *
     * @return the map
     */
    public Map realizeMap(ParameterResolver resolver, Dependencies dependencies);

    // ----- inner class: Dependencies --------------------------------------

    /**
     * What a map is made for. The stand-in's maps need only the cache
     * factory, the cache name and its class loader.
     */
    public static class Dependencies
        {
        /**
         * Construct {@link Dependencies}.
         *
         * @param ccf           the cache factory realizing the map
         * @param ctx           the backing map manager context of the service
         * @param loader        the class loader of the cache
         * @param sCacheName    the name of the cache
         * @param sServiceType  the type of the cache's service
         */
        public Dependencies(ConfigurableCacheFactory ccf, BackingMapManagerContext ctx, ClassLoader loader,
                String sCacheName, String sServiceType)
            {
            f_ccf        = ccf;
            f_loader     = loader;
            f_sCacheName = sCacheName;
            }

        // ----- accessors --------------------------------------------------

        /**
         * Return the cache factory realizing the map.
         *
         * @return the cache factory
         */
        public ConfigurableCacheFactory getCacheFactory()
            {
            return f_ccf;
            }

        /**
         * Return the class loader of the cache.
         *
         * @return the class loader
         */
        public ClassLoader getClassLoader()
            {
            return f_loader;
            }

        /**
         * Return the name of the cache.
         *
         * @return the cache name
         */
        public String getCacheName()
            {
            return f_sCacheName;
            }

        /**
         * Declare that the map is blind: its puts need not return the value
         * they replace. The stand-in's maps always return it, which a blind
         * caller ignores, so nothing changes.
         *
         * @param fBlind  true if the map is blind
         */
        public void setBlind(boolean fBlind)
            {
            }

        // ----- data members -----------------------------------------------

        /**
         * The cache factory realizing the map.
         */
        private final ConfigurableCacheFactory f_ccf;

        /**
         * The class loader of the cache.
         */
        private final ClassLoader f_loader;

        /**
         * The name of the cache.
         */
        private final String f_sCacheName;
        }
    }
