package com.tangosol.internal.federation.service.destination;

import com.tangosol.net.management.annotation.Description;
import com.tangosol.net.management.annotation.MetricsScope;
import com.tangosol.net.management.annotation.MetricsValue;
import com.tangosol.net.metrics.MBeanMetric;

/**
 * A Journal replication statistics.
 */
@MetricsScope(MBeanMetric.Scope.VENDOR)
@Description("Provides out-going replication statistics from a destination's perspective.")
public interface DestinationMBean
    {
    // ----- statistics management for the replication stats -----------------

    /**
     * Reset the statistics.
     */
    @Description("Reset the statistics.")
    void resetStatistics();

    // ----- statistics related to the sender channel -----------------------

    /**
     * Return the sender name.
     * <p/>
     * The sender name is the same as the destination name.
     *
     * @return the sender name
     */
    @Description("Return the sender name.")
    String getName();

    /**
     * Return the configured send timeout.
     * <p/>
     * The send timeout is the maximum time to wait for sending messages.
     *
     * @return the configured send timeout
     */
    @Description("Return the configured send timeout.")
    long getSendTimeoutMillis();

    /**
     * Return the configured connect retry timeout.
     * <p/>
     * The connect retry timeout is the delay interval before attempting to reconnect in case of an error.
     *
     * @return Return the configured connect retry timeout.
     */
    @Description("Return the configured connect retry timeout.")
    long getConnectRetryTimeoutMillis();

    /**
     * Set the configured connect retry timeout.
     * <p/>
     * The connect retry timeout is the delay interval before attempting to reconnect in case of an error.
     *
     * @param cMillis the new value for the connect retry timeout.
     */
   @Description("Set the configured connect retry timeout.")
    void setConnectRetryTimeoutMillis(long cMillis);

    /**
     * Return the Geo-Ip metadata.
     * <p/>
     * The GeoIp metadata is useful in discovering other destinations.
     *
     * @return Return the Geo-Ip metadata.
     */
   @Description("Return the Geo-Ip metadata.")
    String getGeoIp();

    /**
     * Return the current state of the sender.
     *
     * @return the current state of the sender
     */
    @Description("Return the participant state.")
    String getState();

    /**
     * Return an integer status indicator of the sender.
     * 0 implies ok, 1 implies Warning, 2 implies Error.
     *
     * @return an integer status indicator of the sender
     */
    @MetricsValue
    @Description("Return the participant status. 0 implies ok, 1 implies Warning, 2 implies Error.")
    int getStatus();

    /**
     * Return an error description. This only returns a value if the sender is in an ERROR state.
     *
     * @return an error description
     */
    @Description("Return an error description. This only returns a value if the sender is in an ERROR state.")
    String getErrorDescription();

    /**
     * Return the maximum bandwidth in megabits per second for sending replicate messages.
     * <p/>
     * A value of -1.0 means the max-bandwidth is not specified.
     *
     * @return the maximum bandwidth
     */
    @Description("The maximum bandwidth in megabits per second for sending replicate message. \"-1.0\" means the " +
            "max-bandwidth is not specified.")
    double getMaxBandwidth();

    /**
     * Return the participant type.
     * <p/>
     * The valid value of participant types are cluster and interceptor.
     *
     * @return the participant type
     */
    @Description("Return the participant type. Valid types are cluster and interceptor.")
    String getParticipantType();

    /**
     * Return the member information of the destination node.
     *
     * @return the member information of the destination
     */
    @Description("Return the member information of the destination node.")
    String getMember();

    // ----- message apply statistics --------------------------------------

    /**
     * The 90-percentile value of the time (in milliseconds) it took to apply the replication messages on the destination.
     * This value will be reset each time MessageStatistics is reset.
     *
     * @return the 90-percentile value of the time(in milliseconds) it took to apply the replication messages
     */
    @MetricsValue
    @Description("The 90-percentile value of the time (in milliseconds) it took to apply the replication messages on " +
            "the destination.")
    long getMsgApplyTimePercentileMillis();

    /**
     * The 90-percentile value of the time (in milliseconds) the Journal Records are in the Cache waiting to be replicated.
     * This value will be reset each time MessageStatistics is reset.
     *
     * @return the 90-percentile value of the backlog delay time
     */
    @MetricsValue
    @Description("The 90-percentile value of the time (in milliseconds) the Journal Records are in the Cache waiting to" +
            " be replicated.")
    long getRecordBacklogDelayTimePercentileMillis();

    /**
     * The 90-percentile value of the time (in milliseconds) taken by transmission of replication messages and the
     * corresponding ack messages over the network.
     * This value will be reset each time MessageStatistics is reset.
     *
     * @return the 90-percentile value of the time (in milliseconds) taken by transmission of replication messages and
     * the corresponding ack messages over the network
     */
    @MetricsValue
    @Description("The 90-percentile value of the time (in milliseconds) taken by transmission of replication messages " +
            "and the corresponding ack messages over the network.")
    long getMsgNetworkRoundTripTimePercentileMillis();

    // ----- statistics related to replicate-all ----------------------------

    /**
     * The percent of work completed for the replicateAll request.
     * If there are any problem in replicateAll, ReplicateAllPartitionErrorCount will be greater than 0.
     * Please look at the server log for details of the errors.
     *
     * @return the percent of work completed for the replicateAll request
     */
    @MetricsValue
    @Description("The percent of work completed for the replicateAll request. If there are any problem in " +
            "replicateAll, ReplicateAllPartitionErrorCount will be greater than 0.  Please look at the server log for " +
            "details of the errors.")
    long getReplicateAllPercentComplete();

    /**
     * The estimated remaining time (in milliseconds) in completing the replicateAll request.
     *
     * @return the estimated remaining time (in milliseconds) in completing the replicateAll request
     */
    @Description("The estimated remaining time (in milliseconds) in completing the replicateAll request.")
    long getEstimatedReplicateAllRemainingTime();

    /**
     * The total time (in milliseconds) the replicateAll request took.
     *
     * @return the total time (in milliseconds) the replicateAll request took
     */
    @Description("The total time (in milliseconds) the replicateAll request took.")
    long getReplicateAllTotalTime();

    /**
     * The total number of partitions in the replicateAll request.
     *
     * @return the total number of partitions in the replicateAll request
     */
    @MetricsValue
    @Description("The total number of partitions in the replicateAll request.")
    long getReplicateAllPartitionCount();

    /**
     * The total number of partitions completed for the replicateAll request.
     *
     * @return the total number of partitions completed for the replicateAll request
     */
    @MetricsValue
    @Description("The total number of partitions completed for the replicateAll request.")
    long getReplicateAllPartitionCompletedCount();

    /**
     * The number of partitions with error responses for the replicateAll request.
     * Check ReplicateAllLastException for details of the last exception and the log for details of all the errors.
     *
     * @return the number of partitions with error responses for the replicateAll request
     */
    @MetricsValue
    @Description("The number of partitions with error responses for the replicateAll request. Check " +
            "ReplicateAllLastException for details of the last exception and the log for details of all the errors.")
    long getReplicateAllPartitionErrorCount();

    /**
     * The total number of partitions that have been sent but have not yet been acknowledged for the replicateAll request.
     *
     * @return the total number of partitions that have been sent but have not yet been acknowledged for the replicateAll request
     */
    @MetricsValue
    @Description("The total number of partitions that have been sent but have not yet been acknowledged for the " +
            "replicateAll request.")
    long getTotalReplicateAllPartitionsUnacked();

    /**
     * The last exception recorded for a replicateAll request.
     *
     * @return the last exception recorded for a replicateAll request
     */
    @Description("The last exception recorded for a replicateAll request.")
    String getReplicateAllLastException();

    // ----- throughput statistics ------------------------------------------

    /**
     * The bytes sent per second.
     *
     * @return bytes sent per second
     */
    @MetricsValue
    @Description("The bytes sent per second.")
    long getBytesSentSecs();

    /**
     * The messages sent per second.
     *
     * @return messages sent per second
     */
    @MetricsValue
    @Description("The messages sent per second.")
    long getMsgsSentSecs();

    /**
     * The current utilized bandwidth in megabits per second for sending replicate message.
     *
     * @return current utilized bandwidth in megabits per second for sending replicate message
     */
    @Description("The current utilized bandwidth in megabits per second for sending replicate message.")
    double getCurrentBandwidth();


   // ----- data managed per sender ----------------------------------------

    /**
     * The total number of bytes that were sent.
     *
     * @return the total number of bytes that were sent
     */
   @MetricsValue
   @Description("The total number of bytes that were sent.")
    long getTotalBytesSent();

    /**
     * The total number of cache entries that were sent.
     *
     * @return the total number of cache entries that were sent
     */
   @MetricsValue
   @Description("The total number of cache entries that were sent.")
    long getTotalEntriesSent();

    /**
     * The total number of journal records that were sent.
     * A Journal Record could consist of multiple cache entries that are part of the same transaction.
     *
     * @return the total number of journal records that were sent
     */
   @MetricsValue
   @Description("The total number of journal records that were sent. " +
                "A Journal Record could consist of multiple cache entries that are part of the same transaction.")
    long getTotalRecordsSent();

    /**
     * The total number of replication messages that were sent.
     * A Replication message could contain multiple journal records.
     *
     * @return the total number of replication messages that were sent
     */
   @MetricsValue
   @Description("The total number of replication messages that were sent. A Replication message could " +
                "contain multiple journal records.")
    long getTotalMsgSent();

    /**
     * The total number of un-acked replication messages.
     *
     * @return the total number of un-acked replication messages
     */
   @MetricsValue
   @Description("The total number of un-acked replication messages.")
    long getTotalMsgUnacked();

   /**
     * The total number of responses with error. Check  the log for details of the errors
     *
     * @return the total number of responses with error
     */
   @MetricsValue
   @Description("The total number of responses with error. Check the log for details of the errors")
    long getTotalErrorResponses();

    // ----- logging ---------------------------------------------------------

    /**
     * Indicate the federation trace logging is enabled (true)  or not (false).
     *
     * @return true if federation trace logging is enabled on the destination;
     * false if the trace logging is not enabled.
     */
   @Description("Indicate the federation trace logging is enabled (true) or not (false).")
    boolean isTraceLogging();

    /**
     *  Set the trace to true to enable federation trace logging;
     *  set trace to false to disable federation trace logging.
     *
     * @param trace  true to enable federation trace logging;
     *               false to disable federation trace logging.
     */
   @Description("Set the trace to true to enable federation trace logging; " +
                "false to disable federation trace logging.")
    void setTraceLogging(boolean trace);
    }
