package com.tangosol.io.lh;

import java.net.InetAddress;
import java.util.Properties;

/**
* JLHServer is the in-process LH database server; it hands out sessions.
*/
public class JLHServer
    {
    /**
    * Open a new session.
    *
    * @param prop  the session options (MaximumUsers, SerialNumber,
    *              VerbosityLevel), or null
    *
    * @return the session
    *
    * @throws LHMaximumUsersException  if MaximumUsers sessions are open
    */
    public LHSession NewSession(Properties prop)
            throws LHMaximumUsersException
        {
        return new JLHSession(this, prop);
        }

    /**
    * Write a log message to the standard error stream.
    *
    * @param sCaller  the calling method, or null
    * @param sMsg     the message
    */
    static void LogMessage(String sCaller, String sMsg)
        {
        System.err.println((sCaller == null ? "" : sCaller + ": ") + sMsg);
        }

    // ----- data members ---------------------------------------------------

    /**
    * The serial number of this server, or null if it has none.
    */
    static String m_ServerSerialNumber;

    /**
    * The monitor of the session list.
    */
    final Object m_syncSessionList = new Object();

    /**
    * The first open session.
    */
    JLHSession m_SessionListHead;

    /**
    * The last open session.
    */
    JLHSession m_SessionListTail;

    /**
    * The name of the host the (in-process) server runs on.
    */
    String m_HostName = InetAddress.getLoopbackAddress().getHostName();
    }
