package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$EventsHelper;
import com.tangosol.internal.federation.service.FederatedCacheInterceptor;
import com.tangosol.net.events.EventDispatcherRegistry;
import com.tangosol.net.events.partition.cache.EntryEvent;

import java.util.Collections;

/**
 * The EventsHelper child of the federated service: besides the interceptors
 * of the cache factory, the service's events reach its
 * {@link FederatedCacheInterceptor}, first: the events that the interceptor
 * lists, and the insertions into the envelope cache.
 */
public class FederatedCache$EventsHelper
        extends PartitionedCache$EventsHelper
    {
    // Initializing constructor
    public FederatedCache$EventsHelper(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    // Declared at the super level
    /**
     * Register the service's dispatchers, then the service's
     * FederatedCacheInterceptor with them.
     */
    public void registerDispatchers(EventDispatcherRegistry registry)
        {
        super.registerDispatchers(registry);

        FederatedCache            service     = (FederatedCache) get_Parent();
        FederatedCacheInterceptor interceptor = service.getFederatedCacheInterceptor();
        String                    sName       = FederatedCacheInterceptor.class.getSimpleName();

        getServiceDispatcher().addEventInterceptor(sName, interceptor, interceptor.getEvents(), true);
        ensureCacheDispatcher(service.getFederatedCacheControl().getEnvelopeCacheName())
                .addEventInterceptor(sName, interceptor, Collections.singleton(EntryEvent.Type.INSERTED), true);
        }
    }
