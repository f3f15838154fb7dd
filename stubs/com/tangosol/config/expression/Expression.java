/*
 * Stand-in for the grid's core: com.tangosol.config.expression.Expression,
 * a configuration value computed from the parameters in scope.
 */
package com.tangosol.config.expression;

/**
 * An {@link Expression} yields a value of type T given a
 * {@link ParameterResolver} for the parameters it may refer to.
 *
 * @param <T>  the type of the value
 */
@FunctionalInterface
public interface Expression<T>
    {
    /**
     * Evaluate the expression.
     *
     * @param resolver  the resolver of the parameters in scope
     *
     * @return the value
     */
    public T evaluate(ParameterResolver resolver);
    }
