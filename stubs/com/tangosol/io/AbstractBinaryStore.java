/*
 * Stand-in for the grid's core: com.tangosol.io.AbstractBinaryStore, the
 * base class of BinaryStore implementations. Only what this project's code
 * uses.
 */
package com.tangosol.io;

/**
 * The base class of BinaryStore implementations.
 */
public abstract class AbstractBinaryStore
        implements BinaryStore
    {
    }
