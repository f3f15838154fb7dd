/*
 * Stand-in for the grid's core: com.tangosol.util.ListMap, a map that keeps
 * the order in which its keys were first put.
 */
package com.tangosol.util;

import java.util.LinkedHashMap;

/**
 * A map iterating in the order its keys were inserted (not thread-safe).
 *
 * @param <K>  the type of the keys
 * @param <V>  the type of the values
 */
public class ListMap<K, V>
        extends LinkedHashMap<K, V>
    {
    }
