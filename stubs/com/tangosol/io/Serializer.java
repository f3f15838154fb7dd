/*
 * Stand-in for the grid's core: com.tangosol.io.Serializer. The stand-in
 * service keeps entries as objects, so nothing calls a member of it.
 */
package com.tangosol.io;

/**
 * The serializer of a service.
 */
public interface Serializer
    {
    }
