/*
 * Stand-in for the grid's core: com.tangosol.net.events.EventDispatcher, a
 * source of events of a fixed set of types that runs the interceptors
 * registered for each type.
 */
package com.tangosol.net.events;

import java.util.Set;

/**
 * A source of events that passes each event to the interceptors registered
 * for its type.
 */
public interface EventDispatcher
    {
    /**
     * Return the event types this dispatcher raises.
     *
     * @return the supported event types
     */
    @SuppressWarnings("rawtypes")
    public Set<Enum> getSupportedTypes();

    /**
     * Register the interceptor under the identifier for those of the types
     * this dispatcher supports, replacing one registered under the same
     * identifier.
     *
     * @param sIdentifier  the identifier of the interceptor
     * @param interceptor  the interceptor
     * @param setTypes     the event types the interceptor wants
     * @param fFirst       true to run it before the interceptors already
     *                     registered for a type, false to run it after them
     */
    @SuppressWarnings("rawtypes")
    public void addEventInterceptor(String sIdentifier, EventInterceptor<?> interceptor,
            Set<Enum> setTypes, boolean fFirst);
    }
