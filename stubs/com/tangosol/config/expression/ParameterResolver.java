/*
 * Stand-in for the grid's core: com.tangosol.config.expression.ParameterResolver,
 * the lookup of the parameters in scope by name.
 */
package com.tangosol.config.expression;

/**
 * A {@link ParameterResolver} finds a {@link Parameter} by its name.
 */
public interface ParameterResolver
    {
    /**
     * Return the parameter of the name.
     *
     * @param sName  the name of the parameter
     *
     * @return the parameter, or null if none of the name is in scope
     */
    public Parameter resolve(String sName);
    }
