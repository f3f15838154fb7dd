/*
 * Declares the management interface for federation, through which federation to named participants
 * is started, stopped, paused or fully replicated, and through which the coordinator, trace
 * logging, message backlogs and per-participant state are read. Under JMX standard MBean naming
 * rules, the get and is methods become attributes and the remaining methods are operations. Each
 * @Description text is published as the description of its attribute, its operation or the MBean
 * itself.
 */
package com.tangosol.internal.federation;

import com.tangosol.net.management.annotation.Description;

import java.util.Map;

/**
 * MBean interface for the Federation Coordinator, allowing federation to be
 * explicitly started, stopped or paused and its state to be inspected.
 */
@Description("Life-cycle Control for Federation.")
public interface FederationManagerMBean
    {
    @Description("Return the name of the local participant for this cluster")
    public String getLocalParticipantName();

    @Description("The federation coordinator node's member Id.")
    public int getCoordinatorId();

    /**
     * Together with setTraceLogging below, this getter forms one read-write TraceLogging attribute
     * under standard MBean naming.
     */
    @Description("Indicate the federation trace logging is enabled (true) or not (false).")
    public boolean isTraceLogging();

    @Description("Set the trace to true to enable federation trace logging; false to disable federation trace logging.")
    public void setTraceLogging(boolean fTraceLogging);

    @Description("Start federating to the participant. The parameter is participant name. Null participant name " +
                 "will start all participants. The connection will be established lazily only when there is data " +
                 "to be federated.")
    public void start(String sParticipantName);

    @Description("Start federating to the participant and clear any initial backlog. The parameter is participant " +
                 "name. Null participant name will start all participants. The connection will be established " +
                 "lazily only when there is data to be federated.")
    public void startWithNoBacklog(String sParticipantName);

    @Description("Start federating to the participant and perform a ReplicateAll to sync up the participant. The " +
                 "parameter is participant name. Null participant name will start and sync all participants. The " +
                 "connection will be established lazily only when there is data to be federated.")
    public void startWithSync(String sParticipantName);

    @Description("Stop federating to a participant. The parameter is participant name. Null participant name will " +
                 "stop all participants.")
    public void stop(String sParticipantName);

    @Description("Pause federation to a participant. The parameter is participant name. Null participant name will " +
                 "pause all participants.")
    public void pause(String sParticipantName);

    /**
     * The work is asynchronous, so returning from this call does not mean the participant is
     * already in sync.
     */
    @Description("Asynchronously federate all the caches to a participant. The parameter is participant name.")
    public void replicateAll(String sParticipantName);

    /**
     * This method and the next use the retrieve prefix rather than get, so JMX exposes them as
     * operations rather than attributes, and their counts are read only when invoked.
     */
    @Description("Number of incoming federation messages currently being processed")
    public int retrievePendingIncomingMessages();

    @Description("Number of pending outgoing federation messages")
    public int retrievePendingOutgoingMessages();

    @Description("Return a Map indicating the state of the service. Key of the map is state and value is the percent "
            + "of service members in that state. The parameter is participant name.")
    public Map<String, Integer> reportState(String sParticipantName);

    /**
     * The name lacks a get prefix, so this is also an operation rather than an attribute.
     */
    @Description("Return a list of the names of the caches that belong to a Federated Cache Service, but are not being federated.")
    public String[] listNonFederatedCaches();
    }
