/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.DistributedScheme,
 * the <distributed-scheme>: caches of a partitioned cache service, stored
 * in backing maps of its backing map scheme.
 */
package com.tangosol.coherence.config.scheme;

import com.tangosol.config.annotation.Injectable;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheService;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;

import java.util.Map;

/**
 * The scheme of the caches of a partitioned cache service.
 */
public class DistributedScheme
        extends AbstractCachingScheme
    {
    // ----- MapBuilder interface -------------------------------------------

    /**
     * {@inheritDoc}
     * <p>
     * The map is the cache of the scheme's service (a NamedCache); a service
     * that does not run yet is given the scheme's backing map manager and
     * started.
     */
    @Override
    public Map realizeMap(ParameterResolver resolver, Dependencies dependencies)
        {
        CacheService service = (CacheService) CacheFactory.getCluster().ensureService(getServiceName(), getServiceType());
        synchronized (service)
            {
            if (!service.isRunning())
                {
                service.setBackingMapManager(realizeBackingMapManager(
                        (ExtensibleConfigurableCacheFactory) dependencies.getCacheFactory()));
                service.start();
                }
            }

        return service.ensureCache(dependencies.getCacheName(), dependencies.getClassLoader());
        }

    /**
     * Return the backing map manager of the scheme's service.
     *
     * @param ccf  the cache factory that configured the scheme
     *
     * @return the backing map manager
     */
    public BackingMapManager realizeBackingMapManager(ExtensibleConfigurableCacheFactory ccf)
        {
        return new ExtensibleConfigurableCacheFactory.Manager(ccf);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the name of the scheme's service.
     *
     * @return the service name
     */
    public String getServiceName()
        {
        return m_sServiceName;
        }

    /**
     * Set the name of the scheme's service.
     *
     * @param sServiceName  the service name
     */
    @Injectable
    public void setServiceName(String sServiceName)
        {
        m_sServiceName = sServiceName;
        }

    /**
     * Return the type of the scheme's service.
     *
     * @return the service type
     */
    public String getServiceType()
        {
        return TYPE_DISTRIBUTED;
        }

    /**
     * Return the backing map settings.
     *
     * @return the backing map scheme
     */
    public BackingMapScheme getBackingMapScheme()
        {
        return m_schemeBackingMap;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The type of the service of a distributed scheme.
     */
    public static final String TYPE_DISTRIBUTED = "DistributedCache";

    // ----- data members ---------------------------------------------------

    /**
     * The name of the scheme's service.
     */
    private String m_sServiceName = TYPE_DISTRIBUTED;

    /**
     * The backing map settings.
     */
    private BackingMapScheme m_schemeBackingMap = new BackingMapScheme();
    }
