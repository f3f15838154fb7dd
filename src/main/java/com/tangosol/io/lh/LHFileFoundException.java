package com.tangosol.io.lh;

/**
* Thrown when an LH file that must not exist does, or cannot be deleted.
*/
public class LHFileFoundException
        extends LHException
    {
    /**
    * Construct an LHFileFoundException.
    *
    * @param sName  the name of the file or a description
    */
    public LHFileFoundException(String sName)
        {
        super("File exists: " + sName);
        }
    }
