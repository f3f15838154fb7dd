/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.AnnotationDrivenModel,
 * a finite state machine model read by reflection from an annotated object.
 */
package com.tangosol.util.fsm;

import com.tangosol.util.Base;

import com.tangosol.util.fsm.annotations.OnEnterState;
import com.tangosol.util.fsm.annotations.OnExitState;
import com.tangosol.util.fsm.annotations.Transition;
import com.tangosol.util.fsm.annotations.Transitions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Model} whose transitions come from the {@link Transitions}
 * annotation of the model object's class and whose state actions are the
 * object's methods annotated with {@link OnEnterState} and {@link OnExitState}.
 *
 * @param <S>  the type of the states
 */
public class AnnotationDrivenModel<S extends Enum<S>>
        implements Model<S>
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an AnnotationDrivenModel from an annotated object.
     *
     * @param clzState  the enum of the states
     * @param oModel    the object whose class declares the transitions and
     *                  whose methods are the state actions
     *
     * @throws IllegalArgumentException if an annotation names an unknown state,
     *         a state has two entry or exit actions, or an action has the wrong
     *         parameters
     */
    public AnnotationDrivenModel(Class<S> clzState, Object oModel)
        {
        f_clzState   = clzState;
        f_oModel     = oModel;
        f_mapAllowed = new EnumMap<>(clzState);
        f_mapEnter   = new EnumMap<>(clzState);
        f_mapExit    = new EnumMap<>(clzState);

        Transitions transitions = oModel.getClass().getAnnotation(Transitions.class);
        if (transitions != null)
            {
            for (Transition transition : transitions.value())
                {
                S stateTo = toState(transition.toState());
                for (String sFrom : transition.fromStates())
                    {
                    f_mapAllowed.computeIfAbsent(toState(sFrom), s -> EnumSet.noneOf(clzState)).add(stateTo);
                    }
                }
            }

        for (Method method : oModel.getClass().getMethods())
            {
            OnEnterState onEnter = method.getAnnotation(OnEnterState.class);
            if (onEnter != null)
                {
                checkParameters(method, clzState, clzState, Event.class, ExecutionContext.class);
                if (method.getReturnType() != void.class
                        && !Instruction.class.isAssignableFrom(method.getReturnType()))
                    {
                    throw new IllegalArgumentException("Entry action " + method + " must return an Instruction or void");
                    }
                addAction(f_mapEnter, toState(onEnter.value()), method);
                }

            OnExitState onExit = method.getAnnotation(OnExitState.class);
            if (onExit != null)
                {
                checkParameters(method, clzState, Event.class, ExecutionContext.class);
                addAction(f_mapExit, toState(onExit.value()), method);
                }
            }
        }

    // ----- Model interface ------------------------------------------------

    @Override
    public boolean isTransitionAllowed(S stateFrom, S stateTo)
        {
        Set<S> setTo = f_mapAllowed.get(stateFrom);
        return setTo != null && setTo.contains(stateTo);
        }

    @Override
    public Instruction onEnterState(S statePrevious, S stateNew, Event<S> event, ExecutionContext context)
        {
        Method method = f_mapEnter.get(stateNew);
        return method == null
               ? Instruction.NOTHING
               : (Instruction) invoke(method, statePrevious, stateNew, event, context);
        }

    @Override
    public void onExitState(S state, Event<S> event, ExecutionContext context)
        {
        Method method = f_mapExit.get(state);
        if (method != null)
            {
            invoke(method, state, event, context);
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return the state of the given name.
     *
     * @param sName  the name of the enum constant
     *
     * @return the state
     *
     * @throws IllegalArgumentException if the enum has no such constant
     */
    protected S toState(String sName)
        {
        return Enum.valueOf(f_clzState, sName);
        }

    /**
     * Check that an action method takes the given parameter types.
     *
     * @param method  the method
     * @param aclz    the expected parameter types
     */
    protected void checkParameters(Method method, Class<?>... aclz)
        {
        Class<?>[] aclzParam = method.getParameterTypes();
        boolean    fMatch    = aclzParam.length == aclz.length;
        for (int i = 0; fMatch && i < aclz.length; i++)
            {
            fMatch = aclzParam[i].isAssignableFrom(aclz[i]);
            }
        if (!fMatch)
            {
            throw new IllegalArgumentException("State action " + method + " has the wrong parameters");
            }
        }

    /**
     * Register the action of a state.
     *
     * @param mapAction  the actions by state
     * @param state      the state
     * @param method     the action
     */
    protected void addAction(Map<S, Method> mapAction, S state, Method method)
        {
        method.setAccessible(true);

        Method methodPrev = mapAction.put(state, method);
        if (methodPrev != null)
            {
            throw new IllegalArgumentException("State " + state + " has two actions: " + methodPrev + " and " + method);
            }
        }

    /**
     * Invoke an action on the model object, passing on what it throws.
     *
     * @param method  the action
     * @param aoArg   the arguments
     *
     * @return the result of the action
     */
    protected Object invoke(Method method, Object... aoArg)
        {
        try
            {
            return method.invoke(f_oModel, aoArg);
            }
        catch (InvocationTargetException e)
            {
            throw Base.ensureRuntimeException(e.getCause());
            }
        catch (IllegalAccessException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    @Override
    public String toString()
        {
        return "AnnotationDrivenModel{model=" + f_oModel.getClass().getName() + ", transitions=" + f_mapAllowed + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The enum of the states.
     */
    private final Class<S> f_clzState;

    /**
     * The object holding the state actions.
     */
    private final Object f_oModel;

    /**
     * The states that may be reached from each state.
     */
    private final Map<S, Set<S>> f_mapAllowed;

    /**
     * The entry actions by state.
     */
    private final Map<S, Method> f_mapEnter;

    /**
     * The exit actions by state.
     */
    private final Map<S, Method> f_mapExit;
    }
