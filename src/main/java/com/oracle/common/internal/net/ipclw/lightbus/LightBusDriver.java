package com.oracle.common.internal.net.ipclw.lightbus;

import com.oracle.common.base.Blocking;
import com.oracle.common.base.Collector;
import com.oracle.common.base.NaturalHasher;
import com.oracle.common.collections.ConcurrentLinkedQueue;
import com.oracle.common.collections.CopyOnWriteLongArray;
import com.oracle.common.collections.LongArray;
import com.oracle.common.internal.Platform;
import com.oracle.common.internal.net.ipclw.mql.Context;
import com.oracle.common.internal.net.ipclw.mql.KeyRegistry;
import com.oracle.common.internal.net.ipclw.mql.LazyKeyedBufferSequence;
import com.oracle.common.internal.net.ipclw.mql.LocalQueue;
import com.oracle.common.internal.net.ipclw.mql.MessageQueue;
import com.oracle.common.internal.net.ipclw.mql.MultiInterfaceKeyRegistry;
import com.oracle.common.internal.net.ipclw.mql.Timers;
import com.oracle.common.internal.net.socketbus.SocketBusDriver;
import com.oracle.common.io.BufferManager;
import com.oracle.common.io.BufferManagers;
import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.BufferSequenceInputStream;
import com.oracle.common.io.Buffers;
import com.oracle.common.io.MultiBufferSequence;
import com.oracle.common.net.SelectionService;
import com.oracle.common.net.TcpSocketProvider;
import com.oracle.common.net.exabus.Bus;
import com.oracle.common.net.exabus.Depot;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.spi.Driver;
import com.oracle.common.net.exabus.util.PollingEventCollector;
import com.oracle.common.net.exabus.util.UrlEndPoint;
import com.oracle.common.util.Duration;
import com.oracle.common.util.MemorySize;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectableChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The LightBusDriver is a {@link Driver} implementation that creates
 * {@link LightMessageBus} and {@link LightMemoryBus} instances, using a
 * {@link SocketBusDriver} for endpoint resolution and MQL for data
 * transport.
 */
