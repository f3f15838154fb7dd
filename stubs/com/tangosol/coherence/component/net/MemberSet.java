/*
 * Stand-in for the grid's core: the member set component
 * (com.tangosol.coherence.component.net.MemberSet), a set of cluster members.
 */
package com.tangosol.coherence.component.net;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A set of members, in member id order.
 */
public class MemberSet
        extends AbstractSet
    {
    @Override
    public boolean add(Object o)
        {
        Member member = (Member) o;
        return f_mapMembers.put(member.getId(), member) == null;
        }

    @Override
    public boolean remove(Object o)
        {
        return o instanceof Member && f_mapMembers.remove(((Member) o).getId()) != null;
        }

    @Override
    public boolean contains(Object o)
        {
        return o instanceof Member && o.equals(f_mapMembers.get(((Member) o).getId()));
        }

    @Override
    public Iterator iterator()
        {
        return f_mapMembers.values().iterator();
        }

    @Override
    public int size()
        {
        return f_mapMembers.size();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The members by id.
     */
    private final Map<Integer, Member> f_mapMembers = new TreeMap<>();
    }
