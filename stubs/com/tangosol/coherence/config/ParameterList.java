/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.ParameterList,
 * the parameters passed to a builder when it realizes an object.
 */
package com.tangosol.coherence.config;

import com.tangosol.config.expression.Parameter;

/**
 * An ordered list of {@link Parameter}s.
 */
public interface ParameterList
        extends Iterable<Parameter>
    {
    /**
     * Add a parameter to the end of the list.
     *
     * @param parameter  the parameter
     */
    public void add(Parameter parameter);
    }
