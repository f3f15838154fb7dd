/*
 * Stand-in for the grid's core: com.tangosol.util.NullImplementation, the
 * holder of do-nothing implementations. Only the members this project calls.
 */
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * Do-nothing implementations of the core interfaces.
 */
public class NullImplementation
    {
    /**
     * Return an empty ObservableMap that ignores listeners.
     *
     * @return the null ObservableMap
     */
    public static ObservableMap getObservableMap()
        {
        return NullObservableMap.INSTANCE;
        }

    // ----- inner class: NullObservableMap ---------------------------------

    /**
     * An immutable empty ObservableMap that never fires.
     */
    public static class NullObservableMap
            extends AbstractMap
            implements ObservableMap
        {
        public Set entrySet()
            {
            return Collections.emptySet();
            }

        public void addMapListener(MapListener listener)
            {
            }

        public void removeMapListener(MapListener listener)
            {
            }

        public void addMapListener(MapListener listener, Object oKey, boolean fLite)
            {
            }

        public void removeMapListener(MapListener listener, Object oKey)
            {
            }

        public void addMapListener(MapListener listener, Filter filter, boolean fLite)
            {
            }

        public void removeMapListener(MapListener listener, Filter filter)
            {
            }

        /**
         * The shared instance.
         */
        public static final NullObservableMap INSTANCE = new NullObservableMap();
        }
    }
