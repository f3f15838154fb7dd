/*
 * Manages one client session against an LH file store and the files it creates, deletes and opens.
 * The constructor reads the session options, enforces the per-serial-number user limit and appends
 * the session to the server's doubly linked session list. That list is guarded by the server's
 * m_syncSessionList. Path names are resolved through a volume/table cache that all sessions share;
 * every use of that cache holds its lock. createFile lays out a new table as a ".tp" file holding
 * the primary frames and an empty ".to" file. close() and finalize() release the session's open
 * files and select cursors, then unlink the session from the server list.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
* The JLHSession class is an implementation of LHSession. It is
* constructed by JLHServer.NewSession().
*/

public class JLHSession
        implements LHSession
    {

    /**
     * Cache shared by every session in the JVM, keyed by local volume path; each volume maps leaf
     * file names to LHTable objects. Callers must hold this object's monitor across a
     * lookup-then-insert sequence.
     */
    private static Hashtable m_LHVolumes;
    private JLHServer m_Server;
    /**
     * Links in the server's doubly linked session list; they are read and written only while
     * holding m_Server.m_syncSessionList.
     */
    JLHSession m_SessionListNext;
    JLHSession m_SessionListPrevious;
    /**
     * Set once the session is linked into the server list and cleared when finalize() unlinks it;
     * public operations throw LHNotActiveException while it is false.
     */
    boolean m_bActive;
    private String m_SerialNumber;
    private int m_MaximumUsers;
    /**
     * Verbosity thresholds: a message is logged when m_iVerbose is at least the level of that
     * message, so higher values include every lower level.
     */
    public static final int VERB_LEVEL_MUTE = 0;
    public static final int VERB_LEVEL_ERROR = 1;
    public static final int VERB_LEVEL_INFO = 2;
    public static final int VERB_LEVEL_DEBUG = 3;
    /**
     * Starts at VERB_LEVEL_ERROR from the instance initializer and may be replaced by the
     * VerbosityLevel option in the constructor.
     */
    int m_iVerbose;
    Object m_syncSessionObjectList;
    /**
     * Head and tail of the files opened through this session; finalize() keeps closing the head
     * until it is null.
     */
    JLHFile m_SessionFileListHead;
    JLHFile m_SessionFileListTail;
    /**
     * Head and tail of this session's select cursors, drained the same way as the file list.
     */
    JLHSelect LHSelectQueueHead;
    JLHSelect LHSelectQueueTail;
    /**
     * Monitor for this session's lock lists; unlockAll takes it before each table's own lock
     * monitor.
     */
    Object syncLocks;
    LHLock FileLocks;
    LHLock RecordLocks;


    /**
     * The options MaximumUsers, SerialNumber and VerbosityLevel are parsed with Integer.parseInt
     * where numeric, so a non-numeric value throws NumberFormatException before the session is
     * linked in.
     */
    public JLHSession(JLHServer Server, Properties propertiesOptions)
            throws  LHMaximumUsersException
        {

        // The instance initializer has already set verbosity to ERROR, so this INFO message is not
        // printed; VerbosityLevel is applied only further down.
        LogInfo("JLHSession[" + hashCode() + "].JLHSession", "Creating...");
        m_Server = Server;
        synchronized (m_Server.m_syncSessionList)
            {
            // A new object starts with m_bActive false, so the limit check and linking run under
            // the server list lock and no other session can be added between the count and the
            // append.
            if (!m_bActive)
                {
                m_SerialNumber = null;
                m_MaximumUsers = 0;

                if (propertiesOptions != null)
                    {
                    String property = propertiesOptions
                            .getProperty("MaximumUsers");
                    if (property != null)
                        {
                        m_MaximumUsers = Integer.parseInt(property);
                        }

                    property =
                            propertiesOptions.getProperty("SerialNumber");
                    if (property != null)
                        {
                        m_SerialNumber = property;
                        }

                    property =
                            propertiesOptions.getProperty("VerbosityLevel");
                    if (property != null)
                        {
                        m_iVerbose = Integer.parseInt(property);
                        }
                    }

                // The count covers only sessions already in the list, because this one is appended
                // later; with MaximumUsers 2 and two existing sessions of the same serial number,
                // iUserCount reaches 2 and the constructor throws.
                if (m_MaximumUsers != 0)
                    {
                    int iUserCount = 0;
                    for (JLHSession Session = m_Server.m_SessionListHead;
                        Session != null;
                        Session = Session.m_SessionListNext)
                        {
                        // Sessions are grouped by serial number: a null serial matches only other
                        // null serials, and a non-null serial matches only an equal string.
                        if (m_SerialNumber == null)
                            {
                            if (Session.m_SerialNumber == null)
                                {
                                iUserCount++;
                                }
                            }
                        else if (Session.m_SerialNumber != null)
                            {
                            if (m_SerialNumber.equals(Session.m_SerialNumber))
                                {
                                iUserCount++;
                                }
                            }
                        }

                    if (iUserCount >= m_MaximumUsers)
                        {
                        throw new LHMaximumUsersException(m_SerialNumber,
                                m_MaximumUsers);
                        }
                    }

                // An empty list (null tail) means this is the first live session, so
                // LHSubs.startResize() runs once before it becomes the head; finalize() calls
                // stopResize() when the list empties again.
                if (m_Server.m_SessionListTail == null)
                    {
                    LHSubs.startResize();
                    m_Server.m_SessionListHead = this;
                    }
                else
                    {
                    m_Server.m_SessionListTail.m_SessionListNext = this;
                    }

                // Appends at the tail: the old tail becomes the previous link, and this session
                // becomes the new tail.
                m_SessionListNext = null;
                m_SessionListPrevious =
                        m_Server.m_SessionListTail;
                m_Server.m_SessionListTail = this;

                m_bActive = true;

                }
            }
        }

    public String GetHostName()
        {
        return (m_Server.m_HostName);
        }


    /**
     * Returns the server-wide serial number held statically on JLHServer, not the SerialNumber
     * option stored in this session.
     */
    public String GetSerialNumber()
        {
        return JLHServer.m_ServerSerialNumber;
        }

    /**
     * Closes the session and swallows every exception, since nothing remains to report the failure
     * to.
     */
    public void unreferenced()
        {
        LogInfo("JLHSession[" + hashCode() + "].unreferenced()", null);

        try
            {
            close();
            }
        catch(Exception e)
            {
            }
        }

    /**
     * Delegates straight to finalize(), so an explicit close and a later collection follow the
     * same cleanup path.
     */
    public void close()
            throws  LHException
        {
        LogInfo("JLHSession[" + hashCode() + "].close()", null);

        finalize();
        }


    /**
     * Safe to run more than once: the file and cursor loops find empty lists, and the unlink step
     * is guarded by m_bActive.
     */
    protected synchronized void finalize()
        {

        LogInfo("JLHSession[" + hashCode() + "].finalize()", "Cleaning up...");

        try
            {
            // Each loop exits only when close() removes the head from the list; the first
            // exception from any close ends both loops, and it is swallowed so that the unlink
            // below still runs.
            while (m_SessionFileListHead != null)
                {
                m_SessionFileListHead.close();
                }

            while (LHSelectQueueHead != null)
                {
                LHSelectQueueHead.close();
                }
            }
        catch(Exception e)
            {
            }

        synchronized (m_Server.m_syncSessionList)
            {
            if (m_bActive)
                {
                m_bActive = false;
                // A null previous link means this session is the head, so the server head moves to
                // the next session; otherwise the predecessor is linked past this node.
                if (m_SessionListPrevious == null)
                    {
                    m_Server.m_SessionListHead = m_SessionListNext;
                    }
                else
                    {
                    m_SessionListPrevious.m_SessionListNext
                            = m_SessionListNext;
                    }

                // Mirrors the head case for the tail, so a session removed from the middle leaves
                // its neighbours linked to each other.
                if (m_SessionListNext == null)
                    {
                    m_Server.m_SessionListTail = m_SessionListPrevious;
                    }
                else
                    {
                    m_SessionListNext.m_SessionListPrevious
                            = m_SessionListPrevious;
                    }

                // A null tail after unlinking means no sessions remain, which pairs with the
                // startResize() call made by the first constructor.
                if (m_Server.m_SessionListTail == null)
                    {
                    LHSubs.stopResize();
                    }
                }
            }

        // Exceptions from Object.finalize are swallowed so that close() never fails at this step.
        try
            {
            super.finalize();
            }
        catch (Throwable e)
            {
            }

        }


    /**
     * Releases every file lock and then every record lock that this session holds, taking the
     * session lock first and then the lock monitor of the table that owns each lock.
     */
    public void unlockAll()
            throws  LHException
        {
        LogInfo("JLHSession[" + hashCode() + "].unlockAll()", null);

        if (!m_bActive)
            {
            throw new LHNotActiveException("LHSession");
            }

        synchronized (syncLocks)
            {
            // The loop tests only FileLocks, so it ends only when each Release call advances or
            // clears the FileLocks head.
            for ( ; FileLocks != null; )
                {
                synchronized (FileLocks.Table.syncLocks)
                    {
                    FileLocks.File.ReleaseFileLock(FileLocks);
                    }
                }

            for ( ; RecordLocks != null; )
                {
                synchronized (RecordLocks.Table.syncLocks)
                    {
                    RecordLocks.File.ReleaseRecordLock(RecordLocks);
                    }
                }
            }
        }

    /**
     * Only verifies that the session is active; nothing is buffered at session level, so there is
     * nothing else to write.
     */
    public void flush()
            throws  LHException
        {
        LogInfo("JLHSession[" + hashCode() + "].flush()", null);

        if (!m_bActive)
            {
            throw new LHNotActiveException("LHSession");
            }
        }

    /**
     * Fails with LHFileFoundException when a ".tp" file already exists for the name, with
     * LHReadOnlyException on a read-only volume or when the security manager denies a write, and
     * with LHIOException when a write fails.
     */
    public void createFile(String name, Properties propertiesOptions)
            throws  LHException
        {
        LogInfo("JLHSession[" + hashCode() + "].createFile()", name);

        if (!m_bActive)
            {
            throw new LHNotActiveException("LHSession");
            }

        LHTable Table = null;
        // Resolution runs under the shared volume cache lock, but the table is built under its own
        // syncLK, so creating one table does not block lookups of others.
        synchronized (m_LHVolumes)
            {
            Table = ParsePathName(name, false);
            }
        synchronized (Table.syncLK)
            {
            if (Table.Volume.m_ReadOnly)
                {
                throw new LHReadOnlyException(Table.Name());
                }

            // Defaults apply unless overridden: modulo 1021, frame size 8192 bytes, threshold 73
            // and size lock 0.
            int iModulo = 1021;
            int iFrameSize = 8192;
            int iThreshold = 73;
            int iSizeLock = 0;
            if (propertiesOptions != null)
                {
                String property = propertiesOptions.getProperty("Modulo");
                if (property != null)
                    {
                    iModulo = Integer.parseInt(property);
                    // Invalid values are clamped, not rejected: a modulo at or below zero becomes
                    // 1, and any frame size below 256, including zero and negatives, becomes 256.
                    if (iModulo <= 0)
                        {
                        iModulo = 1;
                        }
                    }


                property = propertiesOptions.getProperty("FrameSize");
                if (property != null)
                    {
                    iFrameSize = Integer.parseInt(property);
                    if (iFrameSize <= 0)
                        {
                        iFrameSize = 256;
                        }
                    else if (iFrameSize < 256)
                        {
                        iFrameSize = 256;
                        }
                    }

                property = propertiesOptions.getProperty("Threshold");
                if (property != null)
                    {
                    // Threshold: zero or negative gives 204, 1 to 24 gives 25, above 255 gives
                    // 255; for example, Threshold=10 is stored as 25.
                    iThreshold = Integer.parseInt(property);
                    if (iThreshold <= 0)
                        {
                        iThreshold = 204;
                        }
                    else if (iThreshold < 25)
                        {
                        iThreshold = 25;
                        }
                    else if (iThreshold > 255)
                        {
                        iThreshold = 255;
                        }
                    }

                property = propertiesOptions.getProperty("SizeLock");
                if (property != null)
                    {
                    // Size lock is clamped to 0..65535, so SizeLock=70000 is stored as 65535.
                    iSizeLock = Integer.parseInt(property);
                    if (iSizeLock <= 0)
                        {
                        iSizeLock = 0;
                        }
                    else if (iSizeLock > 65535)
                        {
                        iSizeLock = 65535;
                        }
                    }

                property = propertiesOptions.getProperty("Temporary");
                if (property != null)
                    {
                    // Boolean.valueOf gives true only for "true", ignoring case; any other string
                    // marks the table as persistent.
                    Table.DeleteOnExit = Boolean.valueOf(property).booleanValue();
                    }
                }

            String PathLK = Table.Name() + ".tp";
            String PathOV = Table.Name() + ".to";
            Table.FileLK = new File(PathLK);
            Table.FileOV = new File(PathOV);

            // Existing .tp or .to files are removed before the permission check; ParsePathName has
            // already rejected a name whose .tp exists, so normally only a leftover .to is found
            // here.
            if (Table.FileLK.exists())
                {
                Table.FileLK.delete();
                }
            if (Table.FileOV.exists())
                {
                Table.FileOV.delete();
                }

            // With a security manager installed, a denied write on either path is reported as a
            // read-only table, not as a SecurityException.
            SecurityManager security = System.getSecurityManager();
            if (security != null)
                {
                try
                    {
                    security.checkWrite(PathLK);
                    security.checkWrite(PathOV);
                    }
                catch (SecurityException se)
                    {
                    LogError("JLHSession[" + hashCode() + "].createFile()", se.getMessage());
                    throw new LHReadOnlyException(Table.Name());
                    }
                }

            LHOSFile fh;
            try
                {
                // The deleteOnExit registration happens only after the open succeeds, so a failed
                // open registers nothing.
                fh = new LHOSFile(PathLK, false);
                if (Table.DeleteOnExit)
                    {
                    Table.FileLK.deleteOnExit();
                    }
                }
            catch (IOException ioe)
                {
                LogError("JLHSession[" + hashCode() + "].createFile()", ioe.getMessage());
                throw new LHIOException(Table.Name(), false, "Opening", ioe.getMessage());
                }

            LHBuffer Frame = new LHBuffer(iFrameSize);

            // Frame 0 is the primary header, and the number 26 is also where its terminating int
            // is written; the remaining bytes up to the frame size are padded with the volume fill
            // character.
            Frame.putType(26);                                                           // rrec_type
            Frame.putDataForward(0);                                                     // rrec_forward
            Frame.putDataForwardSkip(0);                                                 // rrec_forward_skip
            Frame
                    .putPrimaryModulo(iModulo);                                          // rrec_primary_modulo
            Frame.putGroup0FrameSize(
                    iFrameSize);                            // rrec_frame_size
            // For the default modulo 1021 this stores 26 + 1 + 14 * 1020 = 14307; with modulo 1 it
            // stores 27.
            Frame.putGroup0Alpha(26 + 1 +
                    (13 + 1) *
                    (iModulo - 1));                   // rrec_alpha
            Frame
                    .putGroup0Threshold(
                    iThreshold);                           // rrec_threshold
            Frame.putGroup0SizeLock(
                    iSizeLock);                           // rrec_sizelock
            Frame.putGroup0RecordCount(0);                                               // rrec_recCnt
            Frame.putInt(26, 1, 128);                                                    // rrec_termID
            Frame.fill(26 + 1,
                    iFrameSize - (26 + 1),
                    Table.Volume.m_FillCharacter);                                 // rrec_spare

            try
                {
                fh.write(0, Frame.buffer, iFrameSize);
                }
            catch (IOException ioe)
                {
                LogError("JLHSession[" + hashCode() + "].createFile()", ioe.getMessage());
                throw new LHIOException(Table.Name(), false, "Writing", 0, 0, ioe.getMessage());
                }

            // The same buffer is reused for frames 1 to modulo-1: the type becomes 13, an int is
            // written at 13, and bytes 14 to 25 are refilled, while the bytes after 26 keep the
            // padding from frame 0.
            if (iModulo > 1)
                {
                Frame.putType(13);                                                       // rrec_type
                Frame.putInt(13, 1, 128);                                                // rrec_termID
                Frame.fill(13 + 1,
                        26 - (13 + 1),
                        Table.Volume.m_FillCharacter);           // rrec_spare
                for (int i = 1; i < iModulo; i++)
                    {
                    try
                        {
                        // The offset is computed as a long, so large tables do not overflow: frame
                        // 300000 at 8192 bytes is at offset 2,457,600,000, which is beyond the int
                        // range.
                        fh.write(((long) i) * iFrameSize, Frame.buffer,
                                iFrameSize);
                        }
                    catch (IOException ioe)
                        {
                        LogError("JLHSession[" + hashCode() + "].createFile()", ioe.getMessage());
                        throw new LHIOException(Table.Name(), false, "Writing", i, i, ioe.getMessage());
                        }
                    }
                }
            try
                {
                fh.close();
                }
            catch (IOException ioe)
                {
                LogError("JLHSession[" + hashCode() + "].createFile()", ioe.getMessage());
                throw new LHIOException(Table.Name(), false, "Closing", ioe.getMessage());
                }

            // The ".to" file is only created empty here; the LHIOException flag is true for errors
            // on this file and false for errors on the ".tp" file.
            try
                {
                fh = new LHOSFile(PathOV, false);
                if (Table.DeleteOnExit)
                    {
                    Table.FileOV.deleteOnExit();
                    }
                }
            catch (IOException ioe)
                {
                LogError("JLHSession[" + hashCode() + "].createFile()", ioe.getMessage());
                throw new LHIOException(Table.Name(), true, "Opening", ioe.getMessage());
                }
            try
                {
                fh.close();
                }
            catch (IOException ioe)
                {
                LogError("JLHSession[" + hashCode() + "].createFile()", ioe.getMessage());
                throw new LHIOException(Table.Name(), true, "Closing", ioe.getMessage());
                }
            }
        }

    /**
     * Refuses to delete while any LHFile or select cursor from any session is queued on the table,
     * and reports a failure when either file still exists after the delete attempts.
     */
    public void deleteFile(String name)
            throws  LHException
        {
        LogInfo("JLHSession[" + hashCode() + "].deleteFile()", name);

        if (!m_bActive)
            {
            throw new LHNotActiveException("LHSession");
            }

        // The whole check-and-delete runs under the shared volume cache lock, so no other session
        // can open the table between the in-use test and the deletion.
        synchronized (m_LHVolumes)
            {
            LHTable Table = ParsePathName(name, true);
            if (Table.Volume.m_ReadOnly)
                {
                throw new LHReadOnlyException(Table.Name());
                }

            if ((Table.LHFileQueueHead != null) ||
                    (Table.LHSelectQueueHead != null))
                {
                throw new LHInUseException(Table.Name());
                }
            // The table's own file handles are closed before the delete, so open handles do not
            // keep the files on disk.
            Table.CloseFiles();

            File fileLK = new File(Table.Name() + ".tp");
            File fileOV = new File(Table.Name() + ".to");
            fileLK.delete();
            fileOV.delete();
            // File.delete failures are detected by checking existence afterwards, and the message
            // names each file that is left; for example, it names only the ".to" file when the
            // ".tp" file was removed.
            if (fileLK.exists() || fileOV.exists())
                {
                String sMsg = "Failed to delete file(s):" +
                        (fileLK.exists() ? " \"" + fileLK + '"' : "") +
                        (fileOV.exists() ? " \"" + fileOV + '"' : "");
                LogError("JLHSession[" + hashCode() + "].deleteFile()", sMsg);
                throw new LHFileFoundException(sMsg);
                }
            }
        }


    public LHFile openFile(String name, Properties propOptions)
            throws  LHException
        {
        LogInfo("JLHSession[" + hashCode() + "].openFile()", name);

        if (!m_bActive)
            {
            throw new LHNotActiveException("LHSession");
            }

        JLHFile file;
        synchronized (m_LHVolumes)
            {
            // The JLHFile is constructed while the volume cache is still locked, so the table
            // resolved here cannot be removed by deleteFile before the file attaches to it.
            file = new JLHFile(this, ParsePathName(name, true), propOptions);
            }
        return file;
        }

    /**
     * Resolves a path to the cached table for its parent directory and leaf name, and checks that
     * the table exists or does not exist as bMustExist requires. The caller must hold m_LHVolumes.
     */
    private LHTable ParsePathName(String name, boolean bMustExist)
            throws  LHException
        {
        File file = new File(name);
        // The parent is converted to a local volume path; a null result, such as when conversion
        // of the parent directory fails, is reported as file not found.
        String volumeName = LHVolume.ConvertToLocalPath(file.getParent(), null);
        if (volumeName == null)
            {
            throw new LHFileNotFoundException(name);
            }
        String fileName = file.getName();

        LHTable Table = null;
        LHVolume Volume = (LHVolume) m_LHVolumes.get(volumeName);
        if (Volume != null)
            {
            Table = Volume.get(fileName);
            }

        // A table whose ".tp" file is already open is taken to exist without checking the disk;
        // otherwise the ".tp" file is looked up under the volume directory.
        boolean bLKExists = true;
        if (Table == null || !Table.isLKOpen())
            {
            File LK = new File(volumeName, fileName + ".tp");
            bLKExists = LK.exists();
            }
        // bMustExist true requires the ".tp" file to exist (open, delete); false requires it to be
        // absent (create).
        if (bMustExist)
            {
            if (!bLKExists)
                {
                throw new LHFileNotFoundException(name);
                }
            }
        else
            {
            if (bLKExists)
                {
                throw new LHFileFoundException(name);
                }
            }
        // The volume and table objects are created and cached only after the existence check
        // passes, so a failed lookup adds no cache entries.
        if (Volume == null)
            {
            Volume = new LHVolume(volumeName);
            m_LHVolumes.put(volumeName, Volume);
            }
        if (Table == null)
            {
            Table = new LHTable(Volume, fileName);
            Volume.put(fileName, Table);
            }
        return (Table);
        }

        {
        // The instance initializer runs before each constructor body, so these defaults are in
        // place before the session options are read.
        m_iVerbose = VERB_LEVEL_ERROR;
        m_syncSessionObjectList = new Object();
        syncLocks = new Object();
        }

    /**
     * Errors are logged at verbosity 1 and above, prefixed with "*** ERROR ***".
     */
    void LogError(String CalledId, String msg)
        {
        if (m_iVerbose >= VERB_LEVEL_ERROR)
            {
            JLHServer.LogMessage(CalledId, "*** ERROR ***" + msg);
            }
        }

    /**
     * Info messages need verbosity 2 or higher.
     */
    void LogInfo(String CalledId, String msg)
        {
        if (m_iVerbose >= VERB_LEVEL_INFO)
            {
            JLHServer.LogMessage(CalledId, msg);
            }
        }

    /**
     * Debug messages need verbosity 3 and are logged without a caller id.
     */
    void LogDebug(String msg)
        {
        if (m_iVerbose >= VERB_LEVEL_DEBUG)
            {
            JLHServer.LogMessage(null, "DEBUG: " + msg);
            }
        }

    static
        {
        // The volume cache is created once per class load and shared by every session instance.
        m_LHVolumes = new Hashtable();
        }
    }
