/*
 * Stand-in for the grid's core: com.tangosol.net.events.NamedEventInterceptor,
 * an interceptor with a name, an order and the event types it wants, as an
 * InterceptorRegistry registers it.
 */
package com.tangosol.net.events;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import java.util.HashSet;
import java.util.Set;

/**
 * An interceptor with a name, the event types it wants and whether it runs
 * before or after the interceptors already registered for a type.
 * <p>
 * The wanted types are either given or, if not, those whose enum is nested in
 * the event class the interceptor declares as {@code EventInterceptor<E>}
 * (all types if it declares none, e.g. a lambda or a raw interceptor).
 *
 * @param <E>  the events handled
 */
@SuppressWarnings("rawtypes")
public class NamedEventInterceptor<E extends Event<?>>
        implements EventInterceptor<E>
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a NamedEventInterceptor.
     *
     * @param sName        the name, the identifier it is registered under;
     *                     null for the interceptor's class name
     * @param interceptor  the interceptor
     * @param setTypes     the event types it wants; null for those of the
     *                     event class it declares
     * @param fFirst       true to run it before the interceptors already
     *                     registered, false after them
     */
    public NamedEventInterceptor(String sName, EventInterceptor<E> interceptor,
            Set<Enum> setTypes, boolean fFirst)
        {
        if (interceptor == null)
            {
            throw new IllegalArgumentException("interceptor must not be null");
            }
        f_sName       = sName == null ? interceptor.getClass().getName() : sName;
        f_interceptor = interceptor;
        f_setTypes    = setTypes == null ? null : new HashSet<>(setTypes);
        f_clzEvent    = findEventClass(interceptor.getClass());
        f_fFirst      = fFirst;
        }

    // ----- EventInterceptor interface -------------------------------------

    /**
     * Pass the event to the wrapped interceptor.
     *
     * @param event  the event
     */
    @Override
    public void onEvent(E event)
        {
        f_interceptor.onEvent(event);
        }

    // ----- NamedEventInterceptor methods ----------------------------------

    /**
     * Return the name, the identifier this interceptor is registered under.
     *
     * @return the name
     */
    public String getName()
        {
        return f_sName;
        }

    /**
     * Add this interceptor to the dispatcher, under the identifier, for the
     * supported types this interceptor wants; nothing if it wants none.
     *
     * @param sIdentifier  the identifier
     * @param dispatcher   the dispatcher
     */
    public void introduceEventDispatcher(String sIdentifier, EventDispatcher dispatcher)
        {
        // Unlike Coherence, whose NamedEventInterceptor can be limited to a cache or service name,
        // this stub offers every dispatcher with a wanted type.
        Set<Enum> setTypes = new HashSet<>();
        for (Enum type : dispatcher.getSupportedTypes())
            {
            if (isWanted(type))
                {
                setTypes.add(type);
                }
            }

        if (!setTypes.isEmpty())
            {
            dispatcher.addEventInterceptor(sIdentifier, this, setTypes, f_fFirst);
            }
        }

    /**
     * Return true if this interceptor wants events of the type.
     *
     * @param type  the event type
     *
     * @return true if the type is wanted
     */
    protected boolean isWanted(Enum type)
        {
        if (f_setTypes != null)
            {
            return f_setTypes.contains(type);
            }

        Class<?> clzOuter = type.getDeclaringClass().getEnclosingClass();
        return f_clzEvent == Event.class
                || (clzOuter != null && f_clzEvent.isAssignableFrom(clzOuter));
        }

    /**
     * Return the event class the interceptor class declares as the type
     * argument of EventInterceptor, or Event if it declares none.
     *
     * @param clz  the interceptor class
     *
     * @return the event class
     */
    protected static Class<?> findEventClass(Class<?> clz)
        {
        for (Class<?> clzCur = clz; clzCur != null; clzCur = clzCur.getSuperclass())
            {
            Class<?> clzEvent = findEventClass(clzCur.getGenericInterfaces());
            if (clzEvent != null)
                {
                return clzEvent;
                }
            }
        return Event.class;
        }

    /**
     * Return the event class given to EventInterceptor by one of the types
     * or the interfaces they extend, or null.
     *
     * @param aType  the generic interfaces of a class or interface
     *
     * @return the event class, or null if none is given
     */
    private static Class<?> findEventClass(Type[] aType)
        {
        for (Type type : aType)
            {
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == EventInterceptor.class)
                {
                Type typeArg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (typeArg instanceof Class)
                    {
                    return (Class<?>) typeArg;
                    }
                if (typeArg instanceof ParameterizedType)
                    {
                    return (Class<?>) ((ParameterizedType) typeArg).getRawType();
                    }
                return Event.class;
                }

            Class<?> clzRaw = type instanceof Class ? (Class<?>) type
                    : type instanceof ParameterizedType
                            ? (Class<?>) ((ParameterizedType) type).getRawType() : null;
            if (clzRaw != null && clzRaw != EventInterceptor.class)
                {
                Class<?> clzEvent = findEventClass(clzRaw.getGenericInterfaces());
                if (clzEvent != null)
                    {
                    return clzEvent;
                    }
                }
            }
        return null;
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        return "NamedEventInterceptor{name=" + f_sName + ", interceptor=" + f_interceptor
                + ", types=" + (f_setTypes == null ? f_clzEvent.getName() : f_setTypes)
                + ", first=" + f_fFirst + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name, the identifier this interceptor is registered under.
     */
    private final String f_sName;

    /**
     * The wrapped interceptor.
     */
    private final EventInterceptor<E> f_interceptor;

    /**
     * The wanted event types, or null for those of {@link #f_clzEvent}.
     */
    private final Set<Enum> f_setTypes;

    /**
     * The event class the interceptor declares.
     */
    private final Class<?> f_clzEvent;

    /**
     * True to run before the interceptors already registered.
     */
    private final boolean f_fFirst;
    }
