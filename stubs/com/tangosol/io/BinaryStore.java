/*
 * Stand-in for the grid's core: com.tangosol.io.BinaryStore, a store of
 * Binary values by Binary keys. Only the members that this project's code
 * calls.
 */
package com.tangosol.io;

import com.tangosol.util.Binary;

import java.util.Iterator;

/**
 * A store of Binary values by Binary keys.
 */
public interface BinaryStore
    {
    /**
     * Return the value of a key.
     *
     * @param binKey  the key
     *
     * @return the value, or null if there is none
     */
    Binary load(Binary binKey);

    /**
     * Store a value under a key.
     *
     * @param binKey    the key
     * @param binValue  the value
     */
    void store(Binary binKey, Binary binValue);

    /**
     * Remove a key and its value.
     *
     * @param binKey  the key
     */
    void erase(Binary binKey);

    /**
     * Remove all keys and values.
     */
    void eraseAll();

    /**
     * Iterate the keys.
     *
     * @return an Iterator of the Binary keys
     */
    Iterator keys();
    }
