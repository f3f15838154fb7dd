/*
 * Stand-in for the grid's core: com.tangosol.net.management.Registry, the
 * management of a cluster member: MBeans registered under global names in
 * the JVM's platform MBeanServer, where a JMX client can read them.
 */
package com.tangosol.net.management;

import com.tangosol.net.Cluster;
import com.tangosol.net.Member;
import com.tangosol.util.Base;

import java.lang.management.ManagementFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;

/**
 * The MBeans of a cluster member, registered in the platform MBeanServer.
 * <p>
 * A global name is the object name of an MBean: the domain
 * {@value #DOMAIN}, the name's own keys (e.g. "type=Federation,service=S")
 * and the keys "cluster" and "nodeId" of the local member, so that the
 * members of several clusters in one JVM do not share names. An MBean
 * registered under a name already taken replaces the other.
 */
public class Registry
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct the management of the cluster's local member.
     *
     * @param cluster  the cluster
     */
    public Registry(Cluster cluster)
        {
        f_cluster = cluster;
        }

    // ----- Registry methods -----------------------------------------------

    /**
     * Return the global name of the local MBean of the name: a name with a
     * domain ("domain:keys") is returned as is, else the domain and the keys
     * of the local member (once it has joined) are added.
     *
     * @param sName  the name, e.g. "type=Federation,service=S"
     *
     * @return the global name
     */
    public String ensureGlobalName(String sName)
        {
        if (sName.indexOf(':') >= 0)
            {
            return sName;
            }

        StringBuilder sb     = new StringBuilder(DOMAIN).append(':').append(sName);
        Member        member = f_cluster.getLocalMember();
        if (member != null)
            {
            String sCluster = f_cluster.getClusterName();
            if (sCluster != null)
                {
                sb.append(",cluster=").append(quote(sCluster));
                }
            sb.append(",nodeId=").append(member.getId());
            }
        return sb.toString();
        }

    /**
     * Register the MBean under the name (made global). A bean that is not a
     * {@link DynamicMBean} must implement an interface whose name ends in
     * "MBean", and is registered as an {@link AnnotatedStandardEmitterMBean}
     * of the first such interface found.
     *
     * @param sName  the name
     * @param oBean  the MBean
     *
     * @throws IllegalArgumentException if the bean has no MBean interface
     *         or the name is malformed
     */
    public void register(String sName, Object oBean)
        {
        ObjectName name  = toObjectName(sName);
        Object     mbean = oBean instanceof DynamicMBean ? oBean : wrap(oBean);

        synchronized (this)
            {
            try
                {
                MBeanServer server = getServer();
                if (server.isRegistered(name))
                    {
                    server.unregisterMBean(name);
                    }
                server.registerMBean(mbean, name);
                f_mapBeans.put(name, mbean);
                }
            catch (JMException e)
                {
                throw Base.ensureRuntimeException(e, "Failed to register the MBean " + name);
                }
            }
        }

    /**
     * Unregister the MBean of the name (made global), if one is registered.
     *
     * @param sName  the name
     */
    public void unregister(String sName)
        {
        ObjectName name = toObjectName(sName);

        synchronized (this)
            {
            f_mapBeans.remove(name);
            try
                {
                MBeanServer server = getServer();
                if (server.isRegistered(name))
                    {
                    server.unregisterMBean(name);
                    }
                }
            catch (JMException e)
                {
                throw Base.ensureRuntimeException(e, "Failed to unregister the MBean " + name);
                }
            }
        }

    /**
     * Return the sender of notifications of the MBeans registered here; an
     * MBean registered as a {@link StandardEmitterMBean} (e.g. an
     * AnnotatedStandardEmitterMBean) or a
     * {@link NotificationBroadcasterSupport} can send them.
     *
     * @return the notification manager
     */
    public NotificationManager getNotificationManager()
        {
        return (sName, note) ->
            {
            Object mbean = f_mapBeans.get(toObjectName(sName));
            if (mbean instanceof StandardEmitterMBean)
                {
                ((StandardEmitterMBean) mbean).sendNotification(note);
                }
            else if (mbean instanceof NotificationBroadcasterSupport)
                {
                ((NotificationBroadcasterSupport) mbean).sendNotification(note);
                }
            };
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return the MBeanServer the MBeans are registered in.
     *
     * @return the platform MBeanServer
     */
    protected MBeanServer getServer()
        {
        return ManagementFactory.getPlatformMBeanServer();
        }

    /**
     * Return the object name of the (global) name.
     *
     * @param sName  the name
     *
     * @return the object name
     */
    protected ObjectName toObjectName(String sName)
        {
        try
            {
            return new ObjectName(ensureGlobalName(sName));
            }
        catch (JMException e)
            {
            throw new IllegalArgumentException("Malformed MBean name " + sName, e);
            }
        }

    /**
     * Return the bean as an AnnotatedStandardEmitterMBean of the first
     * interface of its class (or superclasses) whose name ends in "MBean".
     *
     * @param oBean  the bean
     *
     * @return the MBean
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Object wrap(Object oBean)
        {
        for (Class<?> clz = oBean.getClass(); clz != null; clz = clz.getSuperclass())
            {
            for (Class<?> clzIntf : clz.getInterfaces())
                {
                if (clzIntf.getName().endsWith("MBean"))
                    {
                    try
                        {
                        return new AnnotatedStandardEmitterMBean(oBean, (Class) clzIntf);
                        }
                    catch (JMException e)
                        {
                        throw new IllegalArgumentException("Not a compliant MBean: " + oBean, e);
                        }
                    }
                }
            }
        throw new IllegalArgumentException("The bean implements no MBean interface: " + oBean);
        }

    /**
     * Return the value, quoted if it has a character that an object name
     * value cannot hold unquoted.
     *
     * @param sValue  the value
     *
     * @return the value, quoted if needed
     */
    private static String quote(String sValue)
        {
        return sValue.matches("[^,=:\"*?\\\\\\n]*") ? sValue : ObjectName.quote(sValue);
        }

    // ----- constants ------------------------------------------------------

    /**
     * The domain of the global names.
     */
    public static final String DOMAIN = "Coherence";

    // ----- data members ---------------------------------------------------

    /**
     * The cluster of the local member.
     */
    private final Cluster f_cluster;

    /**
     * The MBeans registered by this registry, by object name.
     */
    private final Map<ObjectName, Object> f_mapBeans = new ConcurrentHashMap<>();
    }
