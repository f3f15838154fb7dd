/*
 * Stand-in for the grid's core: the safe service component
 * (com.tangosol.coherence.component.util.SafeService), the service that
 * callers are handed: it passes each call to the running service it wraps,
 * starting that service again if it stopped.
 */
package com.tangosol.coherence.component.util;

import com.tangosol.coherence.Component;
import com.tangosol.io.Serializer;
import com.tangosol.net.Cluster;
import com.tangosol.net.MemberListener;
import com.tangosol.net.Service;
import com.tangosol.net.ServiceDependencies;
import com.tangosol.net.ServiceInfo;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.ResourceRegistry;
import com.tangosol.util.ServiceListener;

/**
 * A Service that wraps the running service.
 */
public class SafeService
        extends Component
        implements Service
    {
    /**
     * Construct the component.
     *
     * @param sName       the name
     * @param compParent  the parent
     * @param fInit       true to initialize it now
     */
    public SafeService(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Return the wrapped service, started if it is not running.
     *
     * @return the running service
     */
    public com.tangosol.util.Service getRunningService()
        {
        Service service = m_service;
        if (!service.isRunning())
            {
            service.start();
            }
        return service;
        }

    /**
     * Set the service to wrap.
     *
     * @param service  the service
     */
    public void setService(Service service)
        {
        m_service = service;
        }

    /**
     * Return the wrapped service, whether it runs or not.
     *
     * @return the service
     */
    public Service getService()
        {
        return m_service;
        }

    /**
     * Not used: the stand-in asks the wrapped service whether it runs.
     *
     * @param nState  ignored
     */
    public void setSafeServiceState(int nState)
        {
        }

    // ----- Service interface ----------------------------------------------

    public Cluster getCluster()
        {
        return m_service.getCluster();
        }

    public ServiceInfo getInfo()
        {
        return m_service.getInfo();
        }

    public void addMemberListener(MemberListener listener)
        {
        running().addMemberListener(listener);
        }

    public void removeMemberListener(MemberListener listener)
        {
        running().removeMemberListener(listener);
        }

    public Object getUserContext()
        {
        return m_service.getUserContext();
        }

    public void setUserContext(Object oCtx)
        {
        m_service.setUserContext(oCtx);
        }

    public Serializer getSerializer()
        {
        return running().getSerializer();
        }

    public void addServiceListener(ServiceListener listener)
        {
        m_service.addServiceListener(listener);
        }

    public void removeServiceListener(ServiceListener listener)
        {
        m_service.removeServiceListener(listener);
        }

    public ServiceDependencies getDependencies()
        {
        return m_service.getDependencies();
        }

    public void setDependencies(ServiceDependencies deps)
        {
        m_service.setDependencies(deps);
        }

    public ResourceRegistry getResourceRegistry()
        {
        return m_service.getResourceRegistry();
        }

    public void configure(XmlElement xml)
        {
        m_service.configure(xml);
        }

    public void start()
        {
        m_service.start();
        }

    public boolean isRunning()
        {
        return m_service.isRunning();
        }

    public void shutdown()
        {
        m_service.shutdown();
        }

    public void stop()
        {
        m_service.stop();
        }

    public ClassLoader getContextClassLoader()
        {
        return m_service.getContextClassLoader();
        }

    public void setContextClassLoader(ClassLoader loader)
        {
        m_service.setContextClassLoader(loader);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return the running service as a net Service.
     *
     * @return the running service
     */
    protected Service running()
        {
        return (Service) getRunningService();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The wrapped service.
     */
    private Service m_service;

    }
