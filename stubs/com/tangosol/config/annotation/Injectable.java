/*
 * Stand-in for the grid's core: com.tangosol.config.annotation.Injectable,
 * marking the setters a configuration processor calls with the value of the
 * named XML element.
 */
package com.tangosol.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter into which a configuration value is injected.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Injectable
    {
    /**
     * The name (or path) of the configuration element whose value is
     * injected; by default the name derived from the setter, e.g.
     * "batch-size" for setBatchSize.
     *
     * @return the element name, or "" to derive it from the setter
     */
    String value() default "";
    }
