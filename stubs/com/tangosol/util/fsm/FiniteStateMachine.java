/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.FiniteStateMachine, a
 * machine moving between the states of an enum on events.
 */
package com.tangosol.util.fsm;

/**
 * A finite state machine over the constants of an enum.
 *
 * @param <S>  the type of the states
 */
public interface FiniteStateMachine<S extends Enum<S>>
    {
    /**
     * Start the machine: it enters its initial state.
     */
    public void start();

    /**
     * Stop the machine: events not yet processed are dropped.
     */
    public void stop();

    /**
     * Submit an event for processing.
     *
     * @param event  the event
     */
    public void process(Event<S> event);

    /**
     * Return the current state.
     *
     * @return the current state, or null if the initial state has not been
     *         entered yet
     */
    public S getState();
    }
