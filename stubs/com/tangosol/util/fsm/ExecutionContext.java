/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.ExecutionContext, what
 * the actions and events of a finite state machine see of the machine.
 */
package com.tangosol.util.fsm;

/**
 * The view of a running {@link FiniteStateMachine} given to its events and
 * state actions.
 */
public interface ExecutionContext
    {
    /**
     * Return the number of transitions the machine has made so far (the entry
     * into the initial state counts as one).
     *
     * @return the transition count
     */
    public long getTransitionCount();
    }
