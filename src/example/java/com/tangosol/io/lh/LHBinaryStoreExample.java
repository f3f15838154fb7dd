package com.tangosol.io.lh;

import com.tangosol.util.Binary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
* Store, load, erase and list keys in an LHBinaryStore, then close it,
* reopen it and read the data back.
*/
public class LHBinaryStoreExample
    {
    /**
    * Run the example in a new temporary directory.
    *
    * @param asArg  not used
    *
    * @throws IOException  if the directory cannot be created
    */
    public static void main(String[] asArg)
            throws IOException
        {
        File          dir   = Files.createTempDirectory("lh-example").toFile();
        LHBinaryStore store = new LHBinaryStore(dir, "example");
        for (String s : new String[] {"apple", "banana", "cherry"})
            {
            store.store(bin(s), bin(s.toUpperCase()));
            }
        System.out.println("load(banana) = " + str(store.load(bin("banana"))));
        store.erase(bin("banana"));
        System.out.println("after erase(banana): load(banana) = " + str(store.load(bin("banana"))));
        for (Iterator iter = store.keys(); iter.hasNext(); )
            {
            System.out.println("key: " + str((Binary) iter.next()));
            }
        store.close();
        System.out.println("closed; files: " + String.join(", ", dir.list()));

        store = new LHBinaryStore(dir, "example");
        System.out.println("reopened: load(apple) = " + str(store.load(bin("apple")))
                + ", load(cherry) = " + str(store.load(bin("cherry"))));
        store.delete();
        dir.delete();
        }

    /**
    * Return the Binary of a string.
    *
    * @param s  the string
    *
    * @return the UTF-8 bytes as a Binary
    */
    private static Binary bin(String s)
        {
        return new Binary(s.getBytes(StandardCharsets.UTF_8));
        }

    /**
    * Return the string of a Binary.
    *
    * @param bin  the Binary, or null
    *
    * @return the string, or null
    */
    private static String str(Binary bin)
        {
        return bin == null ? null : new String(bin.toByteArray(), StandardCharsets.UTF_8);
        }
    }
