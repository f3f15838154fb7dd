/*
 * Stand-in for the grid's core: com.tangosol.util.ServiceListener. The
 * project's code only passes it along.
 */
package com.tangosol.util;

import java.util.EventListener;

/**
 * A listener to the lifecycle of a service.
 */
public interface ServiceListener
        extends EventListener
    {
    }
