package com.tangosol.io.lh;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
* JLHSelect is a cursor over the keys of an LHTable, group by group. While it
* is open the table does not split, so each key is returned once.
*/
class JLHSelect
        implements LHSelect
    {
    /**
    * Open a cursor, queued to its session and table.
    *
    * @param session  the session
    * @param table    the table
    * @param prop     the cursor options (none are defined yet), or null
    */
    JLHSelect(JLHSession session, LHTable table, Properties prop)
        {
        m_session = session;
        m_table   = table;
        synchronized (session.m_syncSessionObjectList)
            {
            if (session.LHSelectQueueTail == null)
                {
                session.LHSelectQueueHead = this;
                }
            else
                {
                session.LHSelectQueueTail.m_nextSession = this;
                }
            m_prevSession             = session.LHSelectQueueTail;
            session.LHSelectQueueTail = this;
            }
        synchronized (table.syncLHQueues)
            {
            if (table.LHSelectQueueTail == null)
                {
                table.LHSelectQueueHead = this;
                }
            else
                {
                table.LHSelectQueueTail.m_nextTable = this;
                }
            m_prevTable             = table.LHSelectQueueTail;
            table.LHSelectQueueTail = this;
            }
        synchronized (table.syncResize)
            {
            table.SelectLocks++;
            }
        m_fActive = true;
        }

    /**
    * {@inheritDoc}
    */
    public synchronized byte[] readNext()
            throws LHException
        {
        if (!m_fActive)
            {
            throw new LHNotActiveException("LHSelect");
            }
        while (m_iKey >= m_listKeys.size())
            {
            m_table.InitializeFileUse();
            LHSubs D = LHSubs.InitData(m_table);
            List<byte[]> listKeys;
            try
                {
                listKeys = D.SelectGroup(m_nGroup);
                }
            finally
                {
                D.TermData();
                }
            if (listKeys == null)
                {
                return null;
                }
            m_listKeys = listKeys;
            m_iKey     = 0;
            m_nGroup++;
            }
        return m_listKeys.get(m_iKey++);
        }

    /**
    * {@inheritDoc}
    */
    public synchronized void close()
        {
        if (!m_fActive)
            {
            return;
            }
        m_fActive = false;

        JLHSession session = m_session;
        synchronized (session.m_syncSessionObjectList)
            {
            if (m_prevSession == null)
                {
                session.LHSelectQueueHead = m_nextSession;
                }
            else
                {
                m_prevSession.m_nextSession = m_nextSession;
                }
            if (m_nextSession == null)
                {
                session.LHSelectQueueTail = m_prevSession;
                }
            else
                {
                m_nextSession.m_prevSession = m_prevSession;
                }
            }

        LHTable table = m_table;
        synchronized (table.syncLHQueues)
            {
            if (m_prevTable == null)
                {
                table.LHSelectQueueHead = m_nextTable;
                }
            else
                {
                m_prevTable.m_nextTable = m_nextTable;
                }
            if (m_nextTable == null)
                {
                table.LHSelectQueueTail = m_prevTable;
                }
            else
                {
                m_nextTable.m_prevTable = m_prevTable;
                }
            if (table.LHFileQueueTail == null && table.LHSelectQueueTail == null)
                {
                table.CloseFiles();
                }
            }
        synchronized (table.syncResize)
            {
            table.SelectLocks--;
            }
        }

    // ----- data members ---------------------------------------------------

    /**
    * The session.
    */
    private final JLHSession m_session;

    /**
    * The table.
    */
    private final LHTable m_table;

    /**
    * True until closed.
    */
    private boolean m_fActive;

    /**
    * The next group to read.
    */
    private int m_nGroup;

    /**
    * The keys of the last group read.
    */
    private List<byte[]> m_listKeys = Collections.emptyList();

    /**
    * The index of the next key to return.
    */
    private int m_iKey;

    /**
    * The neighbours in the session's cursor list.
    */
    private JLHSelect m_nextSession, m_prevSession;

    /**
    * The neighbours in the table's cursor list.
    */
    private JLHSelect m_nextTable, m_prevTable;
    }
