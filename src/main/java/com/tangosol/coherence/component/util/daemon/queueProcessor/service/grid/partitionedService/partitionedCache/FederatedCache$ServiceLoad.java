package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.util.LiteMap;

import java.util.Map;

/**
 * The load of a member of the federated service: the number of federation
 * connections it serves. It travels in the member configuration map as a
 * map.
 */
public class FederatedCache$ServiceLoad
        implements Comparable
    {
    // ---- Fields declarations ----

    /**
     * Property ConnectionCount
     *
     * The number of open federation connections.
     */
    private int __m_ConnectionCount;

    /**
     * Property Listener
     *
     * The listener that tracks the member's published load, if this load is
     * another member's.
     */
    private FederatedCache$ServiceLoadListener __m_Listener;

    //++ getter for static property _CLASS
    /**
     * Getter for property _CLASS.<p>
     * Class of the Component.
     */
    public static Class get_CLASS()
        {
        return FederatedCache$ServiceLoad.class;
        }

    // Accessor for the property "ConnectionCount"
    /**
     * Getter for property ConnectionCount.<p>
     * The number of open federation connections.
     */
    public int getConnectionCount()
        {
        return __m_ConnectionCount;
        }

    // Accessor for the property "Listener"
    /**
     * Getter for property Listener.<p>
     */
    public FederatedCache$ServiceLoadListener getListener()
        {
        return __m_Listener;
        }

    // Accessor for the property "Listener"
    /**
     * Setter for property Listener.<p>
     */
    public void setListener(FederatedCache$ServiceLoadListener listener)
        {
        __m_Listener = listener;
        }

    /**
     * Add the change to the number of connections.
     *
     * @param cDelta  the change (+1 opened, -1 closed)
     */
    public void updateConnectionCount(int cDelta)
        {
        __m_ConnectionCount += cDelta;
        }

    /**
     * Return the load as it is published.
     *
     * @return the load as a map
     */
    public Map toMap()
        {
        Map map = new LiteMap();
        map.put(CONNECTION_COUNT, Integer.valueOf(__m_ConnectionCount));
        return map;
        }

    /**
     * Set the load from its published form.
     *
     * @param map  the load as a map; null for no load
     */
    public void fromMap(Map map)
        {
        Integer ICount = map == null ? null : (Integer) map.get(CONNECTION_COUNT);
        __m_ConnectionCount = ICount == null ? 0 : ICount.intValue();
        }

    /**
     * Compare by the number of connections: the member with fewer is the
     * lighter.
     */
    public int compareTo(Object o)
        {
        return Integer.compare(__m_ConnectionCount, ((FederatedCache$ServiceLoad) o).__m_ConnectionCount);
        }

    public String toString()
        {
        return "ServiceLoad{connections=" + __m_ConnectionCount + '}';
        }

    /**
     * The key of the connection count in the published map.
     */
    private static final String CONNECTION_COUNT = "connection-count";
    }
