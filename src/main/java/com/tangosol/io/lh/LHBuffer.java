package com.tangosol.io.lh;

import java.util.Arrays;

/**
* LHBuffer holds one frame of an LH file and a position in it.
* <p>
* A frame starts with a header: the header size (rrec_type: 26 for the
* primary frame of group 0, 13 for all other frames), the overflow frame that
* continues the group (rrec_forward, 0 for none), rrec_forward_skip and the
* primary modulo; the group 0 header adds the frame size, alpha (the bytes the
* groups use), the split threshold (in 255ths of the frame space), the size
* lock and the record count. The records of a group follow the header and
* run on through its overflow frames; 128 ends the group.
*/
class LHBuffer
    {
    /**
    * Construct a buffer for a frame.
    *
    * @param cb  the frame size
    */
    LHBuffer(int cb)
        {
        // A new frame is all zeros, so any header field not yet written reads as 0, e.g. a forward
        // of 0, meaning no overflow frame.
        buffer = new byte[cb];
        }

    /**
    * Set the header size.
    *
    * @param cb  the header size
    */
    void putType(int cb)
        {
        // The header size fits in the first byte; it is 26 for the primary frame of group 0 and 13
        // for every other frame.
        putInt(0, 1, cb);
        }

    /**
    * Return the overflow frame that continues the group.
    *
    * @return the frame, 0 for none
    */
    int getDataForward()
        {
        // The forward is read as four unsigned bytes from offset 1; the int cast wraps values
        // above 2147483647 to negatives.
        return (int) getLong(OF_FORWARD, 4);
        }

    /**
    * Set the overflow frame that continues the group.
    *
    * @param nFrame  the frame, 0 for none
    */
    void putDataForward(int nFrame)
        {
        putInt(OF_FORWARD, 4, nFrame);
        }

    /**
    * Set the forward skip.
    *
    * @param n  the skip
    */
    void putDataForwardSkip(int n)
        {
        putInt(OF_SKIP, 4, n);
        }

    /**
    * Set the primary (initial) modulo.
    *
    * @param nModulo  the modulo
    */
    void putPrimaryModulo(int nModulo)
        {
        putInt(OF_MODULO, 4, nModulo);
        }

    /**
    * Set the frame size (group 0).
    *
    * @param cb  the frame size
    */
    void putGroup0FrameSize(int cb)
        {
        // Only three bytes are stored, so frame sizes above 16777215 lose their high bits.
        putInt(OF_FRAME_SIZE, 3, cb);
        }

    /**
    * Set alpha (group 0).
    *
    * @param cb  the bytes the groups use
    */
    void putGroup0Alpha(long cb)
        {
        putInt(OF_ALPHA, 4, cb);
        }

    /**
    * Set the split threshold (group 0).
    *
    * @param n  the threshold in 255ths
    */
    void putGroup0Threshold(int n)
        {
        putInt(OF_THRESHOLD, 1, n);
        }

    /**
    * Set the size lock (group 0).
    *
    * @param n  the size lock
    */
    void putGroup0SizeLock(int n)
        {
        putInt(OF_SIZE_LOCK, 1, n);
        }

    /**
    * Set the record count (group 0).
    *
    * @param c  the record count
    */
    void putGroup0RecordCount(int c)
        {
        // This field fills bytes 22 to 25, so the group 0 header is 26 bytes long; other headers
        // end after the modulo at byte 12, hence 13.
        putInt(OF_RECORD_COUNT, 4, c);
        }

    /**
    * Store an unsigned big-endian integer.
    *
    * @param of  the offset
    * @param cb  the number of bytes
    * @param l   the value
    */
    void putInt(int of, int cb, long l)
        {
        // The loop writes from the last byte backwards, shifting 8 bits each step, so the value is
        // big-endian and only its low cb bytes are kept; e.g. l = 258 with cb = 2 gives bytes 1,
        // 2.
        for (int i = of + cb - 1; i >= of; i--, l >>>= 8)
            {
            buffer[i] = (byte) l;
            }
        }

    /**
    * Return an unsigned big-endian integer.
    *
    * @param of  the offset
    * @param cb  the number of bytes
    *
    * @return the value
    */
    long getLong(int of, int cb)
        {
        long l = 0;
        for (int i = of; i < of + cb; i++)
            {
            // The 0xFF mask stops bytes above 127 from sign-extending; the result is unsigned for
            // cb up to 7.
            l = (l << 8) | (buffer[i] & 0xFF);
            }
        return l;
        }

    /**
    * Fill a range with a byte.
    *
    * @param of  the offset
    * @param cb  the number of bytes
    * @param b   the byte
    */
    void fill(int of, int cb, byte b)
        {
        // The end index of Arrays.fill is exclusive, so exactly cb bytes change.
        Arrays.fill(buffer, of, of + cb, b);
        }

    // ----- constants ------------------------------------------------------

    /**
    * The offsets of the header fields.
    */
    static final int OF_FORWARD = 1, OF_SKIP = 5, OF_MODULO = 9, OF_FRAME_SIZE = 13,
            OF_ALPHA = 16, OF_THRESHOLD = 20, OF_SIZE_LOCK = 21, OF_RECORD_COUNT = 22;

    /**
    * The header size of all frames but the primary frame of group 0.
    */
    static final int HEADER = 13;

    // ----- data members ---------------------------------------------------

    /**
    * The frame bytes.
    */
    byte[] buffer;

    /**
    * The position in the frame.
    */
    int index;

    /**
    * The group the frame belongs to.
    */
    int group;

    /**
    * The overflow frame number, 0 for the primary frame of the group.
    */
    int overflow;

    /**
    * The place of the frame in the group's chain (0 for the primary frame).
    */
    int frame;
    }
