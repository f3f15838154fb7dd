package com.tangosol.coherence.config.builder.federation;

import com.tangosol.config.annotation.Injectable;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.util.Base;

import java.util.ArrayList;
import java.util.List;

// ----------------------------------------------------------------------------------------------------------------------------------------
/**
*TopologyBuilder is responsible for gathering the parameters and materials for a particular {@link Topology} instance.
*/
public class TopologyBuilder
   {
   // ---- public ----------------------------------------------------------------------------------------------------

   /**
   *Validates the parameters and realizes a {@link Topology} instance.
   *
   *@return a valid Topology instance
   */
   public Topology realize()
      {
      // Validation runs first so that a missing group list builder throws an
      // IllegalArgumentException here rather than a NullPointerException on the next line.
      validate();

      GroupListBuilder bldr      = m_bldrGroupList;

      // The builder's own realize runs last, so any validation it performs happens after the outer
      // check.
      return new Topology(bldr.getName(), bldr.getType(), bldr.realize());
      }


   // ---- public ----------------------------------------------------------------------------------------------------

   /**
   *Sets the {@link GroupListBuilder} instance.
   *
   *@param bldr  the builder after which to model the Topology instance
   *
   *@return this instance
   */
   public TopologyBuilder setBuiltinTopology(GroupListBuilder bldr)
      {
      // A null value is accepted here. It is only rejected when validate or realize runs.
      m_bldrGroupList = bldr;

      return this;
      }

   // ---- public ----------------------------------------------------------------------------------------------------

   /**
   *Ensures all required parameters, such as the group list builder, have been set.
   *
   *@throws IllegalArgumentException if the group list builder is <code>null</code>
   *
   *@return this instance
   */
   public TopologyBuilder validate()
      {
      // This returns this so the check can be chained. It verifies only that the builder is
      // present, not its contents.
      Base.checkNotNull(m_bldrGroupList, "Topology internal builder");

      return this;
      }


   // ----- inner class: BaseInternalBuilder ---------------------------------

   /**
   *BaseInternalBuilder provides a common interface and method implementations for internal Topology builders.
   */
   public static abstract class BaseInternalBuilder
           implements GroupListBuilder
      {
      // ---- GroupListBuilder interface ----------------------------------------------------------------------------------------

      /**
      * {@inheritDoc}
      */
      public List<Topology.Group> realize()
         {
         // A new list is built on each call, but the Group objects in it are the ones the group
         // builders hold, not copies.
         List<Topology.Group> listGroups = new ArrayList<>();

         for (GroupBuilder bldr : m_listGroupBuilders)
            {
            listGroups.add(bldr.realize());
            }

         return listGroups;
         }


      // ---- public ------------------------------------------------------------------------------------------------------------

      /**
      *Sets the internal GroupBuilders.
      *
      *@param listBuilders  a List of GroupBuilder instances
      */
      @Injectable("groups")
      public void setGroupBuilders(List<GroupBuilder> listBuilders)
         {
         // Builders are appended, not replaced. Repeated injection accumulates groups, and a null
         // list fails with a NullPointerException from ArrayList.addAll.
         m_listGroupBuilders.addAll(listBuilders);
         }

      /**
      *Adds an internal GroupBuilder instance.
      *
      *@param bldr  a GroupBuilder instance to add
      */
      public void addGroupBuilder(GroupBuilder bldr)
         {
         // Groups are realized in the order their builders are added here and by setGroupBuilders.
         m_listGroupBuilders.add(bldr);
         }


      // ---- GroupListBuilder interface -------------------------------------------------------------------------------------

      @Override
      public String getName()
         {
         return m_sName;
         }

      /**
      *Sets the name of the topology being built.
      * @param sName  the topology name
      */
      @Injectable
      public void setName(String sName)
         {
         // Without injection, the name stays Topology.DEFAULT_NAME and is never null from this
         // class.
         m_sName = sName;
         }


      // ---- GroupListBuilder interface -------------------------------------------------------------------------------------

      @Override
      public abstract Topology.Type getType();


      // ---- data members ----------------------------------------------------------------------------------------------------

      /**
      *The internal group {@link GroupBuilder builders}.
      */
      protected List<GroupBuilder> m_listGroupBuilders = new ArrayList<>();

      /**
       * The topology name.
       */
      private String m_sName = Topology.DEFAULT_NAME;
      }


   // ----- inner class: CustomTopologyBuilder -------------------------------

   public static class CustomTopologyBuilder
           extends BaseInternalBuilder
      {
      /**
       * The custom type adds no derived groups. Its topology holds only the groups from configured
       * group builders, and none is required.
       */
      public Topology.Type getType()
         {
         return Topology.Type.CUSTOM;
         }
      }


   // ----- inner class: ActiveActiveTopologyBuilder -------------------------

   public static class ActiveActiveTopologyBuilder
           extends BaseInternalBuilder
      {
      public Topology.Type getType()
         {
         return Topology.Type.ACTIVE_ACTIVE;
         }
      }


   // ----- inner class: ActivePassiveTopologyBuilder ------------------------

   public static class ActivePassiveTopologyBuilder
           extends BaseInternalBuilder
      {
      public Topology.Type getType()
         {
         return Topology.Type.ACTIVE_PASSIVE;
         }
      }


   // ----- inner class: StarTopologyBuilder ---------------------------------

   public static abstract class StarTopologyBuilder
           extends BaseInternalBuilder
      {
      // ---- GroupListBuilder interface -----------------------------------------------------------------------------------

      /**
      * {@inheritDoc}
      */
      public List<Topology.Group> realize()
         {
         // This calls the subclass's own validate, not the outer TopologyBuilder.validate. It runs
         // before any group is built, so a missing hub or leaf throws before a partial list
         // exists.
         validate();

         String              sHub             = m_sHub;
         // Groups from explicitly configured group builders come first. One group per leaf and
         // then one per interceptor are appended after them. For example, 2 builders, 3 leaves and
         // 1 interceptor yield 6 groups in that order.
         List<Topology.Group> listGroups = super.realize();

         for (String sLeaf : m_listLeafs)
            {
            // Each leaf gets its own two-member group with the hub. The hub name is repeated in
            // every group rather than shared across a single group.
            Topology.Group group = new Topology.Group();

            group.addParticipant(getHubRole(),  sHub);
            group.addParticipant(getLeafRole(), sLeaf);

            listGroups.add(group);
            }

         // An empty interceptor list adds nothing. Interceptors are optional, unlike leaves.
         for (String sInterceptor : m_listInterceptors)
            {
            Topology.Group group = new Topology.Group();

            group.addParticipant(getHubRole(),         sHub);
            group.addParticipant(getInterceptorRole(), sInterceptor);

            listGroups.add(group);
            }

         return listGroups;
         }


      // ---- public ------------------------------------------------------------------------------------------------------------

      /**
      *Sets the hub participant.
      *
      *@param sParticipantName  the hub participant name
      */
      @Injectable
      public void setHub(String sParticipantName)
         {
         m_sHub = sParticipantName;
         }


      // ---- protected methods -------------------------------------------------------------------------------------------------

      /**
      *Adds a leaf participant to this Topology.
      *
      *@param sParticipantName  the leaf participant name
      */
      protected void addLeaf(String sParticipantName)
         {
         // Leaf names are not deduplicated. A repeated name yields a repeated hub-leaf group.
         m_listLeafs.add(sParticipantName);
         }

      /**
      *Adds an interceptor participant to this Topology.
      *
      *@param sParticipantName  the interceptor participant name
      */
      protected void addInterceptor(String sParticipantName)
         {
         // Interceptor names are kept in insertion order, which sets the order of their groups
         // after the leaf groups.
         m_listInterceptors.add(sParticipantName);
         }


      // ---- internal methods --------------------------------------------------------------------------------------------------

      /**
      *This method will return the role to be assigned to the hub.
      *
      *@return the hub role
      */
      protected abstract Topology.Role getHubRole();

      /**
      *This method will return the role to be assigned to the leaf.
      *
      *@return the leaf role
      */
      protected abstract Topology.Role getLeafRole();

      /**
      *This method will return the role to be assigned to the interceptor.
      *
      *@return the interceptor role
      */
      protected abstract Topology.Role getInterceptorRole();

      /**
      *Validates the parameters of this Builder.
      */
      protected abstract void validate();


      // ---- data members ----------------------------------------------------------------------------------------------------

      /**
      *The internal leaf participants.
      */
      protected List<String> m_listLeafs = new ArrayList<>();

      /**
      *The internal interceptor participants.
      */
      protected List<String> m_listInterceptors = new ArrayList<>();

      /**
      *The hub participant name.
      */
      protected String m_sHub;
      }


   // ----- inner class CentralReplicationBuilder ---------------------------------------

   public static class CentralReplicationBuilder
           extends StarTopologyBuilder
      {
      // ---- public ------------------------------------------------------------------------------------------------------------

      /**
      *Adds a leaf participant.
      *
      *@param sParticipantName  the leaf participant name
      */
      @Injectable
      public void setLeaf(String sParticipantName)
         {
         // Despite the setter name, each call appends another leaf. Injecting several values
         // yields several leaves.
         addLeaf(sParticipantName);
         }

      /**
      *Adds an interceptor participant.
      *
      *@param sParticipantName  the interceptor participant name
      */
      @Injectable
      public void setInterceptor(String sParticipantName)
         {
         addInterceptor(sParticipantName);
         }


      // ---- GroupListBuilder methods ----------------------------------------------------------------------------------------

      /**
      * {@inheritDoc}
      */
      public Topology.Type getType()
         {
         return Topology.Type.CENTRAL_REPLICATION;
         }


      // ---- internal methods ------------------------------------------------------------------------------------------------

      /**
      *{@inheritDoc}
      */
      @Override
      protected Topology.Role getHubRole()
         {
         // In central replication the hub repeats what the leaves send. Interceptors only receive
         // from the hub.
         return Topology.Role.REPEATER;
         }

      /**
      *{@inheritDoc}
      */
      @Override
      protected Topology.Role getLeafRole()
         {
         return Topology.Role.SENDER;
         }

      /**
      *{@inheritDoc}
      */
      @Override
      protected Topology.Role getInterceptorRole()
         {
         return Topology.Role.RECEIVER;
         }

      /**
      *{@inheritDoc}
      */
      protected void validate()
         {
         // these methods will throw IAE which automagically bubbles up to erroneous builder usage to the user
         Base.checkNotEmpty(m_sHub,         "A Central-Replication hub must be specified");
         // Only the first leaf is examined. An empty list passes null, so the check fails with
         // this message instead of failing on an index.
         Base.checkNotEmpty(m_listLeafs.isEmpty() ? null : m_listLeafs.get(0), "At least 1 Central-Replication leaf must be specified");
         }
      }


   // ----- inner class: HubSpokeBuilder -------------------------------------

   public static class HubSpokeBuilder
           extends StarTopologyBuilder
      {
      // ---- public ------------------------------------------------------------------------------------------------------------

      /**
      *Adds a spoke participant.
      *
      *@param sParticipantName  the spoke participant name
      */
      @Injectable
      public void setSpoke(String sParticipantName)
         {
         // The spoke is stored as a leaf, so it receives the leaf role and is covered by the leaf
         // check in validate.
         addLeaf(sParticipantName);
         }

      /**
      *Adds an interceptor participant.
      *
      *@param sParticipantName  the interceptor participant name
      */
      @Injectable
      public void setInterceptor(String sParticipantName)
         {
         addInterceptor(sParticipantName);
         }


      // ---- GroupListBuilder methods ----------------------------------------------------------------------------------------

      /**
      * {@inheritDoc}
      */
      public Topology.Type getType()
         {
         return Topology.Type.HUB_SPOKE;
         }


      // ---- internal methods ------------------------------------------------------------------------------------------------

      /**
      *{@inheritDoc}
      */
      @Override
      protected Topology.Role getHubRole()
         {
         // In hub-spoke the hub is the only sender.
         return Topology.Role.SENDER;
         }

      /**
      *{@inheritDoc}
      */
      @Override
      protected Topology.Role getLeafRole()
         {
         return Topology.Role.RECEIVER;
         }

      /**
      *{@inheritDoc}
      */
      @Override
      protected Topology.Role getInterceptorRole()
         {
         // Interceptors get the same role as spokes, so their groups have the same shape as spoke
         // groups. Only their position in the list differs, since they come after all spoke
         // groups.
         return Topology.Role.RECEIVER;
         }

      /**
      *{@inheritDoc}
      */
      protected void validate()
         {
         // An empty hub name is rejected as well as a null one.
         Base.checkNotEmpty(m_sHub,            "Hub-Spoke hub must be specified");
         Base.checkNotEmpty(m_listLeafs.isEmpty() ? null : m_listLeafs.get(0), "At least 1 Hub-Spoke spoke must be specified");
         }
      }


   // ----- inner class: GroupBuilder -----------------------------------------

   public static class GroupBuilder
      {
      // ---- public ------------------------------------------------------------------------------------------------------------

      /**
      *Realizes a {@link Topology.Group} instance.
      *
      *@return the {@link Topology.Group} instance
      */
      public Topology.Group realize()
         {
         // The same Group instance is returned on every call. Participants added after realize
         // also show up in any Topology already holding it.
         return m_group;
         }


      // ---- public ------------------------------------------------------------------------------------------------------------

      /**
      *Adds a receiver participant to the group.
      *
      *@param sParticipantName  the participant name
      */
      @Injectable("receiver")
      public void setReceiver(String sParticipantName)
         {
         // Each setter adds a participant rather than replacing one. Calling it twice puts two
         // participants with this role in the group.
         addNode(sParticipantName, Topology.Role.RECEIVER);
         }

      /**
      *Adds a repeater participant to the group.
      *
      *@param sParticipantName  the participant name
      */
      @Injectable("repeater")
      public void setRepeater(String sParticipantName)
         {
         addNode(sParticipantName, Topology.Role.REPEATER);
         }

      /**
      *Adds a sender participant to the group.
      *
      *@param sParticipantName  the participant name
      */
      @Injectable("sender")
      public void setSender(String sParticipantName)
         {
         addNode(sParticipantName, Topology.Role.SENDER);
         }


      // ---- protected ---------------------------------------------------------------------------------------------------------

      /**
      *Adds a node with the given {@link Topology.Role} to this Topology.Group.
      *
      *@param sParticipantName  the participant name
      *@param role               the role of the participant within the Group
      */
      protected void addNode(String sParticipantName, Topology.Role role)
         {
         // Participants are added to the one Group created with this builder. Realize exposes that
         // same object.
         m_group.addParticipant(role, sParticipantName);
         }


      // ---- data members ------------------------------------------------------------------------------------------------------

      /**
      *Our internal realizable instance.
      */
      protected Topology.Group m_group = new Topology.Group();
      }


   // ----- inner interface: GroupListBuilder -----------------------------------

   /**
    * Interface for a builder class that builds a list of groups
    */
   public interface GroupListBuilder
      {
      /**
       * Return the type of topology this builder is building.
       *
       * @return the topology type this builder is building
       */
      Topology.Type getType();

      /**
       * @return the topology name.
       */
      String getName();

      /**
       * Return the collection of groups that make up this topology.
       *
       * @return the collection of groups that make up this topology
       */
      List<Topology.Group> realize();
      }


   // ----- data members -----------------------------------------------------

   private GroupListBuilder m_bldrGroupList;
   }
