package com.tangosol.internal.federation.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * A streaming histogram that estimates percentiles of a stream of values
 * (such as durations in milliseconds) without keeping the values.
 * <p>
 * The range from the lowest to the highest expected value is divided into
 * {@link #BUCKETS} buckets of equal width; values below the range count in
 * the first bucket and values above it in an overflow bucket, whose upper
 * bound is the largest value counted. All methods are thread-safe.
 */
public class StreamingPercentiles
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a {@link StreamingPercentiles} for values expected between
     * the specified bounds.
     *
     * @param lLow   the lowest expected value
     * @param lHigh  the highest expected value
     */
    public StreamingPercentiles(long lLow, long lHigh)
        {
        f_lLow    = lLow;
        f_lHigh   = lHigh;
        f_lWidth  = Math.max(1L, (lHigh - lLow + BUCKETS - 1) / BUCKETS);
        f_cBucket = (int) ((lHigh - lLow + f_lWidth - 1) / f_lWidth);
        f_alCount = new AtomicLongArray(f_cBucket + 1); // the last is the overflow bucket
        }

    // ----- StreamingPercentiles methods -----------------------------------

    /**
     * Count a value.
     *
     * @param lValue  the value
     */
    public void incrementCount(long lValue)
        {
        int iBucket = lValue > f_lHigh
                ? f_cBucket
                : lValue <= f_lLow
                    ? 0
                    : (int) Math.min(f_cBucket - 1, (lValue - f_lLow - 1) / f_lWidth);

        f_alCount.incrementAndGet(iBucket);

        AtomicLong atomicMax = f_lMax;
        long       lMax;
        do
            {
            lMax = atomicMax.get();
            }
        while (lValue > lMax && !atomicMax.compareAndSet(lMax, lValue));
        }

    /**
     * Return the upper bound of the bucket holding the specified percentile
     * of the values counted: at least that percentage of the values are not
     * greater than the returned value.
     *
     * @param nPercentile  the percentile (0 to 100)
     *
     * @return the upper bound of the percentile, or 0 if no value has been
     *         counted
     */
    public long getPercentileUpperbound(int nPercentile)
        {
        AtomicLongArray alCount = f_alCount;
        long            cTotal  = 0L;
        long[]          aCount  = new long[alCount.length()];

        // take a snapshot so that the total matches the buckets
        for (int i = 0; i < aCount.length; i++)
            {
            cTotal += aCount[i] = alCount.get(i);
            }

        if (cTotal == 0L)
            {
            return 0L;
            }

        long cTarget = Math.max(1L, (cTotal * nPercentile + 99L) / 100L);
        long cSeen   = 0L;
        for (int i = 0; i < f_cBucket; i++)
            {
            cSeen += aCount[i];
            if (cSeen >= cTarget)
                {
                return Math.min(f_lHigh, f_lLow + (i + 1) * f_lWidth);
                }
            }

        return f_lMax.get();
        }

    /**
     * Forget all values counted.
     */
    public void reset()
        {
        AtomicLongArray alCount = f_alCount;
        for (int i = 0; i < alCount.length(); i++)
            {
            alCount.set(i, 0L);
            }
        f_lMax.set(Long.MIN_VALUE);
        }

    // ----- constants ------------------------------------------------------

    /**
     * The number of buckets the expected range is divided into.
     */
    public static final int BUCKETS = 100;

    // ----- data members ---------------------------------------------------

    /**
     * The lowest expected value.
     */
    private final long f_lLow;

    /**
     * The highest expected value.
     */
    private final long f_lHigh;

    /**
     * The width of a bucket.
     */
    private final long f_lWidth;

    /**
     * The number of buckets in the expected range.
     */
    private final int f_cBucket;

    /**
     * The count per bucket; the last element counts the values above the
     * expected range.
     */
    private final AtomicLongArray f_alCount;

    /**
     * The largest value counted.
     */
    private final AtomicLong f_lMax = new AtomicLong(Long.MIN_VALUE);
    }
