package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.Component;

/**
 * The EventsHelper child of the federated service.
 */
public class FederatedCache$EventsHelper
        extends Component
    {
    // Initializing constructor
    public FederatedCache$EventsHelper(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }
    }
