/*
 * Stand-in for the grid's core: com.tangosol.net.management.annotation.MetricsScope,
 * the metrics scope of an MBean interface's metrics; a marker here, as the
 * grid's metrics layer is not part of the stand-in.
 */
package com.tangosol.net.management.annotation;

import com.tangosol.net.metrics.MBeanMetric;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The scope of the metrics an MBean interface publishes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MetricsScope
    {
    /**
     * Return the scope.
     *
     * @return the scope
     */
    public MBeanMetric.Scope value();
    }
