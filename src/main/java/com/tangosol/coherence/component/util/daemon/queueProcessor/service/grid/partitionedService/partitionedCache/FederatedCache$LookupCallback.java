package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

/**
 * The LookupCallback child of the federated service, registered by name;
 * nothing in the service uses it.
 */
public class FederatedCache$LookupCallback
    {
    //++ getter for static property _CLASS
    /**
     * Getter for property _CLASS.<p>
     * Class of the Component.
     */
    public static Class get_CLASS()
        {
        return FederatedCache$LookupCallback.class;
        }
    }
