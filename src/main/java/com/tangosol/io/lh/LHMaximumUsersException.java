package com.tangosol.io.lh;

/**
* Thrown when a new session would exceed the allowed number of users.
*/
public class LHMaximumUsersException
        extends LHException
    {
    /**
    * Construct an LHMaximumUsersException.
    *
    * @param sSerial  the serial number the sessions are counted under (could be null)
    * @param cMax     the maximum number of sessions
    */
    public LHMaximumUsersException(String sSerial, int cMax)
        {
        super("Maximum of " + cMax + " users reached" + (sSerial == null ? "" : " for " + sSerial));
        }
    }
