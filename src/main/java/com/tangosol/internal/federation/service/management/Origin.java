package com.tangosol.internal.federation.service.management;

import com.oracle.coherence.common.net.exabus.EndPoint;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.protocol.ReplicateMessage;
import com.tangosol.internal.federation.util.StreamingPercentiles;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.util.Base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Incomming replication statistics about a known origin.
 *
 */
public class Origin
        implements OriginMBean
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Constructs an instance of the Origin class.
     *
     * @param sParticipant  the name of the origin participant
     */
    public Origin(String sParticipant)
        {
        f_sSrcParticipant = sParticipant;
        }

    // ---- OriginMBean methods ----------------------------------------------

    @Override
    public void resetStatistics()
        {
        // Only counters, the last exception and the percentile trackers are cleared; connected
        // members, the partition-count flag and the interval start are kept.
        m_cTotalMsgsReceived    = 0;
        m_cTotalMsgsReplicated  = 0;
        m_cTotalJRecordsReceived = 0;
        m_cTotalEntriesReceived  = 0;
        m_cTotalBytesReceived    = 0;
        m_cBytesReceivedSecs    = 0;
        m_cMsgsReceivedSecs     = 0;
        m_cTotalErrorRequests   = 0;
        m_sReplicateMessageException = null;
        f_percentApplyTime.reset();
        f_percentBacklogDelayTime.reset();
        }

    @Override
    public long getMsgApplyTimePercentileMillis()
        {
        // The 90 here matches the 90-percentile that the MBean describes for this attribute.
        return f_percentApplyTime.getPercentileUpperbound(90);
        }

    @Override
    public long getRecordBacklogDelayTimePercentileMillis()
        {
        return f_percentBacklogDelayTime.getPercentileUpperbound(90);
        }

    @Override
    public long getBytesReceivedSecs()
        {
        return m_cBytesReceivedSecs;
        }

    @Override
    public long getMsgsReceivedSecs()
        {
        return m_cMsgsReceivedSecs;
        }

    @Override
    public long getTotalBytesReceived()
        {
        return m_cTotalBytesReceived;
        }

    @Override
    public long getTotalEntriesReceived()
        {
        return m_cTotalEntriesReceived;
        }

    @Override
    public long getTotalRecordsReceived()
        {
        return m_cTotalJRecordsReceived;
        }

    @Override
    public long getTotalMsgReceived()
        {
        return m_cTotalMsgsReceived;
        }

    @Override
    public long getTotalMsgUnacked()
        {
        // Messages received but not yet acknowledged, e.g. 10 received and 7 replicated gives 3;
        // resetStatistics zeroes both terms together so the difference restarts at 0.
        return m_cTotalMsgsReceived - m_cTotalMsgsReplicated;
        }

    @Override
    public String getMember()
        {
        // Only the first member in the map's iteration order is reported, even when several are
        // connected; "N/A" when none are.
        Iterator iterator = f_mapMembers.values().iterator();
        if (iterator.hasNext()) {
            Member member = (Member) iterator.next();
            return member.toString();
        }
        return "N/A";
        }

    @Override
    public int getCurrentConnectionCount()
        {
        // One entry per end point, so a member re-added under the same end point is counted once.
        return f_mapMembers.size();
        }

    @Override
    public Map<String, String> getMapMembers()
        {
        // With no members, a shared immutable empty map is returned instead of allocating a copy.
        if (f_mapMembers.size() == 0)
            {
            return Collections.emptyMap();
            }
        else
            {
            // Keys and values are converted to strings into a new map, so callers get a read-only
            // snapshot that later addMember or removeMember calls do not change.
            Map<String,String> map = new HashMap<>(f_mapMembers.size());
            for (Map.Entry<EndPoint, Member> entry : f_mapMembers.entrySet())
                {
                map.put(entry.getKey().toString(), entry.getValue().toString());
                }
            return Collections.unmodifiableMap(map);
            }
        }

    @Override
    public long getTotalErrorRequests()
        {
        return m_cTotalErrorRequests;
        }

    @Override
    public String getReplicateMessageLastException()
        {
        return m_sReplicateMessageException;
        }

    // ---- accessors and mutators -------------------------------------------

    /**
     * Sets the last exception recorded for a ReplicateMessage request.
     *
     * @param sException  the exception description
     */
    public void setReplicateMessageLastException(String sException)
        {
        m_sReplicateMessageException = sException;
        }

    /**
     * Updated the stats when a ReplicateMessage request has been received.
     *
     * @param request the ReplicateMessage received by the destination
     */
    public void updateStatsOnRequest(ReplicateMessage request)
        {
        // Must run before the per-second counters are incremented, otherwise a new window would
        // wipe out this message's bytes and count.
        checkCurrentInterval();
        long cMsgLng = request.getMessageLength();
        m_cMsgsReceivedSecs     += 1;
        m_cBytesReceivedSecs    += cMsgLng;
        m_cTotalMsgsReceived    += 1;
        m_cTotalJRecordsReceived += request.getRecordCount();
        m_cTotalEntriesReceived  += request.getEntryCount();
        m_cTotalBytesReceived    += cMsgLng;

        // One backlog sample is recorded per message, not per journal record, using the batch's
        // pending time.
        f_percentBacklogDelayTime.incrementCount(request.getBatchPendingMillis());
        }

    /**
     * Checks if the current request falls in the current statistics interval.
     * Updates the start of the statistics interval if not.
     */
    public void checkCurrentInterval()
        {
        long lNow = Base.getSafeTimeMillis();
        // The per-second values count only what arrived since m_ldtStart and are cleared lazily
        // here, so they hold a partial window, e.g. a read 300 ms in reflects 300 ms of traffic;
        // with no traffic they keep the last window's totals.
        if (lNow - m_ldtStart >= S_INTERVAL)
            {
            m_cBytesReceivedSecs = 0;
            m_cMsgsReceivedSecs  = 0;
            m_ldtStart           = Base.getSafeTimeMillis();
            }
        }

    /**
     * Updated the stats when a ReplicateMessage request has been successfully
     * replicated.
     *
     * @param response the ReplicateAckMessage response for the received
     *                 ReplicateMessage
     */
    public void updateStatsOnResponse(ReplicateAckMessage response)
        {
        m_cTotalMsgsReplicated += 1;
        f_percentApplyTime.incrementCount(response.getApplyDurationMillis());
        }

    /**
     * Returns the incoming participant name.
     *
     * @return participant name
     */
    public String getOriginParticipant()
        {
        return f_sSrcParticipant;
        }

    /**
     * Adds a member of the incoming participant that's contacted this member.
     *
     * @param endPoint the end point of the member of the incoming participant
     * @param member the member of the incoming participant
     */
    public void addMember(EndPoint endPoint, Member member)
        {
        // Replaces any member already stored for this end point.
        f_mapMembers.put(endPoint, member);
        }

    /**
     * Removes a member of the incoming participant that's contacted this member.
     *
     * @param endPoint the end point of the member of the incoming participant
     */
    public void removeMember(EndPoint endPoint)
        {
        f_mapMembers.remove(endPoint);
        }

    /**
     * Checks if the participant was configured with the same number of partitions.
     *
     * @return true if the partition count matches
     */
    public boolean isPartitionCountMatch()
        {
        return f_partitionCountMatch.get();
        }

    /**
     * updates that there's been a mismatch with the partition counts.
     */
    public void partitionCountMismatchDetected()
        {
        // Once false, nothing here sets the flag back to true, so later calls skip the
        // compare-and-set.
        if (!f_partitionCountMatch.get())
            {
            return;
            }
        // Only the caller that flips true to false logs, so the warning appears once even if
        // several threads detect the mismatch at the same time.
        boolean fFirstSet = f_partitionCountMatch.compareAndSet(true, false);
        if (fFirstSet)
            {
            CacheFactory.log("Origin participant " + getOriginParticipant() +
                             " has a different partition count than this service;" +
                             " disabling detection of gaps in the incoming federation changes",
                             Base.LOG_WARN);
            }
        }

    /**
     * Increments the count of ReplicateMessage requests errors.
     */
    public void incrementErrorRequests()
        {
        m_cTotalErrorRequests += 1;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The most recent bytes received for the current interval.
     */
    private long m_cBytesReceivedSecs = 0;

    /**
     * The most recent messages received for the current interval.
     */
    private long m_cMsgsReceivedSecs  = 0;

    /**
     * The start of the most recent interval.
     */
    private long m_ldtStart           = Base.getSafeTimeMillis();

    /**
     * The total number of ReplicationMessages received from this origin.
     */
    private long m_cTotalMsgsReceived = 0;

    /**
     * The total number of ReplicationMessages replicated on this origin.
     */
    private long m_cTotalMsgsReplicated = 0;

    /**
     * The total number of JournalRecords received from this origin.
     */
    private long m_cTotalJRecordsReceived = 0;

    /**
     * The total number of Entries in the JournalRecords received from this
     * origin.
     */
    private long m_cTotalEntriesReceived = 0;

    /**
     * The total number of bytes received from this origin.
     */
    private long m_cTotalBytesReceived = 0;

    /**
     * The participant name of this origin.
     */
    private final String f_sSrcParticipant;

    /**
     * Indicates whether the partition counts between this and the origin match.
     */
    private final AtomicBoolean f_partitionCountMatch = new AtomicBoolean(true);

    /**
     * The percentile for the time spent applying the replication message.
     */
    private final StreamingPercentiles f_percentApplyTime
            = new StreamingPercentiles(0, 500);

    /**
     * The percentile for the backlog delay for each Journal Record.
     */
    private final StreamingPercentiles f_percentBacklogDelayTime
            = new StreamingPercentiles(0, 1000);

    /**
     * The members of the incoming participant.
     */
    private final ConcurrentHashMap<EndPoint, Member> f_mapMembers
            = new ConcurrentHashMap<>();

    /**
     * The total number of replication requests received from this origin that
     * had errors.
     */
    private long m_cTotalErrorRequests = 0;

    /**
     * The last exception thrown by an ReplicateMessage failure.
     */
    private String m_sReplicateMessageException;

    /**
     * The length of the interval (in milliseconds) used when calculating the
     * bytes and messages per second.
     */
    private static final long S_INTERVAL = 1000;
    }
