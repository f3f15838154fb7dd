package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;

/**
 * A {@link MapListener} on the participant state map that passes state
 * changes on to the matching {@link DestinationController}s.
 */
public class ParticipantStateChangeListener
        implements MapListener
    {
    /**
     * The constructor.
     *
     * @param control  the {@link FederatedCacheControl}.
     */
    public ParticipantStateChangeListener(FederatedCacheControl control)
        {
        f_control = control;
        }

    /**
     * Initialize the {@link ParticipantStateChangeListener}.
     */
    public void init()
        {
        // The listener covers every key of the participant state map.
        getParticipantStateMap().addMapListener(this);
        }

    /**
     * @return the {@link ObservableMap} that retains the {@link StateChangeCommand} records
     */
    public ObservableMap getParticipantStateMap()
        {
        return f_control.getCacheService().getParticipantStateMap();
        }

    @Override
    public void entryInserted(MapEvent evt)
        {
        // An insert is handled as an update. Its old value is null, so the first command for a
        // participant always differs and is applied.
        entryUpdated(evt);
        }

    @Override
    public void entryUpdated(MapEvent evt)
        {
        String sParticipant = (String) evt.getKey();
        DestinationController controller = f_control.getController(sParticipant);
        // Keys are participant names and values are StateChangeCommands. Participants without a
        // controller are ignored, and a command equal to the previous one is not applied again.
        if (controller != null && !evt.getNewValue().equals(evt.getOldValue()))
            {
            controller.changeState((StateChangeCommand) evt.getNewValue());
            }
        }

    /**
     * Removing a participant's entry leaves its controller in the last state it was given.
     */
    @Override
    public void entryDeleted(MapEvent evt)
        {
        }

    // ----- data members -------------------------------------------------------------------------------------------

    /**
     * The {@link FederatedCacheControl}.
     */
    private final FederatedCacheControl f_control;
    }
