/*
 * Stand-in for the grid's core: com.tangosol.config.expression.Parameter,
 * a named value passed to what a configuration builds.
 */
package com.tangosol.config.expression;

/**
 * A {@link Parameter} is a name bound to an {@link Expression}.
 */
public class Parameter
    {
    /**
     * Construct a {@link Parameter} bound to a constant value.
     *
     * @param sName   the name of the parameter
     * @param oValue  the value of the parameter
     */
    public Parameter(String sName, Object oValue)
        {
        f_sName = sName;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the name of the parameter.
     *
     * @return the name
     */
    public String getName()
        {
        return f_sName;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name of the parameter.
     */
    private final String f_sName;
    }
