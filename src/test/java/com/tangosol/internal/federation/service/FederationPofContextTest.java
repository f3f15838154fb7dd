/*
 * Serializes federation protocol messages, journal records, commands and partition ids, reads them
 * back, and checks that each field survives. Every check goes through roundTrip, which writes with
 * one PofContext into a BinaryWriteBuffer and reads the resulting Binary with another. Passing
 * FederationPofContext.INSTANCE on both sides tests the shared context. Pairing it with a
 * ConfigurablePofContext built from a generated XML file tests exchange with the evolvable classes
 * JournalRecordV2 and ResultV0, which are registered under the same type ids. Entries are compared
 * field by field and records by binary key, because a record keeps its entries in a hash set with
 * no order.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.protocol.ConnectRequest;
import com.tangosol.internal.federation.protocol.FederationResponse;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.protocol.ReplicateMessage;
import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.pof.ConfigurablePofContext;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofContext;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryWriteBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The federation's messages and journal records written through
 * {@link FederationPofContext} read back with the same contents.
 */
public class FederationPofContextTest
    {
    // ----- round trip -----------------------------------------------------

    @Test
    public void shouldReadBackMessagesAndRecordsWithTheirContents()
            throws IOException
        {
        String sCluster = CacheFactory.getCluster().getClusterName();
        // The request below never sets a member, yet the read-back copy must hold this local
        // member, so the member has to be filled in by the serialization path itself.
        Member member   = CacheFactory.getCluster().getLocalMember();

        // ConnectRequest carries the local member of the named cluster
        ConnectRequest request = new ConnectRequest();
        request.setId(17L);
        request.setCurrentVersion(1);
        request.setSupportedVersion(1);
        request.setClusterName(sCluster);
        ConnectRequest requestIn = roundTrip(request);
        assertEquals(17L, requestIn.getId());
        assertEquals(1, requestIn.getCurrentVersion());
        assertEquals(1, requestIn.getSupportedVersion());
        assertEquals(sCluster, requestIn.getClusterName());
        assertEquals(member, requestIn.getMember());
        assertEquals(member.getClusterName(), requestIn.getMember().getClusterName());
        // Checks that the context maps the request's class to the id the class itself declares; a
        // mismatch would break every reader.
        assertEquals(ConnectRequest.TYPE_ID, FederationPofContext.INSTANCE.getUserTypeIdentifier(request));

        // FederationResponse of a ConnectRequest.Result
        ConnectRequest.Result result = new ConnectRequest.Result();
        result.setClusterName(sCluster);
        result.setProtocolVersion(1);
        result.setServiceName("FederatedCache");
        FederationResponse response = new FederationResponse();
        response.setRequestId(17L);
        response.setFailure(false);
        response.setResult(result);
        FederationResponse responseIn = roundTrip(response);
        assertEquals(17L, responseIn.getRequestId());
        assertFalse(responseIn.isFailure());
        ConnectRequest.Result resultIn = (ConnectRequest.Result) responseIn.getResult();
        assertEquals(sCluster, resultIn.getClusterName());
        assertEquals(1, resultIn.getProtocolVersion());
        assertEquals("FederatedCache", resultIn.getServiceName());
        assertEquals(member, resultIn.getMember());
        // The data version is never set on the Result; reading 1 back means the stream carried the
        // Result's implementation version.
        assertEquals(1, resultIn.getDataVersion());

        // FederationResponse of a failure message
        response = new FederationResponse();
        response.setRequestId(18L);
        response.setFailure(true);
        // The result field is polymorphic: for a failure it carries a plain String, and it must
        // come back as the same text.
        response.setResult("This cluster supports versions 1 to 1");
        responseIn = roundTrip(response);
        assertTrue(responseIn.isFailure());
        assertEquals("This cluster supports versions 1 to 1", responseIn.getResult());

        // JournalRecordEntry, JournalRecord, PartitionAwareLong
        JournalRecordEntry entry   = newEntry("dist-a", "k1", "v1", "old");
        JournalRecordEntry entryIn = roundTrip(entry);
        assertEntry(entry, entryIn);
        // assertEntry does not compare original values, so the original value is checked
        // separately here.
        assertEquals(entry.getOriginalBinaryValue(), entryIn.getOriginalBinaryValue());

        // The two entries need distinct binary keys, because assertRecord indexes the read-back
        // entries by key and a duplicate key would hide one of them.
        JournalRecord record   = new JournalRecord(new HashSet<>(Arrays.asList(entry, newEntry("dist-b", "k2", "v2", null))));
        JournalRecord recordIn = roundTrip(record);
        assertRecord(record, recordIn);

        PartitionAwareLong id   = new PartitionAwareLong(5, 42L);
        PartitionAwareLong idIn = roundTrip(id);
        assertEquals(id, idIn);
        assertEquals(5, idIn.getPartitionId());
        assertEquals(42L, idIn.getLong());

        // PartitionStreamId
        PartitionStreamId streamId = new PartitionStreamId().reset();
        // After reset the secondary id is incremented once, so 1 is expected back; isStored is
        // expected false on the read-back copy.
        streamId.incrSecondaryId();
        PartitionStreamId streamIdIn = roundTrip(streamId);
        assertEquals(streamId.getPrimaryId(), streamIdIn.getPrimaryId());
        assertEquals(1, streamIdIn.getSecondaryId());
        assertFalse(streamIdIn.isStored());

        // ReplicateMessage keeps the records in send order
        List<Map.Entry<PartitionAwareLong, JournalRecord>> listRecords = new ArrayList<>();
        // The loop runs for l = 9, 8 and 7, so index 0 holds (5, 9) and index 2 holds (5, 7); a
        // reader that sorted records by id would reverse them and fail the check at index 0.
        for (long l = 9; l >= 7; l--)
            {
            JournalRecord rec = new JournalRecord(new HashSet<>(Arrays.asList(newEntry("dist-a", "k" + l, "v" + l, null))));
            listRecords.add(new AbstractMap.SimpleEntry<>(new PartitionAwareLong(5, l), rec));
            }
        ReplicateMessage replicate = new ReplicateMessage();
        replicate.setRecords(listRecords);
        replicate.setFirst(new PartitionAwareLong(5, 7L));
        replicate.setLast(new PartitionAwareLong(5, 9L));
        replicate.setRequestSentTimestamp(1000L);
        replicate.setBatchPendingMillis(12L);
        replicate.setEntryCount(3);
        replicate.setPartitionStreamId(streamId);
        ReplicateMessage replicateIn = roundTrip(replicate);
        assertEquals(3, replicateIn.getRecordCount());
        for (int i = 0; i < 3; i++)
            {
            assertEquals(listRecords.get(i).getKey(), replicateIn.getRecords().get(i).getKey());
            assertRecord(listRecords.get(i).getValue(), replicateIn.getRecords().get(i).getValue());
            }
        assertEquals(new PartitionAwareLong(5, 7L), replicateIn.getFirst());
        assertEquals(new PartitionAwareLong(5, 9L), replicateIn.getLast());
        assertEquals(1000L, replicateIn.getRequestSentTimestamp());
        assertEquals(12L, replicateIn.getBatchPendingMillis());
        assertEquals(3, replicateIn.getEntryCount());
        assertEquals(streamId.getPrimaryId(), replicateIn.getPartitionStreamId().getPrimaryId());

        // ReplicateAckMessage with its Action and an error
        replicate.setReceivedTimestamp(System.currentTimeMillis());
        ReplicateAckMessage ack = new ReplicateAckMessage();
        ack.applyReplicateRequest(replicate);
        ack.setAction(ReplicateAckMessage.Action.RETRY);
        ack.setLastAck(6L);
        // The error has a cause, so the round trip has to restore the exception's class, its
        // message and its cause's message, not just the text.
        ack.setError(new IllegalStateException("gap before 7", new IOException("cause")));
        ReplicateAckMessage ackIn = roundTrip(ack);
        assertEquals(ReplicateAckMessage.Action.RETRY, ackIn.getAction());
        assertEquals(new PartitionAwareLong(5, 9L), ackIn.getLast());
        assertEquals(6L, ackIn.getLastAck());
        assertEquals(1000L, ackIn.getRequestSentTime());
        assertEquals(12L, ackIn.getBatchPendingMillis());
        // The apply duration is computed by the ack rather than set, so it is compared against the
        // original ack instead of a literal.
        assertEquals(ack.getApplyDurationMillis(), ackIn.getApplyDurationMillis());
        assertInstanceOf(IllegalStateException.class, ackIn.getError());
        assertEquals("gap before 7", ackIn.getError().getMessage());
        assertEquals("cause", ackIn.getError().getCause().getMessage());

        // StateChangeCommand (equals compares the action only)
        StateChangeCommand cmd   = new StateChangeCommand(StateChangeCommand.Action.FAIL).setReason("disk full");
        StateChangeCommand cmdIn = roundTrip(cmd);
        assertEquals(StateChangeCommand.Action.FAIL, cmdIn.getAction());
        assertEquals("disk full", cmdIn.getReason());
        // A bare Action enum constant also round-trips, back to the same constant.
        assertEquals(StateChangeCommand.Action.PAUSE, roundTrip(StateChangeCommand.Action.PAUSE));
        }

    // ----- faults: versions -----------------------------------------------

    @Test
    public void shouldKeepTheVersionAndPropertiesOfANewerRecord(@TempDir Path dir)
            throws IOException
        {
        PofContext ctxNewer = newerContext(dir);

        JournalRecordV2 recordV2 = new JournalRecordV2();
        recordV2.m_setEntries = new HashSet<>(Arrays.asList(newEntry("dist-a", "k1", "v1", null)));
        recordV2.m_ldtCreated = 123L;
        recordV2.m_sExtra     = "written by version 2";

        // version 1 reads what it knows and keeps the rest
        JournalRecord record = roundTrip(recordV2, ctxNewer, FederationPofContext.INSTANCE);
        // The version-1 reader reports the writer's data version 2 and keeps the unread property 2
        // as future data, while it still reads the created timestamp from property 1.
        assertEquals(2, record.getDataVersion());
        assertNotNull(record.getFutureData());
        assertEquals(123L, record.getCreatedTimestamp());
        assertEquals(1, record.getEntrySet().size());
        assertEntry(recordV2.m_setEntries.iterator().next(), record.getEntrySet().iterator().next());

        // ... and writes it back: version 2 finds its property and version
        JournalRecordV2 recordBack = roundTrip(record, FederationPofContext.INSTANCE, ctxNewer);
        assertEquals("written by version 2", recordBack.m_sExtra);
        assertEquals(123L, recordBack.m_ldtCreated);
        assertEquals(2, recordBack.getDataVersion());
        assertEquals(1, recordBack.m_setEntries.size());
        }

    @Test
    public void shouldReadAnOlderResultWithoutItsServiceName(@TempDir Path dir)
            throws IOException
        {
        ResultV0 resultV0 = new ResultV0();
        resultV0.m_sCluster = "B";

        // ResultV0 writes the cluster name, a protocol version of 3 and a null at property 2. The
        // Result reader therefore sees protocol 3, no service name, data version 0 and no future
        // data, since nothing lies beyond the properties it knows.
        ConnectRequest.Result result = roundTrip(resultV0, newerContext(dir), FederationPofContext.INSTANCE);
        assertEquals("B", result.getClusterName());
        assertEquals(3, result.getProtocolVersion());
        assertNull(result.getServiceName());
        assertEquals(0, result.getDataVersion());
        assertNull(result.getFutureData());
        }

    // ----- faults: null and empty -----------------------------------------

    @Test
    public void shouldReadBackNullAndEmptyFields()
            throws IOException
        {
        // A null object must come back as null rather than fail.
        assertNull(roundTrip(null));

        // an entry without an original value, and one whose original is not sent
        JournalRecordEntry entry   = newEntry("dist-a", "k1", "v1", null);
        JournalRecordEntry entryIn = roundTrip(entry);
        assertNull(entryIn.getOriginalBinaryValue());
        // setSendOldValue returns the entry. With it false the original value is left out of the
        // stream, so the reader gets null even though one was set, while the value itself is still
        // sent.
        entry   = newEntry("dist-a", "k1", "v1", "old").setSendOldValue(false);
        entryIn = roundTrip(entry);
        assertNull(entryIn.getOriginalBinaryValue());
        assertEquals(entry.getBinaryValue(), entryIn.getBinaryValue());

        // an empty value is not a missing one
        entry   = new JournalRecordEntry("dist-a", ExternalizableHelper.toBinary("k"), new Binary(), null, null, "A", 0L);
        entryIn = roundTrip(entry);
        assertEquals(new Binary(), entryIn.getBinaryValue());

        JournalRecord recordIn = roundTrip(new JournalRecord(new HashSet<>()));
        assertTrue(recordIn.getEntrySet().isEmpty());

        // No first, last or stream id is set here, so all three must read back as null next to a
        // record count of 0.
        ReplicateMessage replicate = new ReplicateMessage();
        replicate.setRecords(new ArrayList<>());
        ReplicateMessage replicateIn = roundTrip(replicate);
        assertEquals(0, replicateIn.getRecordCount());
        assertNull(replicateIn.getFirst());
        assertNull(replicateIn.getLast());
        assertNull(replicateIn.getPartitionStreamId());

        // A default ack, with no action, last id or error, must survive the round trip with those
        // fields still null.
        ReplicateAckMessage ackIn = roundTrip(new ReplicateAckMessage());
        assertNull(ackIn.getAction());
        assertNull(ackIn.getLast());
        assertNull(ackIn.getError());

        FederationResponse responseIn = roundTrip(new FederationResponse());
        assertNull(responseIn.getResult());

        // A command without a reason must read back with a null reason and its action intact.
        StateChangeCommand cmdIn = roundTrip(new StateChangeCommand(StateChangeCommand.Action.START));
        assertEquals(StateChangeCommand.Action.START, cmdIn.getAction());
        assertNull(cmdIn.getReason());
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Serialize and deserialize through the federation's POF context.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Object o)
            throws IOException
        {
        // Writes and reads with the same context, which is the common case in these tests.
        return roundTrip(o, FederationPofContext.INSTANCE, FederationPofContext.INSTANCE);
        }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Object o, PofContext ctxOut, PofContext ctxIn)
            throws IOException
        {
        // The cast to T is unchecked, so the caller's declared type decides the result; a wrong
        // type fails with a ClassCastException where the caller assigns it.
        return (T) deserialize(serialize(o, ctxOut), ctxIn);
        }

    private static Binary serialize(Object o, PofContext ctx)
            throws IOException
        {
        // 64 is only the starting capacity; the buffer grows as the context writes.
        BinaryWriteBuffer buf = new BinaryWriteBuffer(64);
        ctx.serialize(buf.getBufferOutput(), o);
        return buf.toBinary();
        }

    private static Object deserialize(Binary bin, PofContext ctx)
            throws IOException
        {
        return ctx.deserialize(bin.getBufferInput());
        }

    /**
     * A POF context with newer and older versions of some federation types,
     * under the federation's type ids.
     */
    private static PofContext newerContext(Path dir)
            throws IOException
        {
        // Builds a config that maps the Result's own type id to ResultV0, 439 to JournalRecordV2
        // and 440 to the real JournalRecordEntry. With this context, data written under those ids
        // reads as these classes, and objects of these classes are written under those ids.
        String sTest = FederationPofContextTest.class.getName();
        String sXml  = "<pof-config><user-type-list>"
                + userType(ConnectRequest.Result.TYPE_ID, sTest + "$ResultV0")
                + userType(439, sTest + "$JournalRecordV2")
                + userType(440, JournalRecordEntry.class.getName())
                + "</user-type-list></pof-config>";
        Path file = dir.resolve("test-pof-config.xml");
        // ConfigurablePofContext loads its configuration by location, so the XML is written to a
        // file in the temporary directory first.
        Files.write(file, sXml.getBytes("UTF-8"));
        return new ConfigurablePofContext(XmlHelper.loadFileOrResource(file.toString(), "test POF config"));
        }

    private static String userType(int nTypeId, String sClass)
        {
        return "<user-type><type-id>" + nTypeId + "</type-id><class-name>" + sClass + "</class-name></user-type>";
        }

    /**
     * Keys and values are serialized with ExternalizableHelper. A null sOld gives an entry with no
     * original value, and every entry gets source "A".
     */
    private static JournalRecordEntry newEntry(String sCache, String sKey, String sValue, String sOld)
        {
        Binary binValue = ExternalizableHelper.toBinary(sValue);
        return new JournalRecordEntry(sCache, ExternalizableHelper.toBinary(sKey), binValue,
                sOld == null ? null : ExternalizableHelper.toBinary(sOld), null, "A", 250L);
        }

    /**
     * The destination cache name is compared too, although newEntry passes null for it, so a null
     * must also survive.
     */
    private static void assertEntry(JournalRecordEntry expected, JournalRecordEntry actual)
        {
        assertEquals(expected.getSourceCacheName(), actual.getSourceCacheName());
        assertEquals(expected.getDestCacheName(), actual.getDestCacheName());
        assertEquals(expected.getBinaryKey(), actual.getBinaryKey());
        assertEquals(expected.getBinaryValue(), actual.getBinaryValue());
        assertEquals(expected.getExpiry(), actual.getExpiry());
        // The actual entry must report JournalRecordEntry's own POF version, even when it was
        // written by the newer context.
        assertEquals(JournalRecordEntry.POF_VERSION, actual.getDataVersion());
        }

    private static void assertRecord(JournalRecord expected, JournalRecord actual)
        {
        // Created timestamps are compared first; entries are then matched by binary key, because
        // the order of a hash set is undefined.
        assertEquals(expected.getCreatedTimestamp(), actual.getCreatedTimestamp());
        assertEquals(keys(expected.getEntrySet()), keys(actual.getEntrySet()));
        Map<Binary, JournalRecordEntry> mapActual = new HashMap<>();
        for (JournalRecordEntry entry : actual.getEntrySet())
            {
            mapActual.put(entry.getBinaryKey(), entry);
            }
        for (JournalRecordEntry entry : expected.getEntrySet())
            {
            // If an expected key is missing, mapActual.get returns null and assertEntry fails on
            // its first access.
            assertEntry(entry, mapActual.get(entry.getBinaryKey()));
            }
        }

    /**
     * Collects binary keys into a set; the key sets of two records are compared before their
     * entries.
     */
    private static Set<Binary> keys(Collection<JournalRecordEntry> coll)
        {
        Set<Binary> set = new HashSet<>();
        for (JournalRecordEntry entry : coll)
            {
            set.add(entry.getBinaryKey());
            }
        return set;
        }

    // ----- inner classes: other versions of federation types -------------

    /**
     * A version 2 of JournalRecord, with a property 2 that version 1 lacks.
     */
    public static class JournalRecordV2
            extends AbstractEvolvable
            implements EvolvablePortableObject
        {
        @Override
        public int getImplVersion()
            {
            // Reporting 2 makes the version-1 reader see a newer writer and keep whatever lies
            // beyond the properties it knows.
            return 2;
            }

        @Override
        @SuppressWarnings("unchecked")
        public void readExternal(PofReader in)
                throws IOException
            {
            // The entries are read through the same context, so under the newer context they
            // arrive as JournalRecordEntry objects registered under 440.
            in.readCollection(0, m_setEntries = new HashSet<>());
            m_ldtCreated = in.readLong(1);
            m_sExtra     = in.readString(2);
            }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException
            {
            // The properties are written in the order 0, 1, 2, matching readExternal; property 2
            // is the one the version-1 class lacks.
            out.writeCollection(0, m_setEntries);
            out.writeLong(1, m_ldtCreated);
            out.writeString(2, m_sExtra);
            }

        /**
         * The fields are package-private so the tests can set and read them directly.
         */
        Set<JournalRecordEntry> m_setEntries;
        long                    m_ldtCreated;
        String                  m_sExtra;
        }

    /**
     * A version 0 of ConnectRequest.Result, without the service name.
     */
    public static class ResultV0
            extends AbstractEvolvable
            implements EvolvablePortableObject
        {
        @Override
        public int getImplVersion()
            {
            // Version 0 is older than the real Result, so the newer reader has to fill in what is
            // absent.
            return 0;
            }

        @Override
        public void readExternal(PofReader in)
                throws IOException
            {
            // Only property 0 is read; properties 1 and 2 from a newer writer would be kept as
            // future data.
            m_sCluster = in.readString(0);
            }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException
            {
            out.writeString(0, m_sCluster);
            // A fixed 3 is written as property 1 and a null as property 2, which the real Result
            // reads back as its protocol version and a missing service name.
            out.writeInt(1, 3);
            out.writeObject(2, null);
            }

        String m_sCluster;
        }
    }
