/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.annotations.Transition,
 * one allowed transition of an annotated finite state machine model.
 */
package com.tangosol.util.fsm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares that the machine may move from any of the named states to the
 * named state. Used only inside {@link Transitions}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Transition
    {
    /**
     * Return the names of the states the transition starts from.
     *
     * @return the names of the enum constants
     */
    String[] fromStates();

    /**
     * Return the name of the state the transition leads to.
     *
     * @return the name of the enum constant
     */
    String toState();
    }
