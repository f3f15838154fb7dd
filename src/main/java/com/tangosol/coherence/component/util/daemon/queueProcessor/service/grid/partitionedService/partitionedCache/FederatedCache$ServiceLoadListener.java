package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.Component;
import com.tangosol.net.Member;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.Map;

/**
 * Listens to the member configuration map of another member of the federated
 * service and, when the member publishes a new load, updates the load that
 * the service tracks for it and the load balancer.
 */
public class FederatedCache$ServiceLoadListener
        extends Component
        implements MapListener
    {
    // ---- Fields declarations ----

    /**
     * Property Member
     *
     * The member whose configuration map this listens to.
     */
    private Member __m_Member;

    // Default constructor
    public FederatedCache$ServiceLoadListener()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public FederatedCache$ServiceLoadListener(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    //++ getter for static property _CLASS
    /**
     * Getter for property _CLASS.<p>
     * Class of the Component.
     */
    public static Class get_CLASS()
        {
        return FederatedCache$ServiceLoadListener.class;
        }

    // Accessor for the property "Member"
    /**
     * Getter for property Member.<p>
     */
    public Member getMember()
        {
        return __m_Member;
        }

    // Accessor for the property "Member"
    /**
     * Setter for property Member.<p>
     */
    public void setMember(Member member)
        {
        __m_Member = member;
        }

    public void entryInserted(MapEvent evt)
        {
        onLoadChanged(evt);
        }

    public void entryUpdated(MapEvent evt)
        {
        onLoadChanged(evt);
        }

    public void entryDeleted(MapEvent evt)
        {
        }

    /**
     * Take the member's newly published load.
     *
     * @param evt  the change of the member's configuration map
     */
    protected void onLoadChanged(MapEvent evt)
        {
        if (LOAD.equals(evt.getKey()))
            {
            FederatedCache             service = (FederatedCache) get_Parent();
            FederatedCache$ServiceLoad sLoad   = (FederatedCache$ServiceLoad) service.getServiceLoadMap().get(getMember());
            if (sLoad != null)
                {
                sLoad.fromMap((Map) evt.getNewValue());
                service.updateLoadBalancer(getMember(), sLoad);
                }
            }
        }

    /**
     * The key of the load in the member configuration map.
     */
    private static final String LOAD = "federation-service-load";
    }
