/*
 * Stand-in for the grid's core: com.tangosol.net.events.InterceptorRegistry,
 * where interceptors are registered by identifier to be added to the event
 * dispatchers of an EventDispatcherRegistry.
 */
package com.tangosol.net.events;

/**
 * A registry of event interceptors, each under its identifier.
 */
public interface InterceptorRegistry
    {
    /**
     * Register the interceptor under its name and add it to every registered
     * dispatcher (and to those registered later) for the event types the
     * dispatcher supports and the interceptor wants. An interceptor whose
     * name is already registered is ignored.
     *
     * @param interceptor  the interceptor
     *
     * @return true if it was registered, false if its name already was
     */
    public boolean registerEventInterceptor(NamedEventInterceptor<?> interceptor);
    }
