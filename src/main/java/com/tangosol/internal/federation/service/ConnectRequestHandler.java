/*
 * Negotiates the protocol version for an incoming connect request and sends back a single response
 * through the supplied continuation. run chooses the lower of the two current versions and accepts
 * only if that version meets both sides' minimum supported version. On acceptance it registers the
 * remote endpoint with the manager, returns this cluster's name, the agreed version and the cache
 * service name, and records the member on the origin. Otherwise it marks the response as failed
 * and describes both version ranges.
 */
package com.tangosol.internal.federation.service;

import com.oracle.coherence.common.base.Continuation;
import com.tangosol.internal.federation.protocol.ConnectRequest;
import com.tangosol.internal.federation.protocol.FederationResponse;
import com.tangosol.internal.federation.service.bus.EndPointManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;

public class ConnectRequestHandler
        implements Runnable
    {
    public ConnectRequestHandler(ConnectRequest request,
                                 Continuation<Message> continuation,
                                 Protocol protocol,
                                 EndPointManager manager)
        {
        f_request = request;
        f_continuation = continuation;
        f_protocol = protocol;
        f_manager = manager;
        }

    @Override
    public void run()
        {
        int nClientVersion = f_request.getCurrentVersion();
        int nClientSupported = f_request.getSupportedVersion();

        int nThisVersion = f_protocol.getCurrentVersion();
        int nThisSupported = f_protocol.getSupportedVersion();
        // Example: client current 3 and supported 1, this side current 2 and supported 2, gives
        // nVersion 2. Since 2 >= 1 and 2 >= 2, the connection is accepted. If this side's
        // supported version were 3, it would be rejected.
        int nVersion = Math.min(nClientVersion, nThisVersion);

        // 432 is the connect response message type
        FederationResponse response = (FederationResponse) f_manager.getMessageFactory().createMessage(FederationResponse.TYPE_ID);
        // The response carries the request's id so the sender can match it to its request.
        response.setRequestId(f_request.getId());

        if (nVersion >= nClientSupported && nVersion >= nThisSupported)
            {
            // The endpoint is registered with the negotiated version, not with either side's
            // current version.
            f_manager.registerEndPoint(f_request.getClusterName(),
                                       f_request.getEndPoint(),
                                       nVersion);

            ConnectRequest.Result result = new ConnectRequest.Result();
            result.setClusterName(getClusterName());
            result.setProtocolVersion(nVersion);
            result.setServiceName(f_manager.getControl().getCacheServiceName());

            response.setResult(result);

            // The origin's membership is updated only when the request has both a control and a
            // cluster name. Endpoint registration above happens either way.
            if ((f_request.getControl() != null)
                    && (f_request.getClusterName() != null))
                {
                f_request.getControl().ensureOrigin(f_request.getClusterName())
                        .addMember(f_request.getEndPoint(), f_request.getMember());
                }
            }
        else
            {
            response.setFailure(true);
            // Each range is printed as supported version to current version, for this cluster
            // first and then the remote one.
            response.setResult(String.format("This cluster supports versions %s to %s; remote cluster supports versions %s to %s",
                                             nThisSupported,
                                             nThisVersion,
                                             nClientSupported,
                                             nClientVersion));
            }

        // This log line runs after either branch, so it is written on failure as well.
        CacheFactory.log(String.format("%s at %s accepted connection from Participant %s, Member=%s, with address %s",
                                       f_manager.getControl().getCacheServiceName(),
                                       f_manager.getLocalEndPoint(),
                                       f_request.getClusterName(),
                                       f_request.getMember(),
                                       f_request.getEndPoint()));

        // The continuation is given exactly one response per run, whichever branch was taken.
        f_continuation.proceed(response);
        }

    /**
     * Obtain the name of this cluster.
     *
     * @return the name of the cluster
     */
    protected String getClusterName()
        {
        // Protected so that a subclass can supply the cluster name from somewhere else.
        return CacheFactory.getCluster().getClusterName();
        }

    private final ConnectRequest f_request;

    private final Continuation<Message> f_continuation;

    private final Protocol f_protocol;

    private final EndPointManager f_manager;
    }
