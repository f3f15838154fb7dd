/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.Instruction, what a
 * state entry action tells its finite state machine to do next.
 */
package com.tangosol.util.fsm;

/**
 * The result of a state entry action: what the {@link FiniteStateMachine}
 * does after entering the state.
 */
public interface Instruction
    {
    /**
     * Do nothing more: wait for the next event.
     */
    public static final Instruction NOTHING = new Instruction()
        {
        @Override
        public String toString()
            {
            return "Instruction.NOTHING";
            }
        };

    // ----- inner class: TransitionTo --------------------------------------

    /**
     * Move to a given state: as an {@link Instruction} it is processed by the
     * machine after the entry action, as an {@link Event} it can be submitted
     * to {@link FiniteStateMachine#process(Event)}.
     *
     * @param <S>  the type of the states
     */
    public static class TransitionTo<S extends Enum<S>>
            implements Instruction, Event<S>
        {
        /**
         * Construct a TransitionTo the given state.
         *
         * @param state  the state to move to
         */
        public TransitionTo(S state)
            {
            f_state = state;
            }

        @Override
        public S getDesiredState(S state, ExecutionContext context)
            {
            return f_state;
            }

        @Override
        public String toString()
            {
            return "TransitionTo{" + f_state + '}';
            }

        // ----- data members -----------------------------------------------

        /**
         * The state to move to.
         */
        private final S f_state;
        }
    }
