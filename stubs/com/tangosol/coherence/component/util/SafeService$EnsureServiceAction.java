/*
 * Stand-in for the grid's core: the child component SafeService$EnsureServiceAction of the safe service wrapper
 * component, registered by name only.
 */
package com.tangosol.coherence.component.util;

/**
 * Placeholder of the EnsureServiceAction child of the safe service wrapper, registered by name.
 */
public class SafeService$EnsureServiceAction
    {
    /**
     * Return the class of the component.
     *
     * @return the class
     */
    public static Class get_CLASS()
        {
        return SafeService$EnsureServiceAction.class;
        }
    }
