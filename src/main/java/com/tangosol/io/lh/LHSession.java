package com.tangosol.io.lh;

import java.util.Properties;

/**
* A session with the LH database, obtained from JLHServer.NewSession().
*/
public interface LHSession
    {
    /**
    * Create an LH file; its data lives in the files name.tp and name.to.
    *
    * @param sName  the path of the file, without extension
    * @param prop   the options (Modulo, FrameSize, Threshold, SizeLock,
    *               Temporary), or null
    *
    * @throws LHException  e.g. LHFileFoundException if the file exists
    */
    void createFile(String sName, Properties prop)
            throws LHException;

    /**
    * Open an LH file.
    *
    * @param sName  the path of the file, without extension
    * @param prop   the options of the cursors of the file, or null
    *
    * @return the open file
    *
    * @throws LHException  e.g. LHFileNotFoundException if the file is missing
    */
    LHFile openFile(String sName, Properties prop)
            throws LHException;

    /**
    * Delete an LH file that no one has open.
    *
    * @param sName  the path of the file, without extension
    *
    * @throws LHException  e.g. LHInUseException if the file is open
    */
    void deleteFile(String sName)
            throws LHException;

    /**
    * Close this session with its open files and cursors.
    *
    * @throws LHException  if the session cannot be closed
    */
    void close()
            throws LHException;
    }
