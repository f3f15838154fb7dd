/*
 * Stand-in for the grid's core: com.tangosol.net.events.internal.Registry,
 * the registry of a cache factory that introduces each registered
 * interceptor to each registered event dispatcher.
 */
package com.tangosol.net.events.internal;

import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.EventDispatcherRegistry;
import com.tangosol.net.events.InterceptorRegistry;
import com.tangosol.net.events.NamedEventInterceptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The interceptors and dispatchers of a cache factory: an interceptor is
 * added, under its name, to every dispatcher, registered before or after it,
 * for the event types the dispatcher supports and the interceptor wants.
 */
public class Registry
        implements InterceptorRegistry, EventDispatcherRegistry
    {
    // ----- EventDispatcherRegistry interface ------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerEventDispatcher(EventDispatcher dispatcher)
        {
        List<NamedEventInterceptor<?>> listInterceptors;
        synchronized (this)
            {
            for (EventDispatcher dispatcherOld : f_listDispatchers)
                {
                if (dispatcherOld == dispatcher)
                    {
                    return;
                    }
                }
            f_listDispatchers.add(dispatcher);
            listInterceptors = new ArrayList<>(f_mapInterceptors.values());
            }

        for (NamedEventInterceptor<?> interceptor : listInterceptors)
            {
            interceptor.introduceEventDispatcher(interceptor.getName(), dispatcher);
            }
        }

    // ----- InterceptorRegistry interface ----------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean registerEventInterceptor(NamedEventInterceptor<?> interceptor)
        {
        String                sName = interceptor.getName();
        List<EventDispatcher> listDispatchers;
        synchronized (this)
            {
            // This stub always ignores a taken name, unlike Coherence, where the interceptor's
            // registration behavior decides whether to ignore, replace or fail.
            if (f_mapInterceptors.containsKey(sName))
                {
                return false;
                }
            f_mapInterceptors.put(sName, interceptor);
            listDispatchers = new ArrayList<>(f_listDispatchers);
            }

        for (EventDispatcher dispatcher : listDispatchers)
            {
            interceptor.introduceEventDispatcher(sName, dispatcher);
            }
        return true;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The registered dispatchers.
     */
    private final List<EventDispatcher> f_listDispatchers = new ArrayList<>();

    /**
     * The registered interceptors by name, in the order of registration.
     */
    private final Map<String, NamedEventInterceptor<?>> f_mapInterceptors = new LinkedHashMap<>();
    }
