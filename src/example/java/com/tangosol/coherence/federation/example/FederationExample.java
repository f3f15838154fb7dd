package com.tangosol.coherence.federation.example;

import com.tangosol.coherence.config.CacheConfig;
import com.tangosol.coherence.config.CacheMapping;
import com.tangosol.coherence.config.builder.ListBasedAddressProviderBuilder;
import com.tangosol.coherence.config.builder.NamedEventInterceptorBuilder;
import com.tangosol.coherence.config.builder.federation.FederationBuilder;
import com.tangosol.coherence.config.builder.federation.ParticipantBuilder;
import com.tangosol.coherence.config.builder.federation.TopologyBuilder;
import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.net.events.federation.FederatedConnectionEvent;
import com.tangosol.net.events.federation.FederatedPartitionEvent;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One participant of a federation of two clusters, each a process on this
 * machine: the host's part of starting a federated cache service.
 * <p>
 * The participants and the ports of their clusters' name services are the
 * {@code federation.participants} property (default "A:7701,B:7702"); their
 * address is this machine's ({@code coherence.localhost}, default the
 * loopback address). The process named by the first argument becomes the
 * cluster of that participant, hands the cluster the federation
 * configuration (every participant, an active-active topology), ensures the
 * cache "example" of a federated scheme, puts the {@code key=value}
 * arguments and the {@code key=value} lines of its standard input, and
 * prints the cache whenever it changes, until stopped.
 * <p>
 * An interceptor on the remote participants prints the connection and
 * partition events and, as changes arrive from a remote participant,
 * upper-cases a value that starts with "shout:" and rejects one that starts
 * with "reject".
 */
