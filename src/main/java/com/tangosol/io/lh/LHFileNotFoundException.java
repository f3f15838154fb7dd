package com.tangosol.io.lh;

/**
* Thrown when an LH file that must exist does not.
*/
public class LHFileNotFoundException
        extends LHException
    {
    /**
    * Construct an LHFileNotFoundException.
    *
    * @param sName  the name of the file
    */
    public LHFileNotFoundException(String sName)
        {
        super("File not found: " + sName);
        }
    }
