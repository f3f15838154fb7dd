/*
 * Stand-in for the grid's core: com.tangosol.util.fsm.NonBlockingFiniteStateMachine,
 * a finite state machine that processes its events in order on its own thread.
 */
package com.tangosol.util.fsm;

import com.tangosol.internal.util.DefaultDaemonPoolDependencies;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.GuardSupport;
import com.tangosol.net.Guardian;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link FiniteStateMachine} that never blocks its callers: events are
 * queued and processed one at a time, in order, on the machine's own thread
 * (named, grouped and guarded as the {@link DefaultDaemonPoolDependencies}
 * say). An event moves the machine if its {@link Model} allows the transition
 * from the current state; the exit action of the state left and the entry
 * action of the state entered run on that thread (also for a transition to
 * the same state). The {@link Instruction} returned by an entry action is
 * carried out next: a {@link Instruction.TransitionTo} is queued behind the
 * events already waiting, a {@link ProcessEventLater} is queued after its
 * delay.
 *
 * @param <S>  the type of the states
 */
public class NonBlockingFiniteStateMachine<S extends Enum<S>>
        implements FiniteStateMachine<S>, ExecutionContext
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a NonBlockingFiniteStateMachine; {@link #start()} enters the
     * initial state.
     *
     * @param sName                        the name of the machine
     * @param model                        the transitions and state actions
     * @param stateInitial                 the initial state
     * @param depsPool                     the name, thread group and Guardian
     *                                     of the machine's thread
     * @param fIgnoreImpossibleTransitions false to log (at debug level) each
     *                                     event whose transition the model
     *                                     does not allow from the current
     *                                     state; true to drop them silently
     * @param depsTask                     the timeout and key of the machine's tasks
     */
    public NonBlockingFiniteStateMachine(String sName, Model<S> model, S stateInitial,
            DefaultDaemonPoolDependencies depsPool, boolean fIgnoreImpossibleTransitions,
            DefaultTaskDependencies depsTask)
        {
        f_sName             = sName;
        f_model             = model;
        f_stateInitial      = stateInitial;
        f_guardian          = depsPool.getGuardian();
        f_fIgnoreImpossible = fIgnoreImpossibleTransitions;
        f_cTimeoutMillis    = depsTask.getExecutionTimeoutMillis();
        f_oAssociatedKey    = depsTask.getAssociatedKey();

        String      sThread = depsPool.getName() == null ? sName : depsPool.getName();
        ThreadGroup group   = depsPool.getThreadGroup();

        f_executor = new ScheduledThreadPoolExecutor(1, runnable ->
            {
            Thread thread = new Thread(group, runnable, sThread);
            thread.setDaemon(true);
            return thread;
            });

        // on stop, drop the queued and delayed events
        f_executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        f_executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        f_executor.setRemoveOnCancelPolicy(true);
        }

    // ----- FiniteStateMachine interface -----------------------------------

    @Override
    public synchronized void start()
        {
        if (!m_fStarted && !m_fStopped)
            {
            m_fStarted = true;
            Event<S> event = new Instruction.TransitionTo<>(f_stateInitial);
            schedule(() -> transition(null, f_stateInitial, event), 0L);
            }
        }

    @Override
    public synchronized void stop()
        {
        m_fStopped = true;
        f_executor.shutdown();
        f_mapCoalesced.clear();
        }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if the machine has not been started
     */
    @Override
    public void process(Event<S> event)
        {
        if (!m_fStarted)
            {
            throw new IllegalStateException("State machine " + f_sName + " has not been started");
            }

        if (event instanceof CoalescedEvent)
            {
            processCoalesced((CoalescedEvent<S>) event);
            }
        else
            {
            processLater(event, 0L);
            }
        }

    @Override
    public S getState()
        {
        return m_state;
        }

    // ----- ExecutionContext interface -------------------------------------

    @Override
    public long getTransitionCount()
        {
        return m_cTransitions;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Queue an event to be processed after a delay.
     *
     * @param event         the event
     * @param cDelayMillis  the delay (0 to queue it now)
     */
    protected void processLater(Event<S> event, long cDelayMillis)
        {
        if (event instanceof SubsequentEvent)
            {
            ((SubsequentEvent<S>) event).accept(getTransitionCount());
            }
        schedule(() -> processEvent(event), cDelayMillis);
        }

    /**
     * Queue a {@link CoalescedEvent} unless an event with the same
     * discriminator is already waiting; by {@link CoalescedEvent.Process} the
     * waiting one is then replaced or kept.
     *
     * @param event  the event
     */
    protected void processCoalesced(CoalescedEvent<S> event)
        {
        Object oKey = event.f_oDiscriminator;
        switch (event.f_process)
            {
            case MOST_RECENT:
                if (f_mapCoalesced.put(oKey, event) == null)
                    {
                    schedule(() ->
                        {
                        CoalescedEvent<S> eventLast = f_mapCoalesced.remove(oKey);
                        if (eventLast != null)
                            {
                            processEvent(eventLast);
                            }
                        }, 0L);
                    }
                break;
            }
        }

    /**
     * Process an event on the machine's thread.
     *
     * @param event  the event
     */
    protected void processEvent(Event<S> event)
        {
        S stateCurrent = m_state;
        S stateDesired = event.getDesiredState(stateCurrent, this);

        if (stateDesired == null)
            {
            // the event declined to move the machine
            return;
            }

        if (stateCurrent != null && f_model.isTransitionAllowed(stateCurrent, stateDesired))
            {
            transition(stateCurrent, stateDesired, event);
            }
        else if (!f_fIgnoreImpossible)
            {
            CacheFactory.log("State machine " + f_sName + " ignored " + event + ": no transition from "
                    + stateCurrent + " to " + stateDesired, CacheFactory.LOG_DEBUG);
            }
        }

    /**
     * Move the machine: run the exit action of the state left, enter the new
     * state, run its entry action and carry out the returned Instruction.
     *
     * @param stateFrom  the state left (null when entering the initial state)
     * @param stateTo    the state entered
     * @param event      the event causing the transition
     */
    protected void transition(S stateFrom, S stateTo, Event<S> event)
        {
        if (stateFrom != null)
            {
            f_model.onExitState(stateFrom, event, this);
            }

        m_state = stateTo;
        m_cTransitions++;

        Instruction instruction = f_model.onEnterState(stateFrom, stateTo, event, this);

        if (instruction == null || instruction == Instruction.NOTHING)
            {
            return;
            }

        if (instruction instanceof Instruction.TransitionTo)
            {
            processLater((Instruction.TransitionTo<S>) instruction, 0L);
            }
        else if (instruction instanceof ProcessEventLater)
            {
            ProcessEventLater<S> later = (ProcessEventLater<S>) instruction;
            processLater(later.f_event, later.f_cDelayMillis);
            }
        else
            {
            throw new IllegalArgumentException("Unknown instruction " + instruction + " from the entry action of " + stateTo);
            }
        }

    /**
     * Run a task on the machine's thread after a delay, guarded for the
     * execution timeout if there is a Guardian.
     *
     * @param task          the task
     * @param cDelayMillis  the delay
     */
    protected void schedule(Runnable task, long cDelayMillis)
        {
        try
            {
            f_executor.schedule(() -> runTask(task), cDelayMillis, TimeUnit.MILLISECONDS);
            }
        catch (RejectedExecutionException e)
            {
            // the machine has been stopped; the event is dropped
            }
        }

    /**
     * Run a task on the machine's thread.
     *
     * @param task  the task
     */
    protected void runTask(Runnable task)
        {
        if (m_fStopped)
            {
            return;
            }

        Thread       thread = Thread.currentThread();
        GuardSupport guard  = f_guardian == null || f_cTimeoutMillis <= 0L
                ? null
                : GuardSupport.guard(f_guardian, () ->
                    {
                    CacheFactory.log("State machine " + f_sName + " (" + f_oAssociatedKey + ") has not finished a task in "
                            + f_cTimeoutMillis + "ms in state " + m_state + "; interrupting it", CacheFactory.LOG_WARN);
                    thread.interrupt();
                    }, f_cTimeoutMillis);
        try
            {
            task.run();
            }
        catch (Throwable e)
            {
            CacheFactory.log("State machine " + f_sName + " failed in state " + m_state + ": " + e, CacheFactory.LOG_ERR);
            CacheFactory.log(e);
            }
        finally
            {
            if (guard != null)
                {
                guard.release();

                // clear an interrupt from a recovery of this task
                Thread.interrupted();
                }
            }
        }

    @Override
    public String toString()
        {
        return "NonBlockingFiniteStateMachine{name=" + f_sName + ", state=" + m_state
                + ", transitions=" + m_cTransitions + (m_fStopped ? ", stopped" : "") + '}';
        }

    // ----- inner class: DefaultTaskDependencies ---------------------------

    /**
     * The settings of the tasks of a machine.
     */
    public static class DefaultTaskDependencies
        {
        /**
         * Return the time a task (processing one event) may run before the
         * Guardian recovers it; a heartbeat (GuardSupport.heartbeat) extends it.
         *
         * @return the timeout, or 0 for none
         */
        public long getExecutionTimeoutMillis()
            {
            return m_cExecutionTimeoutMillis;
            }

        /**
         * Set the time a task may run before the Guardian recovers it.
         *
         * @param cMillis  the timeout, or 0 for none
         *
         * @return this object
         */
        public DefaultTaskDependencies setExecutionTimeoutMillis(long cMillis)
            {
            m_cExecutionTimeoutMillis = cMillis;
            return this;
            }

        /**
         * Return the key that associates the machine's tasks: they run one at
         * a time, in order (here on the machine's single thread); the key
         * names them in the log.
         *
         * @return the key
         */
        public Object getAssociatedKey()
            {
            return m_oAssociatedKey;
            }

        /**
         * Set the key that associates the machine's tasks.
         *
         * @param oKey  the key
         *
         * @return this object
         */
        public DefaultTaskDependencies setAssociatedKey(Object oKey)
            {
            m_oAssociatedKey = oKey;
            return this;
            }

        // ----- data members -----------------------------------------------

        /**
         * The execution timeout.
         */
        private long m_cExecutionTimeoutMillis;

        /**
         * The associated key.
         */
        private Object m_oAssociatedKey;
        }

    // ----- inner class: ProcessEventLater ---------------------------------

    /**
     * An {@link Instruction} to process an event after a delay.
     *
     * @param <S>  the type of the states
     */
    public static class ProcessEventLater<S extends Enum<S>>
            implements Instruction
        {
        /**
         * Construct a ProcessEventLater.
         *
         * @param event   the event
         * @param cDelay  the delay
         * @param unit    the unit of the delay
         */
        public ProcessEventLater(Event<S> event, long cDelay, TimeUnit unit)
            {
            f_event        = event;
            f_cDelayMillis = unit.toMillis(cDelay);
            }

        @Override
        public String toString()
            {
            return "ProcessEventLater{" + f_event + ", delay=" + f_cDelayMillis + "ms}";
            }

        // ----- data members -----------------------------------------------

        /**
         * The event.
         */
        private final Event<S> f_event;

        /**
         * The delay in milliseconds.
         */
        private final long f_cDelayMillis;
        }

    // ----- inner class: SubsequentEvent -----------------------------------

    /**
     * An event that is processed only if the machine has made no transition
     * since the machine accepted it (was asked to process it); otherwise it is
     * dropped.
     *
     * @param <S>  the type of the states
     */
    public static class SubsequentEvent<S extends Enum<S>>
            implements Event<S>
        {
        /**
         * Construct a SubsequentEvent.
         *
         * @param event  the event to process if no transition intervenes
         */
        public SubsequentEvent(Event<S> event)
            {
            f_event = event;
            }

        @Override
        public S getDesiredState(S state, ExecutionContext context)
            {
            return m_cTransitions < 0L || m_cTransitions == context.getTransitionCount()
                   ? f_event.getDesiredState(state, context)
                   : null;
            }

        /**
         * Record the machine's transition count when it accepts this event
         * (only the first time).
         *
         * @param cTransitions  the transition count
         */
        protected void accept(long cTransitions)
            {
            if (m_cTransitions < 0L)
                {
                m_cTransitions = cTransitions;
                }
            }

        @Override
        public String toString()
            {
            return "SubsequentEvent{" + f_event + ", after transition " + m_cTransitions + '}';
            }

        // ----- data members -----------------------------------------------

        /**
         * The wrapped event.
         */
        private final Event<S> f_event;

        /**
         * The transition count when accepted, or -1.
         */
        private volatile long m_cTransitions = -1L;
        }

    // ----- inner class: CoalescedEvent ------------------------------------

    /**
     * An event that is not queued twice: while one with the same
     * discriminator waits to be processed, a new one is merged with it as
     * {@link Process} says.
     *
     * @param <S>  the type of the states
     */
    public static class CoalescedEvent<S extends Enum<S>>
            implements Event<S>
        {
        /**
         * Construct a CoalescedEvent.
         *
         * @param event           the event
         * @param process         which of the merged events is processed
         * @param oDiscriminator  the object identifying the events to merge
         */
        public CoalescedEvent(Event<S> event, Process process, Object oDiscriminator)
            {
            f_event          = event;
            f_process        = process;
            f_oDiscriminator = oDiscriminator;
            }

        @Override
        public S getDesiredState(S state, ExecutionContext context)
            {
            return f_event.getDesiredState(state, context);
            }

        @Override
        public String toString()
            {
            return "CoalescedEvent{" + f_event + ", " + f_process + '}';
            }

        // ----- inner enum: Process ----------------------------------------

        /**
         * Which of the merged events is processed.
         */
        public enum Process
            {
            /**
             * The most recent one: a new event replaces the waiting one.
             */
            MOST_RECENT
            }

        // ----- data members -----------------------------------------------

        /**
         * The event.
         */
        private final Event<S> f_event;

        /**
         * How events are merged.
         */
        private final Process f_process;

        /**
         * The object identifying the events to merge.
         */
        private final Object f_oDiscriminator;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name of the machine.
     */
    private final String f_sName;

    /**
     * The model.
     */
    private final Model<S> f_model;

    /**
     * The initial state.
     */
    private final S f_stateInitial;

    /**
     * The Guardian of the tasks, or null.
     */
    private final Guardian f_guardian;

    /**
     * True to drop impossible transitions without logging them.
     */
    private final boolean f_fIgnoreImpossible;

    /**
     * The execution timeout of a task.
     */
    private final long f_cTimeoutMillis;

    /**
     * The key associating the machine's tasks.
     */
    private final Object f_oAssociatedKey;

    /**
     * The machine's thread.
     */
    private final ScheduledThreadPoolExecutor f_executor;

    /**
     * The waiting coalesced events by discriminator.
     */
    private final ConcurrentMap<Object, CoalescedEvent<S>> f_mapCoalesced = new ConcurrentHashMap<>();

    /**
     * The current state.
     */
    private volatile S m_state;

    /**
     * The number of transitions made (written by the machine's thread only).
     */
    private volatile long m_cTransitions;

    /**
     * True once started.
     */
    private volatile boolean m_fStarted;

    /**
     * True once stopped.
     */
    private volatile boolean m_fStopped;
    }
