/*
 * Stand-in for the grid's core: com.tangosol.util.MapListener, the receiver
 * of MapEvents.
 */
package com.tangosol.util;

import java.util.EventListener;

/**
 * Receives the events of an ObservableMap.
 */
public interface MapListener
        extends EventListener
    {
    public void entryInserted(MapEvent evt);

    public void entryUpdated(MapEvent evt);

    public void entryDeleted(MapEvent evt);
    }
