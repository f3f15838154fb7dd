/*
 * Stand-in for the grid's core: com.tangosol.internal.asm.Label, a position
 * in the bytecode of a method. The project's code uses it only as a type
 * argument (a Map key), so it has no members.
 */
package com.tangosol.internal.asm;

/**
 * A position in the bytecode of a method.
 */
public class Label
    {
    }
