/*
 * Stand-in for the grid's core: com.oracle.coherence.common.base.Converter,
 * a conversion from one type to another.
 */
package com.oracle.coherence.common.base;

/**
 * A Converter turns a value of one type into a value of another.
 *
 * @param <F>  the type converted from
 * @param <T>  the type converted to
 */
public interface Converter<F, T>
    {
    /**
     * Convert the value.
     *
     * @param value  the value
     *
     * @return the converted value
     */
    public T convert(F value);
    }
