/*
 * Stand-in for the grid's core: com.tangosol.net.events.Event, an event
 * raised by an EventDispatcher and passed along its chain of interceptors.
 */
package com.tangosol.net.events;

/**
 * An event of a type (an enum constant) that is passed to the interceptors
 * registered for that type, one after the other.
 *
 * @param <T>  the enum of the event's types
 */
public interface Event<T extends Enum<T>>
    {
    /**
     * Return the type of this event.
     *
     * @return the event type
     */
    public T getType();

    /**
     * Run the interceptors that follow the calling one, in their order, and
     * return when they have all run. An interceptor calls it to act after the
     * others; the interceptors that have run are not run again.
     */
    public void nextInterceptor();
    }
