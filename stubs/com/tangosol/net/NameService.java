/*
 * Stand-in for the grid's core: com.tangosol.net.NameService,
 * the cluster's registry where services publish how to reach them.
 */
package com.tangosol.net;

import java.net.InetAddress;

/**
 * The NameService binds names to objects; a bound {@link Resolvable} is asked
 * for the value at each lookup, given the lookup's {@link RequestContext}.
 */
public interface NameService
    {
    /**
     * Bind a name to an object, replacing an earlier binding.
     *
     * @param sName  the name
     * @param o      the object (a Resolvable is resolved at lookup)
     */
    public void bind(String sName, Object o);

    /**
     * Remove the binding of a name.
     *
     * @param sName  the name
     */
    public void unbind(String sName);

    /**
     * Return the address this NameService is reachable at on this member.
     *
     * @return the local address
     */
    public InetAddress getLocalAddress();

    // ----- inner interface: Resolvable ------------------------------------

    /**
     * An object bound in the NameService that computes its value per lookup.
     */
    public interface Resolvable
        {
        /**
         * Return the value for a lookup.
         *
         * @param ctx  the lookup's context
         *
         * @return the value
         */
        public Object resolve(RequestContext ctx);
        }

    // ----- inner interface: RequestContext --------------------------------

    /**
     * Where a lookup came from and where it arrived.
     */
    public interface RequestContext
        {
        /**
         * Return the address of the lookup's sender.
         *
         * @return the source address, or null if unknown
         */
        public InetAddress getSourceAddress();

        /**
         * Return the local address the lookup arrived at.
         *
         * @return the accept address, or null if unknown
         */
        public InetAddress getAcceptAddress();

        /**
         * Return the member that sent the lookup, if it is one.
         *
         * @return the member, or null
         */
        public Member getMember();
        }
    }
