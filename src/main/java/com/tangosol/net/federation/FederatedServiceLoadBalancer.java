package com.tangosol.net.federation;

import com.tangosol.net.FederatedCacheService;
import com.tangosol.net.Member;
import com.tangosol.net.ServiceLoadBalancer;

import java.util.List;

/**
 * Chooses the members of a federated service that a remote participant
 * connects to, from the loads the members publish. As a
 * {@link ServiceLoadBalancer} it compares loads: a load is republished only
 * if it compares unequal to the one last published.
 *
 * @param <L>  the type of the loads
 */
public interface FederatedServiceLoadBalancer<L>
        extends ServiceLoadBalancer<L>
    {
    /**
     * Initialize the balancer for the service, before any other call.
     *
     * @param service  the service
     */
    public void init(FederatedCacheService service);

    /**
     * Record the load of a member.
     *
     * @param member  the member
     * @param load    its load, or null if the member left the service
     */
    public void update(Member member, L load);

    /**
     * Return the members the client should connect to, best first.
     *
     * @param client  the member asking (of the remote participant)
     *
     * @return the members, or null to leave the choice to the service
     */
    public List<Member> getMemberList(Member client);
    }
