package com.tangosol.io.lh;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
* LHTable is the shared state of one LH file: its open OS files, the group 0
* header, its users and its locks.
*/
class LHTable
    {
    /**
    * Construct the table of a file in a volume.
    *
    * @param volume  the volume
    * @param sName   the file name, without extension
    */
    LHTable(LHVolume volume, String sName)
        {
        Volume  = volume;
        // The extensions .tp and .to are appended to this path when the files are opened.
        m_sName = new File(volume.m_sPath, sName).getPath();
        }

    /**
    * Return the path of the file, without extension.
    *
    * @return the path
    */
    String Name()
        {
        return m_sName;
        }

    /**
    * Return true if the files are open.
    *
    * @return true if open
    */
    boolean isLKOpen()
        {
        return LK != null;
        }

    /**
    * Open the files, if closed, and load the group 0 header.
    *
    * @throws LHException  if the files are missing or cannot be read
    */
    void InitializeFileUse()
            throws LHException
        {
        // Opening and closing share syncLK, so two threads can never open the same files twice.
        synchronized (syncLK)
            {
            // If the files are already open, the header is not reloaded, and in-memory values such
            // as NewAlpha are kept.
            if (LK != null)
                {
                return;
                }
            FileLK = new File(m_sName + ".tp");
            FileOV = new File(m_sName + ".to");
            if (!FileLK.exists())
                {
                throw new LHFileNotFoundException(m_sName);
                }
            // Both files are opened in this one mode.
            ReadOnly = Volume.m_ReadOnly || !FileLK.canWrite();

            // This stays false only if opening the primary file fails; it tells LHIOException
            // which file the error concerns.
            boolean fOverflow = false;
            try
                {
                LK        = new LHOSFile(FileLK.getPath(), ReadOnly);
                fOverflow = true;
                OV        = new LHOSFile(FileOV.getPath(), ReadOnly);

                // 26 bytes covers the largest header, the one of group 0.
                LHBuffer buf = new LHBuffer(26);
                LK.read(0, buf.buffer, 26);
                Group0HeaderSize = buf.buffer[0] & 0xFF;
                m_nPrimaryModulo = (int) buf.getLong(LHBuffer.OF_MODULO, 4);
                FrameSize        = (int) buf.getLong(LHBuffer.OF_FRAME_SIZE, 3);
                // The header value and the current value start out equal.
                Alpha            = NewAlpha = buf.getLong(LHBuffer.OF_ALPHA, 4);
                m_nThreshold     = (int) buf.getLong(LHBuffer.OF_THRESHOLD, 1);
                SizeLock         = (int) buf.getLong(LHBuffer.OF_SIZE_LOCK, 1);
                RecordCount      = NewRecordCount = (int) buf.getLong(LHBuffer.OF_RECORD_COUNT, 4);
                // The modulo comes from the file length rather than the header; e.g. an 8192-byte
                // primary file with 1024-byte frames holds 8 groups.
                m_nModulo        = (int) (LK.length() / FrameSize);

                // overflow frame n is at n * FrameSize; the free list head is at 0
                long cb      = OV.length();
                // A trailing partial frame counts as a whole frame, and there is always at least
                // frame 0; e.g. 2500 bytes at 1024 per frame gives 3 frames, and an empty file
                // gives 1.
                m_cOvFrames  = (int) Math.max(1, (cb + FrameSize - 1) / FrameSize);
                m_nFreeFrame = 0;
                // A file shorter than 4 bytes has no free list head, so it counts as having no
                // free frame.
                if (cb >= 4)
                    {
                    OV.read(0, buf.buffer, 4);
                    m_nFreeFrame = (int) buf.getLong(0, 4);
                    }
                }
            catch (IOException e)
                {
                // Closing on failure resets LK to null, so a later call retries the open from the
                // start.
                CloseFiles();
                throw new LHIOException(m_sName, fOverflow, "Opening", e.getMessage());
                }
            }
        }

    /**
    * Close the files; InitializeFileUse() opens them again.
    */
    void CloseFiles()
        {
        synchronized (syncLK)
            {
            try
                {
                if (LK != null)
                    {
                    LK.close();
                    }
                if (OV != null)
                    {
                    OV.close();
                    }
                }
            catch (IOException e)
                {
                // the files are dropped either way
                }
            // Once LK is null, isLKOpen() returns false and InitializeFileUse() reopens the files;
            // no file is left to flush, so the update flags are cleared.
            LK = OV   = null;
            LKUpdated = OVUpdated = false;
            }
        }

    // ----- data members ---------------------------------------------------

    /**
    * The path of the file, without extension.
    */
    private final String m_sName;

    /**
    * The volume (directory) of the file.
    */
    LHVolume Volume;

    /**
    * The primary (lookup) file name.tp and the overflow file name.to.
    */
    File FileLK, FileOV;

    /**
    * The open primary and overflow files, null when closed.
    */
    LHOSFile LK, OV;

    /**
    * True if the primary / overflow file has unflushed writes.
    */
    boolean LKUpdated, OVUpdated;

    /**
    * True to delete the files when the JVM exits.
    */
    boolean DeleteOnExit;

    /**
    * True if the file cannot be written.
    */
    boolean ReadOnly;

    /**
    * The frame size.
    */
    int FrameSize;

    /**
    * The size of the group 0 header.
    */
    int Group0HeaderSize;

    /**
    * The bytes the groups use: as in the header and as now.
    */
    long Alpha, NewAlpha;

    /**
    * The record count: as in the header and as now.
    */
    int RecordCount, NewRecordCount;

    /**
    * The records counted in the groups below ModuloVerified.
    */
    int RecordCountVerified, ModuloVerified;

    /**
    * The size lock of the header; above 1 the modulo is fixed.
    */
    int SizeLock;

    /**
    * The number of open cursors and clears that keep the modulo fixed.
    */
    int SelectLocks;

    /**
    * The primary (initial) modulo.
    */
    int m_nPrimaryModulo;

    /**
    * The current modulo (number of groups).
    */
    int m_nModulo;

    /**
    * The split threshold in 255ths of the frame space.
    */
    int m_nThreshold;

    /**
    * The number of overflow frames, the free list head frame 0 included.
    */
    int m_cOvFrames;

    /**
    * The first free overflow frame, 0 for none.
    */
    int m_nFreeFrame;

    /**
    * The file locks.
    */
    LHLock FileLocks;

    /**
    * The record locks by key.
    */
    Map<String, LHLock> RecordLocks = new HashMap<>();

    /**
    * The group locks of the files.
    */
    List<LHGroupLock> m_listGroupLocks = new ArrayList<>();

    /**
    * Guards the groups and the modulo: read for reads, write for updates.
    */
    final ReentrantReadWriteLock m_lockGroups = new ReentrantReadWriteLock();

    /**
    * The open files of the table.
    */
    JLHFile LHFileQueueHead, LHFileQueueTail;

    /**
    * The open cursors of the table.
    */
    JLHSelect LHSelectQueueHead, LHSelectQueueTail;

    /**
    * Monitors: of opening/closing, of the queues, the locks, alpha, the record
    * count, the verified count and of resizing.
    */
    final Object syncLK = new Object(), syncLHQueues = new Object(), syncLocks = new Object(),
            syncAlpha = new Object(), syncRecordCount = new Object(), syncVerified = new Object(),
            syncResize = new Object();
    }
