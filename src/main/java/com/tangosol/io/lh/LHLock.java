package com.tangosol.io.lh;

/**
* A file or record lock, linked into the lists of its table, session and
* file.
*/
class LHLock
    {
    /**
    * The session that holds the lock.
    */
    JLHSession Session;

    /**
    * The locked table.
    */
    LHTable Table;

    /**
    * The file the lock was taken through.
    */
    JLHFile File;

    /**
    * The locked key (record locks only).
    */
    String value;

    /**
    * True for an exclusive lock, false for a shared one.
    */
    boolean exclusive;

    /**
    * The neighbours in the table's list.
    */
    LHLock NextTable, PrevTable;

    /**
    * The neighbours in the session's list.
    */
    LHLock NextSession, PrevSession;

    /**
    * The neighbours in the file's list.
    */
    LHLock NextFile, PrevFile;
    }
