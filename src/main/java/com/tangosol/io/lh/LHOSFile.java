package com.tangosol.io.lh;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
* LHOSFile is an operating-system file read and written at given positions
* (safe for concurrent use).
*/
class LHOSFile
    {
    /**
    * Open (or create) a file.
    *
    * @param sPath      the path
    * @param fReadOnly  true to open for reading only
    *
    * @throws IOException  if the file cannot be opened
    */
    LHOSFile(String sPath, boolean fReadOnly)
            throws IOException
        {
        m_channel = new RandomAccessFile(sPath, fReadOnly ? "r" : "rw").getChannel();
        }

    /**
    * Read bytes.
    *
    * @param lPos  the position in the file
    * @param ab    the buffer to read into from its start
    * @param cb    the number of bytes
    *
    * @throws IOException  if the file ends before cb bytes or cannot be read
    */
    void read(long lPos, byte[] ab, int cb)
            throws IOException
        {
        ByteBuffer buf = ByteBuffer.wrap(ab, 0, cb);
        while (buf.hasRemaining())
            {
            if (m_channel.read(buf, lPos + buf.position()) < 0)
                {
                throw new EOFException("end of file at " + (lPos + buf.position()));
                }
            }
        }

    /**
    * Write bytes.
    *
    * @param lPos  the position in the file
    * @param ab    the buffer to write from its start
    * @param cb    the number of bytes
    *
    * @throws IOException  if the file cannot be written
    */
    void write(long lPos, byte[] ab, int cb)
            throws IOException
        {
        ByteBuffer buf = ByteBuffer.wrap(ab, 0, cb);
        while (buf.hasRemaining())
            {
            m_channel.write(buf, lPos + buf.position());
            }
        }

    /**
    * Return the length of the file.
    *
    * @return the length in bytes
    *
    * @throws IOException  if the file is closed
    */
    long length()
            throws IOException
        {
        return m_channel.size();
        }

    /**
    * Cut the file to a length.
    *
    * @param cb  the new length in bytes
    *
    * @throws IOException  if the file cannot be written
    */
    void truncate(long cb)
            throws IOException
        {
        m_channel.truncate(cb);
        }

    /**
    * Force the written bytes to disk.
    *
    * @throws IOException  if the file cannot be flushed
    */
    void flush()
            throws IOException
        {
        m_channel.force(false);
        }

    /**
    * Close the file.
    *
    * @throws IOException  if the file cannot be closed
    */
    void close()
            throws IOException
        {
        m_channel.close();
        }

    // ----- data members ---------------------------------------------------

    /**
    * The channel of the file.
    */
    private final FileChannel m_channel;
    }
