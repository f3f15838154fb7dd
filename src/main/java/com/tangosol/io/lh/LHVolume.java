package com.tangosol.io.lh;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
* An LHVolume is a directory holding LH files: its tables by file name.
*/
class LHVolume
        extends Hashtable<String, LHTable>
    {
    /**
    * Construct the volume of a directory.
    *
    * @param sPath  the local path of the directory
    */
    LHVolume(String sPath)
        {
        m_sPath     = sPath;
        m_ReadOnly  = !new File(sPath).canWrite();
        }

    /**
    * Return the local canonical path of a directory.
    *
    * @param sDir   the directory, or null for the base directory
    * @param sBase  the directory a relative sDir is under, or null for the
    *               current directory
    *
    * @return the path, or null if it is not a usable directory
    */
    static String ConvertToLocalPath(String sDir, String sBase)
        {
        File dir = sDir == null ? new File(sBase == null ? "." : sBase)
                 : sBase == null || new File(sDir).isAbsolute() ? new File(sDir)
                 : new File(sBase, sDir);
        try
            {
            return dir.isDirectory() ? dir.getCanonicalPath() : null;
            }
        catch (IOException e)
            {
            return null;
            }
        }

    // ----- data members ---------------------------------------------------

    /**
    * The local path of the directory.
    */
    final String m_sPath;

    /**
    * True if the directory cannot be written.
    */
    boolean m_ReadOnly;

    /**
    * The byte that pads the unused space of new frames.
    */
    byte m_FillCharacter;

    /**
    * True to force each update to disk.
    */
    boolean m_FlushAllUpdates;
    }
