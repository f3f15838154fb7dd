package com.tangosol.internal.federation;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache;
import com.tangosol.coherence.federation.example.FederationExample;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.internal.federation.service.destination.DestinationController.State;
import com.tangosol.net.NamedCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Federated caching between two participants, each a process on this
 * machine started as the example starts it: A in this JVM, B a child
 * process whose printed cache content the test reads.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FederationTest
    {
    @BeforeAll
    public static void startParticipants()
            throws IOException
        {
        System.setProperty("federation.participants", "A:" + freePort() + ",B:" + freePort());

        s_cache   = FederationExample.start("A");
        s_control = ((FederatedCache) s_cache.getCacheService()).getFederatedCacheControl();
        startB();
        }

    @AfterAll
    public static void stopB()
        {
        s_processB.destroy();
        }

    /**
     * Each side's controller for the other connects and becomes ready.
     */
    @Test
    @Order(1)
    public void shouldConnect()
        {
        s_cache.put("start", "1");
        awaitB("start=1");
        assertTrue(s_listOutputB.stream().anyMatch(s -> s.contains("accepted connection from Participant A")));

        DestinationController controller = s_control.getController("B");
        await(() -> EnumSet.of(State.READY, State.SENDING, State.YIELDING, State.IDLE).contains(controller.getState()));
        }

    /**
     * A put, an update and a remove are journaled: the envelopes of their
     * records advance the partition's envelope sequence.
     */
    @Test
    @Order(2)
    public void shouldJournalChanges()
        {
        int  nPid   = s_control.getCacheService().getKeyPartitioningStrategy().getKeyPartition("j");
        long lFirst = s_control.getEnvelopeSequence().getLatestCommitted(nPid);

        s_cache.put("j", "1");
        s_cache.put("j", "2");
        s_cache.remove("j");

        assertEquals(lFirst + 3, s_control.getEnvelopeSequence().getLatestCommitted(nPid));
        }

    /**
     * The changes are sent to B and applied there.
     */
    @Test
    @Order(3)
    public void shouldReplicateToB()
        {
        s_cache.put("k1", "v1");
        s_cache.put("k1", "v2");
        s_cache.put("k2", "x");
        s_cache.remove("k2");
        awaitB("{k1=v2, start=1}");
        }

    /**
     * B's interceptor for changes that arrive from A upper-cases one value
     * and rejects another; B's own puts reach A.
     */
    @Test
    @Order(4)
    public void shouldApplyThroughInterceptorAndReplicateBack()
        {
        s_cache.put("loud", "shout:hi");
        s_cache.put("no", "reject me");
        awaitB("loud=HI");
        assertTrue(s_listOutputB.stream().noneMatch(s -> s.contains("no=")));

        s_processBInput.println("fromB=1");
        await(() -> "1".equals(s_cache.get("fromB")));
        }

    /**
     * Acknowledged journal records are removed.
     */
    @Test
    @Order(5)
    public void shouldRemoveAcknowledgedRecords()
        {
        NamedCache cacheJournal = s_control.getCacheService().ensureCache(s_control.getJournalCacheName(), null);
        s_cache.put("gc", "1");
        awaitB("gc=1");
        await(() -> cacheJournal.size() == 0);
        }

    /**
     * B stopped and started again gets what it missed.
     */
    @Test
    @Order(6)
    public void shouldSendWhatBMissed()
            throws IOException, InterruptedException
        {
        s_processB.destroy();
        s_processB.waitFor();
        s_cache.put("missed", "1");
        startB();
        awaitB("missed=1");
        }

    /**
     * As B connects to A to send a change, the connection event reaches B's
     * interceptor.
     */
    @Test
    @Order(7)
    public void shouldRaiseConnectionEvents()
        {
        s_processBInput.println("again=1");
        await(() -> "1".equals(s_cache.get("again")));
        assertTrue(s_listOutputB.stream().anyMatch(s -> s.equals("connection CONNECTING A")));
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Start B as a child process, which puts the key=value lines it reads.
     *
     * @throws IOException if it cannot be started
     */
    private static void startB()
            throws IOException
        {
        s_listOutputB.clear();
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-Dfederation.participants=" + System.getProperty("federation.participants"),
                FederationExample.class.getName(), "B").redirectErrorStream(true).start();
        Thread thread = new Thread(() ->
            {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
                for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
                    {
                    s_listOutputB.add(sLine);
                    }
                }
            catch (IOException e)
                {
                // the process ended
                }
            });
        thread.setDaemon(true);
        thread.start();
        s_processB      = process;
        s_processBInput = new PrintStream(process.getOutputStream(), true);
        }

    /**
     * Wait until B printed a cache content that holds the text.
     *
     * @param sText  the text
     */
    private static void awaitB(String sText)
        {
        await(() -> s_listOutputB.stream().anyMatch(s -> s.startsWith("B: ") && s.contains(sText)));
        }

    /**
     * Wait up to 30 seconds for the condition.
     *
     * @param condition  the condition
     */
    private static void await(BooleanSupplier condition)
        {
        long ldtEnd = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean())
            {
            assertTrue(System.currentTimeMillis() < ldtEnd, () -> "Timed out; B printed " + s_listOutputB);
            try
                {
                Thread.sleep(50);
                }
            catch (InterruptedException e)
                {
                throw new IllegalStateException(e);
                }
            }
        }

    /**
     * Return a free port of this machine.
     *
     * @return the port
     *
     * @throws IOException if no port can be had
     */
    private static int freePort()
            throws IOException
        {
        try (ServerSocket socket = new ServerSocket(0))
            {
            return socket.getLocalPort();
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The cache of A.
     */
    private static NamedCache s_cache;

    /**
     * The federation control of A.
     */
    private static FederatedCacheControl s_control;

    /**
     * The process of B.
     */
    private static Process s_processB;

    /**
     * The input of B's process.
     */
    private static PrintStream s_processBInput;

    /**
     * The lines B printed.
     */
    private static final List<String> s_listOutputB = new CopyOnWriteArrayList<>();
    }
