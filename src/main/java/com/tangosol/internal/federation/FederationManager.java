package com.tangosol.internal.federation;

import com.tangosol.internal.federation.journal.SyncRequest;
import com.tangosol.internal.federation.journal.SyncRequestProcessor;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.SimplePartitionKey;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The FederationManager MBean of a federated cache service, registered on
 * the service's ownership senior: starts, stops and pauses federation to
 * participants, replicates all the caches to a participant and reports the
 * state of the service's destinations.
 * <p>
 * A null or empty participant name means every participant (destination).
 */
public class FederationManager
        implements FederationManagerMBean
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct the FederationManager of a service.
     *
     * @param control  the service's {@link FederatedCacheControl}
     */
    public FederationManager(FederatedCacheControl control)
        {
        f_control = control;
        }

    // ----- FederationManagerMBean interface -------------------------------

    @Override
    public String getLocalParticipantName()
        {
        return f_control.getLocalParticipantName();
        }

    @Override
    public int getCoordinatorId()
        {
        Member member = getCacheService().getOwnershipSenior();
        return member == null ? -1 : member.getId();
        }

    @Override
    public boolean isTraceLogging()
        {
        return s_fTraceLogging;
        }

    @Override
    public void setTraceLogging(boolean fTraceLogging)
        {
        s_fTraceLogging = fTraceLogging;
        }

    @Override
    public void start(String sParticipantName)
        {
        updateState(sParticipantName, StateChangeCommand.Action.START);
        }

    /**
     * {@inheritDoc}
     * <p>
     * The participant is stopped and then started: on entering the stopped
     * state a destination drops what is pending for it and moves its
     * trackers to the latest committed envelope, so that federation resumes
     * from there.
     */
    @Override
    public void startWithNoBacklog(String sParticipantName)
        {
        updateState(sParticipantName, StateChangeCommand.Action.STOP);
        updateState(sParticipantName, StateChangeCommand.Action.START);
        }

    @Override
    public void startWithSync(String sParticipantName)
        {
        start(sParticipantName);
        replicateAll(sParticipantName);
        }

    @Override
    public void stop(String sParticipantName)
        {
        updateState(sParticipantName, StateChangeCommand.Action.STOP);
        }

    @Override
    public void pause(String sParticipantName)
        {
        updateState(sParticipantName, StateChangeCommand.Action.PAUSE);
        }

    /**
     * {@inheritDoc}
     * <p>
     * A {@link SyncRequestProcessor} is run on the next-envelope-id entry of
     * every partition of the envelope cache; it journals a sync request for
     * the participant in each partition holding federated data.
     */
    @Override
    public void replicateAll(String sParticipantName)
        {
        FederatedCacheControl control  = f_control;
        NamedCache            cacheEnv = control.getEnvelopeCache();
        int                   cParts   = getCacheService().getPartitionCount();
        List<Object>          listKeys = new ArrayList<>(cParts);

        for (int nPid = 0; nPid < cParts; nPid++)
            {
            listKeys.add(SimplePartitionKey.getPartitionKey(nPid));
            }

        for (String sParticipant : getParticipantNames(sParticipantName))
            {
            Map<?, ?> mapResult = cacheEnv.invokeAll(listKeys,
                    new SyncRequestProcessor(SyncRequest.getSyncRequestKey(sParticipant)));

            int cData = 0;
            for (Object oResult : mapResult.values())
                {
                if (Boolean.TRUE.equals(oResult))
                    {
                    cData++;
                    }
                }

            CacheFactory.log(String.format("ReplicateAll to participant %s of service %s: %d of %d partitions hold data",
                    sParticipant, control.getCacheServiceName(), cData, cParts), CacheFactory.LOG_INFO);
            }
        }

    @Override
    public int retrievePendingIncomingMessages()
        {
        return getCacheService().retrieveControllerStatus().getPendingIncomingMessages();
        }

    /**
     * {@inheritDoc}
     * <p>
     * The count is of the messages this member has sent and not yet seen
     * acknowledged, over all its destinations.
     */
    @Override
    public int retrievePendingOutgoingMessages()
        {
        long cPending = 0L;
        for (DestinationController controller : f_control.getControllers())
            {
            cPending += controller.getDestination().getTotalMsgUnacked();
            }
        return (int) Math.min(Integer.MAX_VALUE, cPending);
        }

    @Override
    public Map<String, Integer> reportState(String sParticipantName)
        {
        return getCacheService().retrieveControllerStatus().getParticipantStatus(sParticipantName);
        }

    @Override
    public String[] listNonFederatedCaches()
        {
        FederatedCacheControl control     = f_control;
        Set<String>           setInternal = control.getInternalCacheNames();
        List<String>          listNames   = new ArrayList<>();

        for (Enumeration e = getCacheService().getCacheNames(); e.hasMoreElements(); )
            {
            String sCache = (String) e.nextElement();
            if (!setInternal.contains(sCache) && !control.isFederated(sCache))
                {
                listNames.add(sCache);
                }
            }

        return listNames.toArray(new String[0]);
        }

    // ----- helper methods -------------------------------------------------

    /**
     * Ask every member of the service to apply the action to the
     * participant (all destinations if the name is null or empty).
     *
     * @param sParticipantName  the participant name, or null
     * @param action            the action
     */
    protected void updateState(String sParticipantName, StateChangeCommand.Action action)
        {
        getCacheService().updateParticipantState(sParticipantName, new StateChangeCommand(action));
        }

    /**
     * Return the names of the destinations a name stands for: the named one,
     * or all if the name is null or empty.
     *
     * @param sParticipantName  the participant name, or null
     *
     * @return the destination names
     *
     * @throws IllegalArgumentException if the named participant is not a
     *         destination of the service
     */
    protected List<String> getParticipantNames(String sParticipantName)
        {
        List<String> listNames = new ArrayList<>();
        if (sParticipantName == null || sParticipantName.isEmpty())
            {
            for (Participant participant : f_control.getFederation().getDestinations())
                {
                listNames.add(participant.getName());
                }
            }
        else if (f_control.isDestination(sParticipantName))
            {
            listNames.add(sParticipantName);
            }
        else
            {
            throw new IllegalArgumentException("Participant " + sParticipantName + " not found");
            }
        return listNames;
        }

    /**
     * Return the federated cache service.
     *
     * @return the service
     */
    protected FederatedCacheComponent getCacheService()
        {
        return f_control.getCacheService();
        }

    // ----- data members ---------------------------------------------------

    /**
     * True if federation trace logging is on (see
     * {@link com.tangosol.internal.federation.util.JournalTrace}).
     */
    public static volatile boolean s_fTraceLogging;

    /**
     * The service's {@link FederatedCacheControl}.
     */
    private final FederatedCacheControl f_control;
    }
