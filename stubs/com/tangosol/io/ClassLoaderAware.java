/*
 * Stand-in for the grid's core: com.tangosol.io.ClassLoaderAware, an object
 * that carries the ClassLoader it uses.
 */
package com.tangosol.io;

/**
 * An object that knows the ClassLoader it uses.
 */
public interface ClassLoaderAware
    {
    /**
     * Return the context ClassLoader.
     *
     * @return the ClassLoader
     */
    public ClassLoader getContextClassLoader();

    /**
     * Set the context ClassLoader.
     *
     * @param loader  the ClassLoader
     */
    public void setContextClassLoader(ClassLoader loader);
    }
