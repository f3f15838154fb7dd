package com.tangosol.io.lh;

/**
* Thrown when a read-only file or volume is about to be changed.
*/
public class LHReadOnlyException
        extends LHException
    {
    /**
    * Construct an LHReadOnlyException.
    *
    * @param sName  the name of the file
    */
    public LHReadOnlyException(String sName)
        {
        super("Read-only: " + sName);
        }
    }
