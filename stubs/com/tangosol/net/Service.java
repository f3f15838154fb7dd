/*
 * Stand-in for the grid's core: com.tangosol.net.Service, a clustered
 * service. The members are those ServiceWrapper delegates.
 */
package com.tangosol.net;

import com.tangosol.io.Serializer;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.ResourceRegistry;
import com.tangosol.util.ServiceListener;

/**
 * A service running on the members of a cluster.
 */
public interface Service
        extends com.tangosol.util.Service
    {
    public Cluster getCluster();

    public ServiceInfo getInfo();

    public void addMemberListener(MemberListener listener);

    public void removeMemberListener(MemberListener listener);

    public Object getUserContext();

    public void setUserContext(Object oCtx);

    public Serializer getSerializer();

    public void addServiceListener(ServiceListener listener);

    public void removeServiceListener(ServiceListener listener);

    public ServiceDependencies getDependencies();

    public void setDependencies(ServiceDependencies deps);

    public ResourceRegistry getResourceRegistry();

    public void configure(XmlElement xml);

    public void start();

    public boolean isRunning();

    public void shutdown();

    public void stop();

    public ClassLoader getContextClassLoader();

    public void setContextClassLoader(ClassLoader loader);
    }
