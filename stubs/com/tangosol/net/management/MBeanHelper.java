/*
 * Stand-in for the grid's core: com.tangosol.net.management.MBeanHelper,
 * helpers of the management Registry; here the registration of a plain
 * cache MBean that gives the size of a cache's map.
 */
package com.tangosol.net.management;

import com.tangosol.net.CacheService;
import com.tangosol.net.Cluster;

import java.util.Map;

/**
 * Helpers to register MBeans with the cluster's management.
 */
public abstract class MBeanHelper
    {
    // ----- MBeanHelper methods --------------------------------------------

    /**
     * Register a Cache MBean for the map of the cache, under
     * "type=Cache,service=&lt;service&gt;,name=&lt;cache&gt;,&lt;context&gt;";
     * it gives the map's size. Nothing is registered if management is off
     * (the cluster has no Registry). A map registered again replaces the
     * MBean of the earlier one.
     *
     * @param service     the service of the cache
     * @param sCacheName  the cache name
     * @param sContext    more keys of the name, e.g. "tier=back", or null
     * @param map         the map
     */
    @SuppressWarnings("rawtypes")
    public static void registerCacheMBean(CacheService service, String sCacheName, String sContext, Map map)
        {
        Cluster  cluster  = service.getCluster();
        Registry registry = cluster == null ? null : cluster.getManagement();
        if (registry != null)
            {
            String sName = "type=Cache,service=" + service.getInfo().getServiceName()
                    + ",name=" + sCacheName
                    + (sContext == null || sContext.isEmpty() ? "" : "," + sContext);

            registry.register(registry.ensureGlobalName(sName), new Cache(map));
            }
        }

    // ----- inner interface: CacheMBean ------------------------------------

    /**
     * The MBean of a cache's map.
     */
    public interface CacheMBean
        {
        /**
         * Return the number of entries in the map.
         *
         * @return the size
         */
        public int getSize();
        }

    // ----- inner class: Cache ---------------------------------------------

    /**
     * The {@link CacheMBean} of a map.
     */
    public static class Cache
            implements CacheMBean
        {
        /**
         * Construct the MBean of the map.
         *
         * @param map  the map
         */
        @SuppressWarnings("rawtypes")
        public Cache(Map map)
            {
            f_map = map;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getSize()
            {
            return f_map.size();
            }

        /**
         * The map.
         */
        @SuppressWarnings("rawtypes")
        private final Map f_map;
        }
    }
