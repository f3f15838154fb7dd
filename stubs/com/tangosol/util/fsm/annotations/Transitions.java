/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.annotations.Transitions,
 * the transitions of an annotated finite state machine model class.
 */
package com.tangosol.util.fsm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the transitions allowed by a model class read by
 * {@link com.tangosol.util.fsm.AnnotationDrivenModel}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Transitions
    {
    /**
     * Return the transitions.
     *
     * @return the transitions
     */
    Transition[] value();
    }
