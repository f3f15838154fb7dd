/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.ParameterList,
 * the parameters passed to a builder when it realizes an object.
 */
package com.tangosol.coherence.config;

/**
 * An ordered list of parameters.
 */
public interface ParameterList
    {
    }
