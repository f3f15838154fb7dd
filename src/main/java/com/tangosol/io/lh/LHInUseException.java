package com.tangosol.io.lh;

/**
* Thrown when an LH file that is still open is about to be deleted.
*/
public class LHInUseException
        extends LHException
    {
    /**
    * Construct an LHInUseException.
    *
    * @param sName  the name of the file
    */
    public LHInUseException(String sName)
        {
        super("File in use: " + sName);
        }
    }