public class FederationExample
    {
    /**
     * Run the participant.
     *
     * @param asArg  the participant name, then key=value pairs to put
     *
     * @throws IOException           if the standard input fails
     * @throws InterruptedException  if interrupted while waiting
     */
    public static void main(String[] asArg)
            throws IOException, InterruptedException
        {
        // The first argument is required; with no arguments this throws
        // ArrayIndexOutOfBoundsException.
        String     sLocal = asArg[0];
        NamedCache cache  = start(sLocal);

        // The listener prints the whole cache after every insert, update and delete, whether the
        // change was put here or arrived from a remote participant.
        cache.addMapListener(new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {
                print(sLocal, cache);
                }

            public void entryUpdated(MapEvent evt)
                {
                print(sLocal, cache);
                }

            public void entryDeleted(MapEvent evt)
                {
                print(sLocal, cache);
                }
            });

        for (int i = 1; i < asArg.length; i++)
            {
            put(cache, asArg[i]);
            }
        print(sLocal, cache);

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        // Reads until the end of standard input; lines without '=' are skipped by put, so blank
        // lines are harmless.
        for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
            {
            put(cache, sLine);
            }

        // Joining the current thread never returns, so the process keeps running and printing
        // changes after standard input ends.
        Thread.currentThread().join();
        }

    /**
     * Put the key=value pair.
     *
     * @param cache      the cache
     * @param sKeyValue  the pair
     */
    protected static void put(NamedCache cache, String sKeyValue)
        {
        // The limit of 2 keeps any later '=' in the value: "a=b=c" puts key "a" with value "b=c",
        // "a=" puts an empty value and "=x" puts an empty key.
        String[] asKeyValue = sKeyValue.split("=", 2);
        // A string without '=' splits to one element and is ignored.
        if (asKeyValue.length < 2)
            {
            return;
            }
        cache.put(asKeyValue[0], asKeyValue[1]);
        }

    /**
     * Start the participant: name the cluster after it, hand the cluster the
     * federation configuration and ensure the federated cache "example".
     *
     * @param sLocal  the participant name
     *
     * @return the cache
     */
    public static NamedCache start(String sLocal)
        {
        Map<String, Integer> mapPorts = parseParticipants(System.getProperty("federation.participants", "A:7701,B:7702"));
        String               sHost    = System.getProperty("coherence.localhost", InetAddress.getLoopbackAddress().getHostAddress());

        // Both properties are set before getCluster() below, so the cluster it returns is named
        // after this participant and uses its listed port.
        System.setProperty("coherence.cluster", sLocal);
        // The local name must be one of the listed participants; an unlisted name gets the port
        // "null" here.
        System.setProperty("coherence.cluster.port", String.valueOf(mapPorts.get(sLocal)));
        Cluster cluster = CacheFactory.getCluster();

        // the <federation-config> of the cluster's operational configuration
        List<ParticipantBuilder> listParticipants = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : mapPorts.entrySet())
            {
            ParticipantBuilder bldr = new ParticipantBuilder();
            bldr.setName(entry.getKey());
            bldr.setRemoteAddressProviderBuilder(new ListBasedAddressProviderBuilder().add(sHost, entry.getValue()));
            // Only remote participants get an interceptor, so its COMMITTING_REMOTE handling
            // shapes changes arriving from the others and never local puts.
            if (!entry.getKey().equals(sLocal))
                {
                NamedEventInterceptorBuilder bldrInterceptor = new NamedEventInterceptorBuilder();
                bldrInterceptor.setName("ExampleInterceptor-" + entry.getKey());
                // Each realization of the builder yields a new ExampleInterceptor.
                bldrInterceptor.setCustomBuilder((resolver, loader, listParameters) -> new ExampleInterceptor());
                bldr.setEventInterceptorBuilders(List.of(bldrInterceptor));
                }
            listParticipants.add(bldr);
            }
        TopologyBuilder.GroupBuilder bldrGroup = new TopologyBuilder.GroupBuilder();
        // Every participant is named both sender and receiver of the one group, so changes flow in
        // both directions between them.
        for (String sParticipant : mapPorts.keySet())
            {
            bldrGroup.setSender(sParticipant);
            bldrGroup.setReceiver(sParticipant);
            }
        TopologyBuilder.ActiveActiveTopologyBuilder bldrTopology = new TopologyBuilder.ActiveActiveTopologyBuilder();
        bldrTopology.setName("active-active");
        bldrTopology.addGroupBuilder(bldrGroup);

        FederationBuilder bldrFederation = new FederationBuilder();
        bldrFederation.setParticipantBuilders(listParticipants);
        TopologyBuilder bldrTopologies = new TopologyBuilder();
        bldrTopologies.setBuiltinTopology(bldrTopology);
        bldrFederation.setTopologyBuilders(List.of(bldrTopologies));
        // This is registered before the cache is ensured below, so the federation configuration is
        // in the cluster's registry when the federated service starts.
        cluster.getResourceRegistry().registerResource(FederationBuilder.class, bldrFederation);

        // the cache configuration: every cache of a federated scheme
        FederatedScheme scheme = new FederatedScheme();
        scheme.setSchemeName("federated");
        CacheConfig config = new CacheConfig();
        config.addCachingScheme(scheme);
        // The "*" pattern maps every cache name, "example" included, to the federated scheme.
        config.getMappingRegistry().register(new CacheMapping("*", "federated"));

        ExtensibleConfigurableCacheFactory ccf = new ExtensibleConfigurableCacheFactory(config);
        return ccf.ensureTypedCache("example", FederationExample.class.getClassLoader(), null);
        }

    /**
     * Print the content of the cache.
     *
     * @param sLocal  the local participant
     * @param cache   the cache
     */
    protected static void print(String sLocal, NamedCache cache)
        {
        // The TreeMap copy prints entries sorted by key, so lines from both participants compare
        // easily. It needs mutually comparable keys, which the String keys from put are.
        System.out.println(sLocal + ": " + new TreeMap<Object, Object>(cache));
        }

    /**
     * Parse "name:port,name:port".
     *
     * @param sParticipants  the participants and their ports
     *
     * @return the ports by participant name, in order
     */
    protected static Map<String, Integer> parseParticipants(String sParticipants)
        {
        // TreeMap orders participants by name, and a repeated name keeps its last port. An entry
        // without ':' or with a non-numeric port throws.
        Map<String, Integer> mapPorts = new TreeMap<>();
        for (String sParticipant : sParticipants.split(","))
            {
            String[] asPart = sParticipant.trim().split(":");
            mapPorts.put(asPart[0], Integer.valueOf(asPart[1]));
            }
        return mapPorts;
        }

    // ----- inner class: ExampleInterceptor --------------------------------

    /**
     * Prints the connection and partition events, and shapes the changes
     * that arrive from a remote participant.
     */
    public static class ExampleInterceptor
            implements EventInterceptor<Event<?>>
        {
        public void onEvent(Event<?> event)
            {
            if (event instanceof FederatedConnectionEvent)
                {
                System.out.println("connection " + event.getType() + " " + ((FederatedConnectionEvent) event).getParticipantName());
                }
            else if (event instanceof FederatedPartitionEvent)
                {
                System.out.println("partition " + event.getType());
                }
            else if (event instanceof FederatedChangeEvent && event.getType() == FederatedChangeEvent.Type.COMMITTING_REMOTE)
                {
                for (Iterable<ChangeRecord<Object, Object>> records : ((FederatedChangeEvent) event).getChanges().values())
                    {
                    for (ChangeRecord<Object, Object> record : records)
                        {
                        // A removal has no value to check, so it is never rejected or rewritten.
                        Object oValue = record.isDeleted() ? null : record.getModifiedEntry().getValue();
                        // Only String values are checked; "reject" matches any value starting with
                        // it, such as "rejected".
                        if (oValue instanceof String && ((String) oValue).startsWith("reject"))
                            {
                            record.rejectChange();
                            }
                        else if (oValue instanceof String && ((String) oValue).startsWith("shout:"))
                            {
                            // substring(6) drops the six-character "shout:" prefix, so "shout:hi"
                            // commits as "HI".
                            record.setValue(((String) oValue).substring(6).toUpperCase());
                            }
                        }
                    }
                }
            }
        }
    }
