/*
 * Stand-in for the grid's core: com.tangosol.util.processor.AsynchronousProcessor,
 * an entry processor whose caller does not wait for it: the service runs the
 * wrapped processor and reports its results or its failure to this
 * processor, then completes it.
 */
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs a processor for a caller that is told of the outcome through
 * onComplete.
 */
public class AsynchronousProcessor
        extends AbstractProcessor
    {
    /**
     * Wrap the processor.
     *
     * @param processor     the processor to run
     * @param iUnitOrderId  the unit-of-order id (the stand-in runs every
     *                      invocation in order)
     */
    public AsynchronousProcessor(InvocableMap.EntryProcessor processor, int iUnitOrderId)
        {
        f_processor = processor;
        }

    // ----- EntryProcessor interface ---------------------------------------

    public Object process(InvocableMap.Entry entry)
        {
        return f_processor.process(entry);
        }

    public Map processAll(Set setEntries)
        {
        return f_processor.processAll(setEntries);
        }

    // ----- outcome --------------------------------------------------------

    /**
     * Called by the service with the results of the processor.
     *
     * @param mapResults  the results by key
     */
    public void onResults(Map mapResults)
        {
        if (mapResults != null)
            {
            f_mapResults.putAll(mapResults);
            }
        }

    /**
     * Called by the service if the processor failed.
     *
     * @param e  the failure
     */
    public void onException(Throwable e)
        {
        m_exception = e;
        }

    /**
     * Called by the service when the processor ran.
     */
    public void onComplete()
        {
        }

    /**
     * Return true if the processor failed.
     *
     * @return true if failed
     */
    public boolean isCompletedExceptionally()
        {
        return m_exception != null;
        }

    /**
     * Return the results by key.
     *
     * @return the results
     */
    public Map getResult()
        {
        return f_mapResults;
        }

    /**
     * Return the failure.
     *
     * @return the failure, or null
     */
    public Throwable getException()
        {
        return m_exception;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The wrapped processor.
     */
    private final InvocableMap.EntryProcessor f_processor;

    /**
     * The results by key.
     */
    private final Map f_mapResults = new HashMap();

    /**
     * The failure, if any.
     */
    private volatile Throwable m_exception;
    }
