/*
 * Stand-in for the grid's core: com.tangosol.net.management.annotation.Description,
 * the description of an MBean interface, attribute or operation, read by
 * AnnotatedStandardEmitterMBean into the MBeanInfo.
 */
package com.tangosol.net.management.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The description of an MBean interface or of one of its methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Description
    {
    /**
     * Return the description.
     *
     * @return the description
     */
    public String value();
    }
