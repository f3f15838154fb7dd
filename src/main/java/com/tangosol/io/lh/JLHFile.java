package com.tangosol.io.lh;

import java.io.IOException;
import java.util.Properties;

/**
* Local file access interface.
* <p>
* THE LH FILE DOCUMENTATION GIVEN IN THIS FILE IS WRITTEN FOR THOSE PEOPLE
* WHO ARE EXPECTED TO MAINTAIN, EXTEND, OR UNDERSTAND THE LINEAR HASH CODE.
* THOSE WHO ARE SIMPLY INTERESTED IN USING ONE OF THE DIRECTORY TYPES
* SHOULD USE THE DOCUMENTATION PROVIDED IN JLOCALDIRECTORY.
* <p>
* The methods that do the work related to this file access interface are:
* <ul>
* <li> select(), close(), readRecord(), writeRecord(), deleteRecord(), clear(),
*      getRecordCount(), flush(), finalize(),
*      lockFile(), unlockFile(), lockGroup(), unlockGroup, lockRecord(),
*      unlockRecord();
* </ul>
*/
public class
    JLHFile
        implements LHFile
    {
    /**
    * Convert a byte array into a String object
    *
    * @param in input byte array
    *
    * @return the String
    */
    static String
    ByteToString(byte[] in)
        {
        // The String(byte[], int) constructor with high byte 0 turns each byte into the char of
        // the same unsigned value, with no charset decoding. Byte 0xC3 gives U+00C3, and distinct
        // arrays give distinct strings. A null array throws NullPointerException.
        return(new String(in,0));
        }

    /**
    * Construct a single-thread access class for the specified LHTable
    * currently being used by this Session.
    *
    *@param Session the Session object that is accessing the linear hash file
    *@param Table the LHTable associated with the linear hash file
    */
    JLHFile(JLHSession Session, LHTable Table, Properties p)
        {
        // The new object is appended at the tail of two doubly linked lists, the session's file
        // list and the table's LHFile queue, each under its own monitor; finalize() unlinks it
        // from both.
        m_ThisSession   = Session;
        this.Table      = Table;
        m_selectOptions = p;

        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].JLHFile()", Table.Name());

        /* Queue this file to the session's file list.
         */
        synchronized (m_ThisSession.m_syncSessionObjectList)
            {
            // An empty list has a null tail; the new object then becomes the head as well.
            if (m_ThisSession.m_SessionFileListTail == null)
                {
                m_ThisSession.m_SessionFileListHead = this;
                }
            else
                {
                m_ThisSession.m_SessionFileListTail.m_SessionFileListNext = this;
                }
            this.m_SessionFileListNext     = (JLHFile) null;
            this.m_SessionFileListPrevious = m_ThisSession.m_SessionFileListTail;
            m_ThisSession.m_SessionFileListTail = this;
            }

        /* Queue this LHFile to the tail of the LHTable FileQueue.
         */
        synchronized (Table.syncLHQueues)
            {
            if (Table.LHFileQueueTail == null)
                {
                Table.LHFileQueueHead = this;
                }
            else
                {
                Table.LHFileQueueTail.TableQueueNext = this;
                }
            this.TableQueueNext     = (JLHFile) null;
            this.TableQueuePrevious = Table.LHFileQueueTail;
            Table.LHFileQueueTail = this;
            }

        // m_bActive is set only after both links exist, so a finalize() that finds it true always
        // has both entries to unlink.
        m_bActive = true; // this file is now ready to be used
        }

    /**
    * Interface Method
    */
    public String
    getFileName()
        {
        return Table.Name();
        }

    /**
    * Interface Method
    */
    public int
    getGroupLockId()
        {
        // Valid only while a group lock is held; with none, UserGroupLock is null and this access
        // throws NullPointerException.
        return UserGroupLock.group;
        }

    /**
    * Interface Method
    */
    public void
    close()
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].close()", null);

        // close() may be called any number of times; after the first, finalize() returns at once.
        finalize(); // basically, cleanup the file object, but do NOT throw exceptions
        }

    /**
    * This method is called when a file object is garbage collected or when it has
    * been closed by the session. In the case of simple file I/O, the following
    * clean up actions take place at this time:
    * <ul>
    * <li> if any locks have not been unlocked for this file and user, they are
    *      unlocked;
    * <li> the queued LHFile and SelectFile objects of the table are closed;
    * <li> the group lock, if held, is released;
    * <li> the group 0 header is unloaded if it has been modified; and
    * <li> the table files are closed when no LHFile or SelectFile objects use
    *      the table any longer.
    * </ul>
    */
    protected synchronized void
    finalize()
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].finalize()", null);

        // Flush is set by a first check and set again after the header is loaded; only the second
        // result decides the write.
        boolean Flush; // shared as a master flag or subortinate flag
        LHSubs  D;

        /* If this LHFile object has already been finalized, either by a close()
         * or by a previous call to finalize(), just return.
         */
        if (!m_bActive)
            return;

        /* Indicate that this LHFile object has been finalized.
         */
        m_bActive = false;

        /* Release all file and record locks associated with this LHFile object.
         */
        synchronized (m_ThisSession.syncLocks)
            {
            // Locks are always taken session first, then table, the same order used by every lock
            // method of this class. Mixing the order in any one of them could deadlock two
            // threads.
            synchronized (Table.syncLocks)
                {
                // Each ReleaseFileLock call unlinks the head of this file's chain and advances
                // FileLocks, so the loop ends when the chain is empty. The record lock loop below
                // works the same way.
                while (this.FileLocks != null)
                    {
                    ReleaseFileLock(this.FileLocks); // release (unlock) member
                    }

                while (this.RecordLocks != null)
                    {
                    ReleaseRecordLock(this.RecordLocks); // release (unlock) member
                    }
                }
            }

        // A close() that reaches this object again through the queue finds m_bActive already false
        // and returns at once.
        try
            {
            // close the queued LHFile and SelectFile objects of this table
            Table.LHFileQueueHead.close();
            Table.LHSelectQueueHead.close();
            }
        catch (NullPointerException e)
            {
            // this is expected when there are no queued objects
            }
        catch (LHException e)
            {
            // finalize() shall not throw execeptions
            }

        // release the outstanding group lock
        if (this.UserGroupLock != null)
            {
            /* Release the outstanding group lock for this LHFile object.
             */
            try
                {
                m_bActive = true; // unlockGroup() requires an active file object
                // The finally block puts m_bActive back to false whatever unlockGroup does, so
                // this object stays finalized. A failed unlock is ignored.
                this.unlockGroup(this.UserGroupLock.group);
                }
            catch (Exception e)
                {
                }
            finally
                {
                m_bActive = false;
                }
            }

        /* If this file is not READONLY, check if group 0 header needs to be flushed.
         */
        if (!Table.ReadOnly)
            {
            /* Check if the group 0 header needs to be saved to disk.
             */
            Flush = false;
            synchronized (Table.syncAlpha)
                {
                // The record count is compared only when Group0HeaderSize is 26; with any other
                // header size only a change of alpha triggers the write.
                if (Table.NewAlpha != Table.Alpha)
                    Flush = true;
                }
            if (!Flush)
                {
                if (Table.Group0HeaderSize == 26)
                    {
                    synchronized (Table.syncRecordCount)
                        {
                        if (Table.NewRecordCount != Table.RecordCount)
                            Flush = true;
                        }
                    }
                }

            /* If the group 0 header needs to be saved, initialize the file
             * access and data buffers. If initialization fails, bypass the writing
             * of the group 0 header since some other process must have closed the
             * Table out from under us.
             */
            if (Flush)
                {
                try // allow initialization failures due to closed file
                    {
                    Table.InitializeFileUse();

                    D = LHSubs.InitData(Table);
                    try
                        {
                        // The need is checked again after LoadGroup0Header, so the decision rests
                        // on the values present once the header is loaded rather than on the check
                        // made before loading.
                        D.LoadGroup0Header(true);

                        // recheck the need to flush the group 0 header before flushing it
                        Flush = false;
                        synchronized (Table.syncAlpha)
                            {
                            if (Table.NewAlpha != Table.Alpha)
                                Flush = true;
                            }
                        if (!Flush)
                            {
                            if (Table.Group0HeaderSize == 26)
                                {
                                synchronized (Table.syncRecordCount)
                                    {
                                    if (Table.NewRecordCount != Table.RecordCount)
                                        Flush = true;
                                    }
                                }
                            }
                        if (Flush)
                            {
                            D.UnloadGroup0Header();
                            }
                        }
                    finally // ensure that all file buffers are released, even after fatal errors
                        {
                        D.TermData(); // free any temporary data buffers allocated to this data object
                        }
                    }
                catch (LHException e)
                    {
                    // finalize() shall not throw execeptions
                    }
                }
            }

        /* Connect the neighboring LHFile objects of this LHFile object in the
         * session LHFile list.
         * <p>
         * The LHSelectQueue is not updated since all SelectFile objects have been
         * finalized above.
         */
        synchronized (m_ThisSession.m_syncSessionObjectList)
            {
            // remove this element from the NeighborSession linked list
            if (this.m_SessionFileListPrevious == null)
                {
                // Unlinking covers head, tail, middle and sole entry. When this was the only
                // entry, both head and tail become null.
                m_ThisSession.m_SessionFileListHead    = this.m_SessionFileListNext;
                }
            else
                {
                this.m_SessionFileListPrevious.m_SessionFileListNext     = this.m_SessionFileListNext;
                }
            if (this.m_SessionFileListNext == null)
                {
                m_ThisSession.m_SessionFileListTail    = this.m_SessionFileListPrevious;
                }
            else
                {
                this.m_SessionFileListNext.m_SessionFileListPrevious = this.m_SessionFileListPrevious;
                }
            }

        /* Remove this LHFile from the LHTable LHFile queue.
         */
        synchronized (Table.syncLHQueues)
            {
            // remove this element from the LHTable queue
            if (this.TableQueuePrevious == null)
                {
                Table.LHFileQueueHead    = this.TableQueueNext;
                }
            else
                {
                this.TableQueuePrevious.TableQueueNext     = this.TableQueueNext;
                }
            if (this.TableQueueNext == null)
                {
                Table.LHFileQueueTail    = this.TableQueuePrevious;
                }
            else
                {
                this.TableQueueNext.TableQueuePrevious = this.TableQueuePrevious;
                }

            /* If there are no longer any queued LHFile or SelectFile objects using the
             * LHTable, the the file associated with the LHTable can be cleaned up
             * and put away until it is needed again.
             */
            if (Table.LHFileQueueTail == null)
                {
                // The table files are closed only when neither queue has an entry left. The check
                // runs inside syncLHQueues, so no LHFile can be queued between the check and
                // CloseFiles.
                if (Table.LHSelectQueueTail == null)
                    {
                    Table.CloseFiles();
                    }
                }
            }

        /* Clear the queue head markers associated with this LHTable object so
         * that close() and finalize() can be called indefinitely without causing
         * exceptions.
         */
        Table.LHSelectQueueHead = (JLHSelect) null;

        /* Call this class's super finalize() routine so that super finalize()
         * routines will complete.
         */
        try
            {
            super.finalize();
            }
        catch (Throwable e)
            {
            // finalize() shall not throw execeptions
            }
        }

    /**
    * Interface Method
    */
    public int
    getRecordCount()
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].getRecordCount()", null);

        /* Initialize accessing to a closed file.
         */
        Table.InitializeFileUse();

        /* Return the number of records in this file. This operation is atomic.
         */
        return Table.RecordCount;
        }

    /**
    * Interface Method
    */
    public LHSelect
    select()
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].select()", null);

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        // return the new SelectFile object to the caller
        return new JLHSelect(m_ThisSession, Table, m_selectOptions);
        }

    /**
    * Interface Method
    *
    * (NOTE: atomic)
    */
    public byte[]
    readRecord(byte[] key)
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].readRecord()", "Key - <" + ByteToString(key) + ">");

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        // initialize accessing to a closed file.
        Table.InitializeFileUse();

        // initialize the access to this data output section set.
        LHSubs D = LHSubs.InitData(Table);
        try
            {
            byte[] Record;

            /* Locate the correct data record, or detect that it does not exist. If the
             * FindKeyId method returns true, then the key was actually found and the
             * record associated with the key can be extracted.
             */
            if (D.FindKeyId(key, false))
                {
                // extract the found record from the data file
                Record = D.ExtractRecord();
                }
            else
                {
                if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
                    m_ThisSession.LogInfo(null, "**** KEY NOT FOUND ****");

                // A missing key is reported by a null return, not an exception, unlike a delete of
                // a missing key.
                Record = (byte[]) null;
                }

            // return the located record to the caller
            return Record;
            }
        finally // ensure that all file buffers are released, even after fatal errors
            {
            D.TermData(); // free any temporary data buffers allocated to this data object
            }
        }

    /**
    * Interface Method
    *
    * (NOTE: atomic)
    */
    public byte[]
    updateRecord(byte[] key, byte[] NewRecord, boolean Retrieve)
        throws LHException
        {
        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        /* If the file is open for read-only access, return an exception.
         */
        if (Table.ReadOnly)
            {
            throw (new LHReadOnlyException(Table.Name()));
            }

        int      oldrecleng;
        byte[]   OldRecord;
        int      leng;
        int      len;
        int      i;
        int      j;
        LHBuffer temp;

        /* Initialize accessing to a closed file.
         */
        Table.InitializeFileUse();

        /* Initialize the access to this data output section set.
         */
        LHSubs D = LHSubs.InitData(Table);
        try
            {
            OldRecord = (byte[]) null;

            /* Initialize the data buffer M that is used for compressing the data
             * group if it is necessary.
             */
            if (D.M == null)
                {
                // M is sized like F so a whole frame can be copied between the two buffers.
                D.M = new LHBuffer(D.F.buffer.length);
                }

            /* Position the read buffer F and the save buffer M to the location in the
             * data file where this record either begins or should begin..
             */
            oldrecleng = 0;
            if (D.FindKeyId(key, true))
                {
                // save the old length information for later call to ComputeDelta()
                oldrecleng = D.len_reclength + D.reclength + 1;

                // The in-place path is taken only when the new data is exactly as long as the old
                // data, which is reclength less the key id and its length field. For reclength 30,
                // len_recidlength 1 and recidlength 9, only a 20-byte record qualifies. A null
                // NewRecord, meaning delete, never takes it. This path returns directly and leaves
                // the record counts, the group length bookkeeping and the resize check untouched.
                if (   NewRecord != null
                    && NewRecord.length == D.reclength - D.len_recidlength - D.recidlength
                   )
                    {
                    /* Note that the record mover works in two modes. The first mode of
                     * transfering the existing record to the save buffer M is required when
                     * the new record has a different size than the old record. The second
                     * mode is a fast track in which the new record has the same size as the
                     * old record. Since nested group compression will not be required, the
                     * space used by this record can be readily reused. All end of group and
                     * end of file markers are already valid.
                     */

                    /* Begin the update process by saving the data file locations that
                     * indicate the start of the data record to be overwritten.
                     */
                    D.indexsave = 0;

                    /* Overwrite the record data in the file record buffer. If requested
                     * retrieve the old record from the read buffer.
                     */
                    leng = NewRecord.length;
                    if (Retrieve)
                        {
                        OldRecord = new byte[leng];
                        }
                    len  = 0;
                    j = 0; // flag indicating that frame needs to be save
                    while (leng > 0)
                        {
                        /* Is the data frame's full and does it need to be written to the
                         * file and replaced ?
                         */
                        if (D.F.index >= Table.FrameSize)
                            {
                            // j marks F as changed since it was read, so a frame that was only
                            // stepped over is not written back.
                            if (j != 0) // write this frame if it has been changed
                                {
                                D.WriteFrame(D.F, Table.FrameSize);
                                }

                            /* Read or allocate a new overflow frame. The overflow frame
                             * index pointers have already been updated, but the
                             * current index pointer still points to the record that must
                             * be moved.
                             */
                            D.GetNextOverflowFrame();
                            j = 0; // new frame no longer needs saving
                            }

                        // Transfer the record data to the file buffer F.
                        i = Table.FrameSize - D.F.index; // number of bytes left in frame
                        if (leng < i)
                            {
                            i = leng; // number of bytes left to write fits in frame
                            }
                        // retrieve the record, if requested
                        if (Retrieve)
                            {
                            // The old bytes must be copied out before the next arraycopy
                            // overwrites the same range of F; in the other order the retrieved
                            // record would hold the new data.
                            System.arraycopy(D.F.buffer, D.F.index, OldRecord, len, i);
                            }

                            // overwrite the record
                        System.arraycopy(NewRecord, len, D.F.buffer, D.F.index, i);
                        j = 1; // must save updated buffer
                        D.F.index  += i;
                        len        += i;
                        leng       -= i;
                        } /* end while */
                    /* Write any partial record data frames that are still in the
                     * read buffer F to the file before continuing.
                     */
                    if (j != 0) // write this frame if it has been changed
                        {
                        D.WriteFrame(D.F, Table.FrameSize);
                        }

                    /* Flush the updated datafile frames to the hard disk if flushes are
                     * required after every update.
                     */
                    if (Table.Volume.m_FlushAllUpdates)
                        {
                        D.FlushFile(false); // flush the datafile, if out-of-date
                        D.FlushFile(true);  // flush the lookup file as well
                        }

                    // return any retrieved record to the caller
                    return OldRecord;
                    }
                else // revert to slower algorithm for updating record data
                    {
                    /* Copy to the save buffer the file frame indicated by the overflowsave
                     * frame number. Usually, this implies a copy from the read buffer to
                     * the save buffer.
                     */
                    D.M.group    = D.F.group;
                    // The slow path rebuilds the group in M. The bytes of the start frame that
                    // come before the record are copied in. The old record is then skipped or
                    // extracted, and the records after it are copied behind. The new record, if
                    // any, goes at the end of the group.
                    D.M.overflow = D.overflowsave;
                    D.M.frame    = D.framesave;
                    // When F still holds the frame where the record starts, its first indexsave
                    // bytes are taken from memory; otherwise that frame is read into M.
                    if (D.F.overflow == D.overflowsave && D.F.frame == D.framesave)
                        {
                        System.arraycopy(D.F.buffer, 0, D.M.buffer, 0, D.indexsave);
                        }
                    else
                        {
                        D.ReadFrame(D.M, D.indexsave); // read the correct frame
                        }
                    D.M.index = D.indexsave;

                    /* Begin the update process by saving the data file locations that
                     * indicate the start of the data record to be overwritten.
                     */
                    D.indexsave = 0;

                    /* Copy the information for all records that follow the record
                     * to be updated.
                     */
                    if (Retrieve == true) // retrieve the record, if requested
                        {
                        OldRecord = D.ExtractRecord();
                        }
                    else
                        {
                        D.SkipRecord();
                        }
                    // Every record that follows the old one is moved forward in M, so the group
                    // stays contiguous with no gap where the old record was.
                    while (D.CheckEndOfGroup() == false)
                        {
                        D.GetRecordLengths(true); // get the lengths for all records
                        D.CopyKeyId(); // copy the record pair's key to the file
                        D.CopyRecord(); // copy the record data to the file
                        }
                    } /* end else() */
                }
            else // revert to the old algorithm for adding new key/record pair
                {
                /* If the key was not found, the D.M buffer should be reinitialized
                 * by interchanging it with the D.F buffer.
                 */
                temp = D.M; D.M = D.F; D.F = temp;
                }

            /* Complete the update process either by storing the record information
             * and a new group terminator or by storing only the group terminator and
             * allowing the record to be discarded. Note that there is no need to check
             * for the end of groups cue at this point since both the D.M and D.F
             * buffers are properly aligned with respect to frames.
             */
            if (NewRecord != null) // check if the method is storing the record
                {
                /* If the new record needs to be created (because it either has a
                 * different size or does not exist), then add it after copying the
                 * records that follow the old one.
                 */
                D.PutRecordLengths(key.length, NewRecord.length); // write the lengths for record
                D.MoveToFile(key, 0, key.length);            // write the record key
                D.SkipCheck(NewRecord.length);            // check the size of reclength
                D.MoveToFile(NewRecord, 0, NewRecord.length);  // write the record data
                temp = D.M;                                       // check for overflow
                D.OutByte(255); // terminate the record data
                D.SkipFinish(); // compute the reclength back patches
                // save the end of group marker in the data record file
                temp = D.M; // check for overflow
                // The group is closed with its 128 end marker before overflow frames are released
                // and the free list is saved.
                D.OutByte(128);
                D.ReleaseOverflowFrames(); // release any left over overflow frames
                D.SaveFreeList(); // save the free frame list information

                /* Set the new record count after storing the new record.
                 */
                if (oldrecleng == 0)
                    {
                    // Only an insert raises the count; replacing a record keeps it. finalize()
                    // compares NewRecordCount with RecordCount to decide whether the group 0
                    // header is written.
                    synchronized (Table.syncRecordCount)
                        {
                        Table.NewRecordCount++;
                        }

                    /* Update the verified record count.
                     */
                    synchronized (Table.syncVerified)
                        {
                        // RecordCountVerified follows only groups below ModuloVerified; a change
                        // in a group at or above it leaves that count alone.
                        if (D.M.group < Table.ModuloVerified)
                            {
                            Table.RecordCountVerified++;
                            }
                        }
                    } /* end if(Oldrecleng==0) */

                // verify the use of space around this group of records
                D.ComputeDelta(
                                D.grouplength,                         // oldleng
                                D.grouplength                          // newleng
                                    - oldrecleng                       // - oldrecleng
                                    + D.len_reclength + D.reclength + 1   // + newrecleng
                            );
                // ComputeDelta has just received the group length before and after the change.
                // With grouplength 100, an old record of 22 and a new one of 30, it gets 100 and
                // 108. For an insert oldrecleng is 0, so it gets 100 and 130.
                D.UnlockGroupF(); // unlock the group that was just updated
                D.FlushGroup0();

                // check if the data file needs to be resized
                LHSubs.CheckForResize(Table);
                }
            else // else delete the key/record pair
                {
                // The exception leaves through the finally block, so the data buffers are still
                // released.
                if (oldrecleng <= 0) // record not found
                    {
                    throw (new LHRecordNotFoundException(key));
                    }

                /* If the record is being deleted (indicated by a null reference
                 * for NewRecord), then add the end of group marker after the
                 * copied records.
                 */
                temp = D.M;                          // check for overflow
                D.OutByte(128);

                D.ReleaseOverflowFrames(); // release any left over overflow frames
                D.SaveFreeList(); // save the free frame list information

                /* Set the new record count after removing the old record.
                 */
                synchronized (Table.syncRecordCount)
                    {
                    // A delete always lowers the count by one, since the missing-key case was
                    // rejected above.
                    Table.NewRecordCount--;
                    }

                /* Update the verified record count.
                 */
                synchronized (Table.syncVerified)
                    {
                    if (D.M.group < Table.ModuloVerified)
                        {
                        Table.RecordCountVerified--;
                        }
                    }

                // verify the use of space around this group of records
                D.ComputeDelta(
                                D.grouplength,                           // oldleng
                                D.grouplength                             // newleng
                                - oldrecleng                            // - oldrecleng
                                  // + newrecleng ... the new record doesn't exist
                            );
                D.UnlockGroupF();                    // unlock the group that was just updated
                D.FlushGroup0();

                // check if the data file needs to be resized
                LHSubs.CheckForResize(Table);
                }

            /* Flush the updated datafile frames to the hard disk if flushes are
             * required after every update.
             */
            if (Table.Volume.m_FlushAllUpdates)
                {
                D.FlushFile(false); // flush the datafile, if out-of-date
                D.FlushFile(true);  // flush the lookup file as well
                }

            // return the retrieved record to the caller
            return OldRecord;
            }
        finally // ensure that all file buffers are release, even after fatal errors
            {
            D.TermData(); // free any temporary data buffers allocated to this data object
            }
        }

    /**
    * Interface Method
    *
    * (NOTE: atomic)
    */
    public void
    writeRecord(byte[] key, byte[] record)
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].writeRecord()", "Key - <" + ByteToString(key) + ">");

        updateRecord(key, record, false); // write (update) the record
        }

    /**
    * Interface Method
    *
    * (NOTE: atomic)
    */
    public void
    deleteRecord(byte[] key)
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].deleteRecord()", "Key - <" + ByteToString(key) + ">");

        updateRecord(key, null, false); // delete (update) the record
        }

    /**
    * Interface Method
    */
    public void
    clear()
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].clear()", null);

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        /* If the file is open for read-only access, return an exception.
         */
        if (Table.ReadOnly)
            {
            throw (new LHReadOnlyException(Table.Name()));
            }

        // initialize accessing to a closed file.
        Table.InitializeFileUse();

        // initialize the access to this data output section set.
        LHSubs  D = LHSubs.InitData(Table);
        boolean bSizeLocked = true;

        try
            {
            /* If no size or select locks are held, initialize all frames while
             * holding the resize lock; otherwise register a select lock first.
             */
            synchronized (Table.syncResize)
                {
                // When SizeLock is above 1 or select locks are held, this call adds its own select
                // lock and initializes the frames after leaving syncResize, passing false.
                // Otherwise it initializes them inside syncResize, passing true.
                if (   Table.SizeLock > 1
                    || Table.SelectLocks != 0
                   )
                    {
                    Table.SelectLocks++;
                    }
                else // initialize the main lookup table
                    {
                    D.InitAllFrames(true);
                    // Clearing the flag here skips the second initialization below.
                    bSizeLocked = false;
                    }
                }
            if (bSizeLocked)
                {
                // initialize the main lookup table although the SizeLock is not held
                D.InitAllFrames(false); // initialize the main lookup table

                synchronized (Table.syncResize)
                    {
                    // The decrement is guarded so SelectLocks never drops below zero.
                    if (Table.SelectLocks > 0)
                        {
                        Table.SelectLocks--;
                        }
                    } /* end if */
                } /* end if */
            }
        finally // ensure that all file buffers are release, even after fatal errors
            {
            D.TermData(); // free any temporary data buffers allocated to this data object
            }

        // CloseFiles is reached only when the frame initialization above ends without an
        // exception.
        Table.CloseFiles();
        }

    /**
    * Interface Method
    */
    @Override
    public void
    flush()
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].flush()", null);

        /* Flush the overflow file to disk.
         */
        if (Table.OVUpdated)
            {
            // Each file is flushed only when its updated flag is set, and the flag is cleared
            // before the flush is attempted.
            Table.OVUpdated = false;
            try
                {
                Table.OV.flush();
                }
           catch (IOException ioe)
                {
                m_ThisSession.LogError("JLHFile[" + this.hashCode() + "].flush()", ioe.getMessage());
                // true here and false for the lookup file below tell the two files apart in the
                // exception.
                throw (new LHIOException(Table.Name(), true, "Flushing", ioe.getMessage()));
                }
            }

        /* Flush the lookup file to disk.
         */
        if (Table.LKUpdated)
            {
            Table.LKUpdated = false;
            try
                {
                Table.LK.flush();
                }
           catch (IOException ioe)
                {
                m_ThisSession.LogError("JLHFile[" + this.hashCode() + "].flush()", ioe.getMessage());
                throw (new LHIOException(Table.Name(), false, "Flushing", ioe.getMessage()));
                }
            }
        }

    /**
    * Interface Method
    */
    public boolean
    lockFile(boolean alock)
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].lockFile()", "exclusive - " + alock);

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        LHLock FileLock;

        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                // throw exception if THIS session has already locked this file
                for (FileLock = Table.FileLocks; FileLock != null; FileLock = FileLock.NextTable)
                    {
                    // Any lock of this session on the table fails the call as self-locked. This
                    // test runs before the conflict test on the same entry.
                    if (FileLock.Session == m_ThisSession)
                        {
                        throw (new LHAlreadyLockedException(false));
                        }
                    /* There can be only one exclusive lock for each file, there can be many
                     * shared locks for each file.
                     */
                    if (alock != false || FileLock.exclusive != false)
                        {
                        // Shared locks coexist. A shared request passes only if every existing
                        // lock is shared, and an exclusive request fails as soon as any lock
                        // exists.
                        throw (new LHAlreadyLockedException(true));
                        }
                    }

                /* Create a lock object for this session, table, and record.
                 */
                FileLock = new LHLock();
                // Every lock is pushed at the head of three doubly linked lists, by table, by
                // session and by file. ReleaseFileLock must unlink it from all three.
                FileLock.Session   = m_ThisSession;
                FileLock.Table     = Table;
                FileLock.File      = this;
                FileLock.exclusive = alock;

                /* Link this new lock object to the queue based on the Table.
                 */
                FileLock.PrevTable = null;
                FileLock.NextTable = Table.FileLocks;
                if (Table.FileLocks != null)
                    {
                    Table.FileLocks.PrevTable = FileLock;
                    }
                Table.FileLocks = FileLock;

                /* Link this new lock object to the queue based on the Session.
                 */
                FileLock.PrevSession = null;
                FileLock.NextSession = m_ThisSession.FileLocks;
                if (m_ThisSession.FileLocks != null)
                    {
                    m_ThisSession.FileLocks.PrevSession = FileLock;
                    }
                m_ThisSession.FileLocks = FileLock;

                /* Link this new lock object to the queue based on the LHFile.
                 */
                FileLock.PrevFile = null;
                FileLock.NextFile = this.FileLocks;
                if (this.FileLocks != null)
                    {
                    this.FileLocks.PrevFile = FileLock;
                    }
                this.FileLocks = FileLock;
                }
            }

        // The method returns true or throws; it never returns false.
        return true;
        }

    /**
    * Interface Method
    */
    public void
    unlockFile()
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].unlockFile()", null);

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        LHLock FileLock;

        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                /* Remove the lock for this session and table that is in this file.
                 */
                for (FileLock = Table.FileLocks; FileLock != null; FileLock = FileLock.NextTable)
                    {
                    // The match is by session, not by this file object, so a lock taken through
                    // another LHFile of the same session is released here too. With no match the
                    // call does nothing.
                    if (FileLock.Session == m_ThisSession)
                        {
                        ReleaseFileLock(FileLock); // release (unlock) member
                        break; // search no longer necessary
                        }
                    }
                }
            }
        }

    /**
    * Interface Method
    */
    public boolean
    lockGroup(int group, boolean exclusive)
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].lockGroup()", "exclusive - " + exclusive);

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        LHSubs  D;
        boolean NewLock;

        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                /* Only one group lock may be held by this LHFile object at a time.
                 */
                if (this.UserGroupLock != null) // already has a group lock
                    {
                    // While a group lock is held, a second one is refused with false rather than
                    // an exception.
                    return false;
                    }

                /* Initialize accessing the this linear hash file object. If the LHTable
                 * is either nonexistent or closed, an exception will be thrown.
                 */
                Table.InitializeFileUse();

                /* Construct a data buffer so that the lock can be installed async to
                 * any other threads that exist in this system.
                 */
                D = LHSubs.InitData(Table);
                try
                    {
                    /* Request that the data file system lock the correct data
                     * group.
                     */
                    NewLock = false;
                    try
                        {
                        /* Construct the group lock object and lock the group.
                         */
                        this.UserGroupLock = new LHGroupLock();
                        // UserGroupLock is assigned before D.LockGroup, which receives it. On
                        // LHException it is reset to null and the call returns false, with the
                        // error logged rather than thrown. Exceptions from InitializeFileUse or
                        // InitData still propagate.
                        D.LockGroup(group, exclusive, this.UserGroupLock);
                        NewLock = true;
                        }
                    catch (LHException e)
                        {
                        m_ThisSession.LogError("JLHFile[" + this.hashCode() + "].lockGroup()", e.getMessage());
                        this.UserGroupLock = null;
                        }
                    }
                finally // ensure that all file buffers are released, even after fatal errors
                    {
                    D.TermData(); // free any temporary data buffers allocated to this data object
                    }

                return NewLock;
                }
            }
        }

    /**
    * Interface Method
    */
    public void
    unlockGroup(int group)
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].unlockGroup()", null);

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        LHSubs  D;

        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                /* Verify that a lock was set before it is removed.
                 */
                if (this.UserGroupLock != null)
                    {
                    // No lock, or a lock on a different group, makes the call a no-op.
                    if (this.UserGroupLock.group == group)
                        {
                        /* Initialize accessing the this linear hash file object. If the LHTable
                         * is either nonexistent or closed, an exception will be thrown.
                         */
                        Table.InitializeFileUse();

                        /* Construct a data buffer so that the unlock can be removed async to
                         * any other threads that exist in this system.
                         */
                        D = LHSubs.InitData(Table);
                        try
                            {
                            /* Request that the data file system remove the lock from the
                             * correct data group.
                             */
                            D.UnlockGroup(this.UserGroupLock);
                            // UserGroupLock is cleared only after D.UnlockGroup returns; if that
                            // throws, the lock stays recorded.
                            this.UserGroupLock = (LHGroupLock) null; // no longer locking a group
                            }
                        finally // ensure that all file buffers are released, even after fatal errors
                            {
                            D.TermData(); // free any temporary data buffers allocated to this data object
                            }
                        }
                    }
                }
            }
        }

    /**
    * Interface Method
    */
    public boolean
    lockRecord(byte[] key, boolean exclusive)
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].lockRecord()", "exclusive - " + exclusive);

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        String           Value; // <- key
        LHLock           HeadLock;
        LHLock           RecordLock;

        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                // The key bytes map one to one onto chars, so the string is an exact map key for
                // the byte array.
                Value                = new String(key,0);
                // Table.RecordLocks maps each key to the head of a chain of its locks linked by
                // NextTable. The new lock is pushed as the new head, so the map entry is replaced
                // below.
                RecordLock           = HeadLock = Table.RecordLocks.get(Value);

                /* Scan the linked list of locks to determine whether this lock conflicts
                 * with a lock that is already held.
                 */
                while (RecordLock != null) // scan the lock family for other locks
                    {
                    /* Do not allow the same Session + Table + Record to be locked multiple
                     * times.
                     */
                    if (RecordLock.Session == m_ThisSession)
                        {
                        // The conflict rules match lockFile: one lock per session per key, and
                        // exclusive only when no other lock exists.
                        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
                            m_ThisSession.LogInfo(null, "**** LOCKED BY SELF ****");
                        throw (new LHAlreadyLockedException(false));
                        }

                    /* An exclusive lock cannot be shared with any other lock.
                     */
                    if (   exclusive == true // this lock MUST be unique
                        || RecordLock.exclusive == true // the other lock is exclusive
                       )
                        {
                        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
                            m_ThisSession.LogInfo(null, "**** LOCKED BY OTHER ****");
                        throw (new LHAlreadyLockedException(true));
                        }

                    /* Next, advance to the next lock object.
                     */
                    RecordLock = RecordLock.NextTable;
                    }

                /* Create a lock object for this session, table, and record.
                 */
                RecordLock = new LHLock();
                RecordLock.Session   = m_ThisSession;
                RecordLock.Table     = Table;
                RecordLock.File      = this;
                RecordLock.value     = Value;
                RecordLock.exclusive = exclusive;

                /* Link this new lock object to the queue based on the Table.
                 */
                RecordLock.PrevTable = null;
                RecordLock.NextTable = HeadLock;
                Table.RecordLocks.put(Value, RecordLock);
                if (HeadLock != null)
                    {
                    HeadLock.PrevTable = RecordLock;
                    }

                /* Link this new lock object to the queue based on the Session.
                 */
                RecordLock.PrevSession = null;
                RecordLock.NextSession = m_ThisSession.RecordLocks;
                if (m_ThisSession.RecordLocks != null)
                    {
                    m_ThisSession.RecordLocks.PrevSession = RecordLock;
                    }
                m_ThisSession.RecordLocks = RecordLock;

                /* Link this new lock object to the queue based on the LHFile.
                 */
                RecordLock.PrevFile = null;
                RecordLock.NextFile = this.RecordLocks;
                if (this.RecordLocks != null)
                    {
                    this.RecordLocks.PrevFile = RecordLock;
                    }
                this.RecordLocks = RecordLock;

                // The method returns true or throws; it never returns false.
                return true;
                }
            }
        }

    /**
    * Interface Method
    */
    public void
    unlockRecord(byte[] key)
        throws LHException
        {
        // see if verbose tracing is turned on
        if (m_ThisSession.m_iVerbose >= JLHSession.VERB_LEVEL_INFO)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].unlockRecord()", null);

        /* If the LHFile object has been finalized, return an exception.
         */
        if (!m_bActive)
            {
            throw (new LHNotActiveException("LHFile"));
            }

        LHLock RecordLock;

        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                /* Remove the lock for this session and table that is in this file.
                 */
                for (RecordLock = Table.RecordLocks.get(new String(key,0)); RecordLock != null; RecordLock = RecordLock.NextTable)
                    {
                    // As in unlockFile, the match is by session, and with no match the call does
                    // nothing.
                    if (RecordLock.Session == m_ThisSession)
                        {
                        ReleaseRecordLock(RecordLock);
                        break;
                        }
                    }
                }
            }
        }

    /**
    * Unlock a session's file
    *
    *@param FileLock the File LHLock object
    */
    void
    ReleaseFileLock(LHLock FileLock)
        {
        /* Remove from the Table linked list.
         */
        if (FileLock.PrevTable == null)
            {
            // Each of the three lists is unlinked the same way: a null Prev marks the list head,
            // so the owner's head field moves on to Next. Callers hold the session and table
            // syncLocks monitors.
            FileLock.Table.FileLocks  = FileLock.NextTable;
            }
        else
            {
            FileLock.PrevTable.NextTable = FileLock.NextTable;
            }
        if (FileLock.NextTable != null)
            {
            FileLock.NextTable.PrevTable = FileLock.PrevTable;
            }

        /* Remove from the Session linked list.
         */
        if (FileLock.PrevSession == null)
            {
            FileLock.Session.FileLocks = FileLock.NextSession;
            }
        else
            {
            FileLock.PrevSession.NextSession = FileLock.NextSession;
            }
        if (FileLock.NextSession != null)
            {
            FileLock.NextSession.PrevSession = FileLock.PrevSession;
            }

        /* Remove from the LHFile linked list.
         */
        if (FileLock.PrevFile == null)
            {
            FileLock.File.FileLocks = FileLock.NextFile;
            }
        else
            {
            FileLock.PrevFile.NextFile = FileLock.NextFile;
            }
        if (FileLock.NextFile != null)
            {
            FileLock.NextFile.PrevFile = FileLock.PrevFile;
            }
        }

    /**
    * Unlock a session's record
    *
    *@param RecordLock the Record LHLock object
    */
    void
    ReleaseRecordLock(LHLock RecordLock)
        {
        /* Remove from the Table linked list.
         */
        if (RecordLock.PrevTable == null)
            {
            // The map entry always points at the chain head. Removing the head moves the entry to
            // the next lock, or removes it when the chain becomes empty, so no key maps to an
            // empty chain.
            if (RecordLock.NextTable == null)
                {
                RecordLock.Table.RecordLocks.remove(RecordLock.value);
                }
            else
                {
                RecordLock.Table.RecordLocks.put(RecordLock.value, RecordLock.NextTable);
                }
            }
        else
            {
            RecordLock.PrevTable.NextTable = RecordLock.NextTable;
            }
        if (RecordLock.NextTable != null)
            {
            RecordLock.NextTable.PrevTable = RecordLock.PrevTable;
            }

        /* Remove from the Session linked list.
         */
        if (RecordLock.PrevSession == null)
            {
            RecordLock.Session.RecordLocks = RecordLock.NextSession;
            }
        else
            {
            RecordLock.PrevSession.NextSession = RecordLock.NextSession;
            }
        if (RecordLock.NextSession != null)
            {
            RecordLock.NextSession.PrevSession = RecordLock.PrevSession;
            }

        /* Remove from the LHFile linked list.
         */
        if (RecordLock.PrevFile == null)
            {
            RecordLock.File.RecordLocks = RecordLock.NextFile;
            }
        else
            {
            RecordLock.PrevFile.NextFile = RecordLock.NextFile;
            }
        if (RecordLock.NextFile != null)
            {
            RecordLock.NextFile.PrevFile = RecordLock.PrevFile;
            }
        }

    /**
    * Session object pointer
    */
    private JLHSession m_ThisSession;

    /**
    * LHTable object pointer
    */
    private LHTable Table;

    /**
    * Active file indicator
    */
    private boolean m_bActive;

    /**
    * NeighborSession JLHFile queue next object
    */
    private JLHFile m_SessionFileListNext;

    /**
    * NeighborSession JLHFile queue previous object
    */
    private JLHFile m_SessionFileListPrevious;

    /**
    * LHFile queue next object
    */
    private JLHFile TableQueueNext;

    /**
    * LHFile queue previous object
    */
    private JLHFile TableQueuePrevious;

    /**
    * Head of file locks queue
    */
    private LHLock FileLocks;

    /**
    * Head of record locks queue
    */
    private LHLock RecordLocks;

    /**
    * Owner of current group locks
    */
    private LHGroupLock UserGroupLock;

    /**
     * Handed to every JLHSelect created by select().
     */
    Properties m_selectOptions = null;
    }
