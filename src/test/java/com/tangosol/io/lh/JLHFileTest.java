/*
 * Exercises a file-backed record store through a session and the files it opens. Each test gets a
 * new session and a freshly created file in a temporary directory, with a modulo of 3 and a frame
 * size of 256, and the session is closed afterwards. testRecords writes, updates and deletes
 * records of varied sizes while mirroring them in a HashMap, then reopens the file and checks the
 * count, each read, a full select scan and clear against that map. testErrors checks the
 * exceptions for bad file and record calls, and testLocks checks record and group lock conflicts
 * between two sessions on one file.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
* Tests of the LH database API: JLHSession and JLHFile on the engine.
*/
public class JLHFileTest
    {
    @BeforeEach
    public void setUp()
            throws LHException
        {
        // Each test builds its own server and session, so no lock or open handle carries over from
        // another test.
        m_session = new JLHServer().NewSession(null);
        // The engine keeps the data of this path in a companion file with a ".tp" suffix, whose
        // size testRecords checks.
        m_sName   = new File(m_dir, "x").getPath();
        Properties prop = new Properties();
        // A modulo of 3 and a frame size of 256 give the 3 * 256 byte bound that testRecords
        // expects the .tp file to pass once it has grown.
        prop.setProperty("Modulo", "3");
        prop.setProperty("FrameSize", "256");
        m_session.createFile(m_sName, prop);
        }

    @AfterEach
    public void tearDown()
            throws LHException
        {
        // Closing the session ends each test; JUnit then removes the temporary directory with the
        // file in it.
        m_session.close();
        }

    @Test
    public void testRecords()
            throws LHException
        {
        LHFile file = m_session.openFile(m_sName, null);
        Map<String, byte[]> map = new HashMap<>();
        for (int i = 0; i < 300; i++)
            {
            // Every 50th record (0, 50, ..., 250) is 700 bytes, longer than a frame; the rest are
            // i % 40 bytes, so record 40 is empty and record 41 holds one byte of 41.
            byte[] ab = value(i, i % 50 == 0 ? 700 : i % 40);
            file.writeRecord(key(i), ab);
            // The map mirrors the expected content under the string form of each key, so later
            // reads can be compared with it.
            map.put("k" + i, ab);
            }
        // same size, then other sizes (shorter, longer than a frame), then deleted
        assertArrayEquals(map.get("k5"), file.updateRecord(key(5), value(-5, 5), true));
        // Multiples of 20 become 3 bytes and the rest 600 bytes; for example, record 40 goes from
        // 0 to 3 bytes and record 50 from 700 to 600. With true, updateRecord is expected to
        // return the old value, which map.put also returns.
        for (int i = 10; i < 300; i += 10)
            {
            byte[] ab = value(-i, i % 20 == 0 ? 3 : 600);
            assertArrayEquals(map.put("k" + i, ab), file.updateRecord(key(i), ab, true));
            }
        // The map entry for k5 changes only here, because the earlier check read the old value
        // from the map.
        map.put("k5", value(-5, 5));
        // Deletes keys 1, 8, 15, ..., 295, which is 43 records, some of them just updated (such as
        // k50), leaving 257 records.
        for (int i = 1; i < 300; i += 7)
            {
            file.deleteRecord(key(i));
            map.remove("k" + i);
            }
        // The file must have grown beyond its first size of modulo times frame size.
        assertTrue(new File(m_sName + ".tp").length() > 3 * 256, "grew past the initial modulo");
        file.close();

        // Reopening proves that the writes, updates and deletes were persisted and not only cached
        // by the open handle.
        file = m_session.openFile(m_sName, null);
        assertEquals(map.size(), file.getRecordCount());
        for (int i = 0; i < 300; i++)
            {
            // Deleted keys must read as null, which assertArrayEquals accepts against the map's
            // null.
            byte[] ab = file.readRecord(key(i));
            assertArrayEquals(map.get("k" + i), ab, "k" + i);
            }
        Map<String, byte[]> mapSelect = new HashMap<>();
        LHSelect select = file.select();
        // select().readNext() returns one key per call and null at the end.
        for (byte[] ab; (ab = select.readNext()) != null; )
            {
            // A key returned twice by the scan would make put return the first copy and fail the
            // check.
            assertNull(mapSelect.put(new String(ab), ab), "each key once");
            }
        select.close();
        assertEquals(map.keySet(), mapSelect.keySet());

        // clear must empty the file while it stays open and usable, so a count, a read and a new
        // scan all see nothing.
        file.clear();
        assertEquals(0, file.getRecordCount());
        assertNull(file.readRecord(key(0)));
        assertNull(file.select().readNext());
        }

    @Test
    public void testErrors()
            throws LHException
        {
        LHFile file  = m_session.openFile(m_sName, null);
        // A second handle on the same file keeps it open after the first is closed.
        LHFile file2 = m_session.openFile(m_sName, null);
        // Key k1 was never written, so deleting it has no record to find.
        assertThrows(LHRecordNotFoundException.class, () -> file.deleteRecord(key(1)));
        // The file from setUp already exists, so creating it again must fail.
        assertThrows(LHFileFoundException.class, () -> m_session.createFile(m_sName, null));
        file.close();
        // file2 is still open, so the session must refuse to delete the file.
        assertThrows(LHInUseException.class, () -> m_session.deleteFile(m_sName));
        file2.close();
        m_session.deleteFile(m_sName);
        assertThrows(LHFileNotFoundException.class, () -> m_session.openFile(m_sName, null));
        }

    @Test
    public void testLocks()
            throws LHException
        {
        // A second server and session act as another holder of locks on the same file.
        LHSession sessionB = new JLHServer().NewSession(null);
        try
            {
            LHFile fileA = m_session.openFile(m_sName, null);
            LHFile fileB = sessionB.openFile(m_sName, null);

            // Record 1 is locked with true and record 2 with false; B can also lock record 2 with
            // false, but not record 1.
            assertTrue(fileA.lockRecord(key(1), true));
            assertTrue(fileA.lockRecord(key(2), false));
            assertTrue(fileB.lockRecord(key(2), false));
            assertThrows(LHAlreadyLockedException.class, () -> fileB.lockRecord(key(1), false));
            // B already holds a lock on record 2, so locking it a second time is expected to
            // throw.
            assertThrows(LHAlreadyLockedException.class, () -> fileB.lockRecord(key(2), false));
            fileA.unlockRecord(key(2));
            // Even after A unlocks record 2, B's lock on it still blocks A's lock with true.
            assertThrows(LHAlreadyLockedException.class, () -> fileA.lockRecord(key(2), true));

            // lockGroup reports a conflict by returning false, unlike lockRecord, which throws.
            assertTrue(fileA.lockGroup(1, true));
            assertFalse(fileB.lockGroup(1, false));
            assertTrue(fileB.lockGroup(2, false));

            // closing a file releases its group lock
            fileB.unlockGroup(2);
            fileA.close();
            // A's group 1 lock is expected to go away when fileA closes, so B can now take it.
            assertTrue(fileB.lockGroup(1, false));
            }
        finally
            {
            sessionB.close();
            }
        }

    /**
    * Return the key of a number.
    */
    private static byte[] key(int i)
        {
        // Keys are plain ASCII, so the default charset gives one byte per character.
        return ("k" + i).getBytes();
        }

    /**
    * Return a value of a length made from a number.
    */
    private static byte[] value(int i, int cb)
        {
        byte[] ab = new byte[cb];
        // The cast keeps only the low 8 bits, so value(200, n) is filled with -56.
        Arrays.fill(ab, (byte) i);
        return ab;
        }

    /**
    * The directory of the test file.
    */
    @TempDir
    File m_dir;

    /**
    * The session.
    */
    private LHSession m_session;

    /**
    * The path of the test file.
    */
    private String m_sName;
    }
