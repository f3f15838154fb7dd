package com.tangosol.internal.federation.journal;

import com.tangosol.internal.util.MapBackupHelper;
import com.tangosol.io.ReadBuffer;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A journal backup file written with {@link MapBackupHelper#writeMap} reads
 * back the way {@link JournalRecordHelper#main} reads and prints it.
 * <p>
 * main prints through System.console(), which is null under tests; from a
 * terminal, write a sample file with this class's main and dump it:
 * <pre>
 *   java -cp CLASSPATH com.tangosol.internal.federation.journal.JournalRecordHelperTest /tmp/journal.bak
 *   java -cp CLASSPATH com.tangosol.internal.federation.journal.JournalRecordHelper /tmp/journal.bak
 * </pre>
 */
public class JournalRecordHelperTest
    {
    @Test
    public void shouldLoadAndDecodeTheRecordsOfABackupFile(@TempDir Path dir)
            throws IOException
        {
        File file = dir.resolve("journal.bak").toFile();
        writeSampleFile(file);

        // the code path of main, up to the printing
        Map<JournalRecord.Key, JournalRecord> map = new HashMap<>();
        int cEntries;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 32768)))
            {
            // readMap returns the number of entries it read. The three records come back under
            // three distinct keys.
            cEntries = MapBackupHelper.readMap(in, map, Integer.MAX_VALUE, Thread.currentThread().getContextClassLoader());
            }
        assertEquals(3, cEntries);
        assertEquals(3, map.size());

        // a put from A
        JournalRecord      record = map.get(new JournalRecord.Key(3, 1L, 10L));
        JournalRecordEntry entry  = record.getEntrySet().iterator().next();
        assertEquals(1, record.getEntrySet().size());
        assertEquals("dist-people", entry.getSourceCacheName());
        assertDecoded(entry, "A", false, "key-1", "Ann");

        // a remove from B: its value is the serialized null, decorated
        record = map.get(new JournalRecord.Key(5, 1L, 11L));
        entry  = record.getEntrySet().iterator().next();
        assertDecoded(entry, "B", true, "key-2", null);

        // a record of two entries from C
        record = map.get(new JournalRecord.Key(5, 2L, 12L));
        assertEquals(2, record.getEntrySet().size());
        // The entries sit in a HashSet with no fixed order, so they are collected by key before
        // comparing.
        Map<Object, Object> mapValues = new HashMap<>();
        for (JournalRecordEntry e : record.getEntrySet())
            {
            Object[] aoDec = JournalRecordHelper.extractDecorations(e.getBinaryValue());
            assertEquals("C", aoDec[0]);
            assertEquals(false, aoDec[1]);
            // fromBinary ignores the decorations and yields the plain key and value.
            mapValues.put(ExternalizableHelper.fromBinary(e.getBinaryKey()),
                          ExternalizableHelper.fromBinary(e.getBinaryValue()));
            }
        assertEquals(Map.of("key-3", "Cid", "key-4", 44), mapValues);
        }

    @Test
    public void shouldRedecorateKeepingOtherDecorations()
        {
        Binary binValue = ExternalizableHelper.toBinary("value");

        // another decoration (id 7) on the value survives re-decorating
        Binary   binOther = new Binary(new byte[] {1, 2, 3});
        Binary   binDeco  = ExternalizableHelper.decorate(binValue, 7, binOther);
        Binary   binA     = (Binary) JournalRecordHelper.decorateBinary(binDeco, "A", false);
        Object[] aoDec    = JournalRecordHelper.extractDecorations(binA);
        assertEquals("A", aoDec[0]);
        assertEquals(false, aoDec[1]);
        assertEquals(binOther, ExternalizableHelper.getDecoration(binA, 7));
        assertEquals(binValue, ExternalizableHelper.getUndecorated(binA));

        // the edit decoration is replaced, not repeated
        Binary binB = (Binary) JournalRecordHelper.decorateBinary(binA, "B", true);
        aoDec = JournalRecordHelper.extractDecorations(binB);
        assertEquals("B", aoDec[0]);
        assertEquals(true, aoDec[1]);
        assertEquals(binOther, ExternalizableHelper.getDecoration(binB, 7));
        assertEquals("value", ExternalizableHelper.fromBinary(binB));

        // updating an entry's value keeps its source; a null value marks a delete
        JournalRecordEntry entry = new JournalRecordEntry("dist", ExternalizableHelper.toBinary("k"),
                JournalRecordHelper.decorateBinary(binValue, "A", false), null, null, "A", 0L);
        // The new value comes in undecorated. The entry re-decorates it with its own source "A"
        // and delete false, while the original value stays "value".
        entry.updateBinaryValue(ExternalizableHelper.toBinary("value-2"));
        aoDec = JournalRecordHelper.extractDecorations(entry.getBinaryValue());
        assertEquals("A", aoDec[0]);
        assertEquals(false, aoDec[1]);
        assertEquals("value-2", ExternalizableHelper.fromBinary(entry.getBinaryValue()));
        assertEquals("value", ExternalizableHelper.fromBinary(entry.getOriginalBinaryValue()));

        // A null value is stored decorated as a delete. The source stays "A" and the delete flag
        // turns true.
        entry.updateBinaryValue(null);
        aoDec = JournalRecordHelper.extractDecorations(entry.getBinaryValue());
        assertEquals("A", aoDec[0]);
        assertEquals(true, aoDec[1]);

        // an undecorated value has no edit decorations
        aoDec = JournalRecordHelper.extractDecorations(binValue);
        // An undecorated value gives null for both the source and the delete flag, not an
        // exception.
        assertNull(aoDec[0]);
        assertNull(aoDec[1]);
        }

    @Test
    public void shouldRejectAMissingFileName()
        {
        // With no argument main fails before it reads any file.
        assertThrows(IllegalArgumentException.class, () -> JournalRecordHelper.main(new String[0]));
        }

    // ----- helpers --------------------------------------------------------

    private static void assertDecoded(JournalRecordEntry entry, String sSource, boolean fDelete,
                                      Object oKey, Object oValue)
        {
        // as main decodes and prints them
        Object[] aoDec = JournalRecordHelper.extractDecorations(entry.getBinaryValue());
        assertEquals(sSource, aoDec[0]);
        assertEquals(fDelete, aoDec[1]);
        assertEquals(oKey, ExternalizableHelper.fromBinary(entry.getBinaryKey()));
        assertEquals(oValue, ExternalizableHelper.fromBinary(entry.getBinaryValue()));
        // "Ann" serializes shorter than "key-1", so for a put this holds only because the
        // decorations add bytes to the value. A remove is exempt because its value is null.
        assertTrue(entry.getBinaryValue().length() > entry.getBinaryKey().length() || oValue == null);
        // The stored value must still carry its decorations. Stripping them gives different bytes,
        // and this holds for a remove too.
        assertFalse(ExternalizableHelper.getUndecorated(entry.getBinaryValue()).equals(entry.getBinaryValue()));
        }

    /**
     * Write a backup of three journal records: a put from A, a remove from
     * B and a record of two puts from C.
     *
     * @param file  the file to write
     *
     * @throws IOException  if the file cannot be written
     */
    public static void writeSampleFile(File file)
            throws IOException
        {
        // A LinkedHashMap writes the records in the order listed. The reader puts them in a
        // HashMap and looks each one up by key, so it does not depend on this order.
        Map<JournalRecord.Key, JournalRecord> map = new LinkedHashMap<>();
        map.put(new JournalRecord.Key(3, 1L, 10L), record(entry("key-1", "Ann", "A", false)));
        map.put(new JournalRecord.Key(5, 1L, 11L), record(entry("key-2", null, "B", true)));
        map.put(new JournalRecord.Key(5, 2L, 12L), record(entry("key-3", "Cid", "C", false), entry("key-4", 44, "C", false)));

        // Closing the stream flushes the buffer. Without it the file could end short and readMap
        // would fail on it.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
            {
            MapBackupHelper.writeMap(out, map);
            }
        }

    private static JournalRecord record(JournalRecordEntry... aEntry)
        {
        return JournalRecordHelper.instantiateJournalRecord(new HashSet<>(Arrays.asList(aEntry)));
        }

    /**
     * A journal record entry of the "dist-people" cache, its value decorated
     * as JournalRecordHelper decorates a put or a remove.
     */
    private static JournalRecordEntry entry(Object oKey, Object oValue, String sSource, boolean fDelete)
        {
        // A remove stores NULL_BINARY whatever oValue is, and fromBinary reads that back as null.
        Binary     binValue = fDelete ? JournalRecordHelper.NULL_BINARY : ExternalizableHelper.toBinary(oValue);
        ReadBuffer bufValue = JournalRecordHelper.decorateBinary(binValue, sSource, fDelete);
        return new JournalRecordEntry("dist-people", ExternalizableHelper.toBinary(oKey), bufValue, null, null, sSource, 0L);
        }

    /**
     * Write a sample journal backup file for JournalRecordHelper.
     *
     * @param asArg  the file name
     *
     * @throws IOException  if the file cannot be written
     */
    public static void main(String[] asArg)
            throws IOException
        {
        // Exactly one argument is accepted: the name of the file to write.
        if (asArg.length != 1)
            {
            throw new IllegalArgumentException("Usage: JournalRecordHelperTest [file name]");
            }
        writeSampleFile(new File(asArg[0]));
        System.out.println("Wrote 3 journal records to " + asArg[0]);
        }
    }
