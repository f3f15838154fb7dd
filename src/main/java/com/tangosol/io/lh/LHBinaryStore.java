/*
 * Stores binary key/value pairs in an LH table, one table per store. All stores in the JVM share
 * one static LH session, which a count of open stores keeps alive. Each constructor creates the
 * session on first use and increments s_cFiles; each close decrements it and closes the session
 * when the count reaches zero. A null directory or name gives a temporary table that is deleted on
 * close. Record operations wrap LH errors in WrapperException, and keys() iterates with a select
 * cursor over the table.
 */
package com.tangosol.io.lh;

import com.tangosol.io.AbstractBinaryStore;
import com.tangosol.util.Binary;
import com.tangosol.util.WrapperException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
* LHBinaryStore is an implementation of BinaryStore backed by an LH
* database. Each store has its own LHFile instance.
*/

public class LHBinaryStore
        extends AbstractBinaryStore
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an anonymous LHBinaryStore.
    */
    public LHBinaryStore()
        {
        this(null, null);
        }

    /**
    * Construct an LHBinaryStore on a persistent file.
    *
    * @param dir   the parent directory (could be null)
    * @param sName the file name; if Null create a temporary file
    */
    public LHBinaryStore(File dir, String sName)
        {
        // A null directory is allowed and selects a temporary file in the default temp directory.
        if (dir != null && !dir.isDirectory())
            {
            throw new IllegalArgumentException("Not a directory: " + dir);
            }

        try
            {
            // ensure the session
            synchronized (LHBinaryStore.class)
                {
                // The class lock makes creation of the shared session and the count increment one
                // atomic step, which matches the decrement in close().
                LHSession session = s_session;
                if (session == null)
                    {
                    session = new JLHServer().NewSession(null);
                    }
                s_session = session;
                ++s_cFiles;
                }

            // ensure the file(s)
            createLHFile(dir, sName);
            }
        catch (IOException e)
            {
            close();
            throw new WrapperException(e);
            }
        }


    // ----- convenience ----------------------------------------------------

    /**
    * Obtain the LHFile instance.
    *
    * @return the LHFile object
    *
    * @throws IllegalStateException if closed
    */
    protected synchronized LHFile getLHFile()
        {
        // A null m_lhfile marks the store as closed, so every record operation fails with
        // IllegalStateException after close() or delete().
        LHFile lhfile = m_lhfile;
        if (lhfile == null)
            {
            throw new IllegalStateException("LHBinaryStore has been closed");
            }
        return lhfile;
        }


    // ----- BinaryStore interface ------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Binary load(Binary binKey)
        {
        try
            {
            byte[] ab = getLHFile().readRecord(binKey.toByteArray());
            // A null result from readRecord, meaning the key has no record, is returned as null
            // instead of an empty Binary.
            return ab == null ? null : new Binary(ab);
            }
        catch (LHException e)
            {
            throw new WrapperException(e);
            }
        }

    /**
    * {@inheritDoc}
    */
    public void store(Binary binKey, Binary binValue)
        {
        try
            {
            getLHFile().writeRecord(binKey.toByteArray(), binValue.toByteArray());
            }
        catch (LHException e)
            {
            throw new WrapperException(e);
            }
        }

    /**
    * {@inheritDoc}
    */
    public void erase(Binary binKey)
        {
        try
            {
            // Erasing a key with no record does nothing, because LHRecordNotFoundException is
            // swallowed.
            getLHFile().deleteRecord(binKey.toByteArray());
            }
        catch (LHRecordNotFoundException e)
            {
            // (ok)
            }
        catch (LHException e)
            {
            throw new WrapperException(e);
            }
        }

    /**
    * {@inheritDoc}
    */
    public synchronized void eraseAll()
        {
        try
            {
            File file = new File(getLHFile().getFileName());
            // The temp flag is read before delete() sets m_fDeleteOnClose to true, so a persistent
            // store is recreated under its own name and a temporary one under a new temp name.
            boolean fTemp = m_fDeleteOnClose;
            try
                {
                // keep the shared session open while the file is recreated
                ++s_cFiles;
                // delete() closes the store and decrements s_cFiles; the increment above offsets
                // this, so the count cannot reach zero and close the shared session while the
                // table is recreated.
                delete();
                }
            catch (RuntimeException e)
                {
                // ignore
                }
            // For a temporary store, file's parent is the directory that createTempFile used, so
            // the new table is created in the same place.
            createLHFile(file.getParentFile(), fTemp ? null : file.getName());
            }
        catch (IOException e)
            {
            throw new WrapperException(e);
            }
        }

    /**
    * {@inheritDoc}
    */
    public Iterator keys()
        {
        try
            {
            // The cursor is opened at once, and the first key is read when the iterator is
            // constructed, through the m_binNext initializer.
            final LHSelect cursor = getLHFile().select();
            return new Iterator()
                {
                public boolean hasNext()
                    {
                    return m_binNext != null;
                    }

                public Object next()
                    {
                    // One key is read ahead: next() returns the buffered key and fetches the
                    // following one, so hasNext() never touches the cursor.
                    Binary binKey = m_binNext;
                    if (binKey == null)
                        {
                        throw new NoSuchElementException();
                        }
                    m_binNext = readNext();
                    return binKey;
                    }

                public void remove()
                    {
                    throw new UnsupportedOperationException();
                    }

                private Binary readNext()
                    {
                    byte[] abKey = null;
                    try
                        {
                        // A read error is handled like the end of data: iteration stops quietly
                        // and the cursor is closed.
                        abKey = cursor.readNext();
                        }
                    catch (LHException ignore) {}

                    if (abKey == null)
                        {
                        // invalidate this wrapper and close the cursor
                        invalidate();
                        return null;
                        }

                    return new Binary(abKey);
                    }

                private void invalidate()
                    {
                    try
                        {
                        cursor.close();
                        }
                    catch (Throwable ignore) {}
                    }

                // Closes the cursor when an iterator is dropped before reaching the end.
                protected void finalize()
                    {
                    invalidate();
                    }

                // Runs during construction of the anonymous class, after the cursor has been
                // captured, so an empty table gives an iterator whose hasNext() is false at once
                // and whose cursor is already closed.
                private Binary m_binNext = readNext();
                };
            }
        catch (LHException e)
            {
            throw new WrapperException(e);
            }
        }


    // ----- internal methods -----------------------------------------------

    private void createLHFile(File dir, String sName)
            throws IOException
        {
        // Relies on the caller having set s_session already; the constructor and eraseAll both do
        // so.
        LHSession session         = s_session;
        File      fileTemp        = null;
        Properties propCreateOptions = null;
        Properties propSelectOptions = null;
        try
            {
            File file;
            // A missing directory or name makes a temporary table; createTempFile reserves a
            // unique placeholder name, and the LH data lives in the ".tp" and ".to" files next to
            // it.
            if (dir == null || sName == null)
                {
                file = fileTemp = File.createTempFile("lh0", "~", dir);
                propCreateOptions = new Properties();
                propCreateOptions.setProperty("Temporary", "true");
                m_fDeleteOnClose = true;
                }
            else
                {
                file = new File(dir, sName);
                m_fDeleteOnClose = false;
                }

            LHFile lhfile;
            try
                {
                // A persistent name makes one pass: an existing table opens and is used. In the
                // temporary case every successful open means the name is taken, so the loop tries
                // new names and ends only when openFile throws LHFileNotFoundException.
                do
                    {
                    lhfile = session.openFile(file.getPath(), propSelectOptions);
                    if (fileTemp != null)
                        {
                        try
                            {
                            lhfile.close();
                            }
                        catch (Exception ignore) {}

                        // a table already exists under this temporary name; pick another
                        fileTemp.delete();
                        file     = fileTemp = File.createTempFile("lh0", "~", dir);
                        }
                    }
                while (fileTemp != null);
                }
            catch (LHFileNotFoundException e)
                {
                // The table is created (with Temporary=true for temp stores) and opened again; any
                // other exception leaves m_lhfile unset.
                session.createFile(file.getPath(), propCreateOptions);
                lhfile = session.openFile(file.getPath(), propSelectOptions);
                }
            m_lhfile = lhfile;
            }
        finally
            {
            // The placeholder from createTempFile is removed whatever the outcome, leaving only
            // the LH files.
            if (fileTemp != null)
                {
                fileTemp.delete();
                }
            }
        }

    /**
    * Delete this LHBinaryStore.
    *
    * @throws IllegalStateException if this LHBinaryStore is already closed
    */
    public synchronized void delete()
        {
        // Unlike close(), this throws when the store or the shared session is already closed.
        if (s_session == null || m_lhfile == null)
            {
            throw new IllegalStateException("Already closed");
            }

        m_fDeleteOnClose = true;
        close();
        }

    /**
    * Close this LHBinaryStore.
    */
    public synchronized void close()
        {
        // A second close() finds m_lhfile null and does nothing, so the shared count is
        // decremented only once per store.
        LHSession session = s_session;
        LHFile lhfile     = m_lhfile;

        if (session != null && lhfile != null)
            {
            try
                {
                lhfile.close();
                }
            catch (Exception ignore) {}

            // Deletion runs after the file is closed; failures in either step are ignored, so
            // close never throws.
            if (m_fDeleteOnClose)
                {
                // clean up the file
                try
                    {
                    session.deleteFile(lhfile.getFileName());
                    }
                catch (Exception ignore) {}
                }

            m_lhfile = null;

            synchronized (LHBinaryStore.class)
                {
                // The last open store closes the shared session; the next constructor creates a
                // fresh one.
                if (--s_cFiles == 0)
                    {
                    closeSession();
                    }
                }
            }
        }

    /**
    * Close the static session.
    */
    public static synchronized void closeSession()
        {
        // closeSession holds the class monitor, the same lock as the count blocks, so it cannot
        // interleave with a constructor incrementing s_cFiles.
        try
            {
            s_session.close();
            }
        catch (Exception ignore) {}
        // Clearing the session and resetting the count lets the next constructor start from a
        // clean state, even when closeSession is called directly while stores are still open.
        s_session = null;
        s_cFiles  = 0;
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        LHFile lhfile = m_lhfile;
        return "LHBinaryStore: " + (lhfile == null ? "[closed]" : lhfile.getFileName());
        }

    /**
    * {@inheritDoc}
    */
    protected void finalize()
        {
        // A store that is collected without being closed still closes its file and releases its
        // share of the session count.
        close();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The LHFile instance.
    */
    private LHFile m_lhfile;

    /**
    * Delete the file on close.
    */
    protected boolean m_fDeleteOnClose;

    /**
    * The static LH session.
    */
    private static LHSession s_session;

    /**
    * The number of open files (used for closing a static session).
    */
    private static volatile int s_cFiles;
    }
