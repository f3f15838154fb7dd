/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.annotations.OnExitState,
 * marks the exit action of a state in an annotated finite state machine model.
 */
package com.tangosol.util.fsm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model method run when the machine leaves the named state. The method
 * takes (S state, Event&lt;S&gt; event, ExecutionContext context).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnExitState
    {
    /**
     * Return the name of the state.
     *
     * @return the name of the enum constant
     */
    String value();
    }
