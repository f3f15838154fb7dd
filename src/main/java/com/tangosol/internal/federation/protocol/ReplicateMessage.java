package com.tangosol.internal.federation.protocol;

import com.oracle.coherence.common.base.Continuation;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.messaging.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The federation replicate message.
 */
public class ReplicateMessage
        extends AbstractFederationMessage
    {
    // ---- ReplicateMessage methods ----------------------------------------

    @Override
    public int getTypeId()
        {
        return TYPE_ID;
        }

    /**
     * Returns the number of records in this replicate request.
     *
     * @return the number of records
     */
    public int getRecordCount()
        {
        // The records must be set, or read from POF, first. Before that the list is null and this
        // throws.
        return m_records.size();
        }

    /**
     * Sets the records in this replicate request.
     * @param records  the journal records
     */
    public void setRecords(List<Map.Entry<PartitionAwareLong, JournalRecord>> records)
        {
        // The list is kept as given, not copied, so later changes by the caller show up in this
        // message.
        m_records = records;
        }

    public void setPartitionStreamId(PartitionStreamId streamId)
        {
        m_partitionStreamId = streamId;
        }

    public PartitionStreamId  getPartitionStreamId()
        {
        return m_partitionStreamId;
        }

    /**
     * Sets the first id.
     *
     * @param first  the first id
     */
    public void setFirst(PartitionAwareLong first)
        {
        m_first = first;
        }

    /**
     * Sets the last id.
     *
     * @param last  the last id
     */
    public void setLast(PartitionAwareLong last)
        {
        m_last = last;
        }

    /**
     * Obtain the first id.
     *
     * @return the first id
     */
    public PartitionAwareLong getFirst()
        {
        return m_first;
        }

    /**
     * Obtain the last id.
     *
     * @return the last id
     */
    public PartitionAwareLong getLast()
        {
        return m_last;
        }

    /**
     * Sets the amount of time the request spent in the publication
     * batch queue.
     *
     * @param cMillis the pending duration
     */
    public void setBatchPendingMillis(long cMillis)
        {
        m_cBatchPendingMillis = cMillis;
        }

    /**
     * Obtains the amount of time the request spent in the publication
     * batch queue.
     *
     * @return the pending duration
     */
    public long getBatchPendingMillis()
        {
        return m_cBatchPendingMillis;
        }

    /**
     * Obtains the total number of entries that have been replicated by
     * this message.
     *
     * @return  the total number
     */
    public int getEntryCount()
        {
        return m_cEntries;
        }

    /**
     * Sets the total number of entries that have been replicated by
     * this message.
     *
     * @param cPuts  the total number
     */
    public void setEntryCount(int cPuts)
        {
        // This count is not derived from the records list. The caller must keep it consistent with
        // the records.
        m_cEntries = cPuts;
        }

    /**
     * Sets the timestamp at which the replication request was sent.
     *
     * @param ldt  the timestamp
     */
    public void setRequestSentTimestamp(long ldt)
        {
        m_ldtRequestSent = ldt;
        }

    /**
     * Obtains the timestamp at which the replication request was sent.
     *
     * @return  the timestamp
     */
    public long getRequestSentTimestamp()
        {
        return m_ldtRequestSent;
        }

    /**
     * Obtains the list of records in this replicate request.
     *
     * @return the list of records
     */
    public List<Map.Entry<PartitionAwareLong, JournalRecord>> getRecords()
        {
        return m_records;
        }

    // ---- Message interface -----------------------------------------------

    @Override
    public void process(Continuation<Message> continuation)
        {
        // All handling is delegated to the control.
        getControl().onReplicateMessage(this, continuation);
        }

    // ---- PortableObject interface ----------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        // The insertion-ordered map rebuilds the records in the order they were written.
        Map<PartitionAwareLong, JournalRecord> map = new LinkedHashMap<>(); // keep in send order
        in.readMap(0, map);
        m_records           = new ArrayList<>(map.entrySet());
        m_first             = in.readObject(1);
        m_last              = in.readObject(2);
        m_ldtRequestSent    = in.readLong(3);
        m_cBatchPendingMillis = in.readLong(4);
        m_cEntries          = in.readInt(5);
        m_partitionStreamId = in.readObject(6);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        // Records with the same key collapse into one. A later value replaces the earlier one but
        // keeps the first position. For example, keys A, B, A are sent as two records, A first
        // with its second value.
        Map<PartitionAwareLong, JournalRecord> map = new LinkedHashMap<>(); // keep in send order
        for (Map.Entry<PartitionAwareLong, JournalRecord> entry : m_records)
            {
            map.put(entry.getKey(), entry.getValue());
            }
        // The indexes 0 to 6 must match readExternal.
        out.writeMap   (0, map);
        out.writeObject(1, m_first);
        out.writeObject(2, m_last);
        out.writeLong  (3, m_ldtRequestSent);
        out.writeLong  (4, m_cBatchPendingMillis);
        out.writeInt   (5, m_cEntries);
        out.writeObject(6, m_partitionStreamId);
        }

    // ---- Object methods --------------------------------------------------

    @Override
    public String toString()
        {
        return "ReplicateMessage{" +
                "First=" + m_first +
                ", Last=" + m_last +
                ", Records=" + m_records +
                ", PartititionStreamId=" + m_partitionStreamId +
                '}';
        }

    // ---- data members ----------------------------------------------------

    /**
     * The amount of time this request spent pending in the publication
     * batch.
     */
    private long m_cBatchPendingMillis;

    /**
     * The time that the request was sent.
     */
    private long m_ldtRequestSent;

    /**
     * The list of replicated records.
     */
    private List<Map.Entry<PartitionAwareLong, JournalRecord>> m_records;

    /**
     * The partition stream id for this batch.
     */
    private PartitionStreamId m_partitionStreamId;

    /**
     * The total number of entries replicated by this message.
     *
     * @see com.tangosol.internal.federation.journal.JournalRecordEntry
     */
    private int m_cEntries;

    /**
     * The first record in this message.
     */
    private PartitionAwareLong m_first;

    /**
     * The last record in this message.
     */
    private PartitionAwareLong m_last;

    /**
     * Each message type must have its own type id so the message factory can rebuild the right
     * class.
     */
    public static final int TYPE_ID = 435;
    }
