/*
 * Stand-in for the grid's core: com.tangosol.net.MemberListener.
 */
package com.tangosol.net;

import java.util.EventListener;

/**
 * Receives the MemberEvents of a service.
 */
public interface MemberListener
        extends EventListener
    {
    public void memberJoined(MemberEvent evt);

    public void memberLeaving(MemberEvent evt);

    public void memberLeft(MemberEvent evt);
    }
