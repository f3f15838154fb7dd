/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.unit.Units,
 * a number of cache units (the stand-in's caches count one unit per entry).
 */
package com.tangosol.coherence.config.unit;

/**
 * A number of units, e.g. the high units of a cache.
 */
public class Units
    {
    /**
     * Construct {@link Units} from a whole number, e.g. "10000".
     *
     * @param sUnits  the number of units
     *
     * @throws IllegalArgumentException if the string is not a whole number
     *         of at least zero
     */
    public Units(String sUnits)
        {
        long cUnits;
        try
            {
            cUnits = Long.parseLong(sUnits == null ? "" : sUnits.trim());
            }
        catch (NumberFormatException e)
            {
            throw new IllegalArgumentException("Invalid number of units: \"" + sUnits + '"', e);
            }
        if (cUnits < 0)
            {
            throw new IllegalArgumentException("Invalid number of units: \"" + sUnits + '"');
            }
        f_cUnits = cUnits;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the number of units.
     *
     * @return the number of units
     */
    public long getUnitCount()
        {
        return f_cUnits;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The number of units.
     */
    private final long f_cUnits;
    }
