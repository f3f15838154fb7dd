/*
 * Stand-in for the grid's core: com.tangosol.net.ConfigurableCacheFactory,
 * the factory of caches and services described by a cache configuration.
 * The project's code only passes it along; its one implementation here is
 * ExtensibleConfigurableCacheFactory.
 */
package com.tangosol.net;

import com.tangosol.net.events.InterceptorRegistry;

/**
 * A factory of caches configured by a cache configuration.
 */
public interface ConfigurableCacheFactory
    {
    /**
     * Return the registry of the event interceptors of the factory's caches
     * and services.
     *
     * @return the interceptor registry
     */
    public InterceptorRegistry getInterceptorRegistry();
    }
