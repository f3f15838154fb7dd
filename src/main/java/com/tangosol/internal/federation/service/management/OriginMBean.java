package com.tangosol.internal.federation.service.management;

import com.tangosol.net.management.annotation.Description;
import com.tangosol.net.management.annotation.MetricsScope;
import com.tangosol.net.management.annotation.MetricsValue;
import com.tangosol.net.metrics.MBeanMetric;

import java.util.Map;

/**
 * An MBean used to collect metrics about a specific Origin's replication to the
 * local participant.
 *
 */
@MetricsScope(MBeanMetric.Scope.VENDOR)
@Description("Provides incoming replication statistics from a Origin's perspective.")
public interface OriginMBean
    {
    /**
     * Resets the statistics.
     */
    @Description("Reset the statistics.")
    void resetStatistics();

    /**
     * Returns the 90-percentile time spent applying the replication messages
     * on this participant.
     *
     * @return the 90-percentile time spent applying the replication messages
     *         on this participant
     */
    @Description("The 90-percentile value of the time (in milliseconds) it took to apply the " +
                 "replication messages on the destination.")
    long getMsgApplyTimePercentileMillis();

    /**
     * Returns the 90-percentile time delay of what was pending when the
     * journal records were replicated.
     *
     * @return the 90-percentile time delay of what was pending when the
     *         journal records were replicated
     */
    @Description("The 90-percentile value of the time (in milliseconds) the " +
                 "Journal Records are in the Cache waiting to be " +
                 "replicated.")
    long getRecordBacklogDelayTimePercentileMillis();

    /**
     * Returns the bytes received per second.
     *
     * @return the bytes received per second
     */
    @Description("The bytes received per second.")
    @MetricsValue
    long getBytesReceivedSecs();

    /**
     * Returns the messages received per second.
     *
     * @return the messages received per second
     */
    @Description("The messages received per second.")
    @MetricsValue
    long getMsgsReceivedSecs();

    /**
     * Returns the total bytes received.
     *
     * @return the total bytes received
     */
    @Description("The total number of bytes that were received.")
    @MetricsValue
    long getTotalBytesReceived();

    /**
     * Returns the total entries received.
     *
     * @return the total entries received
     */
    @Description("The total number of cache entries that were received.")
    @MetricsValue
    long getTotalEntriesReceived();

    /**
     * Returns the total records received.
     *
     * @return the total records received
     */
    @Description("The total number of journal records that were received. " +
                 "A Journal Record could consist of multiple cache entries " +
                 "that are part of the same transaction.")
    @MetricsValue
    long getTotalRecordsReceived();

    /**
     * Returns the total messages received.
     *
     * @return the total messages received
     */
    @Description("The total number of replication messages that were received. " +
                 "A Replication message could contain multiple " +
                 "journal records.")
    @MetricsValue
    long getTotalMsgReceived();

    /**
     * Returns the total un-acked messages received.
     *
     * @return the total un-acked messages received
     */
    @Description("The total number of un-acked replication messages.")
    @MetricsValue
    long getTotalMsgUnacked();

    /**
     * Returns the member in the source participating.
     *
     * @return the member in the source participating
     *
     * @deprecated use {@link #getMapMembers()}
     */
    @Description("The member information of an incoming participant node.")
    @Deprecated
    String getMember();

    /**
     * Returns the number of current incoming connections to this member.
     *
     * @return the number of current connections
     */
    @Description("The count of the incoming participant members currently connected to this member.")
    @MetricsValue
    int getCurrentConnectionCount();

    /**
     * Returns a map of incoming participant members which currently have
     * connections to this member
     *
     * @return returns a map of incoming participant members
     */
    @Description("A map of incoming participant members, keyed by end point, currently connected to this member.")
    Map<String, String> getMapMembers();

    /**
     * Returns the total number of ReplicateMessage requests with errors.
     *
     * @return the total number of ReplicateMessage requests with errors.
     */
    @Description("The total number of ReplicateMessage requests " +
                 "with error. Check the log for details of the errors.")
    @MetricsValue
    long getTotalErrorRequests();

    /**
     * Returns the last error recorded for a ReplicateMessage request.
     *
     * @return the last error recorded for a ReplicateMessage request
     */
    @Description("The last exception recorded for a ReplicateMessage request.")
    String getReplicateMessageLastException();
    }
