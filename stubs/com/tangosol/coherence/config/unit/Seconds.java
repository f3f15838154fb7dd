/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.unit.Seconds,
 * a configured duration whose bare numbers are seconds.
 */
package com.tangosol.coherence.config.unit;

import com.oracle.coherence.common.util.Duration;

/**
 * A duration configured in seconds, e.g. a timeout; a bare number such as
 * "30" is that many seconds, a number with a unit (e.g. "2s", "500ms") is
 * taken as given.
 */
public class Seconds
    {
    /**
     * Construct a {@link Seconds}.
     *
     * @param sDuration  the duration, a bare number of seconds or a number
     *                   with a unit
     *
     * @throws IllegalArgumentException if the string is not a duration
     */
    public Seconds(String sDuration)
        {
        f_duration = new Duration(sDuration, Duration.Magnitude.SECOND);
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
