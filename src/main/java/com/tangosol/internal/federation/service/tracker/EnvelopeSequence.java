package com.tangosol.internal.federation.service.tracker;

import com.tangosol.internal.federation.service.FederatedCacheControl;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Tracks, per partition, the latest committed envelope id and the envelope
 * id replication of the partition starts after (the id before the first
 * envelope present when the partition was assigned or arrived).
 * <p>
 * The latest committed id only moves forward until the partition is
 * cleared. All methods are thread-safe.
 */
public class EnvelopeSequence
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an {@link EnvelopeSequence} for the partitions of the
     * control's cache service.
     *
     * @param control  the {@link FederatedCacheControl}
     */
    public EnvelopeSequence(FederatedCacheControl control)
        {
        int cPartitions = control.getCacheService().getPartitionCount();

        f_alLatestCommitted = new AtomicLongArray(cPartitions);
        f_alInitialId       = new AtomicLongArray(cPartitions);

        for (int nPid = 0; nPid < cPartitions; nPid++)
            {
            clearPartition(nPid);
            }
        }

    // ----- EnvelopeSequence methods ---------------------------------------

    /**
     * Advance the latest committed envelope id of the partition to the
     * specified id unless it is already at or beyond it.
     *
     * @param nPid  the partition id
     * @param lId   the committed envelope id
     */
    public void advanceLatestCommitted(int nPid, long lId)
        {
        AtomicLongArray alLatest = f_alLatestCommitted;
        long            lCurrent;

        do
            {
            lCurrent = alLatest.get(nPid);
            }
        while (lCurrent < lId && !alLatest.compareAndSet(nPid, lCurrent, lId));
        }

    /**
     * Return the latest committed envelope id of the partition, or -1 if
     * none is known.
     *
     * @param nPid  the partition id
     *
     * @return the latest committed envelope id
     */
    public long getLatestCommitted(int nPid)
        {
        return f_alLatestCommitted.get(nPid);
        }

    /**
     * Set the envelope id replication of the partition starts after.
     *
     * @param nPid  the partition id
     * @param lId   the id before the first envelope to replicate
     */
    public void setInitialEnvelopeId(int nPid, long lId)
        {
        f_alInitialId.set(nPid, lId);
        }

    /**
     * Return the envelope id replication of the partition starts after
     * (0 unless set, as envelope ids start at 1).
     *
     * @param nPid  the partition id
     *
     * @return the id before the first envelope to replicate
     */
    public long getInitialEnvelopeId(int nPid)
        {
        return f_alInitialId.get(nPid);
        }

    /**
     * Forget the partition's envelope ids.
     *
     * @param nPid  the partition id
     */
    public void clearPartition(int nPid)
        {
        f_alLatestCommitted.set(nPid, -1L);
        f_alInitialId.set(nPid, 0L);
        }

    /**
     * Return a human readable description of the envelope ids of the
     * partitions with a committed envelope id.
     *
     * @return the description
     */
    public String getVerboseState()
        {
        String          sLine    = System.getProperty("line.separator");
        StringBuilder   builder  = new StringBuilder();
        AtomicLongArray alLatest = f_alLatestCommitted;

        builder.append("Envelope Sequence").append(sLine)
               .append("-----------------").append(sLine);
        for (int nPid = 0, c = alLatest.length(); nPid < c; nPid++)
            {
            long lLatest = alLatest.get(nPid);
            if (lLatest != -1L)
                {
                builder.append("Partition ").append(nPid)
                       .append("| latest committed: ").append(lLatest)
                       .append(", initial: ").append(f_alInitialId.get(nPid))
                       .append(sLine);
                }
            }

        return builder.toString();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The latest committed envelope id per partition (-1 if none is known).
     */
    private final AtomicLongArray f_alLatestCommitted;

    /**
     * The envelope id replication starts after, per partition.
     */
    private final AtomicLongArray f_alInitialId;
    }
