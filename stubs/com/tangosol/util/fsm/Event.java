/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.Event, a request to a
 * finite state machine naming the state it should move to.
 */
package com.tangosol.util.fsm;

/**
 * An event processed by a {@link FiniteStateMachine}: it names the state the
 * machine should move to from its current state.
 *
 * @param <S>  the type of the states
 */
public interface Event<S extends Enum<S>>
    {
    /**
     * Return the state the machine should move to, given its current state.
     *
     * @param state    the current state (null before the initial state is entered)
     * @param context  the context of the machine
     *
     * @return the desired state, or null if the event asks for no transition
     */
    public S getDesiredState(S state, ExecutionContext context);
    }
