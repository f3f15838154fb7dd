/*
 * Stand-in for the grid's core: com.oracle.coherence.common.util.Duration,
 * an amount of time parsed from a string such as "60s", "10ms" or "1m30s".
 */
package com.oracle.coherence.common.util;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link Duration} is an amount of time held in nanoseconds.
 */
public class Duration
    {
    /**
     * Construct a {@link Duration} from a string of one or more amounts,
     * each a number followed by a unit ("ns", "us", "ms", "s", "m", "h",
     * "d"), e.g. "60s", "1.5s" or "1m30s".
     *
     * @param sDuration  the duration
     *
     * @throws IllegalArgumentException if the string is not a duration
     */
    public Duration(String sDuration)
        {
        this(sDuration, null);
        }

    /**
     * Construct a {@link Duration} from a string as {@link #Duration(String)}
     * does, except that a bare number is an amount of the default magnitude.
     *
     * @param sDuration  the duration
     * @param magnitude  the magnitude of a bare number, or null if a unit is
     *                   required
     *
     * @throws IllegalArgumentException if the string is not a duration
     */
    public Duration(String sDuration, Magnitude magnitude)
        {
        f_cNanos = parse(sDuration, magnitude);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the duration in nanoseconds.
     *
     * @return the number of nanoseconds
     */
    public long getNanos()
        {
        return f_cNanos;
        }

    /**
     * Return the duration as a whole number of the magnitude (rounded down).
     *
     * @param magnitude  the magnitude
     *
     * @return the number of units of the magnitude
     */
    public long as(Magnitude magnitude)
        {
        return f_cNanos / magnitude.getFactor();
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Parse a duration into nanoseconds.
     *
     * @param sDuration  the duration
     * @param magnitude  the magnitude of a bare number, or null if a unit is
     *                   required
     *
     * @return the number of nanoseconds
     */
    private static long parse(String sDuration, Magnitude magnitude)
        {
        if (sDuration == null)
            {
            throw new IllegalArgumentException("A duration must be specified");
            }

        String s = sDuration.trim().toLowerCase();

        if (magnitude != null && PATTERN_NUMBER.matcher(s).matches())
            {
            return new BigDecimal(s).multiply(BigDecimal.valueOf(magnitude.getFactor())).longValue();
            }

        Matcher matcher = PATTERN_AMOUNT.matcher(s);
        BigDecimal decNanos = BigDecimal.ZERO;
        int        of       = 0;

        while (of < s.length() && matcher.find(of) && matcher.start() == of)
            {
            decNanos = decNanos.add(new BigDecimal(matcher.group(1))
                    .multiply(BigDecimal.valueOf(Magnitude.fromSuffix(matcher.group(2)).getFactor())));
            of = matcher.end();
            }

        if (of == 0 || of != s.length())
            {
            throw new IllegalArgumentException("Invalid duration: \"" + sDuration + '"');
            }

        return decNanos.longValue();
        }

    // ----- inner enum: Magnitude ------------------------------------------

    /**
     * The units of time a {@link Duration} may be expressed in.
     */
    public enum Magnitude
        {
        NANO("ns", 1L),
        MICRO("us", 1000L),
        MILLI("ms", 1000_000L),
        SECOND("s", 1000_000_000L),
        MINUTE("m", 60L * 1000_000_000L),
        HOUR("h", 60L * 60L * 1000_000_000L),
        DAY("d", 24L * 60L * 60L * 1000_000_000L);

        /**
         * Construct a {@link Magnitude}.
         *
         * @param sSuffix  the suffix naming the unit
         * @param cFactor  the number of nanoseconds in one unit
         */
        Magnitude(String sSuffix, long cFactor)
            {
            f_sSuffix = sSuffix;
            f_cFactor = cFactor;
            }

        /**
         * Return the number of nanoseconds in one unit.
         *
         * @return the factor
         */
        public long getFactor()
            {
            return f_cFactor;
            }

        /**
         * Return the magnitude of the suffix.
         *
         * @param sSuffix  the suffix
         *
         * @return the magnitude
         */
        static Magnitude fromSuffix(String sSuffix)
            {
            for (Magnitude magnitude : values())
                {
                if (magnitude.f_sSuffix.equals(sSuffix))
                    {
                    return magnitude;
                    }
                }
            throw new IllegalArgumentException("Invalid duration unit: \"" + sSuffix + '"');
            }

        /**
         * The suffix naming the unit.
         */
        private final String f_sSuffix;

        /**
         * The number of nanoseconds in one unit.
         */
        private final long f_cFactor;
        }

    // ----- constants ------------------------------------------------------

    /**
     * A bare number.
     */
    private static final Pattern PATTERN_NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * One amount: a number and its unit.
     */
    private static final Pattern PATTERN_AMOUNT = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*(ns|us|ms|s|m|h|d)\\s*");

    // ----- data members ---------------------------------------------------

    /**
     * The duration in nanoseconds.
     */
    private final long f_cNanos;
    }
