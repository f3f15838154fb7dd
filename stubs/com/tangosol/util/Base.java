/*
 * Stand-in for the grid's core: com.tangosol.util.Base, the static helper
 * base class. Only the members that this project's code calls.
 */
package com.tangosol.util;

import java.util.Random;

/**
 * Static helpers used throughout the project.
 */
public abstract class Base
    {
    /**
     * Return a shared random number generator.
     *
     * @return the shared Random
     */
    public static Random getRandom()
        {
        return s_rnd;
        }

    /**
     * Compare two references for equality, either of which may be null.
     *
     * @param o1  the first object
     * @param o2  the second object
     *
     * @return true if both are null or they are equal
     */
    public static boolean equals(Object o1, Object o2)
        {
        return o1 == null ? o2 == null : o1 == o2 || o1.equals(o2);
        }

    /**
     * Return the current time in milliseconds.
     *
     * @return the current time
     */
    public static long getSafeTimeMillis()
        {
        return System.currentTimeMillis();
        }

    /**
     * Wrap a checked exception in a RuntimeException if it is not one.
     *
     * @param e  the exception
     *
     * @return a RuntimeException
     */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new WrapperException(e);
        }

    /**
     * Wrap a checked exception in a RuntimeException with a message.
     *
     * @param e     the exception
     * @param sMsg  the message
     *
     * @return a RuntimeException
     */
    public static RuntimeException ensureRuntimeException(Throwable e, String sMsg)
        {
        return new WrapperException(e, sMsg);
        }

    /**
     * Throw an AssertionError if the condition is false.
     *
     * @param f  the condition
     */
    public static void azzert(boolean f)
        {
        if (!f)
            {
            throw new AssertionError("Assertion failed");
            }
        }

    /**
     * Throw an AssertionError with the message if the condition is false.
     *
     * @param f     the condition
     * @param sMsg  the message
     */
    public static void azzert(boolean f, String sMsg)
        {
        if (!f)
            {
            throw new AssertionError(sMsg);
            }
        }

    /**
     * The shared random number generator.
     */
    private static final Random s_rnd = new Random();
    }
