/*
 * Stand-in for the grid's core: com.tangosol.util.LiteMap, a map meant to hold
 * few entries (not thread-safe).
 */
package com.tangosol.util;

import java.util.HashMap;

/**
 * A map for few entries, not thread-safe; this stand-in is a plain HashMap
 * (nulls allowed, serializable).
 *
 * @param <K>  the type of the keys
 * @param <V>  the type of the values
 */
public class LiteMap<K, V>
        extends HashMap<K, V>
    {
    }
