/*
 * Stand-in for the grid's core: com.tangosol.util.processor.AbstractProcessor.
 */
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

/**
 * The base of entry processors; processAll runs process per entry.
 */
public abstract class AbstractProcessor
        implements InvocableMap.EntryProcessor
    {
    }
