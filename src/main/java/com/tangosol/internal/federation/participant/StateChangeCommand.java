/*
 * Carries a participant state change, an Action plus an optional free-text reason, and serializes
 * it two ways: POF through the PofReader/PofWriter pair and ExternalizableLite through the
 * DataInput/DataOutput pair. Both forms write the action by its enum name and then the reason, so
 * each read method must take the fields in that same order and turns the name back into a constant
 * with Action.valueOf. Equality looks only at the action.
 */
package com.tangosol.internal.federation.participant;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

// ----- class: StateChangeCommand ---------------------------------------

public class StateChangeCommand
        implements ExternalizableLite, PortableObject
    {
    // ----- Constructors ---------------------------------------------------

    /**
     * Default constructor.
     */
    public StateChangeCommand()
        {
        }

    /**
     * Construct a StateChangeCommand instance.
     *
     * @param action  the {@link Action} to perform
     */
    public StateChangeCommand(Action action)
        {
        m_action = action;
        }

    // ----- accessors ------------------------------------------------------

    public StateChangeCommand setReason(String sReason)
        {
        // Returns this so the reason can be chained onto construction, e.g. new
        // StateChangeCommand(Action.STOP).setReason(sReason).
        m_sReason = sReason;

        return this;
        }

    public String getReason()
        {
        return m_sReason;
        }

    public Action getAction()
        {
        return m_action;
        }

    // ---- Object methods ---------------------------------------------

    @Override
    public boolean equals(Object obj)
        {
        if (obj instanceof StateChangeCommand)
            {
            StateChangeCommand cmd = (StateChangeCommand) obj;

            // The reason is ignored, so STOP with reason "a" equals STOP with reason "b"; enum
            // constants are singletons, so == is enough.
            return cmd.m_action == this.m_action;
            }
        else
            {
            return false;
            }
        }

    // ---- PortableObject methods -------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        String sCmd = in.readString(0);

        // valueOf throws IllegalArgumentException when the name read is not one of START, STOP,
        // PAUSE or FAIL, so renaming a constant stops older serialized commands from being read.
        m_action  = Action.valueOf(sCmd);
        m_sReason = in.readString(1);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        // The action must be set before writing: a command made with the no-arg constructor has a
        // null action, and calling name() on it throws NullPointerException.
        out.writeString(0, m_action.name());
        out.writeString(1, m_sReason);
        }

    // ---- ExternalizableLite methods ---------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        // Reads in the order writeExternal(DataOutput) writes: the action name first, then the
        // reason.
        String sCmd = ExternalizableHelper.readSafeUTF(in);

        m_action  = Action.valueOf(sCmd);
        m_sReason = ExternalizableHelper.readSafeUTF(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeSafeUTF(out, m_action.name());
        ExternalizableHelper.writeSafeUTF(out, m_sReason);
        }

    // ----- inner enum: Action ---------------------------------------------

    public enum Action
        {
        /**
         * A start.
         */
        START,

        /**
         * A stop.
         */
        STOP,

        /**
         * A pause.
         */
        PAUSE,

        /**
         * A failed marker.
         */
        FAIL
        }

    // ---- data members -----------------------------------------------------

    /**
     * The reason for the state change.
     */
    protected String m_sReason;

    /**
     * The state change action to perform.
     */
    protected Action m_action;
    }
