/*
 * Stand-in for the grid's core: com.tangosol.net.events.internal.AbstractEventDispatcher,
 * the base of the event dispatchers: it keeps the interceptors registered
 * for each of its event types and passes each event to them.
 */
package com.tangosol.net.events.internal;

import com.oracle.coherence.common.base.Continuation;

import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.EventInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dispatcher of events of a fixed set of types. The interceptors of each
 * type are kept in their order, each under an identifier; an event is passed
 * to the interceptors of its type when it is dispatched.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractEventDispatcher
        implements EventDispatcher
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a dispatcher of events of the types.
     *
     * @param setTypes  the supported event types
     */
    protected AbstractEventDispatcher(Set<Enum> setTypes)
        {
        f_setTypes = Collections.unmodifiableSet(new HashSet<>(setTypes));
        }

    // ----- EventDispatcher interface --------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Enum> getSupportedTypes()
        {
        return f_setTypes;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addEventInterceptor(String sIdentifier, EventInterceptor<?> interceptor,
            Set<Enum> setTypes, boolean fFirst)
        {
        if (sIdentifier == null || interceptor == null)
            {
            throw new IllegalArgumentException("identifier and interceptor must not be null");
            }

        Map<Enum, List<Registration>> mapNew = new HashMap<>(m_mapInterceptors);
        for (Enum type : setTypes)
            {
            if (!f_setTypes.contains(type))
                {
                continue;
                }

            List<Registration> listOld = mapNew.get(type);
            List<Registration> listNew = listOld == null ? new ArrayList<>() : new ArrayList<>(listOld);
            Registration       reg     = new Registration(sIdentifier, interceptor);
            int                iOld    = indexOf(listNew, sIdentifier);

            if (iOld >= 0)
                {
                listNew.set(iOld, reg);
                }
            else if (fFirst)
                {
                listNew.add(0, reg);
                }
            else
                {
                listNew.add(reg);
                }
            mapNew.put(type, Collections.unmodifiableList(listNew));
            }
        // This stub offers no way to remove a registration, unlike Coherence's dispatcher, which
        // has removeEventInterceptor.
        m_mapInterceptors = mapNew;
        }

    // ----- AbstractEventDispatcher methods --------------------------------

    /**
     * Return true if an interceptor is registered for the event type, that
     * is, if raising an event of the type is of use.
     *
     * @param eventType  the event type
     *
     * @return true if the type has an interceptor
     */
    public boolean isSubscribed(Enum eventType)
        {
        List<Registration> list = m_mapInterceptors.get(eventType);
        return list != null && !list.isEmpty();
        }

    /**
     * Return a continuation that, when it proceeds with {@code Boolean.TRUE},
     * passes the event to the interceptors of its type (with {@code FALSE}
     * or null the event is not dispatched) and then proceeds the given
     * continuation, if any, with null or with the exception of an
     * interceptor that stopped the chain of a mutable event. Without a
     * continuation that exception is thrown to the caller of proceed.
     *
     * @param event         the event
     * @param continuation  the continuation to run after the dispatch, or null
     *
     * @return the continuation that dispatches the event
     */
    public Continuation<Boolean> getDispatchContinuation(AbstractEvent<?> event,
            Continuation<Throwable> continuation)
        {
        return fDispatch ->
            {
            Throwable eFail = null;
            if (Boolean.TRUE.equals(fDispatch))
                {
                try
                    {
                    dispatchEvent(event);
                    }
                catch (RuntimeException | Error e)
                    {
                    if (continuation == null)
                        {
                        throw e;
                        }
                    eFail = e;
                    }
                }

            if (continuation != null)
                {
                continuation.proceed(eFail);
                }
            };
        }

    /**
     * Pass the event to the interceptors registered for its type, in their
     * order, at the time of the call.
     *
     * @param event  the event
     */
    protected void dispatchEvent(AbstractEvent<?> event)
        {
        List<Registration>        listReg          = m_mapInterceptors.get(event.getType());
        List<EventInterceptor<?>> listInterceptors = new ArrayList<>(listReg == null ? 0 : listReg.size());
        if (listReg != null)
            {
            for (Registration reg : listReg)
                {
                listInterceptors.add(reg.f_interceptor);
                }
            }
        event.dispatch(listInterceptors);
        }

    /**
     * Return the index of the registration under the identifier, or -1.
     *
     * @param list         the registrations
     * @param sIdentifier  the identifier
     *
     * @return the index or -1
     */
    private static int indexOf(List<Registration> list, String sIdentifier)
        {
        for (int i = 0, c = list.size(); i < c; i++)
            {
            if (list.get(i).f_sIdentifier.equals(sIdentifier))
                {
                return i;
                }
            }
        return -1;
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        return getClass().getSimpleName() + "{types=" + f_setTypes
                + ", interceptors=" + m_mapInterceptors + '}';
        }

    // ----- inner class: Registration --------------------------------------

    /**
     * An interceptor and its identifier.
     */
    private static class Registration
        {
        /**
         * Construct a Registration.
         *
         * @param sIdentifier  the identifier
         * @param interceptor  the interceptor
         */
        Registration(String sIdentifier, EventInterceptor<?> interceptor)
            {
            f_sIdentifier = sIdentifier;
            f_interceptor = interceptor;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
            {
            return f_sIdentifier;
            }

        /**
         * The identifier.
         */
        final String f_sIdentifier;

        /**
         * The interceptor.
         */
        final EventInterceptor<?> f_interceptor;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The supported event types.
     */
    private final Set<Enum> f_setTypes;

    /**
     * The interceptors of each type, in order; replaced whole on a change.
     */
    private volatile Map<Enum, List<Registration>> m_mapInterceptors = new HashMap<>();
    }