public class LightBusDriver
        implements Driver {

    // ----- Depends interface ----------------------------------------------

    /**
     * Parameters used to configure a {@link LightBusDriver}.
     */
    public interface Dependencies {
        /**
         * Return the socket bus dependencies.
         *
         * @return the socket bus dependencies
         */
        public SocketBusDriver.Dependencies getSocketBusDependencies();

        /**
         * Return the MQL dependencies.
         *
         * @return the MQL dependencies
         */
        public Context.Dependencies getMqlDependencies();

        /**
         * Return the target efficiency used by a receiver to decide between
         * a busy-wait and an event-driven polling strategy.
         *
         * @return the minimum desired efficiency in range of 0.0 to 1.0
         */
        public float getEfficiency();

        /**
         * Return the amount of time a receiver busy-spins while polling for
         * fragments. A positive value forces the receiver to always use the
         * busy-wait strategy.
         * <p>
         * The default value is 0.
         *
         * @return the maximum amount of time to busy-spin
         */
        public int getBusyWaitMicros();

        /**
         * Return a busy wait strategy that busy-spins for short intervals
         * after sending a message to a receiver.
         * <p>
         * The default value is 0.
         *
         * @return the maximum amount of time to busy-spin after the send of
         *         a fragment
         */
        public int getBusyFlushMicros();

        /**
         * Return a busy wait strategy for a background flusher thread that
         * busy-spins for short intervals after sending fragments.
         * <p>
         * The default value is 0.
         *
         * @return the maximum amount of time to busy-spin after the send of
         *         a fragment in the background flusher thread
         */
        public int getBusyBackgroundFlushMicros();

        /**
         * Return the amount of time, in milliseconds, a sender should wait for
         * additional fragments prior to flushing a message queue.
         *
         * @return the flush interval in milliseconds
         */
        public long getAutoFlushIntervalMillis();

        /**
         * Return the amount of buffered fragment space that, upon exceeding,
         * will trigger a flush to a remote peer.
         *
         * @return the buffered fragment space trigger in bytes
         */
        public int getAutoFlushByteThreshold();

        /**
         * Return the number of ACKs received before an ACK is polled for
         * explicitly.
         * <p>
         * The default value is 1/3 of the maximum number of outstanding
         * messages.
         *
         * @return the number of ACKs received before an ACK is polled for
         *         explicitly
         */
        public long getAckPollLimit();

        /**
         * Return if ACKs are sent via a passive or explicit IO operation.
         * <p>
         * The default value is true.
         *
         * @return true if ACKs should be sent lazily
         */
        public boolean isLazyAckEnabled();

        /**
         * Return the qualifier indicating if death detection is enabled or
         * disabled.
         * <p>
         * The default value is true, which means that death detection is
         * enabled.
         *
         * @return true to enable death detection, false to disable.
         */
        public boolean isDeathDetectionEnabled();

        /**
         * Return the maximum number of contexts for polling messages.
         *
         * @return the maximum number of contexts for polling messages
         */
        public int getMaximumReceiveContexts();

        /**
         * Return the maximum number of contexts that will be used for
         * polling messages from a single remote machine (a value of zero or
         * less has no limit).
         *
         * @return the number of maximum number of contexts per machine
         */
        public int getMaximumReceiveContextsPerMachine();

        /**
         * Return the number of connections that will attach to a single
         * MQL receive context before another context is used.
         *
         * @return the context load factor
         */
        public int getReceiveContextLoadFactor();

        /**
         * Return the amount of time, in milliseconds, that the bus will delay
         * between accepting clients.
         * <p>
         * The default value is zero.
         *
         * @return the amount of the delay interval, in milliseconds, between
         *         accepting clients of this bus
         */
        public long getAcceptDelayMillis();

        /**
         * Return the maximum time, in milliseconds, the bus will stall between
         * attempts to resynchronize bus statistics (i.e. metadata, not data).
         *
         * @return the amount of the delay interval, in milliseconds, between
         *         bus synchronization operations.
         */
        public long getBusSyncMillis();

        /**
         * Return whether synchronization with peers should occur as part of the
         * process of establishing a connection.
         *
         * @return true if a bus should attempt to synchronize with new peers
         */
        public boolean isSyncOnConnect();

        /**
         * Return the minimum number of send credits per connection. A
         * negative value lets each receiver size its readspace adaptively.
         *
         * @return the minimum number of send credits per connection
         */
        public int getMinimumSendCreditsPerConnection();

        /**
         * Return the frequency, in milliseconds, to log bus statistics.
         * <p>
         * The default (0) logs no statistics.
         *
         * @return the frequency in milliseconds to log bus statistics
         */
        public long getStatisticsLoggingIntervalMillis();

        /**
         * Return the duration, in milliseconds, after which a bus will attempt
         * to warn and optionally fix certain unrecoverable errors.
         * <p>
         * A zero or negative threshold will instruct the bus to compute a
         * sensible default, which depends on the AutoFlushInterval.
         *
         * @return the threshold in milliseconds
         */
        public long getStuckThresholdMillis();

        /**
         * Return the action to be performed when an unrecoverable failure has
         * been detected.
         *
         * @return the action performed when an unrecoverable failure has been
         *         detected.
         */
        public UnrecoverableFailureAction getUnrecoverableFailureAction();

        /**
         * Return the logger the bus should utilize.
         *
         * @return the logger
         */
        public Logger getLogger();

        /**
         * Actions to be performed when certain irrecoverable failures are
         * detected.
         */
        public enum UnrecoverableFailureAction {
            /**
             * Indicates that the bus should simply log a failure message when
             * an unrecoverable state has been detected.
             */
            LOG,

            /**
             * Indicates that a bus should disconnect from the peer when an
             * unrecoverable state has been detected.
             */
            DISCONNECT,

            /**
             * Indicates that a bus should abort when an unrecoverable state has
             * been detected.
             */
            ABORT
        }
    }

    /**
     * A {@link Dependencies} object defining various tuning and
     * configuration for an {@link LightBusDriver} and the buses it creates.
     */
    public static class DefaultDependencies
            implements Dependencies {
        // ----- constructors -----------------------------------------------

        /**
         * Default constructor.
         */
        public DefaultDependencies() {
            // Every setting comes from system properties or from lazily computed defaults.
            this(null);
        }

        /**
         * Construct the default with dependencies based on the provided
         * dependencies.
         *
         * @param deps the base dependencies
         */
        public DefaultDependencies(Dependencies deps) {
            // With null, every field keeps the value read from its system property when the object
            // was constructed.
            if (deps != null) {
                m_depsSocket                    = deps.getSocketBusDependencies();
                m_depsMql                       = deps.getMqlDependencies();
                m_flEfficiency                  = deps.getEfficiency();
                m_cMicrosBusyWait               = deps.getBusyWaitMicros();
                m_cMicrosBusyFlush              = deps.getBusyFlushMicros();
                m_cMicrosBusyBackgroundFlush    = deps.getBusyBackgroundFlushMicros();
                m_cMillisAutoFlushInterval      = deps.getAutoFlushIntervalMillis();
                m_cbAutoFlush                   = deps.getAutoFlushByteThreshold();
                m_cAckPollLimit                 = deps.getAckPollLimit();
                m_fLazyAck                      = deps.isLazyAckEnabled();
                m_fDetectDeath                  = deps.isDeathDetectionEnabled();
                m_cContextRx                    = deps.getMaximumReceiveContexts();
                m_cContextRxPerMachine          = deps.getMaximumReceiveContextsPerMachine();
                m_cContextRxLoadFactor          = deps.getReceiveContextLoadFactor();
                m_cMillisDelayAccept            = deps.getAcceptDelayMillis();
                m_cMillisBusSync                = deps.getBusSyncMillis();
                m_fConnSync                     = deps.isSyncOnConnect();
                m_cMinSendCreditsPerConnection  = deps.getMinimumSendCreditsPerConnection();
                m_cMillisStats                  = deps.getStatisticsLoggingIntervalMillis();
                m_cMillisStuckThreshold         = deps.getStuckThresholdMillis();
                m_actionFail                    = deps.getUnrecoverableFailureAction();
                m_logger                        = deps.getLogger();
            }
        }

        // ----- Dependencies interface -------------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        public SocketBusDriver.Dependencies getSocketBusDependencies() {
            SocketBusDriver.Dependencies deps = m_depsSocket;
            if (deps == null) {
                // The default uses the multiplexed TCP provider and this driver's protocol names,
                // so that the socket driver resolves imb and irb endpoints. It is created once and
                // cached.
                deps = m_depsSocket = new SocketBusDriver.DefaultDependencies()
                                        .setSocketProvider(TcpSocketProvider.MULTIPLEXED)
                                        .setMessageBusProtocol(MESSAGE_BUS_PROTOCOL)
                                        .setMemoryBusProtocol(MEMORY_BUS_PROTOCOL);
            }
            return deps;
        }

        /**
         * Specify the socket bus dependencies.
         *
         * @param deps the socket bus dependencies
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setSocketBusDependencies(SocketBusDriver.Dependencies deps) {
            m_depsSocket = deps;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Context.Dependencies getMqlDependencies() {
            // The MQL settings are built once, on first use, and are reused after that unless
            // setMqlDependencies replaces them.
            Context.Dependencies deps = m_depsMql;
            if (deps == null) {
                // Every property here is named after this class, for example
                // com.oracle.common.internal.net.ipclw.lightbus.LightBusDriver.mtu.
                String sPropPrefix = LightBusDriver.class.getName();

                //
                // Configure the MQL
                //
                BufferManager                  mgr       = BufferManagers.getNetworkDirectManager();
                // The transport defaults to RC. valueOf throws IllegalArgumentException for a name
                // that is not a constant.
                Context.Dependencies.Transport trans     = Context.Dependencies.Transport.valueOf(System.getProperty(sPropPrefix + ".transport", Context.Dependencies.Transport.RC.name()));
                int                            nFlags    = 8;
                // Flags from the registry's context are merged in only when the buffer manager is
                // a KeyRegistry.
                if (mgr instanceof KeyRegistry) {
                    nFlags |= ((KeyRegistry) mgr).getContext().getDependencies().getFlags();
                    if (trans == Context.Dependencies.Transport.UDP) {
                        // UDP flips flag 4 inherited from the registry context
                        nFlags ^= 4;
                    }
                }
                // Only one of the exact values light, medium or full adds a flag. Any other value,
                // or no property, adds none.
                String sChecking = System.getProperty(sPropPrefix + ".checksum");
                if ("light".equals(sChecking)) {
                    nFlags |= 0x1000000;
                } else if ("medium".equals(sChecking)) {
                    nFlags |= 0x2000000;
                } else if ("full".equals(sChecking)) {
                    nFlags |= 0x4000000;
                }

                // By default each receive context gets half the manager's capacity split evenly,
                // clamped to Integer.MAX_VALUE. For example, 8 GB over 4 contexts gives 1 GB each,
                // and 64 GB over 1 context is clamped to 2147483647.
                long                 cbMaxReadspace  = 0;
                String               scbMaxReadspace = System.getProperty(sPropPrefix + ".maxReadspace");

                if (scbMaxReadspace == null) {
                    // This may set the receive context count from the platform when that count is
                    // still zero.
                    cbMaxReadspace = mgr.getCapacity() / 2 / getMaximumReceiveContexts();
                    if( cbMaxReadspace > Integer.MAX_VALUE) {
                        cbMaxReadspace = Integer.MAX_VALUE;
                    }
                } else {
                    // An explicit maxReadspace is a total that is split evenly across receive
                    // contexts. For example, "4GB" with 4 contexts gives 1 GB per context.
                    cbMaxReadspace = getSafeMemorySize(scbMaxReadspace) / getMaximumReceiveContexts();
                }
                
                int                  cbMTU           = (int)getSafeMemorySize(
                                                            System.getProperty(sPropPrefix + ".mtu", "32KB"));
                int                  cbHeader        = (int)getSafeMemorySize(
                                                            System.getProperty(sPropPrefix + ".coalesceHeader", "64"));
                int                  cMsgOut         = Integer.parseInt(
                                                            System.getProperty(sPropPrefix + ".writedepth", "32"));
                // Write space defaults to the larger of 1 MB and two MTUs. The 32 KB default MTU
                // gives 1 MB, and an MTU of 1 MB gives 2 MB.
                long                 cbWritespace    = getSafeMemorySize(
                                                            System.getProperty(sPropPrefix + ".writespace", String.valueOf(Math.max(1024 * 1024, cbMTU * 2))));
                // The chain ends by returning from the local-queue settings to the context
                // settings, and that result is what gets cached. Properties are therefore read
                // only on the first call. Readspace starts at zero and is filled by the receivers.
                deps = m_depsMql = new Context.DefaultDependencies()
                                            .setTransport(trans)
                                            .setFlags(nFlags)
                                            .setBufferManager(mgr)
                                            .setMaximumMessageSizeBytes(cbMTU)
                                            .setMaximumMessageHeaderCoalesceSizeBytes(cbHeader)
                                            .setMaximumWriteSpaceBytes((int)cbWritespace)
                                            .setMaximumOutstandingMessageCount(cMsgOut)
                                            .setMaximumAddressResolutionRate(Integer.parseInt(System.getProperty(sPropPrefix + ".maximumAddressResolutionRate",           "1000000")))
                                            .setMaximumOutstandingAddressResolutions(Integer.parseInt(System.getProperty(sPropPrefix + ".maximumOutstandingAddressResolutions", "1")))
                                            .setMaximumPathResolutionRate(Integer.parseInt(System.getProperty(sPropPrefix + ".maximumPathResolutionRate",               "1000000")))
                                            .setMaximumOutstandingPathResolutions(Integer.parseInt(System.getProperty(sPropPrefix + ".maximumOutstandingPathResolutions", "1")))
                                            .setUnsafeOption(Boolean.parseBoolean(System.getProperty(sPropPrefix + ".unsafeSynchronization",                            "true")) ? 1 : 0)
                                            .getDefaultLocalQueueDependencies()
                                                .setInitialReceiveSpaceBytes(0)
                                                .setMaximumReceiveSpaceBytes((int)cbMaxReadspace)
                                                .setBufferReclaimThreshold(Float.parseFloat(System.getProperty(sPropPrefix + ".readspaceReclaimThreshold", "0")))
                                                .getContextDependencies();
            }
            return deps;
        }

        /**
         * Specify the efficiency relative to the available CPU that will
         * trigger a spin wait.
         *
         * @param flEfficiency the target efficiency
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setEfficiency(float flEfficiency) {
            m_flEfficiency = flEfficiency;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getEfficiency() {
            return m_flEfficiency;
        }

        /**
         * Specify the MQL dependencies.
         *
         * @param deps the MQL dependencies
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setMqlDependencies(Context.Dependencies deps) {
            m_depsMql = deps;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getBusyWaitMicros() {
            return m_cMicrosBusyWait;
        }

        /**
         * Specify the amount of time a receiver busy-spins while polling for
         * fragments.
         *
         * @param cMicros the maximum amount of time to busy-spin
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setBusyWaitMicros(int cMicros) {
            m_cMicrosBusyWait = cMicros;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getBusyFlushMicros() {
            return m_cMicrosBusyFlush;
        }

        /**
         * Specify the amount of time to busy-spin after sending a message.
         *
         * @param cMicros the maximum amount of time to busy-spin
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setBusyFlushMicros(int cMicros) {
            m_cMicrosBusyFlush = cMicros;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getBusyBackgroundFlushMicros() {
            return m_cMicrosBusyBackgroundFlush;
        }

        /**
         * Specify the amount of time the background flusher thread busy-spins
         * after sending a message.
         *
         * @param cMicros the maximum amount of time the background flusher
         *                thread will busy-spin
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setBusyBackgroundFlushMicros(int cMicros) {
            m_cMicrosBusyBackgroundFlush = cMicros;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getAutoFlushIntervalMillis() {
            long cMillis = m_cMillisAutoFlushInterval;
            // Zero or a negative interval becomes 250 ms. The result is stored so that later
            // readers get the same value.
            if (cMillis <= 0) {
                cMillis = 250;
                m_cMillisAutoFlushInterval = cMillis;
            }

            return cMillis;
        }

        /**
         * Specify the automatic flush interval used by the buses.
         *
         * @param cMillis the automatic flush interval
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setAutoFlushIntervalMillis(long cMillis) {
            m_cMillisAutoFlushInterval = cMillis;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getAutoFlushByteThreshold() {
            return m_cbAutoFlush;
        }

        /**
         * Specify the amount of buffered fragment space that, upon exceeding,
         * will trigger a flush to a remote peer.
         *
         * @param cbThreshold the buffered fragment space trigger in bytes
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setAutoFlushByteThreshold(int cbThreshold) {
            m_cbAutoFlush = cbThreshold;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getAckPollLimit() {
            long cAck = m_cAckPollLimit;
            // Zero derives the limit from the write depth; the default depth of 32 gives 10. The
            // result is cached, and other values are returned unchanged.
            if (cAck == 0) {
                cAck = m_cAckPollLimit = getMqlDependencies().getMaximumOutstandingMessageCount() / 3;
            }

            return cAck;
        }

        /**
         * Specify the number of ACKs received before an ACK is polled for
         * explicitly.
         * <p>
         * A value of zero selects 1/3 of the maximum number of outstanding
         * messages.
         *
         * @param cAck the number of ACKs received before an ACK is polled for
         *             explicitly
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setAckPollLimit(long cAck) {
            m_cAckPollLimit = cAck;

            return this;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isLazyAckEnabled() {
            return m_fLazyAck;
        }

        /**
         * Specify if ACKs are sent lazily.
         *
         * @param fLazy true if ACKs should be sent lazily
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies isLazyAckEnabled(boolean fLazy) {
            m_fLazyAck = fLazy;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isDeathDetectionEnabled() {
            return m_fDetectDeath;
        }

        /**
         * Specify the qualifier indicating if death detection is enabled or
         * disabled.
         *
         * @param fDetect true to enable death detection, false to disable.
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setDeathDetectionEnabled(boolean fDetect) {
            m_fDetectDeath = fDetect;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getMaximumReceiveContexts() {
            int cContextRx = m_cContextRx;
            // Zero selects the full fair share of processors. The field's own default is the
            // square root of that share, so 16 processors give 4 contexts by default and 16 when
            // zero is set explicitly.
            if (cContextRx == 0) {
                cContextRx = m_cContextRx = Platform.getPlatform().getFairShareProcessors();
            }
            return cContextRx;
        }

        /**
         * Specify the number of contexts that will poll for incoming data.
         *
         * @param cContext the number of contexts
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setMaximumReceiveContexts(int cContext) {
            m_cContextRx = cContext;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getMaximumReceiveContextsPerMachine() {
            return m_cContextRxPerMachine;
        }

        /**
         * Specify the maximum number of polling contexts that will be acquired
         * for each remote machine.
         *
         * @param cContext the maximum number of contexts per machine
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setMaximumReceiveContextsPerMachine(int cContext) {
            m_cContextRxPerMachine = cContext;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getReceiveContextLoadFactor() {
            return m_cContextRxLoadFactor;
        }

        /**
         * Specify the amount of connections that will be bound to a single
         * context.
         *
         * @param cConnection the number of connections that will attach to a
         *                    single context
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setReceiveContextLoadFactor(int cConnection) {
            m_cContextRxLoadFactor = cConnection;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getAcceptDelayMillis() {
            return m_cMillisDelayAccept;
        }

        /**
         * Specify the amount of time that the bus will delay between accepting
         * new client connections.
         *
         * @param cMillis the amount of time that the bus will delay between
         *                accepting new client connections.
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setAcceptDelayMillis(long cMillis) {
            m_cMillisDelayAccept = cMillis;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getBusSyncMillis() {
            return m_cMillisBusSync;
        }

        /**
         * Specify the maximum amount of time that the bus will stall between
         * attempts to resynchronize bus statistics (i.e. metadata, not data).
         *
         * @param cMillis the amount of the delay interval, in milliseconds,
         *                between bus synchronization operations.
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setBusSyncMillis(long cMillis) {
            m_cMillisBusSync = cMillis;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSyncOnConnect() {
            return m_fConnSync;
        }

        /**
         * Specify whether synchronization with peers should occur as part of
         * the process of establishing a connection.
         *
         * @param fSync true to enable synchronization on connection, false to
         *              disable
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setSyncOnConnection(boolean fSync) {
            m_fConnSync = fSync;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getMinimumSendCreditsPerConnection() {
            return m_cMinSendCreditsPerConnection;
        }

        /**
         * Configure the minimum amount of send credits per connection.
         *
         * @param cCredits the desired minimum send credit count
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setMinimumSendCreditsPerConnection(int cCredits) {
            m_cMinSendCreditsPerConnection = cCredits;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getStatisticsLoggingIntervalMillis() {
            return m_cMillisStats;
        }

        /**
         * Specify the frequency at which to log bus statistics.
         * <p>
         * The default (0) logs no statistics.
         *
         * @param cMillis the frequency in milliseconds to log bus statistics
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setStatisticsLoggingIntervalMillis(long cMillis) {
            m_cMillisStats = cMillis;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getStuckThresholdMillis() {
            long cMillis = m_cMillisStuckThreshold;
            // When the threshold is zero, it becomes the larger of 30 s and ten auto-flush
            // intervals: 30000 ms with the default 250 ms interval, and 50000 ms with a 5 s
            // interval.
            if (cMillis <= 0) {
                m_cMillisStuckThreshold = cMillis += Math.max(30_000L, 10 * getAutoFlushIntervalMillis());
            }
            return cMillis;
        }

        /**
         * Configure the duration, in milliseconds, after which a bus will
         * attempt to warn and optionally fix certain unrecoverable errors.
         * <p>
         * A zero or negative threshold will instruct the bus to compute a
         * sensible default, which depends on the AutoFlushInterval.
         *
         * @param cMillis the amount of time after which an unrecovered
         *                failure will be reported
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setStuckThresholdMillis(long cMillis) {
            m_cMillisStuckThreshold = cMillis;

            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public UnrecoverableFailureAction getUnrecoverableFailureAction() {
            UnrecoverableFailureAction actionFail = m_actionFail;
            // Null falls back to LOG. The field itself defaults to ABORT unless the property says
            // otherwise.
            if (actionFail == null) {
                m_actionFail = actionFail = UnrecoverableFailureAction.LOG;
            }

            return actionFail;
        }

        /**
         * Specifies the action to be performed when an unrecoverable
         * failure has been detected.
         *
         * @param actionFail the action
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setUnrecoverableFailureAction(UnrecoverableFailureAction actionFail) {
            m_actionFail = actionFail;

            return this;
        }

        /**
         * Return the logger the bus should utilize, falling back to the
         * driver's logger.
         *
         * @return the logger
         */
        @Override
        public Logger getLogger() {
            Logger logger = m_logger;

            // The fallback is not stored, so setting a logger later still takes effect.
            return logger == null ? LOGGER : logger;
        }

        /**
         * Specifies the {@link Logger} to be used for logging bus events.
         *
         * @param logger the logger
         *
         * @return this {@link DefaultDependencies}
         */
        public DefaultDependencies setLogger(Logger logger) {
            m_logger = logger;

            return this;
        }

        /**
         * Validate the current dependencies.
         *
         * @return this {@link DefaultDependencies}
         */
        protected DefaultDependencies validate() {
            // The MTU must be at least 1 KB and the efficiency must be within 0..1 inclusive.
            // Reading the MQL settings here also builds them if they have not been built yet.
            if (getMqlDependencies().getMaximumMessageSizeBytes() < 1 * 1024) {
                throw new IllegalArgumentException("MQL MaximumMessageSize must be at least 1024");
            }
            if (getEfficiency() < 0.0 || getEfficiency() > 1.0) {
                throw new IllegalArgumentException("efficiency must be in range of 0..1");
            }
            return this;
        }

        // ----- data members -----------------------------------------------

        /**
         * The {@link SocketBusDriver.Dependencies}.
         */
        protected SocketBusDriver.Dependencies m_depsSocket;

        /**
         * The MQL {@link Context.Dependencies}.
         */
        protected Context.Dependencies m_depsMql;
        
        /**
         * The optimal efficiency target.
         */
        protected float m_flEfficiency = Float.parseFloat(System.getProperty(LightBusDriver.class.getName() + ".efficiency", ".05"));

        /**
         * The maximum amount of time a receiver busy-spins while polling.
         */
        protected int m_cMicrosBusyWait = (int)new Duration(System.getProperty(LightBusDriver.class.getName() + ".busyWait", "0us"))
                                                                                    .as(Duration.Magnitude.MICRO);

        /**
         * The maximum amount of time to busy-spin after the send of a
         * fragment.
         */
        protected int m_cMicrosBusyFlush = (int)new Duration(System.getProperty(LightBusDriver.class.getName() + ".busyFlush", "0us"))
                                                                                    .as(Duration.Magnitude.MICRO);

        /**
         * The maximum amount of time the background flusher thread will
         * busy-spin.
         */
        protected int m_cMicrosBusyBackgroundFlush = (int)new Duration(System.getProperty(LightBusDriver.class.getName() + ".busyBackgroundFlush", "0us"))
                                                                                    .as(Duration.Magnitude.MICRO);

        /**
         * The interval between flush attempts.
         */
        protected long m_cMillisAutoFlushInterval = new Duration(System.getProperty(LightBusDriver.class.getName() + ".autoFlushInterval", "0"))
                                                                                    .as(Duration.Magnitude.MILLI);

        /**
         * The amount of buffered fragment space that, upon exceeding,
         * will trigger a flush to a remote peer.
         */
        protected int m_cbAutoFlush = (int)getSafeMemorySize(System.getProperty(LightBusDriver.class.getName() + ".autoFlushByteThreshold", "32KB"));

        /**
         * The number of ACKs received before an ACK is polled for explicitly.
         */
        protected long m_cAckPollLimit = Long.parseLong(System.getProperty(LightBusDriver.class.getName() + ".ackPollLimit", "0"));

        /**
         * If ACKs are sent via a passive or explicit IO operation.
         */
        protected boolean m_fLazyAck = Boolean.parseBoolean(System.getProperty(LightBusDriver.class.getName() + ".lazyAcks", "true"));

        /**
         * The number of polling contexts.
         */
        protected int m_cContextRx = Integer.parseInt(System.getProperty(
                                        LightBusDriver.class.getName() + ".maximumReceiveContexts",
                                        Integer.toString((int)Math.sqrt(Platform.getPlatform().getFairShareProcessors()))));

        /**
         * The number of polling contexts per remote machine.
         */
        protected int m_cContextRxPerMachine = Integer.parseInt(System.getProperty(
                                                LightBusDriver.class.getName() + ".maximumReceiveContextsPerMachine",
                                                "0"));

        /**
         * The amount of connections that will bind to a polling context.
         */
        protected int m_cContextRxLoadFactor = Integer.parseInt(System.getProperty(
                                                LightBusDriver.class.getName() + ".receiveContextLoadFactor",
                                                "1"));

        /**
         * The amount of time that the bus will delay between accepting new
         * client connections.
         */
        protected long m_cMillisDelayAccept = new Duration(System.getProperty(
                                                LightBusDriver.class.getName() + ".acceptDelay",
                                                "0ms")).as(Duration.Magnitude.MILLI);
        
        /**
         * The maximum amount of time the bus will stall between attempts to
         * resynchronize bus statistics (i.e. metadata, not data).
         */
        protected long m_cMillisBusSync = new Duration(System.getProperty(
                                                LightBusDriver.class.getName() + ".busSyncLimit",
                                                "30s")).as(Duration.Magnitude.MILLI);

        /**
         * Whether synchronization with peers should occur as part of the
         * process of establishing a connection.
         */
        protected boolean m_fConnSync = Boolean.parseBoolean(System.getProperty(
                                                LightBusDriver.class.getName() + ".syncOnConnect",
                                                "true"));

        /**
         * The minimum number of send credits per connection. A negative value
         * lets the receivers size their readspace adaptively.
         */
        protected int m_cMinSendCreditsPerConnection = Integer.parseInt(System.getProperty(
                                                            LightBusDriver.class.getName() + ".minimumSendCreditsPerConnection",
                                                            "-1"));
        
        /**
         * The frequency at which logging of various statistics will occur.
         */
        protected long m_cMillisStats = new Duration(System.getProperty(
                                            LightBusDriver.class.getName() + ".statsInterval",
                                            "0")).as(Duration.Magnitude.MILLI);

        /**
         * The duration, in milliseconds, after which a bus will attempt to
         * warn and optionally fix certain unrecoverable errors. A zero or
         * negative threshold will instruct the bus to compute a sensible
         * default.
         */
        protected long m_cMillisStuckThreshold = new Duration(System.getProperty(
                                                    LightBusDriver.class.getName() + ".stuckThreshold",
                                                    "0")).as(Duration.Magnitude.MILLI);

        /**
         * The action to perform for certain irrecoverable failures.
         */
        protected UnrecoverableFailureAction m_actionFail = UnrecoverableFailureAction.valueOf(
                                                    System.getProperty(
                                                        LightBusDriver.class.getName() + ".failureAction",
                                                        UnrecoverableFailureAction.ABORT.name()));
        /**
         * The logger used for bus events.
         */
        protected Logger m_logger;

        /**
         * Flag indicating if death detection is enabled or disabled.
         */
        protected boolean m_fDetectDeath = Boolean.parseBoolean(System.getProperty(LightBusDriver.class.getName() + ".deathDetectionEnabled", "true"));

        private static long getSafeMemorySize(String sValue) {
            // Null gives -1. Any other string is parsed as a memory size, for example "32KB" gives
            // 32768.
            return (sValue == null) ? -1 : new MemorySize(sValue).getByteCount();
        }
    }

    // ----- LightBusDriver methods -----------------------------------------

    /**
     * Construct a LightBusDriver.
     *
     * @param deps  the dependencies
     */
    public LightBusDriver(Dependencies deps) {
        // The copy is validated before anything else is built, so an out-of-range MTU or
        // efficiency throws before any receiver exists.
        f_deps            = new LightBusDriver.DefaultDependencies(deps).validate();
        // deps must be non-null. The socket driver, buffer manager, fragment size and queue limit
        // are read from it directly rather than from the copy.
        f_driverSocket    = new SocketBusDriver(deps.getSocketBusDependencies());  // reuse the socket dep's
        // The receiver array is sized once and never grows, so this is the upper limit on receiver
        // threads for the life of the driver.
        f_aReceiver       = new Receiver[f_deps.getMaximumReceiveContexts()];
        f_mgrBuffer       = deps.getMqlDependencies().getBufferManager();
        f_cbFrag          = deps.getMqlDependencies().getMaximumMessageSizeBytes();
        f_cRxSpaceFragLimit = deps.getMqlDependencies().getDefaultLocalQueueDependencies().getMaximumReceiveMessageCount();
    }

    /**
     * Return the driver dependencies.
     *
     * @return the driver dependencies
     */
    public Dependencies getDependencies() {
        return f_deps;
    }

    /**
     * Register a callback for the fragments identified by the indicated
     * Bus#id.
     *
     * @param lId         the Bus#id
     * @param collector   the callback, or null to unregister
     */
    protected void registerFragmentCollector(long lId, AbstractLightBus.FragmentCollector collector) {
        // Passing null removes the id's collector. Otherwise the new collector replaces any
        // earlier one for that id. The read callback looks up collectors by the first long of each
        // fragment.
        if (collector == null) {
            f_laFragCollector.remove(lId);
        } else {
            f_laFragCollector.set(lId, collector);
        }
    }

    /**
     * Ensure that a Receiver is available and active and attach a connection
     * to it.
     *
     * @param addrLocal  the local address within the IP stack
     * @param addrRemote the remote address within the IP stack
     *
     * @return an acquired Receiver
     */
    protected Receiver acquireReceiver(InetAddress addrLocal, InetAddress addrRemote) {
        Receiver receiver;

        Dependencies deps                = getDependencies();
        int          nLoadFactor         = deps.getReceiveContextLoadFactor();
        int          cCtxMacLimit        = Math.min(deps.getMaximumReceiveContextsPerMachine(),
                                                    f_aReceiver.length);
        // This is the same monitor that attach and release take when they change the attach count
        // and clear slots, so the loads read during the scan cannot change underneath it.
        synchronized (this) {
            int ofNull     = -1; // no free slot
            int ofMin      = -1; // no loaded receiver
            int nMin       = Integer.MAX_VALUE;
            int nMacStart;
            // A per-machine limit of zero or less scans every slot, starting from a round-robin
            // offset so that successive connections spread out. A positive limit starts from the
            // remote address hash instead, so connections from one machine always land in the same
            // window of slots.
            if (cCtxMacLimit <= 0) {
                cCtxMacLimit = f_aReceiver.length;
                nMacStart  = m_cConnectsRoundRobin++;
            } else {
                nMacStart  = NaturalHasher.INSTANCE.hashCode(addrRemote);
            }

            // The first receiver found below the load factor is taken at once. Otherwise the scan
            // remembers the last empty slot it passed and the least loaded receiver, so a new
            // receiver is started only when every live receiver in the window is at or above the
            // load factor.
            for (int i = 0, c = cCtxMacLimit; i < c; ++i) {
                // Slots are scanned as a window of cCtxMacLimit consecutive offsets that starts at
                // nMacStart and wraps around the array. Math.abs folds the negative remainders
                // produced by a negative hash or a wrapped counter. With 4 slots and a limit of 2,
                // a start of 10 visits slots 2 and 3, and a start of -7 visits slot 3 and then
                // slot 2.
                int of = Math.abs((i+nMacStart) % f_aReceiver.length);
                receiver = f_aReceiver[of];
                if (receiver == null) {
                    ofNull = of;
                } else {
                    int nLoad = receiver.getAttachCount();
                    if (nLoad < nLoadFactor) {
                        receiver.attach();
                        return receiver;
                    } else if (nLoad < nMin) {
                        // remember the least used receiver
                        nMin  = nLoad;
                        ofMin = of;
                    }
                }
            }

            if (ofNull >= 0) {
                try {
                    // The new receiver is attached before its thread starts and before it is
                    // published in the array. Its polling loop therefore sees an attach count
                    // above zero and does not end immediately.
                    receiver = new Receiver(addrLocal, ofNull);
                    receiver.attach();
                    receiver.start();
                    f_aReceiver[ofNull] = receiver;
                    return receiver;
                } catch (IOException e) {
                    deps.getLogger().log(Level.WARNING, "Unexpected error in creating LightBusReceiver", e);
                    // If starting a receiver fails, the least loaded receiver in the window is
                    // used instead. When the window holds no receiver at all, the failure is
                    // rethrown as IllegalStateException.
                    if (ofMin < 0) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            // fall back to the least loaded Receiver
            receiver = f_aReceiver[ofMin];
            receiver.attach();

            return receiver;
        }
    }

    /**
     * Construct a new Receiver.
     *
     * @param addr  the local address to associated with the Receiver
     * @param of    the Receiver offset in the array of Receiver instances
     *
     * @return a new Receiver instance
     */
    Receiver makeReceiver(InetAddress addr, int of)
            throws IOException {
        return new Receiver(addr, of);
    }

    /**
     * A Receiver polls an MQL context for incoming fragments on behalf of
     * the connections attached to it.
     */
    class Receiver
            extends Thread
            implements PollingEventCollector.BusProcessor, Closeable, Collector<BufferSequence> {
        /**
         * Construct a Receiver.
         *
         * @param addr  the local address to associated with the Receiver.
         * @param of    the Receiver offset in the array of Receiver instances
         *
         * @throws IOException on I/O error
         */
        Receiver(InetAddress addr, int of)
                throws IOException {
            super(s_groupThreads, Receiver.class.getName());
            // The receiver is a daemon thread, so it does not keep the JVM running.
            setDaemon(true);

            f_of       = of;

            Dependencies                deps        = getDependencies();
            Context.DefaultDependencies depsCtx     = new Context.DefaultDependencies(deps.getMqlDependencies())
                                                        .setInetAddress(addr);
            // For key-registry managers on DEF, XRC or RC transports, this gives the context the
            // registry's context as its parent.
            configureContext(depsCtx);
            Context                     ctx         = new Context(depsCtx);

            ctx.open();
            ctx.setWakeupBuffer(f_buffWakeup);

            BufferManager  mgr   = f_mgrBuffer;
            // A multi-interface manager supplies the registry for this local address, a plain
            // registry is used as is, and any other manager leaves f_regKey null. add() uses this
            // to choose the wrapper for receive buffers.
            if (mgr instanceof MultiInterfaceKeyRegistry) {
                f_regKey = ((MultiInterfaceKeyRegistry) mgr).getRegistry(addr);
            } else if (mgr instanceof KeyRegistry) {
                f_regKey = (KeyRegistry) mgr;
            } else {
                f_regKey = null;
            }

            f_ctx      = ctx;
            f_queue    = ctx.openLocalQueue();

            f_queue.setReadCallback(
                new LocalQueue.ReadCallback() {
                    @Override
                    public void onMessage(BufferSequence bufseq, IOException eRx) throws IOException {
                        // A receive error is reported to every registered bus, and the fragment is
                        // released because no collector takes it.
                        if (eRx != null) {
                            onException(eRx);
                            bufseq.dispose();
                        } else {
                            ++m_cFragmentsInterval;

                            // Each fragment begins with the Bus#id of its target, read through the
                            // one shared header stream. An unreadable header is reported and the
                            // fragment is dropped.
                            BufferSequenceInputStream inHdr = f_inMsg.reset(bufseq);
                            AbstractLightBus.FragmentCollector collector;
                            try {
                                collector = f_laFragCollector.get(inHdr.readLong());
                            } catch (IOException e) {
                                collector = null;
                                onException(e);
                            }

                            // Fragments for an id with no registered collector are released at
                            // once. A known collector joins the flush set and raises the wakeup
                            // byte, so a spinning poll busy-polls again on the next pass.
                            if (collector == null) {
                                bufseq.dispose();
                            } else {
                                f_setFlush.add(collector);
                                // set the wakeup byte
                                f_buffWakeup.put(0, (byte) 1);
                                collector.add(inHdr, bufseq);
                            }
                        }
                    }
                }
            );

            // The read callback is installed before bind, so it is already in place when the queue
            // begins to receive.
            f_queue.bind();

            // prepare the receive queue for use
            int cMsgTarget = m_cRxSpaceFragTarget = 2;
            // The initial readspace target is 2 fragments of f_cbFrag bytes each. The buffers
            // arrive through add(), which places them on the queue.
            Buffers.allocate(f_mgrBuffer, this, cMsgTarget, f_cbFrag, 3);
        }

        // ----- closeable interface -----------------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized void close()
                throws IOException {
            // Close is deferred while connections are still attached or tasks are still queued.
            // Otherwise the context is closed here at once.
            if (m_cAttach > 0 || !f_queueRxTask.isEmpty()) {
                final Receiver r = this;

                // The slot is cleared only if it still holds this receiver, because
                // acquireReceiver may already have put a replacement there.
                if (f_of >= 0) {
                    synchronized (LightBusDriver.this) {
                        if (f_aReceiver[f_of] == r) {
                            f_aReceiver[f_of] = null;
                        }
                    }
                }

                SelectionService         svc  = getDependencies().getSocketBusDependencies().getSelectionService();
                // The new non-blocking channel serves only as the key for the selection service's
                // invoke calls. It is closed together with the context once the cleanup is done.
                final SelectableChannel  chan = getDependencies().getSocketBusDependencies().getSocketProvider().openSocketChannel();
                
                chan.configureBlocking(false);

                // defer the cleanup to the selection service until no
                // connections or tasks remain
                svc.invoke(chan, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Cleanup locks the receiver, as close and poll do, so
                                            // it never runs during a poll. It repeats every
                                            // auto-flush interval until no connection is attached
                                            // and no task is queued.
                                            synchronized (r) {
                                                if (m_cAttach > 0 || !f_queueRxTask.isEmpty()) {
                                                    Logger logger = getDependencies().getLogger();
                                                    if (logger != null && logger.isLoggable(Level.FINE)) {
                                                        logger.log(Level.FINE, "{0} performing asynchronous cleanup of {1} connections and {2} tasks", new Object[] {getName(), m_cAttach, f_queueRxTask.size() });
                                                    }
                                                    try {
                                                        if (m_cAttach > 0) {
                                                            // Buses still attached are told that the receiver is
                                                            // closing, and every collector is flushed so that
                                                            // pending acknowledgements go out.
                                                            onException(new IOException("Closing Receiver"));
                                                            for (Collector coll : f_setFlush) {
                                                                coll.flush();
                                                            }
                                                            f_setFlush.clear();
                                                        }

                                                        // run any pending tasks
                                                        processTasks();
                                                    } finally {
                                                        try {
                                                            // retry later
                                                            svc.invoke(chan,
                                                                       this, getDependencies()
                                                                               .getAutoFlushIntervalMillis());
                                                        } catch (IOException e) {
                                                        }
                                                    }
                                                } else {
                                                    try {
                                                        f_ctx.close();
                                                        chan.close();
                                                    } catch (IOException e) {
                                                        getDependencies().getLogger().log(Level.WARNING, "while closing context", e);
                                                    }
                                                }
                                            }
                                        }
                                    }, 0);

            } else {
                try {
                    f_ctx.close();
                } catch (IOException e) {
                    getDependencies().getLogger().log(Level.WARNING, "while closing context", e);
                }
            }
        }

        // ----- Thread interface -------------------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            try {
                // Pooled receivers ignore this timeout and loop until their last connection is
                // released.
                poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the thread quietly after closing. Any other throwable is
                // rethrown after closing, and a normal return also closes.
                try {
                    close();
                }
                catch (IOException e1) {
                    // no known action
                }
                return;
            } catch (Throwable e) {
                try {
                    close();
                }
                catch (IOException e1) {
                    // no known action
                }
                throw e;
            }

            try {
                close();
            }
            catch (IOException e) {
                // no known action
            }
        }

        // ----- Receiver interface -----------------------------------------

        /**
         * Cancel any ongoing poll.
         */
        @Override
        public void cancel() {
            // The volatile flag stops a dedicated poll, or the next poll. The wakeup byte also
            // ends a busy-wait that is in progress.
            m_fCanceled = true;
            // wake up any busy-waiters
            f_buffWakeup.put(0, (byte) 1);
        }

        /**
         * Process pending messages and flush the collectors until no more
         * collectors need flushing.
         */
        public synchronized void drain() {
            try {
                boolean fAgain;

                // The loop repeats until a pass finds nothing to flush. Each pass first takes in
                // messages that have already arrived, without waiting.
                do {
                    fAgain = false;

                    f_ctx.await(0);

                    for (Collector<BufferSequence> collector : f_setFlush) {
                        fAgain = true;
                        collector.flush();
                    }
                    f_setFlush.clear();
                } while (fAgain);
            } catch (Throwable e) {
                // A failure is reported to every bus. The collectors it adds to the flush set are
                // flushed by the next poll pass, not by this call.
                onException(e);
            }
        }

        /**
         * Poll for messages.
         *
         * @param cMicrosBusyAttempt  the amount of time in microseconds to
         *                            busy-wait
         *
         * @throws IOException on I\O error
         */
        public void pollMessages(int cMicrosBusyAttempt)
                throws IOException {
            f_ctx.await(cMicrosBusyAttempt, -1);
        }

        /**
         * Block for messages.
         *
         * @param cMillisWait  the amount of time in milliseconds to wait
         *
         * @return the result of the context's await
         *
         * @throws IOException on I\O error
         */
        public boolean awaitMessages(int cMillisWait) throws IOException {
            return f_ctx.await(0, cMillisWait);
        }

        // ----- Collector<BufferSequence> interface ------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        public void add(BufferSequence bufseq) {
            LocalQueue queue = f_queue;
            // Buffers allocated beyond the current need are released straight away. The limit is
            // the smaller of the configured maximum and the current target.
            if (queue.getAvailableReceiveSpaceMessageCount() >= Math.min(f_cRxSpaceFragLimit, m_cRxSpaceFragTarget)) {
                // enough receive space is already available
                bufseq.dispose();
            } else {
                try {
                    // The wrappers make a consumed receive buffer return to the queue when it is
                    // disposed, rather than to the manager. This happens only on the receiver
                    // thread and only while the queue is below target, so only one thread changes
                    // the readspace.
                    queue.addMessageBuffer(f_regKey == null ? new MultiBufferSequence(null, bufseq.getBuffers()) {
                                                                    @Override
                                                                    public void dispose() {
                                                                        // ensure that only a single thread manages the readspace
                                                                        if (Thread.currentThread() == Receiver.this &&
                                                                            f_queue.getAvailableReceiveSpaceMessageCount() < m_cRxSpaceFragTarget) {
                                                                            try {
                                                                                f_queue.addMessageBuffer(this);
                                                                                return;
                                                                            } catch (IOException e) {
                                                                                getDependencies().getLogger().log(Level.WARNING, "Error adding receive buffer to " + f_queue, e);
                                                                            }
                                                                        }
                                                                        bufseq.dispose();
                                                                    }
                                                                }
                                                          : new LazyKeyedBufferSequence(f_regKey, bufseq) {
                                                                    // The keyed wrapper also checks that the queue is
                                                                    // still open, so buffers are not re-added to a
                                                                    // closed queue and are released instead.
                                                                    @Override
                                                                    public void dispose() {
                                                                        // ensure that only a single thread manages the readspace
                                                                        if (Thread.currentThread() == Receiver.this &&
                                                                            f_queue.isOpen() &&
                                                                            f_queue.getAvailableReceiveSpaceMessageCount() < m_cRxSpaceFragTarget) {
                                                                            try {
                                                                                f_queue.addMessageBuffer(this);
                                                                                return;
                                                                            } catch (IOException e) {
                                                                                getDependencies().getLogger().log(Level.WARNING, "Error adding receive buffer to " + f_queue, e);
                                                                            }
                                                                        }
                                                                        super.dispose();
                                                                    }
                                                                }
                              );
                } catch (IOException e) {
                    // If the queue rejects the buffer, it is logged and released, so the buffer is
                    // never left with no owner.
                    getDependencies().getLogger().log(Level.WARNING, "Error adding receive buffer to " + queue, e);
                    bufseq.dispose();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void flush() {
            // Not used
        }

        // ----- PollingEventCollector.BusProcessor interface ---------------

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized void poll(long timeout, TimeUnit unit)
                throws InterruptedException {
            long cMillisTimeout = unit.toMillis(timeout);
            // A cancel that arrived between polls is consumed by this call, which returns without
            // waiting. The wakeup byte is also cleared so that a later spin is not cut short.
            if (m_fCanceled) {
                // a pending cancel ends this poll immediately
                m_fCanceled = false;
                f_buffWakeup.put(0, (byte) 0);
            } else {
                // statistics are collected and the polling strategy is
                // re-evaluated once per test interval
                int                     cWaitTestInterval = 10_000;
                float                   flEfficiencyCfg   = getDependencies().getEfficiency();
                // Tuning runs only when the target efficiency is below 1.0. Readspace resizing
                // runs only when the minimum send credits are negative; otherwise
                // resizeCreditDepth sizes the queue from the attach count.
                boolean                 fTuneable         = flEfficiencyCfg < 1.0;
                boolean                 fResizable        = getDependencies().getMinimumSendCreditsPerConnection() < 0;
                long                    ldtTimeout;
                int                     cMillisEventWait;

                // Pooled receivers ignore the timeout. Their event wait is the auto-flush interval
                // (250 ms by default), so the attach count and the flush set are rechecked at
                // least that often.
                if (f_of >= 0) {
                    // pooled receivers ignore the timeout and run while attached
                    ldtTimeout       = 0; // ignored; wait for attach count
                    cMillisEventWait = (int)f_deps.getAutoFlushIntervalMillis();
                } else {
                    ldtTimeout       = System.currentTimeMillis() + cMillisTimeout;
                    // The event wait must fit an int. A Long.MAX_VALUE timeout is clamped to
                    // Integer.MAX_VALUE milliseconds.
                    cMillisEventWait = (int)(cMillisTimeout >= Integer.MAX_VALUE ? Integer.MAX_VALUE : cMillisTimeout);
                }

                boolean fSpin         = false;
                int     cMicrosBusyWait = 0;
                int     cWaits          = 0;
                int     cYields         = 0;
                int     cPassWarmup     = 0; // number of times after spin began to ignore efficiency
                float   flEfficiencyLast= 0.f;

                // The context reports busy-wait time in micros. It is scaled to nanos so that it
                // can be compared with the wall and CPU clocks.
                long    cBusyPre        = f_ctx.getBusyWaitMicros() * 1_000L;
                long    cWallPre        = System.nanoTime();
                long    cCpuPre         = Timers.getThreadCpuNanos();

                // A positive configured busy-wait forces spinning on every pass with that fixed
                // window and disables all auto-tuning.
                int     cMicroForceSpin = getDependencies().getBusyWaitMicros();
                if (cMicroForceSpin > 0) {
                    fSpin           = true;
                    fTuneable       = false; // turn off any auto-tuning
                    cMicrosBusyWait = cMicroForceSpin;
                }

                Random                rand            = new Random();
                int                   cRxSpaceFragTarget;
                LocalQueue            queue;

                queue              = f_queue;
                // The local target starts from the queue's current receive space and is written
                // back to m_cRxSpaceFragTarget only when it changes, because add() reads that
                // field.
                cRxSpaceFragTarget = queue.getReceiveSpaceMessageCount();
                
                int cMinFragFree = cRxSpaceFragTarget;

                try {
                    // This parses as (pooled and attached) or dedicated. A pooled receiver (f_of
                    // >= 0) runs until its last connection is released. A receiver with a negative
                    // offset runs until its deadline or a cancel.
                    while (f_of >= 0 && m_cAttach > 0 || f_of < 0) {
                        // collect all tasks
                        processTasks();

                        // This snapshot lets the pass tell whether the read callback delivered any
                        // fragments during this wait.
                        long cFragRxPre = m_cFragmentsInterval;
                        
                        // The wakeup byte is raised by every delivered fragment and by cancel.
                        // While spinning is selected, a busy poll therefore follows only a pass
                        // that received something. A pass with no fragments drops back to an
                        // event-driven wait until data arrives again.
                        if (fSpin && f_buffWakeup.get(0) != 0) {
                            // unset the wakeup byte so that any subsequent spin will not be short-circuited
                            f_buffWakeup.put(0, (byte) 0);
                            ++m_cWaitBusy;
                            m_cMicrosBusyAttempt += cMicrosBusyWait;
                            pollMessages(cMicrosBusyWait);
                        } else {
                            ++m_cWaitEvent;
                            // A true result from the wait with no fragment counted during the pass
                            // triggers the bus health checks in onIdle.
                            if (awaitMessages(cMillisEventWait)) {
                                ++cYields;
                                // no fragments arrived during this wait
                                if (m_cFragmentsInterval == cFragRxPre) {
                                    onIdle();
                                }
                            }
                        }

                        if (fResizable) {
                            int cFragFreeNow    = queue.getAvailableReceiveSpaceMessageCount();
                            // This is the free space the target would leave after this pass: the
                            // target minus the fragments taken, never below zero. With a target of
                            // 9 and 7 fragments received it is 2.
                            long  cFragFreePass = Math.max(0, cRxSpaceFragTarget - (m_cFragmentsInterval - cFragRxPre));

                            // consider increasing the desired buffer count
                            if (cFragFreePass <= cRxSpaceFragTarget / 3) {
                                // Growth happens when a pass used at least two thirds of the
                                // target. With a target of 9 and 2 left, the target rises to 10,
                                // capped at f_cRxSpaceFragLimit; with 4 buffers free now, 6 more
                                // are requested. Zeroing cMinFragFree afterwards blocks a shrink
                                // for the rest of the interval, because the minimum is never
                                // raised again before the interval resets.
                                cRxSpaceFragTarget = m_cRxSpaceFragTarget = Math.min(f_cRxSpaceFragLimit, cRxSpaceFragTarget + 1);
                                // top up the readspace to the new target
                                Buffers.allocate(f_mgrBuffer, this, cRxSpaceFragTarget - cFragFreeNow, f_cbFrag, 3);
                                // ensure that the next iteration does not immediately reduce the target
                                cMinFragFree       = 0;
                            } else {
                                // When less than two thirds of the target is free, the queue is
                                // topped back up to the target. This also zeroes cMinFragFree, so
                                // no shrink happens in this interval.
                                if (cFragFreeNow < cRxSpaceFragTarget * 2 / 3) {
                                    // allocate enough buffers to get back to the target
                                    Buffers.allocate(f_mgrBuffer, this, cRxSpaceFragTarget - cFragFreeNow, f_cbFrag, 3);
                                    cMinFragFree = 0;
                                } else {
                                    // determine the lowest amount of frag space that was available during any pass
                                    if (cMinFragFree > 0) {
                                        // This tracks the lowest free space seen on any pass of
                                        // the interval. Once it is zero it stays zero until the
                                        // interval resets.
                                        cMinFragFree = (int)Math.min(cMinFragFree, cFragFreePass);
                                    }
                                }
                            }
                        }

                        // flush any pending fragment ACKs
                        for (Collector<BufferSequence> collector : f_setFlush) {
                            // Collectors that received fragments, or were told of a failure, are
                            // flushed once per pass. The set is then cleared, so each collector is
                            // flushed once no matter how many fragments it got.
                            collector.flush();
                        }
                        f_setFlush.clear();

                        if (++cWaits % cWaitTestInterval == 0) {
                            // At most once per 10,000 passes the target shrinks by one, never
                            // below 2. It shrinks only if more than two thirds of the target
                            // stayed free on every pass of the interval. Buffers above the new
                            // target are not re-added when disposed, so the readspace drains down
                            // to the target.
                            if (fResizable && cRxSpaceFragTarget > 2 && cMinFragFree > cRxSpaceFragTarget * 2 / 3) {
                                cRxSpaceFragTarget--;
                                m_cRxSpaceFragTarget = cRxSpaceFragTarget;
                            }
                            // reset the min free back to the target
                            cMinFragFree = cRxSpaceFragTarget;

                            // collect statistics
                            long cCpuNow  = Timers.getThreadCpuNanos();
                            long cBusyNow = f_ctx.getBusyWaitMicros() * 1_000L;
                            long cWallNow = System.nanoTime();

                            long cBusyInterval = cBusyNow -cBusyPre;
                            long cWallInterval = cWallNow - cWallPre;
                            long cCpuInterval  = cCpuNow  - cCpuPre;

                            // If thread CPU time is unavailable (zero or negative) or exceeds the
                            // wall time, the interval's CPU figure falls back to the smaller of
                            // the wall time and either the busy-wait time (while spinning) or 100
                            // ms (otherwise).
                            if (cCpuInterval <= 0 || cCpuInterval > cWallInterval) {
                                cCpuInterval = Math.min(cWallInterval,
                                                        cCpuInterval > 0
                                                        ? cCpuInterval
                                                        : fSpin
                                                          ? cBusyInterval
                                                          : 100_000_000L);
                            }
                            
                            m_cNanosCPU        += cCpuInterval;
                            m_cNanosWall       += cWallInterval;
                            m_cFragments       += m_cFragmentsInterval;

                            // Busy-wait time is credited at no more than the CPU time of the same
                            // interval.
                            m_cNanosWaitBusy += Math.min(cCpuInterval, cBusyInterval);

                            if (fTuneable) {
                                if (fSpin) {
                                    // compare the busy-wait pass against the event-driven baseline
                                    float flEfficiency;
                                    // Efficiency compares this spinning interval with the
                                    // event-driven baseline as fragments gained per CPU spent.
                                    // With a baseline of 50 ms CPU and 1000 fragments, an interval
                                    // that uses 200 ms for 2000 fragments scores 2 / 4 = 0.5.
                                    // Without a baseline the score is 1, so spinning continues.
                                    if (m_cAvgNanosCpuEvent > 0 && m_cAvgFragmentsEvent > 0) {
                                        float flStatMultCpu    = cCpuInterval         / (float)m_cAvgNanosCpuEvent;
                                        float flStatMultFrags  = m_cFragmentsInterval / (float)m_cAvgFragmentsEvent;
                                        flEfficiency = flStatMultFrags / flStatMultCpu;
                                    } else {
                                        // no baseline yet
                                        flEfficiency = 1.f;
                                    }

                                    // during warmup only a non-improving efficiency counts down
                                    if (cPassWarmup > 0) {
                                        // While warmup passes remain, an improving efficiency
                                        // leaves the count unchanged and only a flat or falling
                                        // one uses up a pass. Spinning therefore cannot be turned
                                        // off before the warmup ends.
                                        if (flEfficiency > flEfficiencyLast) {
                                            // greater efficiency improvements should NOT reset the warmup
                                        } else {
                                            --cPassWarmup;
                                        }
                                    } else {
                                        // only turn off spinning if we are under configured efficiency
                                        if (flEfficiency < flEfficiencyCfg || cWaits % 1000000 == 0) {
                                            // Spinning stops when efficiency falls below the
                                            // configured value. It also stops on every millionth
                                            // pass, which is every hundredth interval, regardless
                                            // of efficiency; this returns to event-driven waits so
                                            // the baseline gets refreshed.
                                            fSpin = false;
                                        }
                                    }

                                    flEfficiencyLast = flEfficiency;
                                } else {
                                    // collect baseline
                                    // exponentially weighted average (90% history)
                                    m_cAvgNanosCpuEvent    = (m_cAvgNanosCpuEvent    * 9 + cCpuInterval        ) / 10;
                                    // Both averages start at zero and keep 90% history using
                                    // integer division, so the first interval enters at a tenth of
                                    // its value. For example, 100 ms of CPU gives 10 ms, and a
                                    // second identical interval gives 19 ms.
                                    m_cAvgFragmentsEvent   = (m_cAvgFragmentsEvent   * 9 + m_cFragmentsInterval) / 10;

                                    // share of wall time spent on the CPU
                                    float flEfficiencyEst   = (float) cCpuInterval / Math.max(1L, cWallInterval);

                                    // randomly switch to busy wait with a probability based on the estimate
                                    if (rand.nextInt(100) < (flEfficiencyEst*100.f) / flEfficiencyCfg) {
                                        // compute the time per fragment in nanos
                                        long cCpuAvgWait = m_cAvgNanosCpuEvent / Math.max(1L, m_cAvgFragmentsEvent);
                                        // consider the available CPU relative to the waits (%)
                                        float nMult  = (float)Math.min(10, Math.max(1, cCpuInterval * 10L / Math.max(1L, cWallInterval)));
                                        // compute the window size in microseconds
                                        // divide by 1000 since cCpuAvgWait is in nanos
                                        cMicrosBusyWait = Math.max(0, (int)((cCpuAvgWait * nMult) / flEfficiencyCfg) / 1000);

                                        // number of passes to ignore efficiency, at most 10
                                        cPassWarmup = Math.min(10, (int)(1 / flEfficiencyCfg));

                                        // This point is reached only when rand.nextInt(100) is
                                        // below (CPU share of wall time) × 100 / configured
                                        // efficiency. An estimate of 0.01 against 0.05 gives about
                                        // a 20% chance, and an estimate at or above the configured
                                        // value always switches. The window is CPU nanos per
                                        // fragment times a multiplier of 1 to 10 (CPU tenths of
                                        // wall time), divided by the efficiency and converted to
                                        // micros. For example, 50 µs per fragment, a multiplier of
                                        // 2 and an efficiency of 0.05 give 2000 µs. Warmup is
                                        // min(10, 1/efficiency): 10 passes at 0.05 and 2 at 0.5.
                                        fSpin = true;
                                    }
                                }
                            }

                            // reset counters
                            m_cFragmentsInterval  = 0;

                            // reset yield counter
                            cYields = 0;

                            // start next pass
                            cWallPre = cWallNow;
                            // The next interval measures from the clock readings already taken, so
                            // no time falls between intervals.
                            cCpuPre  = cCpuNow;
                            cBusyPre = cBusyNow;
                        }

                        // does the interval apply?
                        if (f_of < 0) {
                            long ldtNow;
                            // A dedicated poll ends on cancel or at its deadline. Both the flag
                            // and the wakeup byte are cleared so that the next poll starts fresh.
                            if (m_fCanceled || (ldtNow = System.currentTimeMillis()) >= ldtTimeout) {
                                m_fCanceled = false;
                                f_buffWakeup.put(0, (byte) 0);
                                return;
                            }
                    
                            // not done yet, continue to wait
                            if (Blocking.interrupted()) {
                                throw new InterruptedException();
                            }
                            // The event wait shrinks to the time left, so the final wait does not
                            // overrun the deadline.
                            cMillisEventWait = (int)Math.min(cMillisEventWait, Math.min(Integer.MAX_VALUE, ldtTimeout-ldtNow));
                        }
                    }

                    // make sure all tasks were processed
                    processTasks();
                } catch (InterruptedException e) {
                    // Interrupts propagate to run(), which closes quietly. Any other failure goes
                    // to onException, and poll then returns normally.
                    throw e;
                } catch (Throwable e) {
                    onException(e);
                }
            }
        }

        // ----- helpers ----------------------------------------------------

        /**
         * Handle unexpected exception encountered during polling.
         *
         * @param e  the exception
         */
        public void onException(Throwable e) {
            getDependencies().getLogger().log(Level.SEVERE, "Unexpected exception in AbstractLightBusReceiver", e);

            // Every registered bus is notified, including buses served by other receivers. Each is
            // added to the flush set so that it is flushed on the next pass.
            for (Iterator<AbstractLightBus.FragmentCollector> it = f_laFragCollector.iterator(); it.hasNext(); ) {
                AbstractLightBus.FragmentCollector coll = it.next();

                coll.onReceiverFailure(this, e);
                f_setFlush.add(coll);
            }
        }

        /**
         * Handle an idle event.
         *
         * @throws IOException if an I/O related exception occurs
         */
        protected void onIdle()
                throws IOException {
            // check the health of every registered bus
            for (Iterator<AbstractLightBus.FragmentCollector> it = f_laFragCollector.iterator(); it.hasNext(); ) {
                AbstractLightBus.FragmentCollector coll = it.next();
                // A failing health check is ignored, so one bus cannot keep the remaining buses
                // from being checked.
                try {
                    coll.getBus().ensureHealth();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        /**
         * Bind a new connection to this Receiver.
         */
        public void attach() {
            // The count changes under the driver monitor, the same one acquireReceiver holds while
            // reading loads.
            synchronized (LightBusDriver.this) {
                ++m_cAttach;
            }
            addTask(new Runnable() {
                        @Override
                        public void run() {
                            // Tasks can also run on the selection thread during deferred cleanup.
                            // The rename is skipped there, so only the receiver thread renames
                            // itself.
                            if (Thread.currentThread() == Receiver.this) {
                                setName("LightBusReceiver(connections=" + m_cAttach + ")");
                            }
                        }
                    }
            );

            resizeCreditDepth();
        }

        /**
         * Release a previously bound connection.
         */
        public void release() {
            synchronized (LightBusDriver.this) {
                // When the last connection leaves, the slot is freed so that the next acquire
                // starts a new receiver. The polling loop then ends, and run() closes this
                // receiver.
                if (--m_cAttach == 0) {
                    if (f_of >= 0 && f_aReceiver[f_of] == this) {
                        f_aReceiver[f_of] = null;
                    }
                }
            }
            addTask(new Runnable() {
                        @Override
                        public void run() {
                            if (Thread.currentThread() == Receiver.this) {
                                setName("LightBusReceiver(connections=" + m_cAttach + ")");
                            }
                        }
                    }
            );

            resizeCreditDepth();
        }

        protected void resizeCreditDepth() {
            final int cCreditMin = getDependencies().getMinimumSendCreditsPerConnection();

            // A negative minimum leaves sizing to the adaptive logic in poll. Otherwise the
            // readspace follows the attach count.
            if (cCreditMin >= 0) {
                // resize the local queue's readspace based on the amount
                // of attached connections
                addTask(new Runnable() {
                            @Override
                            public void run() {
                                // The attach count is read when the task runs, not when it is
                                // queued. For example, with 4 connections, a minimum of 2 credits
                                // (raised to 3) and an initial count of 0, the readspace becomes
                                // 12 buffers.
                                int cMsgRead = Math.max(getAttachCount() * Math.max(cCreditMin, 3),
                                                        f_queue.getDependencies().getInitialReceiveMessageCount());
                                try {
                                    f_queue.setReceiveSpaceMessageCount(cMsgRead);
                                } catch (IOException e) {
                                    f_deps.getLogger().log(Level.WARNING, "unable to resize readpsace to " + cMsgRead + " buffers");
                                }
                            }
                        }
                );
            }
        }

        /**
         * Return the connection count.
         *
         * @return the connection count
         */
        public int getAttachCount() {
            return m_cAttach;
        }

        /**
         * Return this Receiver's receiving queue's {@link MessageQueue.Name}.
         *
         * @return this Receiver's queue name
         */
        public MessageQueue.Name getQueueName() {
            return f_queue.getName();
        }

        /**
         * Return this Receiver's current credit depth.
         *
         * @return this Receiver's current credit depth
         */
        public int getQueueCreditDepth() {
            // Receive space is scaled by the reclaim threshold and truncated. With 12 buffers and
            // a threshold of 0.25 the depth is 9; with the default threshold of 0 it is the full
            // 12.
            return (int)(f_queue.getReceiveSpaceMessageCount() *
                         (1 - f_queue.getDependencies().getBufferReclaimThreshold()));
        }

        /**
         * Add a new task to be executed on the receiver thread.
         *
         * @param task  the task to execute on the receiver thread
         */
        public void addTask(Runnable task) {
            // Tasks may be added from any thread. They run the next time the receiver processes
            // its tasks.
            f_queueRxTask.add(task);
        }

        /**
         * Run all tasks that were queued in {@link #addTask}, including any
         * tasks queued while processing.
         */
        protected void processTasks() {
            // Tasks queued while this runs are also executed. A task that always re-queues itself
            // would keep this from returning.
            for (Runnable task = f_queueRxTask.poll(); task != null; task = f_queueRxTask.poll()) {
                task.run();
            }
        }

        // ----- data members -----------------------------------------------

        /**
         * The callbacks registered for flushing.
         */
        protected final HashSet<Collector<BufferSequence>> f_setFlush = new HashSet<Collector<BufferSequence>>();

        /**
         * The active MQL {@link Context}.
         */
        protected final Context f_ctx;

        /**
         * The receiving {@link LocalQueue}.
         */
        protected final LocalQueue f_queue;

        /**
         * The {@link ByteBuffer} used to wake up any busy-waiters
         */
        protected final ByteBuffer f_buffWakeup = ByteBuffer.allocateDirect(1);

        /**
         * The Receiver offset within the Receivers array.
         */
        protected final int f_of;

        /**
         * A {@link BufferSequenceInputStream} for decoding the headers of
         * messages.
         */
        protected final BufferSequenceInputStream f_inMsg = new BufferSequenceInputStream(Buffers.getEmptyBufferSequence());

        /**
         * Used to signal cancelation of {@link #poll}.
         */
        protected volatile boolean m_fCanceled;
        
        /**
         * The key registry, or null if the buffer manager is not one.
         */
        protected final KeyRegistry f_regKey;

        /**
         * The number of bound connections.
         */
        protected volatile int m_cAttach;

        /**
         * The target number of receive buffers on {@link #f_queue}.
         */
        protected int m_cRxSpaceFragTarget;

        /**
         * A list of tasks to be run on the RX thread.
         */
        protected final Queue<Runnable> f_queueRxTask = new ConcurrentLinkedQueue<Runnable>();

        /**
         * The number of fragments received since the last interval.
         */
        protected long m_cFragmentsInterval;

        // ----- statistics -------------------------------------------------

        /**
         * The total number of busy waits performed.
         */
        protected long m_cWaitBusy;
        
        /**
         * The total number of event-driven waits performed.
         */
        protected long m_cWaitEvent;

        /**
         * The total amount of time in nanoseconds spent in busy-wait strategy.
         */
        protected long m_cNanosWaitBusy;

        /**
         * The total amount of time in microseconds attempted for busy polling.
         */
        protected long m_cMicrosBusyAttempt;

        /**
         * The total amount of CPU time in nanos consumed.
         */
        protected long m_cNanosCPU;

        /**
         * The total wall time in nanos consumed.
         */
        protected long m_cNanosWall;

        /**
         * The total number of fragments received.
         */
        protected long m_cFragments;

        /**
         * The average CPU time consumed per interval of event-driven polling.
         */
        long m_cAvgNanosCpuEvent = 0;
        
        /**
         * The average number of fragments received per interval of event-driven polling.
         */
        long m_cAvgFragmentsEvent = 0;
    }

    // ----- Driver interface -----------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDepot(Depot depot) {
        m_depot = depot;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Depot getDepot() {
        return m_depot;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EndPoint resolveEndPoint(String sName) {
        return f_driverSocket.resolveEndPoint(sName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported(EndPoint point) {
        return f_driverSocket.isSupported(point);
    }

    /**
     * Verify that a provided peer point has a compatible byte order.
     *
     * @param peer the peer point
     *
     * @return the supported peer point
     *
     * @throws IllegalArgumentException if the endpoint has an incompatible byte order
     */
    protected UrlEndPoint verifyPeer(UrlEndPoint peer) {
        UrlEndPoint pointPeer = peer;
        String      sQuery    = pointPeer.getQueryString();
        // A peer is taken as little-endian unless its query contains byteorder=BIG_ENDIAN; any
        // other value, or no query, means little-endian. A mismatch with this host's native order
        // is rejected.
        ByteOrder   orderPoint= sQuery == null || !sQuery.contains(BYTE_ORDER_FLAG + "=" + ByteOrder.BIG_ENDIAN) ? ByteOrder.LITTLE_ENDIAN
                                                                                                                  : ByteOrder.BIG_ENDIAN;
        if (ByteOrder.nativeOrder() != orderPoint) {
            throw new IllegalArgumentException(pointPeer + " has an incompatible byteorder");
        }
        return pointPeer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bus createBus(EndPoint pointLocal) {
        if (isSupported(pointLocal)) {
            try {
                UrlEndPoint pointSocket = (UrlEndPoint) pointLocal;
                String      sProtocol   = pointSocket.getProtocol();

                // Only big-endian hosts add the flag, because a name without it is read as
                // little-endian. A query that already has a byteorder entry, whatever its value,
                // is left unchanged.
                if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
                    // normalize the endpoint to include the byteorder in its name if necessary
                    String sQuery     = pointSocket.getQueryString();
                    String sOrderFlag = null;
                    if (sQuery == null) {
                        sOrderFlag = "?" + BYTE_ORDER_FLAG + "=" + ByteOrder.BIG_ENDIAN;
                    } else if (!sQuery.contains(BYTE_ORDER_FLAG + "=")) {
                        sOrderFlag = "&" + BYTE_ORDER_FLAG + "=" + ByteOrder.BIG_ENDIAN;
                    }
                    if (sOrderFlag != null) {
                        // The name is resolved again from the canonical name plus the flag. The
                        // protocol read above is unaffected by this.
                        pointLocal = pointSocket   = (UrlEndPoint) resolveEndPoint(pointSocket.getCanonicalName() + sOrderFlag);
                    }
                }

                // Endpoints of any other protocol, and endpoints the socket driver rejects, end in
                // IllegalArgumentException. An IOException from construction is wrapped in
                // RuntimeException.
                if (sProtocol.equals(MESSAGE_BUS_PROTOCOL)) {
                    return new LightMessageBus(this, pointSocket);
                }
                if (sProtocol.equals(MEMORY_BUS_PROTOCOL)) {
                    return new LightMemoryBus(this, pointSocket);
                }
            } catch (IOException e) {
                throw new RuntimeException("Error creating SocketBus instance for " + pointLocal, e);
            }
        }

        throw new IllegalArgumentException("unsupported EndPoint " + pointLocal);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Calling this changes state. Each call stores its totals as the new baseline, so the
        // rates shown cover only the time since the previous call.
        long cFragments = 0,
             cNanosCPU  = 0,
             cNanosBusy = 0,
             cMicrosBusyAttempt = 0,
             cWaitBusy  = 0,
             cWaitEvent = 0;
        long cAvgNanosCpuEvent = 0;
        long cAvgFragEvent = 0;

        int cReceivers = 0;
        
        // read buffer statistics
        long cbReadFree = 0;
        long cFragReadFree = 0;

        for (Receiver receiver : f_aReceiver) {
            if (receiver != null) {
                ++cReceivers;
                cFragments         += receiver.m_cFragments;

                cNanosCPU          += receiver.m_cNanosCPU;

                cNanosBusy         += receiver.m_cNanosWaitBusy;
                cMicrosBusyAttempt += receiver.m_cMicrosBusyAttempt;

                cWaitBusy          += receiver.m_cWaitBusy;
                cWaitEvent         += receiver.m_cWaitEvent;

                cAvgNanosCpuEvent  += receiver.m_cAvgNanosCpuEvent;
                cAvgFragEvent      += receiver.m_cAvgFragmentsEvent;

                // read buffer statistics
                int cf   = receiver.f_queue.getAvailableReceiveSpaceMessageCount();
                int cbF  = receiver.f_queue.getDependencies().getMaximumMessageSizeBytes();
                cFragReadFree += cf;
                // Free readspace in bytes is the free fragment count times the fragment size. For
                // example, 10 free fragments of 32 KB each give 320 KB.
                cbReadFree    += cf * cbF;
            }
        }

        long                ldtNow             = System.nanoTime();
        long                cWaitBusyCurr      = Math.max(0, cWaitBusy     - m_cWaitBusyLast);
        long                cWaitEventCurr     = Math.max(0, cWaitEvent    - m_cWaitEventLast);
        long                cNanosCpuCurr      = Math.max(0, cNanosCPU     - m_cNanosCpuLast);
        long                cNanosBusyCurr     = Math.max(0, cNanosBusy    - m_cNanosBusyLast);
        long                cMicrosBusyAttCurr = Math.max(0, cMicrosBusyAttempt - m_cMicrosBusyAttemptLast);
        
        long                cWaitCurr          = Math.max(1, cWaitBusyCurr + cWaitEventCurr);
        // Both divisors are at least 1, so a second call within the same nanosecond does not
        // divide by zero.
        long                cNanosCurr         = Math.max(1, ldtNow        - m_ldtLast);
        long                cFragmentsCurr     = cFragments - m_cFragmentsLast;

        float flEfficiency;
        if (cReceivers > 0) {
            // Baseline averages are summed over live receivers and then divided by their count,
            // which gives a per-receiver mean.
            cAvgFragEvent       /= cReceivers;
            cAvgNanosCpuEvent   /= cReceivers;
        }
        // A forced busy-wait gives an efficiency of -1, which is printed as n/a because no
        // event-driven baseline applies.
        if (getDependencies().getBusyWaitMicros() > 0) {
            // constantly busy wait
            flEfficiency = -1.f;
        } else if (cAvgNanosCpuEvent > 0 && cAvgFragEvent > 0) {
            // fragments per CPU time relative to the event-driven averages
            float flStatMultCpu    = cNanosCpuCurr         / (float)cAvgNanosCpuEvent;
            float flStatMultFrags  = cFragmentsCurr        / (float)cAvgFragEvent;
            flEfficiency = flStatMultFrags / flStatMultCpu;
        } else {
            // no averages collected yet
            flEfficiency = 1.f;
        }

        m_cFragmentsLast  = cFragments;
        m_cNanosCpuLast   = cNanosCPU;
        m_cNanosBusyLast  = cNanosBusy;
        m_cMicrosBusyAttemptLast = cMicrosBusyAttempt;
        m_cWaitBusyLast   = cWaitBusy;
        m_cWaitEventLast  = cWaitEvent;
        m_ldtLast         = ldtNow;

        return getClass().getSimpleName() + "(receivers=" + cReceivers +
                ", readspace(" + new MemorySize(cbReadFree) + "/" + cFragReadFree + ")" +
                ", cpu=" + percentage(cNanosCpuCurr, cNanosCurr) +
                ", busyWait(" + (cWaitBusyCurr == 0 ? "n/a"
                                                    : new Duration(cNanosBusyCurr / cWaitBusyCurr) + "/" + new Duration(cMicrosBusyAttCurr / cWaitBusyCurr, Duration.Magnitude.MICRO)) +
                ", efficiency=" + (flEfficiency < 0 ? "n/a" : (int)(flEfficiency * 100.f) + "%") +
                ", selected=" + percentage(cWaitBusyCurr, cWaitCurr) +
                ", cpu=" + percentage(cNanosBusyCurr, cNanosCurr) +
                "))";
    }

    // statistics as of the last call to toString
    long m_cNanosBusyLast;
    long m_cMicrosBusyAttemptLast;
    long m_cNanosCpuLast;
    long m_cWaitBusyLast;
    long m_cWaitEventLast;
    long m_cFragmentsLast;

    long m_ldtLast = System.nanoTime();

    // ----- helpers --------------------------------------------------------

    /**
     * Configure the DefaultDependencies to ensure they conform to this driver's
     * requirements.
     *
     * @param deps the Dependencies to configure
     */
    void configureContext(Context.DefaultDependencies deps) {
        BufferManager                  mgr   = deps.getBufferManager();
        Context.Dependencies.Transport trans = deps.getTransport();

        // UDP transport and non-registry managers get no parent context. If the registry for the
        // address cannot be fetched, the context is built without a parent.
        if (mgr instanceof KeyRegistry &&
            (trans == Context.Dependencies.Transport.DEF || trans == Context.Dependencies.Transport.XRC || trans == Context.Dependencies.Transport.RC)) {
            try {
                deps.setParentContext(mgr instanceof MultiInterfaceKeyRegistry
                                      ? ((MultiInterfaceKeyRegistry) mgr).getRegistry(deps.getInetAddress()).getContext()
                                      : ((KeyRegistry) mgr).getContext());
            } catch (IOException e) {
                // ignored
            }
        }
    }

    static String percentage(long num, long div) {
        if (div == 0) {
            return "n/a";
        }

        // Whole percentages are shown from 1 to 98, and one decimal place only near 0 and from 99
        // up. For example, 1/3 gives "33%", 999/1000 gives "99.9%", 1/1000 gives "0.1%" and 0
        // gives "0%". A zero divisor gives "n/a".
        long p = (num * 100 / div);
        long f = (num * 1000 / div) - p*10;
        return (f == 0 || (p > 0 && p < 99) ? p + "%"
                                            : p + "." + f + "%");
    }

    // ----- data members ---------------------------------------------------

    /**
     * The Logger.
     */
    private static Logger LOGGER = Logger.getLogger(LightBusDriver.class.getName());

    // ----- data members ---------------------------------------------------

    /**
     * The dependencies.
     */
    protected final Dependencies f_deps;

    /**
     * The delegate SocketBusDriver.
     */
    protected final SocketBusDriver f_driverSocket;

    /**
     * The array of Receivers.
     */
    protected final Receiver[] f_aReceiver;

    /**
     * The BufferManager.
     */
    protected final BufferManager f_mgrBuffer;

    /**
     * The size of a fragment in bytes.
     */
    protected final int f_cbFrag;

    /**
     * The maximum size of the read queue in fragments.
     */
    protected final int f_cRxSpaceFragLimit;

    /**
     * A round-robin counter for connections to remove bias.
     */
    protected int m_cConnectsRoundRobin;

    /**
     * The map of Bus id to FragmentCollector.
     */
    protected final LongArray<AbstractLightBus.FragmentCollector> f_laFragCollector = new CopyOnWriteLongArray<AbstractLightBus.FragmentCollector>();

    /**
     * The parent {@link Depot}.
     */
    protected Depot m_depot;

    // ----- constants ------------------------------------------------------

    /**
     * The {@link ThreadGroup} for all threads.
     */
    protected static final ThreadGroup s_groupThreads = new ThreadGroup("LightBus");

    static {
        // The thread group is kept non-daemon. A daemon group is destroyed when its last thread
        // exits, which would leave later receivers unable to join it. The threads themselves are
        // daemons.
        s_groupThreads.setDaemon(false);
    }

    // ----- constants ------------------------------------------------------

    /**
     * The MessageBus protocol.
     */
    public static final String MESSAGE_BUS_PROTOCOL = "imb";

    /**
     * The MemoryBus protocol.
     */
    public static final String MEMORY_BUS_PROTOCOL = "irb";

    // ----- constants ------------------------------------------------------

    /**
     * Controls the byteorder declared in the query part.
     */
    protected static final String BYTE_ORDER_FLAG = "byteorder";
}
