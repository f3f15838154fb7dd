/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.Model, the transitions
 * and state actions of a finite state machine.
 */
package com.tangosol.util.fsm;

/**
 * The definition run by a {@link FiniteStateMachine}: which transitions are
 * allowed, and the actions on entering and leaving a state.
 *
 * @param <S>  the type of the states
 */
public interface Model<S extends Enum<S>>
    {
    /**
     * Return true if the machine may move from one state to the other.
     *
     * @param stateFrom  the current state
     * @param stateTo    the desired state
     *
     * @return true if the transition is defined
     */
    public boolean isTransitionAllowed(S stateFrom, S stateTo);

    /**
     * Run the entry action of the state just entered, if it has one.
     *
     * @param statePrevious  the state left (null when entering the initial state)
     * @param stateNew       the state entered
     * @param event          the event that caused the transition
     * @param context        the machine's context
     *
     * @return what the machine does next; null or {@link Instruction#NOTHING}
     *         to wait for the next event
     */
    public Instruction onEnterState(S statePrevious, S stateNew, Event<S> event, ExecutionContext context);

    /**
     * Run the exit action of the state being left, if it has one.
     *
     * @param state    the state being left
     * @param event    the event that causes the transition
     * @param context  the machine's context
     */
    public void onExitState(S state, Event<S> event, ExecutionContext context);
    }
