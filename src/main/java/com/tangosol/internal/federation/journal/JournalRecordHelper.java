/*
 * Builds journal entries from cache entries and keeps, inside each value, a decoration at slot 4
 * that holds a source participant name followed by a delete flag. instantiateJournalRecordEntry
 * reads any existing decoration through extractDecorations, falls back to the local participant
 * when none is set, and hands off to instantiateForPut or instantiateForRemove; both rewrite the
 * decoration through decorateBinary. decorateBinary and extractDecorations must agree on the byte
 * layout: name first, then flag, then any trailing bytes. The local participant name is cached in
 * static fields together with the cluster it was read from. main loads a saved map of journal
 * records from a file and prints each entry.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.util.MapBackupHelper;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.BinaryWriteBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
* Helper implementation for JournalRecord creation and manipulation.
*/
public abstract class JournalRecordHelper
    {
    public static JournalRecord instantiateJournalRecord(Set<JournalRecordEntry> setEntries)
        {
        return new JournalRecord(setEntries);
        }

    public static JournalRecordEntry instantiateJournalRecordEntry(BinaryEntry binEntry)
        {
        // extractDecorations leaves both slots null when the value is null or undecorated, so a
        // plain put with no decoration gets the local participant as source and delete false.
        Object[] aoDec = extractDecorations(binEntry.getBinaryValue());
        String   sDeco = aoDec[PARTICIPANT_NAME_INDEX]==null ? getLocalParticipant(): (String)aoDec[PARTICIPANT_NAME_INDEX];
        boolean  fDelete = aoDec[DELETE_INDEX] == null ? false: (Boolean) aoDec[DELETE_INDEX];

        // Either an explicit delete flag or a missing value makes this a removal.
        if (fDelete || binEntry.getBinaryValue() == null)
            {
            return instantiateForRemove(binEntry, sDeco);
            }
        else
            {
            return instantiateForPut(binEntry, sDeco);
            }
        }

    public static ReadBuffer updateJournalRecordEntryValue(JournalRecordEntry entry, Binary binValue)
        {
        // a null value marks the entry as deleted; otherwise the existing delete flag is kept
        Object[] aoDec = extractDecorations(entry.getBinaryValue());
         // The source participant is copied from the entry's current value rather than recomputed,
         // so the original source survives a value update.
         return decorateBinary(binValue, (String) aoDec[PARTICIPANT_NAME_INDEX], binValue == null ? true : (boolean)aoDec[DELETE_INDEX]);
        }


    public static boolean isMarkedForDelete(BinaryEntry binEntry)
        {
        Object[] aoDec = extractDecorations(binEntry.getBinaryValue());
        // An undecorated or null value counts as not deleted.
        return aoDec[DELETE_INDEX] == null ? false : (Boolean) aoDec[DELETE_INDEX];
        }

    public static String getSourceParticipant(BinaryEntry binEntry)
        {
        Object[] aoDec = extractDecorations(binEntry.getBinaryValue());
        // Returns null when the value carries no decoration; unlike instantiateJournalRecordEntry,
        // this does not fall back to the local participant.
        return (String) aoDec[PARTICIPANT_NAME_INDEX];
        }


    // ----- helper methods -------------------------------------------------

    protected static JournalRecordEntry instantiateForPut(BinaryEntry binEntry, String srcParticipant)
        {
        // A put always writes delete false, which clears a flag left by an earlier removal.
        ReadBuffer bufValue = decorateBinary(binEntry.getBinaryValue(), srcParticipant, false);
        Binary binKey = binEntry.getBinaryKey();
        // Put and remove build the entry the same way: the cache name comes from the backing map
        // context, and the original value and expiry are taken unchanged from the cache entry.
        return new JournalRecordEntry(binEntry.getBackingMapContext().getCacheName(),
                binKey, bufValue, binEntry.getOriginalBinaryValue(), binEntry.getContext(),
                srcParticipant, binEntry.getExpiry());
        }

    protected static JournalRecordEntry instantiateForRemove(BinaryEntry binEntry, String srcParticipant)
        {
        // A removed entry may have no value, so NULL_BINARY gives the decoration a binary to
        // attach to.
        ReadBuffer bufValue = decorateBinary(binEntry.getBinaryValue()==null ? NULL_BINARY :binEntry.getBinaryValue(), srcParticipant, true);
        Binary binKey = binEntry.getBinaryKey();
        return new JournalRecordEntry(binEntry.getBackingMapContext().getCacheName(),
                binKey, bufValue, binEntry.getOriginalBinaryValue(), binEntry.getContext(),
                srcParticipant, binEntry.getExpiry());
        }

    /**
     * Apply decorations to the edit value: source participant and delete
     *
     * @param binValue          the edit binary value, can be null
     * @param srcParticipant    the source participant, non-null
     * @param fDelete           the delete flag
     *
     * @return Binary with decorations applied
     */
    protected static ReadBuffer decorateBinary(Binary binValue, String srcParticipant, boolean fDelete)
        {
        ReadBuffer bufRemainder = null;
        WriteBuffer bufWriteDec = new BinaryWriteBuffer(128);
        // Null when the value has no slot 4 decoration, in which case only the new name and flag
        // are written.
        ReadBuffer bufReadDec = ExternalizableHelper.getDecoration((ReadBuffer) binValue, 4);

        if (bufReadDec != null)
            {
            try
                {
                ReadBuffer.BufferInput in = bufReadDec.getBufferInput();

                // skip over the existing source participant and delete flag
                ExternalizableHelper.readSafeUTF(in);
                in.readBoolean();

                // The offset after reading the name and flag marks where trailing bytes begin; for
                // a 20-byte decoration with the offset at 12, the last 8 bytes are kept as the
                // remainder.
                int nOffset = in.getOffset();
                int cLength = bufReadDec.length();
                if (nOffset < cLength)
                    {
                    // must have other decorations
                    bufRemainder = bufReadDec.getReadBuffer(nOffset, cLength - nOffset);
                    }
                }
            catch (IOException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }

        WriteBuffer.BufferOutput out = bufWriteDec.getBufferOutput();
        try
            {
            // The name is written before the flag because extractDecorations reads them in that
            // order; changing one side requires changing the other.
            ExternalizableHelper.writeSafeUTF(out, srcParticipant);
            out.writeBoolean(fDelete);

            if (bufRemainder != null)
                {
                // write existing decorations
                out.writeBuffer(bufRemainder);
                }
            // decorate with the edit coordinates
            return ExternalizableHelper.decorate(binValue, 4,
                    bufWriteDec.getReadBuffer());
            }
        catch (IOException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Return the decorations from the value.
     *
     * @param binValue  the edit binary value
     *
     * @return array containing the source participant, the delete flag
     */
    protected static Object[] extractDecorations(Binary binValue)
        {
        // Index PARTICIPANT_NAME_INDEX receives the name and DELETE_INDEX the flag; both stay null
        // when there is nothing to read.
        Object[] aoDec = new Object[3];

        if (binValue != null)
            {
            ReadBuffer bufReadDec = ExternalizableHelper.getDecoration((ReadBuffer) binValue, 4);
            if (bufReadDec != null)
                {
                try
                    {
                    ReadBuffer.BufferInput in = bufReadDec.getBufferInput();
                    // The read order must match the write order in decorateBinary.
                    aoDec[PARTICIPANT_NAME_INDEX] = ExternalizableHelper.readSafeUTF(in);
                    aoDec[DELETE_INDEX] = in.readBoolean();
                    }
                catch (IOException e)
                    {
                    throw Base.ensureRuntimeException(e);
                    }
                }
            }

        return aoDec;
        }

    public static String getLocalParticipant()
        {
        if(s_cluster==null)
            {
            s_cluster = CacheFactory.getCluster();
            }
        Cluster currentCluster = CacheFactory.getCluster();
        // The name is reloaded when none is cached, or when CacheFactory now returns a different
        // cluster object than the one the cached name came from.
        if (s_sLocalParticipant == null || currentCluster != s_cluster)
            {
            s_cluster = currentCluster;
            s_sLocalParticipant = Federation.ensureFederation(currentCluster).getLocalParticipant().getName();
            }
        return s_sLocalParticipant;
        }

    public static void main(String[] asArg)
            throws Exception
        {
        if (asArg.length == 0)
            {
            throw new IllegalArgumentException("Usage: JournalRecordHelper [file name]");
            }

        File fileMap = new File(asArg[0]);

        FileInputStream streamFile = new FileInputStream(fileMap);
        DataInputStream streamData = new DataInputStream(new BufferedInputStream(streamFile, 32768));

        Map<JournalRecord.Key, JournalRecord> map = new HashMap<>();
        // Fills the map from the stream with no practical entry limit and returns the number read,
        // which is printed below.
        int cEntries = MapBackupHelper.readMap(streamData, map, Integer.MAX_VALUE, Base.getContextClassLoader());

        System.console().printf("Loaded %d journal records from %s%n", cEntries, fileMap);
        streamData.close();
        streamFile.close();
        for (Map.Entry<JournalRecord.Key, JournalRecord> entry : map.entrySet())
            {
            System.console().printf("-----%n%s%n", entry.getKey());
            for (JournalRecordEntry entryRecord : entry.getValue().getEntrySet())
                {
                Binary binKey   = entryRecord.getBinaryKey();
                Binary binValue = entryRecord.getBinaryValue();

                Object oKey   = binKey;
                Object oValue = binValue;


                // If deserialization fails, the raw Binary is printed instead; when the key
                // succeeds but the value fails, the key prints deserialized and the value prints
                // raw.
                try
                    {
                    oKey   = ExternalizableHelper.fromBinary(binKey);
                    oValue = ExternalizableHelper.fromBinary(binValue);
                    }
                catch (Exception ignored) {}

                // Decorations are read from the raw binary, because deserialization does not keep
                // them.
                Object [] aoDec = extractDecorations(binValue);

                System.console().printf("source:%s, delete:%s, key:%s, value:%s%n",
                        aoDec[PARTICIPANT_NAME_INDEX],aoDec[DELETE_INDEX],  oKey, oValue);
                }
            }
        }

    /**
     * The local participant name.
     */
    private static String s_sLocalParticipant;

    /**
     * Initialized when local participant is set.
     */
    private static Cluster s_cluster;

    /**
     * Edit decoration index for the source participant name.
     */
    public static final int PARTICIPANT_NAME_INDEX = 0;

    /**
     * Edit decoration index for delete flag.
     */
    public static final int DELETE_INDEX            = 1;

    /**
     * A null binary is used where a deleted binary is required.
     */
    protected static final Binary NULL_BINARY = ExternalizableHelper.toBinary(null);
    }
