/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.annotations.OnEnterState,
 * marks the entry action of a state in an annotated finite state machine model.
 */
package com.tangosol.util.fsm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model method run when the machine enters the named state. The method
 * takes (S statePrevious, S stateNew, Event&lt;S&gt; event, ExecutionContext context)
 * and returns an {@link com.tangosol.util.fsm.Instruction} (or void).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnEnterState
    {
    /**
     * Return the name of the state.
     *
     * @return the name of the enum constant
     */
    String value();
    }
