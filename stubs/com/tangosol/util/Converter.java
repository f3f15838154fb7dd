/*
 * Stand-in for the grid's core: com.tangosol.util.Converter, a conversion of
 * one value into another (e.g. to and from the internal binary form).
 */
package com.tangosol.util;

/**
 * Converts a value.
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
