/*
 * Stand-in for the grid's core: com.tangosol.net.cache.TypeAssertion, the
 * key and value types a caller asserts when it ensures a typed cache. The
 * stand-in's cache mappings declare no types, so only the assertion that
 * checks nothing exists.
 */
package com.tangosol.net.cache;

/**
 * An assertion of the key and value types of a cache.
 *
 * @param <K>  the key type
 * @param <V>  the value type
 */
public interface TypeAssertion<K, V>
    {
    /**
     * Return the assertion that does not check the cache's types.
     *
     * @param <K>  the key type
     * @param <V>  the value type
     *
     * @return the assertion that checks nothing
     */
    @SuppressWarnings("unchecked")
    public static <K, V> TypeAssertion<K, V> withoutTypeChecking()
        {
        return (TypeAssertion<K, V>) WITHOUT_TYPE_CHECKING;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The assertion that checks nothing.
     */
    public static final TypeAssertion<?, ?> WITHOUT_TYPE_CHECKING = new TypeAssertion<Object, Object>() {};
    }
