/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.unit.Millis,
 * a configured duration whose bare numbers are milliseconds.
 */
package com.tangosol.coherence.config.unit;

import com.oracle.coherence.common.util.Duration;

/**
 * A duration configured in milliseconds, e.g. the send interval; a bare
 * number such as "10" is that many milliseconds, a number with a unit
 * (e.g. "2s", "500ms") is taken as given.
 */
public class Millis
    {
    /**
     * Construct a {@link Millis}.
     *
     * @param sDuration  the duration, a bare number of milliseconds or a number
     *                   with a unit
     *
     * @throws IllegalArgumentException if the string is not a duration
     */
    public Millis(String sDuration)
        {
        f_duration = new Duration(sDuration, Duration.Magnitude.MILLI);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the duration as a whole number of the magnitude (rounded down).
     *
     * @param magnitude  the magnitude
     *
     * @return the number of units of the magnitude
     */
    public long as(Duration.Magnitude magnitude)
        {
        return f_duration.as(magnitude);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The duration.
     */
    private final Duration f_duration;
    }
