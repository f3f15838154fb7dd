/*
 * Stand-in for the grid's core: com.tangosol.util.OpenHashSet, a hash set.
 * The project's code uses its no-arg constructor and the Set API, which a
 * java.util.HashSet provides.
 */
package com.tangosol.util;

import java.util.HashSet;

/**
 * A Set of objects held by hash.
 *
 * @param <E> the element type
 */
public class OpenHashSet<E>
        extends HashSet<E>
    {
    }
