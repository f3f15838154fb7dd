/*
 * Stand-in for the grid's core: the service member set component
 * (com.tangosol.coherence.component.net.ServiceMemberSet), the set of a
 * service's members, each with the configuration map that it publishes to
 * the others.
 */
package com.tangosol.coherence.component.net;

import com.tangosol.util.ObservableHashMap;
import com.tangosol.util.ObservableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The members of a service and their member configuration maps.
 */
public class ServiceMemberSet
        extends MemberSet
    {
    /**
     * Return the configuration map of the member, which the member publishes
     * and the others observe.
     *
     * @param nId  the member id
     *
     * @return the member's configuration map
     */
    public ObservableMap getMemberConfigMap(int nId)
        {
        return f_mapConfig.computeIfAbsent(nId, n -> new ObservableHashMap());
        }

    @Override
    public boolean remove(Object o)
        {
        boolean fRemoved = super.remove(o);
        if (fRemoved)
            {
            f_mapConfig.remove(((Member) o).getId());
            }
        return fRemoved;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The configuration maps by member id.
     */
    private final Map<Integer, ObservableMap> f_mapConfig = new ConcurrentHashMap<>();
    }
