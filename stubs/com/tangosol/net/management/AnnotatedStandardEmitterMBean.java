/*
 * Stand-in for the grid's core: com.tangosol.net.management.AnnotatedStandardEmitterMBean,
 * a standard MBean that can emit notifications and whose MBeanInfo carries
 * the @Description texts of its interface.
 */
package com.tangosol.net.management;

import com.tangosol.net.management.annotation.Description;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.StandardEmitterMBean;

/**
 * A {@link StandardEmitterMBean} of an implementation and its MBean
 * interface; the descriptions of the MBean, its attributes and operations
 * are the {@link Description}s of the interface and of its methods (an
 * attribute's is that of its getter, else its setter).
 */
public class AnnotatedStandardEmitterMBean
        extends StandardEmitterMBean
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an AnnotatedStandardEmitterMBean.
     *
     * @param impl     the implementation
     * @param clzIntf  the MBean interface, which it implements
     * @param <T>      the interface type
     *
     * @throws NotCompliantMBeanException if the interface is not a
     *         compliant MBean interface
     */
    public <T> AnnotatedStandardEmitterMBean(T impl, Class<T> clzIntf)
            throws NotCompliantMBeanException
        {
        super(impl, clzIntf, new NotificationBroadcasterSupport());
        }

    // ----- StandardMBean methods ------------------------------------------

    /**
     * Return the interface's description.
     *
     * @param info  the default MBeanInfo
     *
     * @return the description
     */
    @Override
    protected String getDescription(MBeanInfo info)
        {
        Description descr = getMBeanInterface().getAnnotation(Description.class);
        return descr == null ? super.getDescription(info) : descr.value();
        }

    /**
     * Return the description of the attribute's getter or setter.
     *
     * @param info  the attribute
     *
     * @return the description
     */
    @Override
    protected String getDescription(MBeanAttributeInfo info)
        {
        String sName = info.getName();
        for (String sMethod : new String[] {"get" + sName, "is" + sName, "set" + sName})
            {
            for (Method method : getMBeanInterface().getMethods())
                {
                Description descr = method.getAnnotation(Description.class);
                if (descr != null && method.getName().equals(sMethod))
                    {
                    return descr.value();
                    }
                }
            }
        return super.getDescription(info);
        }

    /**
     * Return the description of the operation's method.
     *
     * @param info  the operation
     *
     * @return the description
     */
    @Override
    protected String getDescription(MBeanOperationInfo info)
        {
        MBeanParameterInfo[] aParam = info.getSignature();
        for (Method method : getMBeanInterface().getMethods())
            {
            Description descr = method.getAnnotation(Description.class);
            if (descr != null && method.getName().equals(info.getName())
                    && isSignature(method.getParameterTypes(), aParam))
                {
                return descr.value();
                }
            }
        return super.getDescription(info);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return true if the parameter types are those of the signature.
     *
     * @param aClz    the parameter types of a method
     * @param aParam  the signature of an operation
     *
     * @return true if they match
     */
    private static boolean isSignature(Class<?>[] aClz, MBeanParameterInfo[] aParam)
        {
        if (aClz.length != aParam.length)
            {
            return false;
            }
        for (int i = 0; i < aClz.length; i++)
            {
            if (!aClz[i].getName().equals(aParam[i].getType()))
                {
                return false;
                }
            }
        return true;
        }
    }
