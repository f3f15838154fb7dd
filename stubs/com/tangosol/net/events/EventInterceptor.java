/*
 * Stand-in for the grid's core: com.tangosol.net.events.EventInterceptor,
 * the handler of the events an EventDispatcher raises.
 */
package com.tangosol.net.events;

/**
 * A handler of events, registered with a dispatcher for some event types.
 *
 * @param <E>  the events handled
 */
public interface EventInterceptor<E extends Event<?>>
    {
    /**
     * Handle the event.
     *
     * @param event  the event
     */
    public void onEvent(E event);
    }
