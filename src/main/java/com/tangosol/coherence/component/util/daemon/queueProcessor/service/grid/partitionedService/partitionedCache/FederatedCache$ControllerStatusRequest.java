package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.destination.ControllerStatus;

import java.util.Iterator;
import java.util.Map;

/**
 * The request that collects, from each ownership-enabled member of the
 * federated service, the state of its destinations and the number of
 * replication batches it has yet to apply, merged into one
 * {@link ControllerStatus}.
 */
public class FederatedCache$ControllerStatusRequest
        extends RequestMessage
    {
    // Default constructor
    public FederatedCache$ControllerStatusRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public FederatedCache$ControllerStatusRequest(String sName, Component compParent, boolean fInit)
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
        return FederatedCache$ControllerStatusRequest.class;
        }

    // Declared at the super level
    /**
     * Add this member's destination states and pending count to the result.
     */
    public void onReceived()
        {
        FederatedCache        service = (FederatedCache) getService();
        FederatedCacheControl control = service.getFederatedCacheControl();
        ControllerStatus      status  = new ControllerStatus();

        for (Iterator iter = control.getLocalState().entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            status.addStatus((String) entry.getKey(), (String) entry.getValue(), service.getThisMember());
            }
        status.setPendingIncomingMessages(control.getPendingApplyCount());

        ControllerStatus statusTotal = (ControllerStatus) getResult();
        if (statusTotal == null)
            {
            setResult(status);
            }
        else
            {
            statusTotal.mergeStatus(status);
            }
        }
    }
