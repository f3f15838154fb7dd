/*
 * Stand-in for the grid's core: com.tangosol.util.MapEventTransformer,
 * which changes a MapEvent before it is delivered.
 */
package com.tangosol.util;

/**
 * Transforms a MapEvent before it reaches a listener.
 */
public interface MapEventTransformer
    {
    /**
     * Transform the event.
     *
     * @param event  the original event
     *
     * @return the event to deliver, or null to drop it
     */
    public MapEvent transform(MapEvent event);
    }
