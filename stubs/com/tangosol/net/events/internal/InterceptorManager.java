/*
 * Stand-in for the grid's core: com.tangosol.net.events.internal.InterceptorManager,
 * which realizes configured interceptors and registers them with a cache
 * factory's InterceptorRegistry; kept in the factory's resource registry.
 */
package com.tangosol.net.events.internal;

import com.tangosol.coherence.config.builder.NamedEventInterceptorBuilder;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.InterceptorRegistry;
import com.tangosol.net.events.NamedEventInterceptor;

import java.util.List;

/**
 * Registers configured interceptors with an {@link InterceptorRegistry}.
 */
public class InterceptorManager
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an InterceptorManager.
     *
     * @param registry  the registry to register interceptors with
     * @param loader    the class loader to realize interceptors with, or null
     */
    public InterceptorManager(InterceptorRegistry registry, ClassLoader loader)
        {
        f_registry = registry;
        f_loader   = loader;
        }

    // ----- InterceptorManager methods -------------------------------------

    /**
     * Realize the interceptor of each builder and register it under the
     * builder's name (or its class name if the builder has none), to run
     * after the interceptors registered before it, for the events it
     * declares (see {@link NamedEventInterceptor}). An interceptor whose
     * name is already registered is realized but not registered again.
     *
     * @param listBuilders  the builders, or null for none
     * @param resolver      the resolver of the parameters the builders use
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void registerEventInterceptors(List<NamedEventInterceptorBuilder> listBuilders,
            ParameterResolver resolver)
        {
        if (listBuilders == null)
            {
            return;
            }

        for (NamedEventInterceptorBuilder bldr : listBuilders)
            {
            EventInterceptor interceptor = bldr.realize(resolver, f_loader, null);

            f_registry.registerEventInterceptor(interceptor instanceof NamedEventInterceptor
                    ? (NamedEventInterceptor) interceptor
                    : new NamedEventInterceptor(bldr.getName(), interceptor, null, false));
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The registry to register interceptors with.
     */
    private final InterceptorRegistry f_registry;

    /**
     * The class loader to realize interceptors with, or null.
     */
    private final ClassLoader f_loader;
    }
