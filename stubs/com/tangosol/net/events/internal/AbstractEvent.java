/*
 * Stand-in for the grid's core: com.tangosol.net.events.internal.AbstractEvent,
 * the base of the events a dispatcher raises: it runs the chain of
 * interceptors for the event's type.
 */
package com.tangosol.net.events.internal;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.EventInterceptor;

import java.util.List;

/**
 * The base of an event: its type, its dispatcher, and the chain of
 * interceptors it is passed along.
 * <p>
 * A mutable event (see {@link #isMutableEvent()}) is raised before a change
 * is made: an exception of an interceptor stops the chain and reaches the
 * code that raised the event. An immutable event reports what has happened:
 * an interceptor's exception is logged and the next interceptor runs.
 *
 * @param <T>  the enum of the event's types
 */
public abstract class AbstractEvent<T extends Enum<T>>
        implements Event<T>
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an event.
     *
     * @param dispatcher  the dispatcher raising the event
     * @param eventType   the event type
     */
    protected AbstractEvent(EventDispatcher dispatcher, T eventType)
        {
        f_eventType = eventType;
        }

    // ----- Event interface ------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public T getType()
        {
        return f_eventType;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void nextInterceptor()
        {
        List<EventInterceptor<?>> listInterceptors = m_listInterceptors;
        if (listInterceptors == null)
            {
            throw new IllegalStateException("The event is not being dispatched: " + this);
            }

        while (m_iNext < listInterceptors.size())
            {
            EventInterceptor interceptor = listInterceptors.get(m_iNext++);
            try
                {
                interceptor.onEvent(this);
                }
            catch (RuntimeException e)
                {
                if (isMutableEvent())
                    {
                    throw e;
                    }
                CacheFactory.log("Interceptor " + interceptor + " failed on the event " + this
                        + "; the next interceptor runs: " + e, CacheFactory.LOG_ERR);
                CacheFactory.log(e);
                }
            }
        }

    // ----- AbstractEvent methods ------------------------------------------

    /**
     * Pass this event to the interceptors, in their order; called once by
     * the dispatcher. After it returns the chain has run out and
     * {@link #nextInterceptor()} does nothing.
     *
     * @param listInterceptors  the interceptors for this event's type
     */
    protected void dispatch(List<EventInterceptor<?>> listInterceptors)
        {
        if (m_listInterceptors != null)
            {
            throw new IllegalStateException("The event has already been dispatched: " + this);
            }
        m_listInterceptors = listInterceptors;
        nextInterceptor();
        }

    /**
     * Return true if this event is raised before its change is made, so an
     * interceptor's exception vetoes it and reaches the raiser; false
     * (the default) if it reports a done change, so exceptions are logged.
     *
     * @return true if the event is mutable
     */
    protected boolean isMutableEvent()
        {
        return false;
        }

    /**
     * Return the description of this event, its properties for
     * {@link #toString()}.
     *
     * @return the description
     */
    protected String getDescription()
        {
        return "type=" + f_eventType;
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        return getClass().getSimpleName() + '{' + getDescription() + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The event type.
     */
    private final T f_eventType;

    /**
     * The interceptors this event is passed to, null until dispatched.
     */
    private List<EventInterceptor<?>> m_listInterceptors;

    /**
     * The index of the next interceptor to run.
     */
    private int m_iNext;
    }
