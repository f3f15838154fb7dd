/*
 * Exposes the service held by a ServiceContext as both a CacheService and a PartitionedService, so
 * callers can work through one object. Nearly every method looks up the current service from the
 * context on each call and forwards to it unchanged. The differences are these: backing-map
 * management, releaseCache and destroyCache throw UnsupportedOperationException; cache names come
 * from the transactional schema's logical tables; the cluster is returned inside a ClusterWrapper.
 * No state is kept here beyond the context reference.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheService;
import com.tangosol.net.Cluster;
import com.tangosol.net.Member;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.PartitionedService;
import com.tangosol.net.ServiceDependencies;
import com.tangosol.net.ServiceInfo;
import com.tangosol.net.partition.KeyAssociator;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.PartitionAssignmentStrategy;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.ResourceRegistry;
import com.tangosol.util.ServiceListener;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

/**
 * Acts as a proxy for the CacheService held by the ServiceContext.
 */
public class ServiceWrapper
        implements CacheService, PartitionedService
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Constructs a {@link ServiceWrapper}
    *
    * @param context         the context for the underling service
    */
    public ServiceWrapper(ServiceContext context)
        {
        // Only the context is stored, not the service itself, so every later call resolves the
        // service through the context at call time. The argument is not checked, so a null context
        // surfaces as a NullPointerException on the first delegated call.
        m_context = context;
        }
        
    // ----- CacheService interface ------------------------------------------

    public BackingMapManager getBackingMapManager()
        {
        // Backing-map access is refused outright, so code that needs the backing map must reach
        // the underlying service by other means.
        throw new UnsupportedOperationException("This operation is currently "
                + "not supported for transactional caches");
        }
    
    public void setBackingMapManager(BackingMapManager mgr)
        {
        throw new UnsupportedOperationException("This operation is currently "
                + "not supported for transactional caches");
        }
    
    /**
     * Releasing or destroying caches through this wrapper always throws, so callers cannot end a
     * cache's lifecycle here.
     */
    public void releaseCache(NamedCache nc)
        {
        throw new UnsupportedOperationException("This operation is currently "
                + "not supported for transactional caches");
        }
    
    public void destroyCache(NamedCache nc)
        {
        throw new UnsupportedOperationException("This operation is currently "
                + "not supported for transactional caches");
        }
    
    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        // The name and loader go to the underlying service unchanged, so the cache returned is
        // whatever that service creates for the name. The names listed by getCacheNames below come
        // from the schema instead.
        return getService().ensureCache(sName, loader);
        }
    
    public Enumeration getCacheNames()
        {
        // Names are taken from the schema's logical tables rather than from the underlying
        // service.
        Schema schema = m_context.getSchema();
        Set<String> setSourceNames = schema.getLogicalTableNames();

        // The enumeration walks the schema's set as returned; if the schema has no logical tables
        // the enumeration is simply empty.
        return Collections.enumeration(setSourceNames);
        }
    
    public ServiceDependencies getDependencies()
        {
        return getService().getDependencies();
        }
    
    // ----- Service interface -----------------------------------------------

    public Cluster getCluster()
        {
        // A new ClusterWrapper is built on every call, so two calls yield distinct objects and
        // identity comparison between them fails.
        return new ClusterWrapper(getService().getCluster());
        }

    public ServiceInfo getInfo() 
        {
        return getService().getInfo();
        }
    
    public void addMemberListener(MemberListener listener) 
        {
        getService().addMemberListener(listener);
        }

    public void removeMemberListener(MemberListener listener)
        {
        getService().removeMemberListener(listener);
        }
    
    /**
     * The user context is read from and written to the underlying service, so any other holder of
     * that service sees the same value.
     */
    public Object getUserContext()
        {
        return getService().getUserContext();
        }

    public void setUserContext(Object oCtx)
        {
        getService().setUserContext(oCtx);
        }
    
    public Serializer getSerializer()
        {
        return getService().getSerializer();
        }
    
    public void addServiceListener(ServiceListener listener)
        {
        getService().addServiceListener(listener);
        }
    
    public void removeServiceListener(ServiceListener listener)
        {
        getService().removeServiceListener(listener);
        }

    public void setDependencies(ServiceDependencies deps)
        {
        getService().setDependencies(deps);
        }
    
    public ResourceRegistry getResourceRegistry()
        {
        return getService().getResourceRegistry();
        }
    
    public void configure(XmlElement xml)
        {
        getService().configure(xml);
        }
    
    public void start()
        {
        // Lifecycle calls act on the real underlying service, not on a wrapper-local state, so
        // stopping or shutting down here stops it for every user of that service.
        getService().start();
        }
    
    public boolean isRunning()
        {
        return getService().isRunning();
        }
    
    public void shutdown()
        {
        getService().shutdown();
        }

    public void stop()
        {
        getService().stop();
        }
    
    public ClassLoader getContextClassLoader()
        {
        return getService().getContextClassLoader();
        }
    
    public void setContextClassLoader(ClassLoader loader)
        {
        getService().setContextClassLoader(loader);
        }
    
    // ----- PartitionedService interface ------------------------------------

    public int getBackupCount()
        {
        // Each partitioned-service method casts the underlying service. A ClassCastException is
        // thrown if the context holds a service that is not partitioned, and only on first use of
        // such a method, not at construction.
        return ((PartitionedService) getService()).getBackupCount();
        }
    
    public KeyAssociator getKeyAssociator()
        {
        return ((PartitionedService) getService()).getKeyAssociator();
        }
    
    public Member getKeyOwner(Object oKey)
        {
        return ((PartitionedService) getService()).getKeyOwner(oKey);
        }
    
    public KeyPartitioningStrategy getKeyPartitioningStrategy()
        {
        return ((PartitionedService) getService()).getKeyPartitioningStrategy();
        }

    public PartitionSet getOwnedPartitions(Member member)
        {
        return ((PartitionedService) getService()).getOwnedPartitions(member);
        }
    
    public Set getOwnershipEnabledMembers()
        {
        return ((PartitionedService) getService()).getOwnershipEnabledMembers();
        }
    
    public Member getOwnershipSenior()
        {
        return ((PartitionedService) getService()).getOwnershipSenior();
        }
    
    public PartitionAssignmentStrategy getPartitionAssignmentStrategy()
        {
        return ((PartitionedService) getService()).getPartitionAssignmentStrategy();
        }
    
    public int getPartitionCount()
        {
        return ((PartitionedService) getService()).getPartitionCount();
        }
    
    public Member getPartitionOwner(int nPartition)
        {
        return ((PartitionedService) getService()).getPartitionOwner(nPartition);
        }
    
    public int getOwnershipVersion(int nPartition) 
        {
        return ((PartitionedService) getService()).getOwnershipVersion(nPartition);
        }
    
    public Member getBackupOwner(int nPartition, int nBackup)
        {
        return ((PartitionedService) getService()).getBackupOwner(nPartition, nBackup);
        }
    
    public void addPartitionListener(PartitionListener listener)
        {
        ((PartitionedService) getService()).addPartitionListener(listener);
        }
    
    public void removePartitionListener(PartitionListener listener)
        {
        ((PartitionedService) getService()).removePartitionListener(listener);
        }    
    
    // ----- helpers ---------------------------------------------------------
    
    private CacheService getService()
        {
        // The cast happens on every call, so a context whose service is not a CacheService fails
        // with ClassCastException at the first delegated method rather than when the wrapper is
        // built.
        return (CacheService) m_context.getService();
        }
    
    // ----- data members ---------------------------------------------------

    private final ServiceContext    m_context;

    }
