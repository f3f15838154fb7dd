package com.tangosol.io.lh;

/**
* An open LH file: a linear-hash map of byte[] keys to byte[] records,
* obtained from LHSession.openFile().
*/
public interface LHFile
    {
    /**
    * Return the path of this file, without extension.
    *
    * @return the file name
    */
    String getFileName();

    /**
    * Return the group that this file holds a group lock on.
    *
    * @return the locked group
    */
    int getGroupLockId();

    /**
    * Close this file, releasing its locks.
    *
    * @throws LHException  if the file cannot be closed
    */
    void close()
            throws LHException;

    /**
    * Return the number of records.
    *
    * @return the record count
    *
    * @throws LHException  if the file cannot be read
    */
    int getRecordCount()
            throws LHException;

    /**
    * Open a cursor over the keys of this file.
    *
    * @return the cursor
    *
    * @throws LHException  if this file is closed
    */
    LHSelect select()
            throws LHException;

    /**
    * Read a record.
    *
    * @param abKey  the key
    *
    * @return the record, or null if there is none for the key
    *
    * @throws LHException  if the file cannot be read
    */
    byte[] readRecord(byte[] abKey)
            throws LHException;

    /**
    * Write or delete a record.
    *
    * @param abKey      the key
    * @param abRecord   the new record, or null to delete it
    * @param fRetrieve  true to return the old record
    *
    * @return the old record if asked for and present, else null
    *
    * @throws LHException  e.g. LHRecordNotFoundException on deleting a missing record
    */
    byte[] updateRecord(byte[] abKey, byte[] abRecord, boolean fRetrieve)
            throws LHException;

    /**
    * Write a record.
    *
    * @param abKey     the key
    * @param abRecord  the record
    *
    * @throws LHException  if the file cannot be written
    */
    void writeRecord(byte[] abKey, byte[] abRecord)
            throws LHException;

    /**
    * Delete a record.
    *
    * @param abKey  the key
    *
    * @throws LHException  e.g. LHRecordNotFoundException if there is no record
    */
    void deleteRecord(byte[] abKey)
            throws LHException;

    /**
    * Delete all records.
    *
    * @throws LHException  if the file cannot be written
    */
    void clear()
            throws LHException;

    /**
    * Force the changes to disk.
    *
    * @throws LHException  if the files cannot be flushed
    */
    void flush()
            throws LHException;

    /**
    * Lock this file for the session.
    *
    * @param fExclusive  true for an exclusive lock, false for a shared one
    *
    * @return true when locked
    *
    * @throws LHException  e.g. LHAlreadyLockedException on a conflict
    */
    boolean lockFile(boolean fExclusive)
            throws LHException;

    /**
    * Release the session's lock on this file.
    *
    * @throws LHException  if this file is closed
    */
    void unlockFile()
            throws LHException;

    /**
    * Lock a group; this file holds at most one group lock.
    *
    * @param nGroup      the group
    * @param fExclusive  true for an exclusive lock, false for a shared one
    *
    * @return true when locked, false on a conflict or if a group is locked already
    *
    * @throws LHException  if this file is closed
    */
    boolean lockGroup(int nGroup, boolean fExclusive)
            throws LHException;

    /**
    * Release the group lock.
    *
    * @param nGroup  the locked group
    *
    * @throws LHException  if this file is closed
    */
    void unlockGroup(int nGroup)
            throws LHException;

    /**
    * Lock a record for the session.
    *
    * @param abKey       the key
    * @param fExclusive  true for an exclusive lock, false for a shared one
    *
    * @return true when locked
    *
    * @throws LHException  e.g. LHAlreadyLockedException on a conflict
    */
    boolean lockRecord(byte[] abKey, boolean fExclusive)
            throws LHException;

    /**
    * Release the session's lock on a record.
    *
    * @param abKey  the key
    *
    * @throws LHException  if this file is closed
    */
    void unlockRecord(byte[] abKey)
            throws LHException;
    }
