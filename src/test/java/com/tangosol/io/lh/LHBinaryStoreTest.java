/*
 * Tests LHBinaryStore as a disk store of Binary keys and values. testStoreGrowReopen stores 3000
 * entries, erases a third of them, closes and reopens the store under the same directory and name,
 * and checks keys and loads against a HashMap mirror before eraseAll and delete remove both t.tp
 * and t.to. testTemporary uses the no-argument constructor, reads the file path from toString and
 * expects the .tp file to be gone after close.
 */
package com.tangosol.io.lh;

import com.tangosol.util.Binary;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
* Tests of LHBinaryStore.
*/
public class LHBinaryStoreTest
    {
    @Test
    public void testStoreGrowReopen(@TempDir File dir)
        {
        // The store keeps data in t.tp inside dir; its length right after creation is the baseline
        // for the growth check.
        LHBinaryStore store = new LHBinaryStore(dir, "t");
        File          fileLK = new File(dir, "t.tp");
        long          cbInit = fileLK.length();

        Map<Binary, Binary> map = new HashMap<>();
        for (int i = 0; i < 3000; i++)
            {
            // Keys are k0 to k2999 padded to 4 bytes; each value is 1000 bytes except for k7's,
            // which is 20000 bytes.
            map.put(bin("k" + i, 4), bin("v" + i, i == 7 ? 20000 : 1000));
            }
        map.forEach(store::store);
        // Erases k0, k3, ..., k2997, which is 1000 keys, leaving 2000.
        for (int i = 0; i < 3000; i += 3)
            {
            store.erase(bin("k" + i, 4));
            map.remove(bin("k" + i, 4));
            }
        // Erasing a key that was never stored is expected to return without an exception.
        store.erase(bin("missing", 4));
        assertTrue(fileLK.length() > cbInit, "grew past the initial modulo");

        store.close();
        store = new LHBinaryStore(dir, "t");
        assertEquals(map.keySet(), keys(store));
        for (Map.Entry<Binary, Binary> entry : map.entrySet())
            {
            assertEquals(entry.getValue(), store.load(entry.getKey()));
            }
        // k0 was erased before the reopen, so it must load as null.
        assertNull(store.load(bin("k0", 4)));

        store.eraseAll();
        assertTrue(keys(store).isEmpty());
        store.delete();
        assertFalse(fileLK.exists() || new File(dir, "t.to").exists());
        }

    @Test
    public void testTemporary()
        {
        LHBinaryStore store = new LHBinaryStore();
        store.store(bin("a", 1), bin("b", 1));
        assertEquals(bin("b", 1), store.load(bin("a", 1)));

        // The name follows the fixed prefix in toString; adding ".tp" gives the data file path.
        String sName = store.toString().substring("LHBinaryStore: ".length());
        assertTrue(new File(sName + ".tp").exists());
        store.close();
        assertFalse(new File(sName + ".tp").exists());
        }

    /**
    * Return the keys of a store.
    */
    private static Set<Binary> keys(LHBinaryStore store)
        {
        Set<Binary> set = new HashSet<>();
        for (Iterator iter = store.keys(); iter.hasNext(); )
            {
            // A key returned twice by the iterator fails the add.
            assertTrue(set.add((Binary) iter.next()), "each key once");
            }
        return set;
        }

    /**
    * Return a Binary of a string padded to a length.
    */
    private static Binary bin(String s, int cb)
        {
        // The array is at least as long as the string; for example, bin("k1", 4) gives 'k', '1',
        // 2, 3, and "missing" is kept at its 7 bytes.
        byte[] ab = new byte[Math.max(cb, s.length())];
        for (int i = 0; i < ab.length; i++)
            {
            ab[i] = (byte) (i < s.length() ? s.charAt(i) : i);
            }
        return new Binary(ab);
        }
    }
