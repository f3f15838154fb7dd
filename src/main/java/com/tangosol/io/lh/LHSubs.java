package com.tangosol.io.lh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
* LHSubs is the engine state of one operation on an LHTable: the read
* buffer F, the write buffer M and the lengths of the current record.
* <p>
* A record is stored as reclength, recidlength, the key, the data and 255,
* where the lengths are base-128 numbers, high byte first, with the top bit
* set on all bytes but the last (so a record never starts with 128, which
* ends a group); reclength counts recidlength, the key and the data.
* <p>
* F reads a group from its start; M writes it from a record on, through the
* same chain of frames (never ahead of F), taking free or new overflow frames
* as it grows and freeing the rest when done. A key's group comes from the
* linear hash of the current modulo; when alpha passes the threshold, the
* next group is split into itself and a new group at the end of the primary
* file, so the modulo is the primary file size over the frame size.
*/
class LHSubs
    {
    /**
    * Construct the state of an operation.
    *
    * @param table  the table
    */
    private LHSubs(LHTable table)
        {
        m_table   = table;
        m_cbFrame = table.FrameSize;
        F         = new LHBuffer(m_cbFrame);
        }

    /**
    * Start an operation on an open table.
    *
    * @param table  the table
    *
    * @return the operation state
    */
    static LHSubs InitData(LHTable table)
        {
        return new LHSubs(table);
        }

    /**
    * End the operation, releasing the lock it holds.
    */
    void TermData()
        {
        UnlockGroupF();
        F = M = null;
        }

    /**
    * Allow splits: a server has sessions.
    */
    static synchronized void startResize()
        {
        s_cResize++;
        }

    /**
    * A server has no more sessions.
    */
    static synchronized void stopResize()
        {
        s_cResize--;
        }

    /**
    * Split groups while alpha is over the threshold, unless size locked or
    * scanned.
    *
    * @param table  the table
    *
    * @throws LHException  if the files cannot be read or written
    */
    static void CheckForResize(LHTable table)
            throws LHException
        {
        if (s_cResize <= 0)
            {
            return;
            }
        synchronized (table.syncResize)
            {
            if (table.SizeLock > 1 || table.SelectLocks != 0)
                {
                return;
                }
            LHSubs D = InitData(table);
            try
                {
                D.LockTable(true);
                if (D.IsFull())
                    {
                    do
                        {
                        D.Split();
                        }
                    while (D.IsFull());
                    D.FlushGroup0();
                    }
                }
            finally
                {
                D.TermData();
                }
            }
        }

    // ----- reading through F ----------------------------------------------

    /**
    * Lock the table and find a key in its group. If found, F is at the
    * record data, the lengths are set and the record start is saved;
    * otherwise F is at the end of the group.
    *
    * @param abKey    the key
    * @param fUpdate  true to lock for an update, false for a read
    *
    * @return true if found
    *
    * @throws LHException  if the file cannot be read
    */
    boolean FindKeyId(byte[] abKey, boolean fUpdate)
            throws LHException
        {
        LockTable(fUpdate);
        StartGroup(GroupOf(abKey));
        grouplength = F.index + 1;
        while (!CheckEndOfGroup())
            {
            indexsave    = F.index;
            overflowsave = F.overflow;
            framesave    = F.frame;
            GetRecordLengths(false);
            if (Arrays.equals(ExtractKeyId(), abKey))
                {
                return true;
                }
            SkipRecord();
            grouplength += len_reclength + reclength + 1;
            }
        return false;
        }

    /**
    * Return true if F is at the end of the group.
    *
    * @return true at the end
    *
    * @throws LHException  if the file cannot be read
    */
    boolean CheckEndOfGroup()
            throws LHException
        {
        if (F.index >= m_cbFrame)
            {
            GetNextOverflowFrame();
            }
        return (F.buffer[F.index] & 0xFF) == 128;
        }

    /**
    * Read the lengths of the record at F.
    *
    * @param fCopy  true to copy them to M
    *
    * @throws LHException  if the files cannot be read or written
    */
    void GetRecordLengths(boolean fCopy)
            throws LHException
        {
        reclength       = ReadLength(fCopy);
        len_reclength   = m_cbLength;
        recidlength     = ReadLength(fCopy);
        len_recidlength = m_cbLength;
        }

    /**
    * Read the record data at F, after its key.
    *
    * @return the data
    *
    * @throws LHException  if the file cannot be read
    */
    byte[] ExtractRecord()
            throws LHException
        {
        byte[] ab = new byte[reclength - len_recidlength - recidlength];
        Transfer(ab, ab.length, false);
        Transfer(null, 1, false);
        return ab;
        }

    /**
    * Pass the record data at F, after its key.
    *
    * @throws LHException  if the file cannot be read
    */
    void SkipRecord()
            throws LHException
        {
        Transfer(null, reclength - len_recidlength - recidlength + 1, false);
        }

    /**
    * Copy the key at F to M.
    *
    * @throws LHException  if the files cannot be read or written
    */
    void CopyKeyId()
            throws LHException
        {
        Transfer(null, recidlength, true);
        }

    /**
    * Copy the record data at F, after its key, to M.
    *
    * @throws LHException  if the files cannot be read or written
    */
    void CopyRecord()
            throws LHException
        {
        Transfer(null, reclength - len_recidlength - recidlength + 1, true);
        }

    /**
    * Read the next frame of F's group.
    *
    * @throws LHException  if the file cannot be read
    */
    void GetNextOverflowFrame()
            throws LHException
        {
        F.overflow = F.getDataForward();
        F.frame++;
        ReadFrame(F, m_cbFrame);
        F.index = LHBuffer.HEADER;
        }

    /**
    * Return the keys of a group, for a cursor.
    *
    * @param nGroup  the group
    *
    * @return the keys, or null past the last group
    *
    * @throws LHException  if the file cannot be read
    */
    List<byte[]> SelectGroup(int nGroup)
            throws LHException
        {
        LockTable(false);
        if (nGroup >= m_table.m_nModulo)
            {
            return null;
            }
        List<byte[]> listKeys = new ArrayList<>();
        StartGroup(nGroup);
        while (!CheckEndOfGroup())
            {
            GetRecordLengths(false);
            listKeys.add(ExtractKeyId());
            SkipRecord();
            }
        UnlockGroupF();
        return listKeys;
        }

    // ----- writing through M ----------------------------------------------

    /**
    * Write the lengths of a new record to M.
    *
    * @param cbKey   the key length
    * @param cbData  the data length
    *
    * @throws LHException  if the file cannot be written
    */
    void PutRecordLengths(int cbKey, int cbData)
            throws LHException
        {
        recidlength     = cbKey;
        len_recidlength = LengthOf(cbKey);
        reclength       = len_recidlength + cbKey + cbData;
        len_reclength   = LengthOf(reclength);
        PutLength(reclength);
        PutLength(cbKey);
        }

    /**
    * Check that the data about to be written has the length that
    * PutRecordLengths() wrote.
    *
    * @param cbData  the data length
    *
    * @throws LHException  if it differs
    */
    void SkipCheck(int cbData)
            throws LHException
        {
        if (cbData != reclength - len_recidlength - recidlength)
            {
            throw new LHIOException(m_table.Name(), M.overflow != 0, "Writing", M.group, M.frame,
                    "record length " + cbData + " differs from its header");
            }
        }

    /**
    * Finish a record; the lengths are written in front, so nothing is left to
    * patch.
    */
    void SkipFinish()
        {
        }

    /**
    * Write bytes to M.
    *
    * @param ab  the bytes
    * @param of  the offset
    * @param cb  the number of bytes
    *
    * @throws LHException  if the file cannot be written
    */
    void MoveToFile(byte[] ab, int of, int cb)
            throws LHException
        {
        while (cb > 0)
            {
            if (M.index >= m_cbFrame)
                {
                NextFrameM();
                }
            int c = Math.min(cb, m_cbFrame - M.index);
            System.arraycopy(ab, of, M.buffer, M.index, c);
            M.index += c;
            of      += c;
            cb      -= c;
            }
        }

    /**
    * Write a byte to M.
    *
    * @param b  the byte
    *
    * @throws LHException  if the file cannot be written
    */
    void OutByte(int b)
            throws LHException
        {
        if (M.index >= m_cbFrame)
            {
            NextFrameM();
            }
        M.buffer[M.index++] = (byte) b;
        }

    /**
    * Write M's frame as the last of its group and free the frames after it.
    *
    * @throws LHException  if the files cannot be written
    */
    void ReleaseOverflowFrames()
            throws LHException
        {
        int nNext = M.getDataForward();
        M.putDataForward(0);
        WriteFrame(M, m_cbFrame);

        LHBuffer buf = new LHBuffer(LHBuffer.HEADER);
        buf.group = M.group;
        while (nNext != 0)
            {
            buf.overflow = nNext;
            ReadFrame(buf, LHBuffer.HEADER);
            nNext = buf.getDataForward();
            buf.putDataForward(m_table.m_nFreeFrame);
            WriteFrame(buf, LHBuffer.HEADER);
            m_table.m_nFreeFrame = buf.overflow;
            m_fFreeChanged       = true;
            }
        }

    /**
    * Store the free list head if it changed.
    *
    * @throws LHException  if the file cannot be written
    */
    void SaveFreeList()
            throws LHException
        {
        if (m_fFreeChanged)
            {
            LHBuffer buf = new LHBuffer(4);
            buf.putInt(0, 4, m_table.m_nFreeFrame);
            try
                {
                m_table.OV.write(0, buf.buffer, 4);
                }
            catch (IOException e)
                {
                throw new LHIOException(m_table.Name(), true, "Writing", e.getMessage());
                }
            m_table.OVUpdated = true;
            m_fFreeChanged    = false;
            }
        }

    // ----- frames ---------------------------------------------------------

    /**
    * Read the start of a buffer's frame.
    *
    * @param buf  the buffer (group and overflow set)
    * @param cb   the number of bytes
    *
    * @throws LHException  if the file cannot be read
    */
    void ReadFrame(LHBuffer buf, int cb)
            throws LHException
        {
        boolean fOverflow = buf.overflow != 0;
        try
            {
            (fOverflow ? m_table.OV : m_table.LK).read(Position(buf), buf.buffer, cb);
            }
        catch (IOException e)
            {
            throw new LHIOException(m_table.Name(), fOverflow, "Reading", buf.group, buf.frame, e.getMessage());
            }
        }

    /**
    * Write the start of a buffer's frame.
    *
    * @param buf  the buffer (group and overflow set)
    * @param cb   the number of bytes
    *
    * @throws LHException  if the file cannot be written
    */
    void WriteFrame(LHBuffer buf, int cb)
            throws LHException
        {
        boolean fOverflow = buf.overflow != 0;
        try
            {
            (fOverflow ? m_table.OV : m_table.LK).write(Position(buf), buf.buffer, cb);
            }
        catch (IOException e)
            {
            throw new LHIOException(m_table.Name(), fOverflow, "Writing", buf.group, buf.frame, e.getMessage());
            }
        if (fOverflow)
            {
            m_table.OVUpdated = true;
            }
        else
            {
            m_table.LKUpdated = true;
            }
        }

    /**
    * Force the written frames of a file to disk.
    *
    * @param fLookup  true for the primary (lookup) file, false for the overflow file
    *
    * @throws LHException  if the file cannot be flushed
    */
    void FlushFile(boolean fLookup)
            throws LHException
        {
        LHTable table = m_table;
        try
            {
            if (fLookup && table.LKUpdated)
                {
                table.LKUpdated = false;
                table.LK.flush();
                }
            else if (!fLookup && table.OVUpdated)
                {
                table.OVUpdated = false;
                table.OV.flush();
                }
            }
        catch (IOException e)
            {
            throw new LHIOException(table.Name(), !fLookup, "Flushing", e.getMessage());
            }
        }

    /**
    * Reset all groups to empty.
    *
    * @param fResize  true to go back to the primary modulo, false to keep the modulo
    *
    * @throws LHException  if the files cannot be written
    */
    void InitAllFrames(boolean fResize)
            throws LHException
        {
        LHTable table = m_table;
        int     nMod  = fResize ? table.m_nPrimaryModulo : table.m_nModulo;

        LoadGroup0Header(true);
        int cbHeader = table.Group0HeaderSize;
        table.Alpha  = table.NewAlpha = cbHeader + 1 + (LHBuffer.HEADER + 1) * (nMod - 1L);
        table.RecordCount = table.NewRecordCount = 0;
        F.putGroup0Alpha(table.Alpha);
        F.putGroup0RecordCount(0);
        for (int i = 0; i < nMod; i++)
            {
            if (i == 1)
                {
                cbHeader = LHBuffer.HEADER;
                F.putType(cbHeader);
                }
            F.group = i;
            F.putDataForward(0);
            F.putInt(cbHeader, 1, 128);
            WriteFrame(F, m_cbFrame);
            }
        try
            {
            table.LK.truncate((long) nMod * m_cbFrame);
            table.OV.truncate(0);
            }
        catch (IOException e)
            {
            throw new LHIOException(table.Name(), false, "Truncating", e.getMessage());
            }
        table.m_nModulo    = nMod;
        table.m_cOvFrames  = 1;
        table.m_nFreeFrame = 0;
        UnlockGroupF();
        }

    // ----- alpha and the group 0 header -----------------------------------

    /**
    * Add a group's change in length to alpha.
    *
    * @param cbOld  the old length
    * @param cbNew  the new length
    */
    void ComputeDelta(int cbOld, int cbNew)
        {
        synchronized (m_table.syncAlpha)
            {
            m_table.NewAlpha += cbNew - cbOld;
            }
        }

    /**
    * Lock the table and read the group 0 header into F.
    *
    * @param fUpdate  true to lock for an update
    *
    * @throws LHException  if the file cannot be read
    */
    void LoadGroup0Header(boolean fUpdate)
            throws LHException
        {
        LockTable(fUpdate);
        F.group    = 0;
        F.overflow = 0;
        F.frame    = 0;
        ReadFrame(F, m_table.Group0HeaderSize);
        }

    /**
    * Write alpha and the record count to the loaded group 0 header.
    *
    * @throws LHException  if the file cannot be written
    */
    void UnloadGroup0Header()
            throws LHException
        {
        LHTable table = m_table;
        synchronized (table.syncAlpha)
            {
            table.Alpha = table.NewAlpha;
            }
        synchronized (table.syncRecordCount)
            {
            table.RecordCount = table.NewRecordCount;
            }
        F.putGroup0Alpha(table.Alpha);
        if (table.Group0HeaderSize == 26)
            {
            F.putGroup0RecordCount(table.RecordCount);
            }
        WriteFrame(F, table.Group0HeaderSize);
        }

    /**
    * Store alpha and the record count in the group 0 header.
    *
    * @throws LHException  if the file cannot be written
    */
    void FlushGroup0()
            throws LHException
        {
        LoadGroup0Header(true);
        UnloadGroup0Header();
        UnlockGroupF();
        }

    // ----- locks ----------------------------------------------------------

    /**
    * Release the table lock of this operation, if held.
    */
    void UnlockGroupF()
        {
        if (m_lockHeld != null)
            {
            m_lockHeld.unlock();
            m_lockHeld = null;
            }
        }

    /**
    * Take a group lock for an LHFile.
    *
    * @param nGroup      the group
    * @param fExclusive  true for an exclusive lock
    * @param lock        the lock to fill in
    *
    * @throws LHException  LHAlreadyLockedException if it conflicts with another
    */
    void LockGroup(int nGroup, boolean fExclusive, LHGroupLock lock)
            throws LHException
        {
        for (LHGroupLock lockOther : m_table.m_listGroupLocks)
            {
            if (lockOther.group == nGroup && (fExclusive || lockOther.m_fExclusive))
                {
                throw new LHAlreadyLockedException(true);
                }
            }
        lock.group        = nGroup;
        lock.m_fExclusive = fExclusive;
        m_table.m_listGroupLocks.add(lock);
        }

    /**
    * Release a group lock of an LHFile.
    *
    * @param lock  the lock
    */
    void UnlockGroup(LHGroupLock lock)
        {
        m_table.m_listGroupLocks.remove(lock);
        }

    // ----- internal -------------------------------------------------------

    /**
    * Lock the table unless this operation holds its lock.
    *
    * @param fWrite  true for the write lock
    */
    private void LockTable(boolean fWrite)
        {
        if (m_lockHeld == null)
            {
            Lock lock = fWrite ? m_table.m_lockGroups.writeLock() : m_table.m_lockGroups.readLock();
            lock.lock();
            m_lockHeld = lock;
            }
        }

    /**
    * Read the primary frame of a group into F, positioned after its header.
    *
    * @param nGroup  the group
    *
    * @throws LHException  if the file cannot be read
    */
    private void StartGroup(int nGroup)
            throws LHException
        {
        F.group    = nGroup;
        F.overflow = 0;
        F.frame    = 0;
        ReadFrame(F, m_cbFrame);
        F.index = F.buffer[0] & 0xFF;
        }

    /**
    * Return the group of a key: its hash modulo the current linear-hash range.
    *
    * @param abKey  the key
    *
    * @return the group
    */
    private int GroupOf(byte[] abKey)
        {
        int n = Arrays.hashCode(abKey);
        n ^= n >>> 16;
        n *= 0x85EBCA6B;
        n ^= n >>> 13;

        long lHash = n & 0x7FFFFFFFL;
        int  nMod  = m_table.m_nModulo;
        long lLow  = LowModulo(nMod);
        long lGroup = lHash % (lLow * 2);
        return (int) (lGroup < nMod ? lGroup : lHash % lLow);
        }

    /**
    * Return the primary modulo times the largest power of 2 not above a
    * modulo.
    *
    * @param nMod  the modulo
    *
    * @return the lower range
    */
    private long LowModulo(int nMod)
        {
        long l = m_table.m_nPrimaryModulo;
        while (l * 2 <= nMod)
            {
            l *= 2;
            }
        return l;
        }

    /**
    * Return true if alpha is over the threshold.
    *
    * @return true to split
    */
    private boolean IsFull()
        {
        LHTable table = m_table;
        return table.NewAlpha * 255 > (long) table.m_nThreshold * table.m_nModulo * m_cbFrame;
        }

    /**
    * Split the next group into itself and a new group at the end.
    *
    * @throws LHException  if the files cannot be read or written
    */
    private void Split()
            throws LHException
        {
        LHTable table = m_table;
        int     nNew  = table.m_nModulo;
        int     nOld  = (int) (nNew - LowModulo(nNew));

        List<byte[]> listKeys = new ArrayList<>();
        List<byte[]> listData = new ArrayList<>();
        StartGroup(nOld);
        while (!CheckEndOfGroup())
            {
            GetRecordLengths(false);
            listKeys.add(ExtractKeyId());
            listData.add(ExtractRecord());
            }
        table.m_nModulo = nNew + 1;

        M          = new LHBuffer(m_cbFrame);
        M.group    = nNew;
        M.putType(LHBuffer.HEADER);
        M.putDataForward(0);
        M.putDataForwardSkip(0);
        M.putPrimaryModulo(table.m_nPrimaryModulo);
        M.index    = LHBuffer.HEADER;
        WriteGroup(listKeys, listData);

        M.group    = nOld;
        M.overflow = 0;
        M.frame    = 0;
        ReadFrame(M, 26);
        M.index    = M.buffer[0] & 0xFF;
        WriteGroup(listKeys, listData);

        SaveFreeList();
        ComputeDelta(0, LHBuffer.HEADER + 1);
        }

    /**
    * Write the records of M's group and end it.
    *
    * @param listKeys  the keys of the records to pick from
    * @param listData  the data of the records
    *
    * @throws LHException  if the files cannot be written
    */
    private void WriteGroup(List<byte[]> listKeys, List<byte[]> listData)
            throws LHException
        {
        for (int i = 0, c = listKeys.size(); i < c; i++)
            {
            byte[] abKey  = listKeys.get(i);
            byte[] abData = listData.get(i);
            if (GroupOf(abKey) == M.group)
                {
                PutRecordLengths(abKey.length, abData.length);
                MoveToFile(abKey, 0, abKey.length);
                MoveToFile(abData, 0, abData.length);
                OutByte(255);
                }
            }
        OutByte(128);
        ReleaseOverflowFrames();
        }

    /**
    * Write M's frame and move M to the next frame of its group, taking a
    * free or new overflow frame at the end of the chain.
    *
    * @throws LHException  if the files cannot be read or written
    */
    private void NextFrameM()
            throws LHException
        {
        int     nNext = M.getDataForward();
        boolean fNew  = nNext == 0;
        if (fNew)
            {
            nNext = AllocateFrame();
            M.putDataForward(nNext);
            }
        WriteFrame(M, m_cbFrame);

        M.overflow = nNext;
        M.frame++;
        if (fNew)
            {
            M.putType(LHBuffer.HEADER);
            M.putDataForward(0);
            M.putDataForwardSkip(0);
            }
        else
            {
            ReadFrame(M, LHBuffer.HEADER);
            }
        M.index = LHBuffer.HEADER;
        }

    /**
    * Take an overflow frame off the free list or from the end of the file.
    *
    * @return the frame
    *
    * @throws LHException  if the file cannot be read
    */
    private int AllocateFrame()
            throws LHException
        {
        LHTable table  = m_table;
        int     nFrame = table.m_nFreeFrame;
        if (nFrame == 0)
            {
            return table.m_cOvFrames++;
            }
        LHBuffer buf = new LHBuffer(LHBuffer.HEADER);
        buf.group    = M.group;
        buf.overflow = nFrame;
        ReadFrame(buf, LHBuffer.HEADER);
        table.m_nFreeFrame = buf.getDataForward();
        m_fFreeChanged     = true;
        return nFrame;
        }

    /**
    * Return the file position of a buffer's frame.
    *
    * @param buf  the buffer
    *
    * @return the position
    */
    private long Position(LHBuffer buf)
        {
        return (long) (buf.overflow == 0 ? buf.group : buf.overflow) * m_cbFrame;
        }

    /**
    * Read the key of the record at F.
    *
    * @return the key
    *
    * @throws LHException  if the file cannot be read
    */
    private byte[] ExtractKeyId()
            throws LHException
        {
        byte[] ab = new byte[recidlength];
        Transfer(ab, ab.length, false);
        return ab;
        }

    /**
    * Read bytes at F.
    *
    * @param ab     the array to read into, or null
    * @param cb     the number of bytes
    * @param fCopy  true to copy them to M
    *
    * @throws LHException  if the files cannot be read or written
    */
    private void Transfer(byte[] ab, int cb, boolean fCopy)
            throws LHException
        {
        for (int of = 0; of < cb; )
            {
            if (F.index >= m_cbFrame)
                {
                GetNextOverflowFrame();
                }
            int c = Math.min(cb - of, m_cbFrame - F.index);
            if (ab != null)
                {
                System.arraycopy(F.buffer, F.index, ab, of, c);
                }
            if (fCopy)
                {
                MoveToFile(F.buffer, F.index, c);
                }
            F.index += c;
            of      += c;
            }
        }

    /**
    * Read a length at F; its size goes to m_cbLength.
    *
    * @param fCopy  true to copy it to M
    *
    * @return the length
    *
    * @throws LHException  if the files cannot be read or written
    */
    private int ReadLength(boolean fCopy)
            throws LHException
        {
        int n = 0;
        int b;
        m_cbLength = 0;
        do
            {
            if (F.index >= m_cbFrame)
                {
                GetNextOverflowFrame();
                }
            b = F.buffer[F.index++] & 0xFF;
            if (fCopy)
                {
                OutByte(b);
                }
            n = (n << 7) | (b & 0x7F);
            m_cbLength++;
            }
        while ((b & 0x80) != 0);
        return n;
        }

    /**
    * Write a length to M.
    *
    * @param n  the length
    *
    * @throws LHException  if the file cannot be written
    */
    private void PutLength(int n)
            throws LHException
        {
        for (int i = LengthOf(n) - 1; i >= 0; i--)
            {
            OutByte((n >>> (7 * i)) & 0x7F | (i > 0 ? 0x80 : 0));
            }
        }

    /**
    * Return the number of bytes of a stored length.
    *
    * @param n  the length
    *
    * @return the number of bytes
    */
    private static int LengthOf(int n)
        {
        int c = 1;
        while ((n >>>= 7) != 0)
            {
            c++;
            }
        return c;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The number of servers with sessions; splits happen only while above 0.
    */
    private static volatile int s_cResize;

    /**
    * The table.
    */
    private final LHTable m_table;

    /**
    * The frame size.
    */
    private final int m_cbFrame;

    /**
    * The table lock this operation holds, or null.
    */
    private Lock m_lockHeld;

    /**
    * True if the free list head changed.
    */
    private boolean m_fFreeChanged;

    /**
    * The size of the last length read.
    */
    private int m_cbLength;

    /**
    * The read buffer and the write buffer.
    */
    LHBuffer F, M;

    /**
    * The position of the record found by FindKeyId().
    */
    int indexsave, overflowsave, framesave;

    /**
    * The record length (lengths and key and data) and the size of its length.
    */
    int reclength, len_reclength;

    /**
    * The key length and the size of its length.
    */
    int recidlength, len_recidlength;

    /**
    * The bytes of the group FindKeyId() passed, header and end included.
    */
    int grouplength;
    }
