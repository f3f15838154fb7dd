/*
 * Stand-in for the grid's core: com.tangosol.config.expression.LiteralExpression,
 * an expression whose value is a constant.
 */
package com.tangosol.config.expression;

/**
 * A {@link LiteralExpression} always evaluates to the value it was made with.
 *
 * @param <T>  the type of the value
 */
public class LiteralExpression<T>
        implements Expression<T>
    {
    /**
     * Construct a {@link LiteralExpression}.
     *
     * @param value  the constant value
     */
    public LiteralExpression(T value)
        {
        f_value = value;
        }

    // ----- Expression interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public T evaluate(ParameterResolver resolver)
        {
        return f_value;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The constant value.
     */
    private final T f_value;
    }
