package com.tangosol.coherence.component.util.safeService.safeCacheService.safeDistributedCacheService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.SafeService$EnsureServiceAction;
import com.tangosol.coherence.component.util.SafeService$StartAction;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache;
import com.tangosol.coherence.component.util.safeService.SafeCacheService$DestroyCacheAction;
import com.tangosol.coherence.component.util.safeService.safeCacheService.SafeDistributedCacheService;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.destination.ControllerStatus;
import com.tangosol.net.FederatedCacheService;
import com.tangosol.net.internal.ScopedCacheReferenceStore;
import com.tangosol.util.Service;
import com.tangosol.util.WrapperException;

import java.util.Iterator;

/**
 * SafeService wrapper for FederatedCacheService implementations.
 */
@SuppressWarnings("unchecked")
public class SafeFederatedCacheService
        extends SafeDistributedCacheService
        implements FederatedCacheService {
    /**
     * Property _ChildClasses
     *
     * Map of available child components.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    /**
     * Static initializer
     */
    static {
        __initStatic();
    }

    // ---- Constructors ----

    /**
     * Default constructor.
     */
    public SafeFederatedCacheService() {
        // The default constructor always fully initializes the component.
        this(null, null, true);
    }

    /**
     * Construct a SafeFederatedCacheService instance.
     *
     * @param sName   the component's name
     * @param compParent  the component's parent
     * @param fInit    pass true to initialize the component
     */
    public SafeFederatedCacheService(String sName, Component compParent, boolean fInit) {
        // Passing false stops the superclass from initializing, so that __init runs once, here,
        // and only when fInit is true.
        super(sName, compParent, false);

        if (fInit) __init();
    }

    /**
     * Initialize the component.
     */
    public void __init() {
        // private initialization
        __initPrivate();

        // state initialization: public and protected properties
        try {
            setSafeServiceState(0);
            setScopedCacheStore(new ScopedCacheReferenceStore());
        } catch (java.lang.Exception e) {
            // Checked exceptions from the setters are rethrown unchecked, so construction fails
            // instead of leaving a partly set component.
            throw new WrapperException(e);
        }

        // signal the component construction is complete
        set_Constructed(true);
    }

    /**
     * Re-Initialize the component.
     */
    protected void __initPrivate() {
        super.__initPrivate();
    }

    // Static initializer
    private static void __initStatic() {
        // initialize the children map
        __mapChildren = new com.tangosol.util.ListMap();
        __mapChildren.put("DestroyCacheAction", SafeCacheService$DestroyCacheAction.get_CLASS());
        __mapChildren.put("EnsureServiceAction", SafeService$EnsureServiceAction.get_CLASS());
        __mapChildren.put("ReleaseCacheAction", com.tangosol.coherence.component.util.safeService.SafeCacheService$ReleaseCacheAction
                .get_CLASS());
        __mapChildren.put("StartAction", SafeService$StartAction.get_CLASS());
    }

    // ---- accessors ----

    public Service getRunningService() {
        // The running service must be a FederatedCache, or this cast throws ClassCastException.
        final FederatedCache service = (FederatedCache) super.getRunningService();

        // Ensure internal caches are explicitly added to the cache ref store
        for (final Iterator iter = service.getFederatedCacheControl().getInternalCacheNames().iterator(); iter.hasNext(); ) {
            // Every call re-ensures each internal cache name, so internal caches end up in the
            // cache reference store even if no caller ever asked for them by name; this class's
            // own loader is used for all of them.
            service.ensureCache((String) iter.next(), getClass().getClassLoader());
        }

        return service;
    }

    /**
     * Return the class of this component.<p>
     * Auto generated.
     */
    public static Class get_CLASS() {
        Class clz;
        try {
            // The slash-separated path becomes the dotted class name; a missing class surfaces as
            // NoClassDefFoundError rather than a checked exception.
            clz = Class.forName("com.tangosol.coherence/component/util/safeService/safeCacheService/safeDistributedCacheService/SafeFederatedCacheService".replace('/', '.'));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }

    /**
     * Getter for property _ChildClasses.<p>
     * Auto generated.
     */
    protected java.util.Map get_ChildClasses() {
        return __mapChildren;
    }

    /**
     * Generate SafeFederatedCacheService component.
     */
    public static com.tangosol.coherence.Component get_Instance() {
        return new com.tangosol.coherence.component.util.safeService.safeCacheService.safeDistributedCacheService.SafeFederatedCacheService();
    }

    /**
     * Getter for property _Module.<p>
     * The Module that this Component belongs to.
     */
    private final com.tangosol.coherence.Component get_Module() {
        // This component is its own module.
        return this;
    }

    // ---- FederatedCacheService interface ----

    /**
     * {@inheritDoc}
     */
    public ControllerStatus retrieveControllerStatus() {
        // Delegates to the running cache service, which must implement FederatedCacheService for
        // the cast to succeed.
        return ((FederatedCacheService) getRunningCacheService()).retrieveControllerStatus();
    }

    /**
     * {@inheritDoc}
     */
    public void updateParticipantState(String sParticipant, StateChangeCommand cmd) {
        ((FederatedCacheService) getRunningCacheService()).updateParticipantState(sParticipant, cmd);
    }
}
