package com.tangosol.internal.federation.util;

import com.tangosol.internal.federation.FederationManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.partition.PartitionSet;

import java.util.function.Supplier;

/**
 * Trace logging of the federation journal: how records are journaled,
 * sent, acknowledged and applied.
 * <p>
 * Tracing is switched on and off with the federation trace logging switch
 * ({@link FederationManager#s_fTraceLogging}, set through the
 * FederationManager and Destination MBeans). While it is off,
 * {@link #trace trace} lines are dropped and {@link #log} messages are
 * logged at their own level; while it is on, both are logged at no more
 * detailed a level than {@link CacheFactory#LOG_INFO}, so that they show.
 */
public abstract class JournalTrace
    {
    // ----- JournalTrace methods -------------------------------------------

    /**
     * Return true if federation trace logging is on.
     *
     * @return true if trace logging is on
     */
    public static boolean isEnabled()
        {
        return FederationManager.s_fTraceLogging;
        }

    /**
     * Log a journal message at the specified level (at most
     * {@link CacheFactory#LOG_INFO} while trace logging is on).
     *
     * @param sMsg    the message
     * @param nLevel  the log level
     */
    public static void log(String sMsg, int nLevel)
        {
        CacheFactory.log(sMsg, isEnabled() ? Math.min(nLevel, CacheFactory.LOG_INFO) : nLevel);
        }

    /**
     * Log a trace line for an event of a partition, if trace logging is on.
     *
     * @param event         the event
     * @param nPid          the partition id, or -1 if none
     * @param sParticipant  the participant concerned, or null
     * @param supplier      supplies the details, or null for none; called
     *                      only if trace logging is on
     */
    public static void trace(Event event, int nPid, String sParticipant, Supplier<String> supplier)
        {
        if (isEnabled())
            {
            write("partition " + nPid, event, sParticipant, supplier);
            }
        }

    /**
     * Log a trace line for an event of a set of partitions, if trace logging
     * is on.
     *
     * @param event         the event
     * @param parts         the partitions
     * @param sParticipant  the participant concerned, or null
     * @param supplier      supplies the details, or null for none; called
     *                      only if trace logging is on
     */
    public static void trace(Event event, PartitionSet parts, String sParticipant, Supplier<String> supplier)
        {
        if (isEnabled())
            {
            write("partitions " + parts, event, sParticipant, supplier);
            }
        }

    // ----- internal methods -----------------------------------------------

    /**
     * Format and log a trace line.
     *
     * @param sWhere        the partition(s) the event is about
     * @param event         the event
     * @param sParticipant  the participant concerned, or null
     * @param supplier      supplies the details, or null for none
     */
    protected static void write(String sWhere, Event event, String sParticipant, Supplier<String> supplier)
        {
        StringBuilder sb = new StringBuilder(sWhere).append('|').append(event);
        if (sParticipant != null)
            {
            sb.append("|participant ").append(sParticipant);
            }
        if (supplier != null)
            {
            sb.append('|').append(supplier.get());
            }

        CacheFactory.log(sb.toString(), CacheFactory.LOG_INFO);
        }

    // ----- inner enum: Event ----------------------------------------------

    /**
     * The traced events.
     */
    public enum Event
        {
        /**
         * A destination controller is connecting to its participant.
         */
        CONNECTING_TO_PARTICIPANT,

        /**
         * A distribution filter kept an entry from a participant.
         */
        DISTRIBUTION_FILTER_VETOED_ENTRY,

        /**
         * A partition is being evaluated for records to send.
         */
        EVALUATE_PARTITION_FOR_SEND,

        /**
         * The range of envelope ids to send was evaluated.
         */
        EVALUATE_RANGE_FOR_SEND,

        /**
         * A journal record was created.
         */
        JOURNAL_RECORD_CREATED,

        /**
         * Records of a range to send were not found.
         */
        MISSING_RECORDS_IN_RANGE,

        /**
         * A destination was notified of pending partitions.
         */
        NOTIFY_PENDING,

        /**
         * A partition arrived (was assigned, transferred or recovered).
         */
        PARTITION_ARRIVED,

        /**
         * The set of partitions pending to be sent changed.
         */
        PENDING_PARTITIONS,

        /**
         * A partition was removed from the pending partitions.
         */
        REMOVE_PENDING,

        /**
         * A replicate request was dropped without being sent.
         */
        REPLICATE_REQUEST_DROPPED,

        /**
         * A replicate request was received.
         */
        REPLICATE_REQUEST_RECEIVED,

        /**
         * A replicate request was sent.
         */
        REPLICATE_REQUEST_SENT,

        /**
         * A replicate response was ignored.
         */
        REPLICATE_RESPONSE_IGNORED,

        /**
         * A replicate response was received.
         */
        REPLICATE_RESPONSE_RECEIVED,

        /**
         * A replicate response was sent.
         */
        REPLICATE_RESPONSE_SENT,

        /**
         * A participant's trackers were reset to the last acknowledged id.
         */
        RESET_TO_LAST_ACK,

        /**
         * The response to a request had already been sent.
         */
        RESPONSE_ALREADY_SENT,

        /**
         * Sending a partition was canceled.
         */
        SEND_CANCELED,

        /**
         * The range of envelope ids to send was calculated.
         */
        SEND_RANGE_CALCULATED,

        /**
         * Envelopes were skipped for participants.
         */
        SKIP_PROCESSING,

        /**
         * A sync request (replicate all) was created for a partition.
         */
        SYNC_REQUEST_CREATED,

        /**
         * An expired entry was kept from a participant.
         */
        VETOED_EXPIRED_ENTRY
        }
    }
