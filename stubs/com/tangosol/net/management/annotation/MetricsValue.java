/*
 * Stand-in for the grid's core: com.tangosol.net.management.annotation.MetricsValue,
 * which marks an MBean attribute as a metric; a marker here, as the grid's
 * metrics layer is not part of the stand-in.
 */
package com.tangosol.net.management.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of an MBean attribute that is published as a metric.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MetricsValue
    {
    }
