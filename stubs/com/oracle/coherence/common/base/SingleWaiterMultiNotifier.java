/*
 * Stand-in for the grid's core: com.oracle.coherence.common.base.SingleWaiterMultiNotifier,
 * the notifier a service daemon waits on for work.
 */
package com.oracle.coherence.common.base;

/**
 * The notifier of a service daemon (one waiting thread, any number of
 * signaling ones). A service names it when it is constructed; the stand-in
 * services here run no daemon that waits on it, so it has no members yet.
 */
public class SingleWaiterMultiNotifier
    {
    }
