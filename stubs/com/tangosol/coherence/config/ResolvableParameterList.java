/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.ResolvableParameterList,
 * a list of parameters that also resolves them by name.
 */
package com.tangosol.coherence.config;

import com.tangosol.config.expression.Parameter;
import com.tangosol.config.expression.ParameterResolver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link ParameterList} that is a {@link ParameterResolver} of its own
 * parameters; a parameter added under a name already present replaces it.
 */
public class ResolvableParameterList
        implements ParameterList, ParameterResolver
    {
    // ----- ResolvableParameterList methods --------------------------------

    /**
     * Add a parameter, replacing one of the same name.
     *
     * @param parameter  the parameter
     */
    public void add(Parameter parameter)
        {
        f_mapParameters.put(parameter.getName(), parameter);
        }

    // ----- ParameterResolver interface ------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Parameter resolve(String sName)
        {
        return f_mapParameters.get(sName);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The parameters by name, in the order added.
     */
    private final Map<String, Parameter> f_mapParameters = new LinkedHashMap<>();
    }
