package com.tangosol.internal.federation;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache;
import com.tangosol.coherence.federation.example.FederationExample;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.internal.federation.service.destination.DestinationController.State;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.FederatedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.events.federation.FederatedPartitionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
        // Both ports are chosen before A starts. B gets the same property in startB, so the two
        // processes agree on each other's ports.
        System.setProperty("federation.participants", "A:" + freePort() + ",B:" + freePort());

        s_cache   = FederationExample.start("A");
        s_control = ((FederatedCache) s_cache.getCacheService()).getFederatedCacheControl();
        startB();
        }

    @AfterAll
    public static void stopB()
        {
        // Kills the child process so it does not outlive the test run.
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
        // The start=1 entry stays in A's cache, and later exact matches on B's output expect it.
        awaitB("start=1");
        assertTrue(s_listOutputB.stream().anyMatch(s -> s.contains("accepted connection from Participant A")));

        DestinationController controller = s_control.getController("B");
        // Any of these states means the controller has connected to B.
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
        // The envelope sequence is per partition, so the partition of "j" is looked up first.
        long lFirst = s_control.getEnvelopeSequence().getLatestCommitted(nPid);

        s_cache.put("j", "1");
        s_cache.put("j", "2");
        s_cache.remove("j");

        // Three changes give three envelopes, for example 10 before and 13 after. This relies on
        // no other key of the partition changing meanwhile.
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
        // Matches B's whole content: "k2" was put and then removed, and "k1" shows only its last
        // value.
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
        // B's interceptor strips "shout:" and upper-cases the rest, so "shout:hi" arrives as "HI".
        awaitB("loud=HI");
        assertTrue(s_listOutputB.stream().noneMatch(s -> s.contains("no=")));

        // B reads key=value lines from its input and puts them, so this change starts on B and
        // must reach A.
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
        // Journal records are removed only once B acknowledges them, so the journal empties.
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
        // Waiting for B to end means "missed" is journaled while B is down.
        s_processB.waitFor();
        s_cache.put("missed", "1");
        // startB clears the collected output, so awaitB matches only what the new B prints.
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

    /**
     * Participant state control through the FederationManager MBean: while
     * B is paused a change is journaled and not sent, and arrives once B is
     * started; the backlog journaled while paused is dropped by starting B
     * with no backlog; nothing is journaled for a stopped B.
     */
    @Test
    @Order(8)
    public void shouldControlParticipantState()
            throws Exception
        {
        NamedCache            cacheJournal = s_control.getCacheService().ensureCache(s_control.getJournalCacheName(), null);
        DestinationController controller   = s_control.getController("B");

        invoke("pause", "B");
        await(() -> controller.getState() == State.PAUSED);
        s_cache.put("paused", "1");
        // Gives a running sender time to send; "paused" must still be missing from B's output
        // afterwards.
        Thread.sleep(500);
        assertFalse(cacheJournal.isEmpty());
        assertTrue(s_listOutputB.stream().noneMatch(s -> s.contains("paused=1")));
        invoke("start", "B");
        awaitB("paused=1");

        invoke("pause", "B");
        await(() -> controller.getState() == State.PAUSED);
        s_cache.put("backlog", "1");
        // Drops what was journaled while paused, so "backlog" never reaches B (checked at the
        // end).
        invoke("startWithNoBacklog", "B");
        awaitStarted(controller);
        s_cache.put("resumed", "1");
        awaitB("resumed=1");

        invoke("stop", "B");
        await(() -> controller.getState() == State.STOPPED);
        // Nothing is journaled for a stopped participant, so "stopped" is not sent after start.
        s_cache.put("stopped", "1");
        invoke("start", "B");
        awaitStarted(controller);
        s_cache.put("started", "1");
        awaitB("started=1");
        assertTrue(s_listOutputB.stream().noneMatch(s -> s.contains("backlog=1") || s.contains("stopped=1")));
        }

    /**
     * Replicate-all brings a B that was emptied while paused to A's content;
     * the partition events of the sync reach an interceptor.
     */
    @Test
    @Order(9)
    public void shouldReplicateAll()
            throws Exception
        {
        List<String> listEvents = new CopyOnWriteArrayList<>();
        // Registered on A's dispatcher for only the sync start and end events.
        s_control.getDispatcher().addEventInterceptor("test", event -> listEvents.add(event.getType().toString()),
                Set.of(FederatedPartitionEvent.Type.SYNCING, FederatedPartitionEvent.Type.SYNCED), false);

        // Paused before B is killed, so the restarted B comes up empty and gets A's content only
        // through the sync.
        invoke("pause", "B");
        s_processB.destroy();
        s_processB.waitFor();
        startB();
        invoke("startWithSync", "B");

        // A TreeMap prints in key order, which the exact match on B's line needs.
        Map<Object, Object> mapExpected = new TreeMap<>();
        for (Object oEntry : s_cache.entrySet())
            {
            Map.Entry entry  = (Map.Entry) oEntry;
            String    sValue = (String) entry.getValue();
            if (!sValue.startsWith("reject"))
                {
                // Mirrors B's interceptor. "reject" values are dropped, and the 6 characters of
                // "shout:" are stripped, so "shout:hi" becomes "HI".
                mapExpected.put(entry.getKey(), sValue.startsWith("shout:") ? sValue.substring(6).toUpperCase() : sValue);
                }
            }
        // The whole printed content must equal the expected map, not merely contain it.
        await(() -> s_listOutputB.contains("B: " + mapExpected));
        assertTrue(listEvents.contains("SYNCING") && listEvents.contains("SYNCED"));
        }

    /**
     * The MBeans of the federation report the run and switch trace logging.
     */
    @Test
    @Order(10)
    public void shouldReportThroughMBeans()
            throws Exception
        {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName  nameDest   = mbeanName("subType=Destination,name=B");
        ObjectName  nameOrigin = mbeanName("subType=Origin,name=B");

        assertTrue((Long) server.getAttribute(nameDest, "TotalMsgSent") > 0);
        assertTrue((Long) server.getAttribute(nameOrigin, "TotalMsgReceived") > 0);
        // IDLE is reached once nothing is left to send to B.
        await(() -> s_control.getController("B").getState() == State.IDLE);
        assertEquals("IDLE", server.getAttribute(nameDest, "State"));
        // The report maps each state to a share of 100, so only IDLE was seen.
        assertEquals(Map.of("IDLE", 100), invoke("reportState", "B"));
        assertEquals(0, server.invoke(mbeanName("responsibility=Coordinator"), "retrievePendingIncomingMessages", null, null));
        assertEquals(0, ((String[]) server.invoke(mbeanName("responsibility=Coordinator"), "listNonFederatedCaches", null, null)).length);

        // The Coordinator's TraceLogging attribute switches JournalTrace on and off.
        server.setAttribute(mbeanName("responsibility=Coordinator"), new Attribute("TraceLogging", true));
        assertTrue(JournalTrace.isEnabled());
        server.setAttribute(mbeanName("responsibility=Coordinator"), new Attribute("TraceLogging", false));
        assertFalse(JournalTrace.isEnabled());
        }

    /**
     * Callers get the service wrapped in its safe service, through which
     * the participants' state is reported and changed.
     */
    @Test
    @Order(11)
    public void shouldServeCallersThroughSafeService()
        {
        // The cluster hands out the safe service, so only the FederatedCacheService interface is
        // used.
        FederatedCacheService service = (FederatedCacheService) CacheFactory.getCluster().getService("FederatedCache");

        service.updateParticipantState("B", new StateChangeCommand(StateChangeCommand.Action.PAUSE));
        await(() -> s_control.getController("B").getState() == State.PAUSED);
        assertEquals(Map.of("PAUSED", 100), service.retrieveControllerStatus().getParticipantStatus("B"));

        service.updateParticipantState("B", new StateChangeCommand(StateChangeCommand.Action.START));
        s_cache.put("safe", "1");
        awaitB("safe=1");
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Invoke the operation of the FederationManager MBean for the
     * participant.
     *
     * @param sOperation    the operation
     * @param sParticipant  the participant
     *
     * @return the result
     *
     * @throws Exception if the invocation fails
     */
    private static Object invoke(String sOperation, String sParticipant)
            throws Exception
        {
        // The signature gives the parameter's class name, which the MBean server needs to pick the
        // operation.
        return ManagementFactory.getPlatformMBeanServer().invoke(mbeanName("responsibility=Coordinator"), sOperation,
                new Object[] {sParticipant}, new String[] {String.class.getName()});
        }

    /**
     * Return the name of A's federation MBean of the keys.
     *
     * @param sKeys  the keys that identify it
     *
     * @return the name
     *
     * @throws MalformedObjectNameException never
     */
    private static ObjectName mbeanName(String sKeys)
            throws MalformedObjectNameException
        {
        // A is the only member of cluster A in this JVM, so its node id is 1.
        return new ObjectName("Coherence:type=Federation,service=FederatedCache," + sKeys + ",cluster=A,nodeId=1");
        }

    /**
     * Start B as a child process, which puts the key=value lines it reads.
     *
     * @throws IOException if it cannot be started
     */
    private static void startB()
            throws IOException
        {
        s_listOutputB.clear();
        // B runs the example with this JVM's classpath and the same participants property.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-Dfederation.participants=" + System.getProperty("federation.participants"),
                FederationExample.class.getName(), "B").redirectErrorStream(true).start();
        // Drains B's output continuously, so the child never blocks on a full pipe.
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
        // A daemon thread, so it does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        s_processB      = process;
        // Autoflush, so each println reaches B at once.
        s_processBInput = new PrintStream(process.getOutputStream(), true);
        }

    /**
     * Wait until the controller left the paused and stopped states (changes
     * made while it is stopped are not journaled for its participant).
     *
     * @param controller  the controller
     */
    private static void awaitStarted(DestinationController controller)
        {
        await(() -> !EnumSet.of(State.PAUSED, State.STOPPED).contains(controller.getState()));
        }

    /**
     * Wait until B printed a cache content that holds the text.
     *
     * @param sText  the text
     */
    private static void awaitB(String sText)
        {
        // Only lines starting with "B: " are content dumps, so log lines that merely mention the
        // text do not match.
        await(() -> s_listOutputB.stream().anyMatch(s -> s.startsWith("B: ") && s.contains(sText)));
        }

    /**
     * Wait up to 30 seconds for the condition.
     *
     * @param condition  the condition
     */
    private static void await(BooleanSupplier condition)
        {
        // A 30 000 ms deadline polled every 50 ms, which allows up to 600 checks.
        long ldtEnd = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean())
            {
            // A timeout fails with B's output in the message.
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
