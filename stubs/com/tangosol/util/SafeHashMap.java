/*
 * Stand-in for the grid's core: com.tangosol.util.SafeHashMap, a hash map safe
 * for concurrent use and iteration.
 */
package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash map whose iterators never throw
 * ConcurrentModificationException. This stand-in is a ConcurrentHashMap, so
 * null keys and values are not allowed.
 *
 * @param <K>  the type of the keys
 * @param <V>  the type of the values
 */
public class SafeHashMap<K, V>
        extends ConcurrentHashMap<K, V>
    {
    }
