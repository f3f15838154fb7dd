/*
 * Passes transformed events to a user listener as events on the optimistic cache. Only
 * entryInserted does any work: it unwraps the MapEventValue built by MapEventTransformerImpl,
 * rebuilds the event with the carried id and values, and dispatches to the matching listener
 * method. Updates and deletes reaching the wrapper are dropped.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

public class MapListenerWrapper implements MapListener {

    public MapListenerWrapper(MapListener listener, OptimisticNamedCache cache) {
        m_listener = listener;
        m_cache = cache;
    }

    public void entryInserted(MapEvent evt) {
        // The cast assumes the new value is a MapEventValue; any other value type raises
        // ClassCastException.
        MapEventValue eventValue = (MapEventValue) evt.getNewValue();
        Object oKey = evt.getKey();
        int nId = eventValue.getId();
        Object oVal = eventValue.getValue();
        Object oOldVal = evt.getOldValue();

        // The rebuilt event names m_cache as its source and takes its id from MapEventValue, not
        // from the outer event.
        MapEvent event = new MapEvent(m_cache, nId, oKey, oOldVal, oVal);
        switch (nId) {
            case MapEvent.ENTRY_INSERTED :
                m_listener.entryInserted(event);
                break;
            case MapEvent.ENTRY_UPDATED :
                m_listener.entryUpdated(event);
                break;
            case MapEvent.ENTRY_DELETED :
                m_listener.entryDeleted(event);
                break;
            default :
                throw new RuntimeException("Unknown map event id: " + evt.getId());
        }
    }

    public void entryUpdated(MapEvent evt) {
        // ignore
    }

    public void entryDeleted(MapEvent evt) {
        // ignore
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapListenerWrapper)) {
            return false;
        }

        MapListenerWrapper that = (MapListenerWrapper) o;

        return m_listener.equals(that.m_listener) && m_cache.equals(that.m_cache);
    }

    @Override
    public int hashCode() {
        // Depends on the same two fields as equals, so equal wrappers always hash alike.
        return 7 + m_listener.hashCode() + m_cache.hashCode();
    }

    private MapListener m_listener;
    private OptimisticNamedCache m_cache;
}
