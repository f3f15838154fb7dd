/*
 * Stand-in for the grid's core: com.tangosol.util.Base, the static helper
 * base class. Only the members that this project's code calls.
 */
package com.tangosol.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
     * Return the time of the most recent getSafeTimeMillis call (here the
     * current time).
     *
     * @return the time in milliseconds
     */
    public static long getLastSafeTimeMillis()
        {
        return System.currentTimeMillis();
        }

    /**
     * Return the context class loader of the current thread, or the loader
     * of this class if the thread has none.
     *
     * @return the class loader
     */
    public static ClassLoader getContextClassLoader()
        {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? Base.class.getClassLoader() : loader;
        }

    /**
     * Return the object, or throw an IllegalArgumentException naming it if
     * it is null.
     *
     * @param o      the object
     * @param sName  the name of what it is
     * @param <T>    the object type
     *
     * @return the object
     */
    public static <T> T checkNotNull(T o, String sName)
        {
        if (o == null)
            {
            throw new IllegalArgumentException(sName + " must be specified");
            }
        return o;
        }

    /**
     * Return the string, or throw an IllegalArgumentException with the
     * message if it is null or empty.
     *
     * @param s     the string
     * @param sMsg  the message
     *
     * @return the string
     */
    public static String checkNotEmpty(String s, String sMsg)
        {
        if (s == null || s.isEmpty())
            {
            throw new IllegalArgumentException(sMsg);
            }
        return s;
        }

    /**
     * Parse a bandwidth such as "100", "10MB", "1Gbps" or "512kb" into
     * bytes per second: an optional k/m/g/t multiplier (powers of 1024),
     * then "b" for bits or "B" (or nothing) for bytes, then an optional "ps".
     *
     * @param s  the bandwidth
     *
     * @return the bytes per second
     */
    public static long parseBandwidth(String s)
        {
        Matcher matcher = Pattern.compile(
                "\\s*(\\d+(?:\\.\\d+)?)\\s*([kKmMgGtT]?)([bB]?)(?:ps)?\\s*").matcher(s);
        if (!matcher.matches())
            {
            throw new IllegalArgumentException("Illegal bandwidth: " + s);
            }
        double dfl = Double.parseDouble(matcher.group(1));
        if (!matcher.group(2).isEmpty())
            {
            dfl *= Math.pow(1024, "kmgt".indexOf(Character.toLowerCase(matcher.group(2).charAt(0))) + 1);
            }
        if (matcher.group(3).equals("b"))
            {
            dfl /= 8;
            }
        return (long) dfl;
        }

    /**
     * Return the stack trace of the throwable as a string.
     *
     * @param e  the throwable
     *
     * @return the stack trace
     */
    public static String printStackTrace(Throwable e)
        {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
        }

    /**
     * Return the elements of the collection in a random order.
     *
     * @param col  the collection
     *
     * @return a shuffled list of the elements
     */
    public static List randomize(Collection col)
        {
        List list = new ArrayList(col);
        Collections.shuffle(list, s_rnd);
        return list;
        }

    // ----- constants ------------------------------------------------------

    /**
     * Warning log level.
     */
    public static final int LOG_WARN = 2;

    // ----- data members ---------------------------------------------------

    /**
     * The shared random number generator.
     */
    private static final Random s_rnd = new Random();
    }
