/*
 * Stand-in for the grid's core: com.tangosol.io.pof.EvolvablePortableObject,
 * a PortableObject whose POF form is versioned.
 */
package com.tangosol.io.pof;

import com.tangosol.io.Evolvable;

/**
 * A PortableObject that keeps the version and the newer-version data of
 * the POF form it was read from.
 */
public interface EvolvablePortableObject
        extends PortableObject, Evolvable
    {
    }
