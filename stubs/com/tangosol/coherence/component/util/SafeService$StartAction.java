/*
 * Stand-in for the grid's core: the child component SafeService$StartAction of the safe service wrapper
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util;

/**
 * Placeholder of the StartAction child of the safe service wrapper, registered by name.
 */
public class SafeService$StartAction
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return SafeService$StartAction.class;
        }
    }
