package com.tangosol.coherence.transaction.internal;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.run.xml.XmlElement;

/**
 * Starts the services of the transaction framework.
 */
public class ConfigHelper
    {
    /**
     * Ensure a running transactional service: a partitioned cache service of
     * the given name on the cluster (there is no transactional scheme to read
     * from a configuration, so the configuration arguments are not used).
     *
     * @param sService    the service name, or null for the default
     * @param sConfigURI  the URI of the cache configuration
     * @param loader      the class loader
     * @param xmlConfig   the XML cache configuration
     *
     * @return the service
     */
    public static CacheService ensureTransactionalService(String sService, String sConfigURI,
                                                          ClassLoader loader, XmlElement xmlConfig)
        {
        CacheService service = (CacheService) CacheFactory.getCluster().ensureService(
                sService == null ? DEFAULT_SERVICE : sService, "DistributedCache");
        if (!service.isRunning())
            {
            service.start();
            }
        ServiceContext.ensureContext(service);
        return service;
        }

    /**
     * The name of the default transactional service.
     */
    public static final String DEFAULT_SERVICE = "TransactionalCache";
    }
