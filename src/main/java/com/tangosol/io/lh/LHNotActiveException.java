package com.tangosol.io.lh;

/**
* Thrown when a closed session, file or cursor is used.
*/
public class LHNotActiveException
        extends LHException
    {
    /**
    * Construct an LHNotActiveException.
    *
    * @param sWhat  the kind of object that is no longer active
    */
    public LHNotActiveException(String sWhat)
        {
        super(sWhat + " is not active");
        }
    }
