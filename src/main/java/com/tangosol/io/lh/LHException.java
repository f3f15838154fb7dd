package com.tangosol.io.lh;

import java.io.IOException;

/**
* LHException is the base of the exceptions thrown by the LH database.
*/
public class LHException
        extends IOException
    {
    /**
    * Construct an LHException.
    *
    * @param sMsg  the detail message
    */
    public LHException(String sMsg)
        {
        super(sMsg);
        }
    }
