/*
 * Stand-in for the grid's core: com.tangosol.util.ObservableHashMap, a
 * thread-safe hash map that sends a MapEvent to its MapListeners on each
 * insert, update and delete.
 */
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe hash map (no null keys or values) that delivers a
 * {@link MapEvent} to its listeners after each change: ENTRY_INSERTED for a
 * new key, ENTRY_UPDATED for a put on an existing key (also through
 * Map.Entry.setValue of the entry set), ENTRY_DELETED for a remove (also
 * through the iterators and clear()). The events are delivered on the
 * changing thread, one change at a time, so listeners see the changes in
 * the order they were made; the values are always included (lite listeners
 * get them too).
 */
public class ObservableHashMap
        extends AbstractMap
        implements ObservableMap
    {
    // ----- Map interface --------------------------------------------------

    @Override
    public Object get(Object oKey)
        {
        return f_map.get(oKey);
        }

    @Override
    public boolean containsKey(Object oKey)
        {
        return f_map.containsKey(oKey);
        }

    @Override
    public int size()
        {
        return f_map.size();
        }

    @Override
    public synchronized Object put(Object oKey, Object oValue)
        {
        boolean fExists = f_map.containsKey(oKey);
        Object  oOld    = f_map.put(oKey, oValue);

        dispatch(new MapEvent(this, fExists ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED, oKey, oOld, oValue));
        return oOld;
        }

    @Override
    public synchronized Object remove(Object oKey)
        {
        if (!f_map.containsKey(oKey))
            {
            return null;
            }

        Object oOld = f_map.remove(oKey);

        dispatch(new MapEvent(this, MapEvent.ENTRY_DELETED, oKey, oOld, null));
        return oOld;
        }

    @Override
    public synchronized void clear()
        {
        for (Object oKey : new ArrayList(f_map.keySet()))
            {
            remove(oKey);
            }
        }

    @Override
    public Set entrySet()
        {
        return new EntrySet();
        }

    // ----- ObservableMap interface ----------------------------------------

    @Override
    public void addMapListener(MapListener listener)
        {
        addMapListener(listener, (Filter) null, false);
        }

    @Override
    public void removeMapListener(MapListener listener)
        {
        removeMapListener(listener, (Filter) null);
        }

    @Override
    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        f_mapKeyListeners.computeIfAbsent(oKey, k -> new Listeners()).add(listener);
        }

    @Override
    public void removeMapListener(MapListener listener, Object oKey)
        {
        f_mapKeyListeners.computeIfPresent(oKey, (k, listeners) ->
            {
            listeners.remove(listener);
            return listeners.isEmpty() ? null : listeners;
            });
        }

    @Override
    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        if (filter == null)
            {
            f_listenersAll.add(listener);
            }
        else
            {
            f_mapFilterListeners.computeIfAbsent(filter, f -> new Listeners()).add(listener);
            }
        }

    @Override
    public void removeMapListener(MapListener listener, Filter filter)
        {
        if (filter == null)
            {
            f_listenersAll.remove(listener);
            }
        else
            {
            f_mapFilterListeners.computeIfPresent(filter, (f, listeners) ->
                {
                listeners.remove(listener);
                return listeners.isEmpty() ? null : listeners;
                });
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Deliver an event to the listeners for all events, for its key, and for
     * the filters that accept it (a filter that is a MapEventTransformer
     * transforms the event first).
     *
     * @param evt  the event
     */
    protected void dispatch(MapEvent evt)
        {
        dispatch(evt, f_listenersAll);
        dispatch(evt, f_mapKeyListeners.get(evt.getKey()));

        for (Map.Entry<Filter, Listeners> entry : f_mapFilterListeners.entrySet())
            {
            Filter filter = entry.getKey();
            if (filter.evaluate(evt))
                {
                MapEvent evtTo = filter instanceof MapEventTransformer
                        ? ((MapEventTransformer) filter).transform(evt)
                        : evt;
                dispatch(evtTo, entry.getValue());
                }
            }
        }

    /**
     * Deliver an event to listeners.
     *
     * @param evt        the event, or null for none
     * @param listeners  the listeners, or null
     */
    protected void dispatch(MapEvent evt, Listeners listeners)
        {
        if (evt != null && listeners != null)
            {
            for (EventListener listener : listeners.getListenerList())
                {
                evt.dispatch((MapListener) listener);
                }
            }
        }

    // ----- inner class: EntrySet ------------------------------------------

    /**
     * The entries, live: changes through it raise events.
     */
    protected class EntrySet
            extends AbstractSet
        {
        @Override
        public Iterator iterator()
            {
            Iterator iter = f_map.entrySet().iterator();
            return new Iterator()
                {
                @Override
                public boolean hasNext()
                    {
                    return iter.hasNext();
                    }

                @Override
                public Object next()
                    {
                    Object oKey = ((Map.Entry) iter.next()).getKey();
                    m_oKeyLast = oKey;
                    return new Entry(oKey);
                    }

                @Override
                public void remove()
                    {
                    if (m_oKeyLast == null)
                        {
                        throw new IllegalStateException();
                        }
                    ObservableHashMap.this.remove(m_oKeyLast);
                    m_oKeyLast = null;
                    }

                /**
                 * The key last returned.
                 */
                private Object m_oKeyLast;
                };
            }

        @Override
        public int size()
            {
            return f_map.size();
            }

        @Override
        public void clear()
            {
            ObservableHashMap.this.clear();
            }
        }

    // ----- inner class: Entry ---------------------------------------------

    /**
     * An entry of the map, reading and writing through to it.
     */
    protected class Entry
            implements Map.Entry
        {
        /**
         * Construct an Entry.
         *
         * @param oKey  the key
         */
        protected Entry(Object oKey)
            {
            f_oKey = oKey;
            }

        @Override
        public Object getKey()
            {
            return f_oKey;
            }

        @Override
        public Object getValue()
            {
            return f_map.get(f_oKey);
            }

        @Override
        public Object setValue(Object oValue)
            {
            return put(f_oKey, oValue);
            }

        @Override
        public boolean equals(Object o)
            {
            return o instanceof Map.Entry
                    && Base.equals(f_oKey, ((Map.Entry) o).getKey())
                    && Base.equals(getValue(), ((Map.Entry) o).getValue());
            }

        @Override
        public int hashCode()
            {
            Object oValue = getValue();
            return f_oKey.hashCode() ^ (oValue == null ? 0 : oValue.hashCode());
            }

        @Override
        public String toString()
            {
            return f_oKey + "=" + getValue();
            }

        // ----- data members -----------------------------------------------

        /**
         * The key.
         */
        private final Object f_oKey;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The entries.
     */
    private final SafeHashMap f_map = new SafeHashMap();

    /**
     * The listeners for all events.
     */
    private final Listeners f_listenersAll = new Listeners();

    /**
     * The listeners by key.
     */
    private final SafeHashMap<Object, Listeners> f_mapKeyListeners = new SafeHashMap<>();

    /**
     * The listeners by filter.
     */
    private final SafeHashMap<Filter, Listeners> f_mapFilterListeners = new SafeHashMap<>();
    }
