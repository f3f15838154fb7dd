/*
 * Stand-in for the grid's core: com.tangosol.net.events.EventDispatcherRegistry,
 * where event dispatchers are registered to be given the interceptors of an
 * InterceptorRegistry.
 */
package com.tangosol.net.events;

/**
 * A registry of event dispatchers.
 */
public interface EventDispatcherRegistry
    {
    /**
     * Register the dispatcher; every interceptor registered so far or later
     * is added to it for the event types that it supports and the
     * interceptor wants.
     *
     * @param dispatcher  the dispatcher
     */
    public void registerEventDispatcher(EventDispatcher dispatcher);
    }
