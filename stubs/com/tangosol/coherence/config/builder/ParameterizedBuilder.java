/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.builder.ParameterizedBuilder,
 * a configured recipe that realizes an object.
 */
package com.tangosol.coherence.config.builder;

import com.tangosol.coherence.config.ParameterList;
import com.tangosol.config.expression.ParameterResolver;

/**
 * A {@link ParameterizedBuilder} realizes an object of type T.
 *
 * @param <T>  the type of object realized
 */
@FunctionalInterface
public interface ParameterizedBuilder<T>
    {
    /**
     * Realize an object.
     *
     * @param resolver        the resolver of the parameters in scope
     * @param loader          the class loader to use, or null
     * @param listParameters  the parameters to pass to the object, or null
     *
     * @return the realized object
     */
    public T realize(ParameterResolver resolver, ClassLoader loader, ParameterList listParameters);
    }
