/*
 * Stand-in for the grid's core: com.tangosol.net.metrics.MBeanMetric, a
 * metric published from an MBean attribute; here only its Scope, which
 * MetricsScope names.
 */
package com.tangosol.net.metrics;

/**
 * A metric published from an MBean attribute.
 */
public interface MBeanMetric
    {
    // ----- inner enum: Scope ----------------------------------------------

    /**
     * The scope of a metric.
     */
    public static enum Scope
        {
        /**
         * A metric of the product (vendor), not of the application.
         */
        VENDOR
        }
    }
