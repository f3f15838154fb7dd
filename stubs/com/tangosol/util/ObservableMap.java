/*
 * Stand-in for the grid's core: com.tangosol.util.ObservableMap, a Map that
 * dispatches MapEvents to MapListeners.
 */
package com.tangosol.util;

import java.util.Map;

/**
 * A Map whose changes can be listened to.
 */
public interface ObservableMap
        extends Map
    {
    public void addMapListener(MapListener listener);

    public void removeMapListener(MapListener listener);

    public void addMapListener(MapListener listener, Object oKey, boolean fLite);

    public void removeMapListener(MapListener listener, Object oKey);

    /**
     * Add a listener for the events that the filter accepts; the filter is
     * passed the MapEvent, and a filter that is also a MapEventTransformer
     * transforms the event too.
     *
     * @param listener  the listener
     * @param filter    the event filter, or null for all events
     * @param fLite     true if the events may omit the values
     */
    public void addMapListener(MapListener listener, Filter filter, boolean fLite);

    public void removeMapListener(MapListener listener, Filter filter);
    }
