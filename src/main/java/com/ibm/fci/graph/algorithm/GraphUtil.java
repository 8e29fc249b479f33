/*
 * Static helpers for graph-analytics code on TinkerPop graphs and JanusGraph: constants for
 * property keys, edge labels and flags; schema and batch-transaction helpers; per-vertex SAR and
 * alert maps keyed by the vertex's Long id; degree and neighbour shortcuts; string and CSV
 * renderers for vertices; and file-comparison checks for results. Most helpers take the Long
 * element id through getNativeId, so they assume a graph whose ids are Long. The readable vertex
 * id is a separate "node_id" string property, written by setVertexId and read by getVertexId.
 * Sorting and printing go through VERTEX_COMPARATOR on that string. The only mutable static state
 * is alert_count and the two progress settings.
 */
package com.ibm.fci.graph.algorithm;

import com.google.common.collect.ImmutableMap;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongRBTreeSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.process.computer.VertexProgram;
import org.apache.tinkerpop.gremlin.process.computer.util.ComputerGraph;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.io.gryo.GryoIo;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;
import org.apache.tinkerpop.gremlin.util.iterator.MultiIterator;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.JanusGraphVertex;
import org.janusgraph.core.Multiplicity;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.janusgraph.diskstorage.configuration.WriteConfiguration;
import org.janusgraph.graphdb.database.serialize.attribute.SerializableSerializer;

/**
 * Utility class that contains supplementary methods needed in various places.
 */
public class GraphUtil {

    public static final boolean INITIALIZE_VERTEX_IN_INITIAL_ITERATION = false;

    public static final boolean USE_VERTEX_PROPERTY_REMOVAL = false;

    /**
     * Read by mayCommitAndStartNewTransaction: a commit happens whenever the passed id is a
     * multiple of this value.
     */
    public static final int COMMIT_INTERVAL = 1_000_000; // how often a new transaction is created (and old one commited)
    
    public static final int SAR_FRACTION = 1_000;
    
    public static final boolean TRANSIENT_INTERNAL_KEYS = true;
    
    public static final boolean REMOVE_PARALLEL_EDGES = false;
    
    public static final boolean BULK_LOAD_PROPERTIES = true;
    /**
     * Evaluates to false while BULK_LOAD_PROPERTIES is true, and the trailing "&& false" keeps it
     * false either way.
     */
    public static final boolean FILTER_EDGES_RUNTIME = !BULK_LOAD_PROPERTIES && false;
    
    public static final boolean TINKERGRAPH_INTEGER_ID = false;
    public static final boolean CUSTOM_VERTEX_ID = false;
    
    
    
    /**
     * Same key as the "node_id" literal used by defineVertexId, getVertexId and setVertexId.
     */
    public static final String VERTEX_ID = "node_id";
    /**
     * Same key as the "sar" literal used by createSarMap, defineSar, getSar and setSar.
     */
    public static final String SAR = "sar";
    public static final String NETWORK_SCORE = "network_score";
    public static final String ASSOCIATION_SCORE = "association_score";
    public static final String ACCOUNT_VERTEX_LABEL = "account";
    public static final String TRANSACTION_EDGE_LABEL = "transaction";
    public static final String TRANSACTION_ID = "transaction_id";
    public static final boolean DEFAULT_SAR = false;

    
    /**
     * Out-edges with this label are what createSarMapFromAlerts and createAlertsMap count;
     * ALERT_STATUS is read from those edges, DEFAULT_ALERT is used when it is absent, and
     * ALERT_SAR is matched as a substring.
     */
    public static final String ALERT_EDGE = "alert_mapping";
    public static final String ALERT_STATUS = "disposition";
    public static final String DEFAULT_ALERT = "Waived";
    public static final String ALERT_SAR = "SAR";
    
    
    public static final String FCI_GRAPH_CONFIG = "fci_graph_config";

    public static final String FCI_INSIGHTS_CONFIG = "fci_graph_insights_config";
    
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Written into CSV columns for absent properties by vertexToCSVWithKey;
     * propertyCSVConverterIfPresent uses the same "NA" as a literal.
     */
    public static final String NOT_PRESENT = "NA";
    
    /**
     * Non-final, so other code can change these at run time.
     */
    public static boolean TRACK_PROGRESS = true;
    public static int PROGRESS_WINDOW_COUNT = 20_000;
    
    
    /**
     * Shared counter that createSarMapFromAlerts resets for each vertex and bumps inside its edge
     * lambda, because a lambda cannot assign a local variable.
     */
    private static int alert_count = 0;
    
 

    /**
     * Maps five custom JanusGraph attribute slots to collection classes with Java serialization,
     * so ArrayList, TreeSet and the three fastutil long sets can be stored as property values.
     */
    public static final ImmutableMap<String, String> EXTRA_CONFIG;
    static {

        ImmutableMap.Builder<String, String> builder= ImmutableMap.builder();
        builder.put("attributes.custom.attribute1.attribute-class", ArrayList.class.getName());
        builder.put("attributes.custom.attribute1.serializer-class", SerializableSerializer.class.getName());
        builder.put("attributes.custom.attribute2.attribute-class", TreeSet.class.getName());
        builder.put("attributes.custom.attribute2.serializer-class", SerializableSerializer.class.getName());
        builder.put("attributes.custom.attribute3.attribute-class", LongAVLTreeSet.class.getName());
        builder.put("attributes.custom.attribute3.serializer-class", SerializableSerializer.class.getName());
        builder.put("attributes.custom.attribute4.attribute-class", LongOpenHashSet.class.getName());
        builder.put("attributes.custom.attribute4.serializer-class", SerializableSerializer.class.getName());
        builder.put("attributes.custom.attribute5.attribute-class", LongRBTreeSet.class.getName());
        builder.put("attributes.custom.attribute5.serializer-class", SerializableSerializer.class.getName());
       
        EXTRA_CONFIG = builder.build();
    }

    public static void adjustGraphConfiguration(WriteConfiguration config) {
        // Copies each EXTRA_CONFIG entry into the given configuration. The config must then be
        // used to open the graph for the custom attributes to apply.
        EXTRA_CONFIG.entrySet().forEach(entry -> config.set(entry.getKey(), entry.getValue()));
    }

    public static void saveGraph(final TinkerGraph graph, final String graphFileName) throws IOException {
        // Writes the whole graph in Gryo binary format to the named file.
        graph.io(GryoIo.build()).writeGraph(graphFileName);
    }
    
    


    public static long getNumOfVertices(Graph graph) {
    	// Counts by walking every vertex, so the cost grows with graph size; the same holds for
    	// edges below.
    	return IteratorUtils.count(graph.vertices());
	}
    
    public static long getNumOfEdges(Graph graph) {
    	return IteratorUtils.count(graph.edges());
	}

    public static JanusGraphVertex getVertex(JanusGraphTransaction tx, long id) {
        return tx.getVertex(id);
	}
    
    public static Vertex getVertex(Graph graph, Object id) {
        // Calls next() without a hasNext() check, so an unknown id fails with
        // NoSuchElementException instead of returning null.
        return graph.vertices(id).next();
	}

    public static <T extends Vertex> T unwrap(Vertex vertex) {
        // The vertex must be a ComputerGraph.ComputerVertex, as handed to a vertex program, or the
        // cast fails. T is unchecked, so a wrong target type only fails where the result is used.
        return (T) ((ComputerGraph.ComputerVertex)vertex).getBaseVertex();
    }


    public static int _getDegree(Vertex vertex, Direction direction, String... edgeLabels) {
        // Walks the matching edges and narrows the long count to int. With no labels, every edge
        // in the given direction is counted.
        return (int) IteratorUtils.count(vertex.edges(direction, edgeLabels));
    }
    

    public static int getDegree(Vertex vertex, Direction direction, String... edgeLabels) {
        return _getDegree(vertex, direction, edgeLabels);
    }


    public static Iterator<Vertex> _vertices(Vertex vertex, Direction direction, String... edgeLabels) {
        return vertex.vertices(direction, edgeLabels);
    }

    public static Iterator<Vertex> vertices(Vertex vertex, Direction direction, String... edgeLabels) {
        return _vertices(vertex, direction, edgeLabels);
    }
    


    
    
    //--------------------------------------------------------- vertex id
    
    
    public static long getNativeId(Vertex v) {
        // Cast rather than conversion: a graph whose vertex ids are not Long throws
        // ClassCastException here and in every helper that relies on it.
        return ((Long)v.id());
    }


    public static String getId(Vertex v) {
        // Returns the "node_id" property, not the graph's element id; getInternalId gives the same
        // value.
        return getVertexId(v);
    }

    public static String getInternalId(Vertex v) {
        return getVertexId(v);
    }

    public static long getNativeEdgeId(Edge e) {
        return (Long)e.id();
    }
    
    
    //--------------------------------------------------------- sar
    
    public static Long2BooleanMap createSarMap(final Graph graph) {
        
        // Only SAR vertices are stored. Lookups of absent ids return the fastutil default of
        // false, which trueCount relies on.
        Long2BooleanOpenHashMap sarMap = new Long2BooleanOpenHashMap();
        graph.vertices().forEachRemaining(v -> {
            // A vertex without the "sar" property counts as not SAR; a value of another type fails
            // the boolean cast.
            boolean sar = (boolean) v.property("sar").orElse(false);
            if (sar) 
                sarMap.put(getNativeId(v), true);
        });
        
        return sarMap;
    }
    
    public static Long2IntMap createSarMapFromAlerts(final Graph graph) {
        
        Long2IntOpenHashMap sarMap = new Long2IntOpenHashMap();
        graph.vertices().forEachRemaining(v -> {
            // Reset for each vertex so counts do not carry over from the previous one.
            alert_count =0;
            v.edges(Direction.OUT, ALERT_EDGE).forEachRemaining(edge -> {
                // Alerts without a disposition count as "Waived" and so are never SAR.
                String alertStatus = (String) edge.property(ALERT_STATUS).orElse(DEFAULT_ALERT);
                // Case-sensitive substring test. For example, dispositions "SAR", "Waived" and
                // "SAR-filed" on one vertex yield a stored count of 2.
                if (alertStatus.contains(ALERT_SAR )) {
                    alert_count++;
                    // Overwrites the entry with the running count, so the final value is the
                    // number of SAR alerts; vertices with none get no entry, and lookups return 0.
                    sarMap.put(getNativeId(v), alert_count);
                }
            });
        });
        
        return sarMap;
    }
    
    
    
    public static Long2IntMap createAlertsMap(final Graph graph) {
        
        Long2IntOpenHashMap alertsMap = new Long2IntOpenHashMap();
        graph.vertices().forEachRemaining(v -> {
            // Unlike the SAR map, every vertex gets an entry, including those with 0 alert edges.
            int alert_count = _getDegree(v, Direction.OUT, ALERT_EDGE);
            alertsMap.put(getNativeId(v), alert_count);
        });
        
        return alertsMap;
    }
    
    /**
     * Counts how many of the ids map to true; ids missing from the map count as false. Duplicate
     * ids in the array are counted each time.
     */
    public static int trueCount(long[] vertexIds, Long2BooleanMap predicateMap) {
        int count = 0;
        for (long vertexId : vertexIds) {
            if (predicateMap.get(vertexId)) 
                count ++;
        }
        return count;
    }
    
    /**
     * Sums the per-vertex values for the ids, with missing ids adding the map's default of 0. For
     * example, ids {4, 9} mapped to 2 and absent give 2.
     */
    public static int trueAlertsCount(long[] vertexIds, Long2IntMap predicateMap) {
        int count = 0;
        for (long vertexId : vertexIds) {
               count = count +  predicateMap.get(vertexId);
        }
        return count;
    }
    
    
    
    //--------------------------------------------------------- internal methods
    

    public static final Supplier<? extends Traversal<Vertex,Edge>> __inE(String... edgeLabels) {
        // Each get() builds a fresh anonymous traversal, so callers get an unused instance every
        // time; the outE and bothE variants work the same way.
        return () -> __.inE(edgeLabels);
    }
    public static final Supplier<? extends Traversal<Vertex,Edge>> __outE(String... edgeLabels) {
        return () -> __.outE(edgeLabels);
    }
    public static final Supplier<? extends Traversal<Vertex,Edge>> __bothE(String... edgeLabels) {
        return () -> __.bothE(edgeLabels);
    }
  
    
    
    public static JanusGraphTransaction startNewTransaction(final JanusGraph graph) {
        // Batch loading is enabled on every transaction opened here.
        return graph.buildTransaction().enableBatchLoading().start();
    }

    public static void commitTransaction(final JanusGraphTransaction tx) {
        // Commit comes before close; the transaction is unusable afterwards.
        tx.commit();
        tx.close();
    }

    /**
     * The caller must go on with the returned transaction, since the passed one is closed when a
     * commit happens. For example, id 2_000_000 commits and opens a new one, while id 2_000_001
     * returns tx unchanged; id 0 also triggers a commit.
     */
    public static JanusGraphTransaction mayCommitAndStartNewTransaction(final JanusGraph graph, final JanusGraphTransaction tx, final long id) {
        if ((id % COMMIT_INTERVAL) == 0) {
            commitTransaction(tx);
            return startNewTransaction(graph);
        }
        else
            return tx;
    }

    public static void defineLabels(JanusGraphManagement mgmt, final String vertexLabel, final String edgeLabel) {
        // Null names are skipped and existing labels are left alone, so repeated calls are
        // harmless.
        if (vertexLabel != null && !mgmt.containsVertexLabel(vertexLabel)) {
            mgmt.makeVertexLabel(vertexLabel).make();
        }
        if (edgeLabel != null && !mgmt.containsEdgeLabel(edgeLabel)) {
            // MULTI lets any number of edges with this label join the same pair of vertices.
            mgmt.makeEdgeLabel(edgeLabel).multiplicity(Multiplicity.MULTI).make();
        }
    }


    public static void defineVertexId(JanusGraphManagement mgmt) {
        if (! mgmt.containsPropertyKey("node_id")) {
            // Stored as a String with one value per vertex, so ordering on it is textual.
            mgmt.makePropertyKey("node_id").dataType(String.class).cardinality(Cardinality.SINGLE).make();
        }
    }
    
    public static String getVertexId(Vertex vertex) {
        // Element.value fails when the vertex has no "node_id", so every caller of getId,
        // getInternalId and VERTEX_COMPARATOR needs the property set.
        return vertex.value("node_id");
    }
    
    public static void setVertexId(Vertex vertex, long vertexId) {
        // Stores the decimal text of the number. As a result, "100" sorts before "99" under
        // VERTEX_COMPARATOR.
        vertex.property("node_id", String.valueOf(vertexId));
    }

    
    
    public static void defineSar(JanusGraphManagement mgmt) {
        if (! mgmt.containsPropertyKey("sar")) {
            mgmt.makePropertyKey("sar").dataType(Boolean.class).cardinality(Cardinality.SINGLE).make();
        }
    }
    
    public static boolean getSar(Vertex vertex) {
        // An absent property reads as false.
        return (boolean)vertex.property("sar").orElse(false);
    }
    
    public static void setSar(Vertex vertex, boolean sar) {
        vertex.property("sar", sar);
    }

    
    //----------------------------------------------------------------------------------------
    
    public static final <S> void forEach(final Iterable<S> iterable, int maxCount, Consumer<S> consumer) {
        // Stops after maxCount elements; for example, maxCount 3 runs the consumer on the first
        // three. Zero or negative runs nothing. The for-each loop pulls one extra element from the
        // iterator before breaking.
        int count = maxCount;
        for (S v : iterable) {
            if (count-- <= 0)
                break;
            consumer.accept(v);
        }
    }
    
    public static final <S> void forEachRemaining(final Iterator<S> iterator, int maxCount, Consumer<S> consumer) {
        int count = maxCount;
        // hasNext is tested before the counter and the counter before next(), so no element beyond
        // the first maxCount is taken from the iterator.
        while (iterator.hasNext() && count-- > 0) {
            S v = iterator.next();
            consumer.accept(v);
        }
    }
    
    public static final <S> Iterator<S> concat(final List<Iterator<S>> iterators) {
        // A single iterator is returned as is. Otherwise the iterators are chained in list order,
        // and an empty list yields an empty MultiIterator.
        if (iterators.size() == 1)
            return iterators.get(0);
        else {
            final MultiIterator<S> iterator = new MultiIterator<>();
            for (Iterator<S> itty : iterators)
                iterator.addIterator(itty);
            return iterator;
        }
    }
    
    
    //---------------------------------------------------------- high level helpers ----------------------------------------------------------
    
    public static String idsToString(Collection<?> path) {
        // Renders elements as "[a,b,c]" using String.valueOf; an empty collection gives "[]". The
        // overloads below differ only in input type.
        StringJoiner sj = new StringJoiner(",", "[", "]");
        path.forEach(v -> sj.add(String.valueOf(v)));
        return sj.toString();
    }
    
    public static String idsToString(LongCollection path) {
        StringJoiner sj = new StringJoiner(",", "[", "]");
        path.forEach(v -> sj.add(String.valueOf(v)));
        return sj.toString();
    }
    
    public static String idsToString(long[] path) {
        StringJoiner sj = new StringJoiner(",", "[", "]");
        Arrays.stream(path).forEach(v -> sj.add(String.valueOf(v)));
        return sj.toString();
    }
    
    public static String idsToStringV(Collection<Vertex> path) {
        StringJoiner sj = new StringJoiner(",", "[", "]");
        // Uses the "node_id" property of each vertex, not its element id.
        path.forEach(v -> sj.add(String.valueOf(getId(v))));
        return sj.toString();
    }

    
    public static String idsToCSV(Collection<?> path) {
        // Same as idsToString but without brackets, so an empty collection gives an empty string.
        StringJoiner sj = new StringJoiner(",");
        path.forEach(v -> sj.add(String.valueOf(v)));
        return sj.toString();
    }
    
    public static String idsToCSV(LongCollection path) {
        StringJoiner sj = new StringJoiner(",");
        path.forEach(v -> sj.add(String.valueOf(v)));
        return sj.toString();
    }

    public static String adjacentsToString(final Vertex v, final String...edgeLabels) {
        // The result begins with ", " so it can be appended directly after a "v[id]" prefix.
        String result = "";
        
        // Despite the name, this collects the ids of vertices reached over outgoing edges. The
        // tree set sorts them ascending and collapses repeats from parallel edges.
        LongRBTreeSet inV = new LongRBTreeSet();
        vertices(v, Direction.OUT, edgeLabels).forEachRemaining(vv -> inV.add(getNativeId(vv)));
        result += ", inV=" + idsToString(inV);
        
        LongRBTreeSet outV = new LongRBTreeSet();
        // This collects the ids of vertices reached over incoming edges, listed under "outV".
        vertices(v, Direction.IN, edgeLabels).forEachRemaining(vv -> outV.add(getNativeId(vv)));
        result += ", outV=" + idsToString(outV);
        
        return result;
    }
    

    
    //-------------------------------------------------------- vertex to string converters ----------------------------------------------------------
    
    public static String vertexToStringWithKey(final Vertex v, final boolean adjacents, final String... propertyKeys) {
        long id = getNativeId(v);
        String result = "v[" + id + "]";
        // With no keys, properties() returns every property of the vertex.
        Iterator<VertexProperty<Object>> properties = v.properties(propertyKeys);
        while (properties.hasNext()) {
            VertexProperty<?> property = properties.next();
            if (property.isPresent()) {
                result += ", " + property.key() + "=" + property.value();
            }
        }
        if (adjacents) 
            result += adjacentsToString(v);

        return result;
    }
    
    public static String vertexToCSVWithKey(final Vertex v, final String... propertyKeys) {
        LinkedList<String> columns = new LinkedList<String>();
        long id = getNativeId(v);
        columns.add(String.valueOf(id));

        // With no keys, every property present is emitted. With keys, one column per key keeps the
        // columns aligned: vertex 7 with only sar=true and keys "sar","network_score" gives
        // "7,true,NA".
        Iterator<VertexProperty<Object>> properties = propertyKeys.length == 0 ? v.properties()
                : Arrays.stream(propertyKeys).map(k -> v.<Object>property(k)).iterator();
        while (properties.hasNext()) {
            VertexProperty<?> property = properties.next();
            if (property.isPresent()) {
                columns.add(String.valueOf(property.value()));
            }
            else
                columns.add(GraphUtil.NOT_PRESENT);
        }

        return String.join(",", columns);
    }
    
    public static String vertexToCSVWithKeyIfPresent(final Vertex v, final String propertyKey) {
        
        // Returns "id,value" only when the property exists, and null otherwise, so callers must
        // check before writing.
        VertexProperty<?> property = v.property(propertyKey);
        if (property.isPresent()) {
            long id = getNativeId(v);
            return String.valueOf(id)+ "," + String.valueOf(property.value());
        }
        else
            return null;
    }

    
    public static Function<Vertex, String> propertyConverter(final String key) {
        // v.value fails when the key is absent; use propertyConverterIfPresent to get an empty
        // string instead.
        return (v) -> ", " + key + "=" + v.value(key);
    }
    
    public static Function<Vertex, String> propertyConverterIfPresent(final String key) {
        return (v) -> {
            VertexProperty<Object> property = v.property(key);
            return property.isPresent() ? ", " + key + "=" + property.value() : "";
        };
    }
    
    @SafeVarargs
    public static String vertexToStringWithConverter(final Vertex v, boolean adjacents, final Function<Vertex,String>...propertyConverters) {
        long id = getNativeId(v);
        // Each converter's output is appended in argument order, and each is expected to bring its
        // own ", " separator.
        String result = "v[" + id + "]";
        for (Function<Vertex, String> propertyConverter : propertyConverters)
            result += propertyConverter.apply(v);
        if (adjacents) 
            result += adjacentsToString(v);

        return result;
    }


    @SafeVarargs
    public static void showVertexWithConverter(final Vertex v, boolean adjacents, final Function<Vertex,String>...propertyConverters) {
        System.out.println(vertexToStringWithConverter(v, adjacents, propertyConverters));
    }
    

    @SafeVarargs
    public static void showVerticesWithConverter(final Graph graph, int maxCount, final boolean adjacents, final Function<Vertex,String>...propertyConverters) {
        // Sorted by "node_id" text, so every vertex needs that property. Vertices with equal
        // node_id collapse to one entry in the set.
        TreeSet<Vertex> vertices = new TreeSet<>(VERTEX_COMPARATOR);
        graph.vertices().forEachRemaining(vertices::add);
        // A positive maxCount prints only the first maxCount vertices in that order; zero or less
        // prints all.
        if (maxCount > 0)
            forEach(vertices, maxCount, v -> showVertexWithConverter(v, adjacents, propertyConverters));
        else
            vertices.forEach(v -> showVertexWithConverter(v, adjacents, propertyConverters));
    }
    
    
    
    
    //-------------------------------------------------------- vertex to CSV converters ----------------------------------------------------------
    
    public static Function<Vertex, String> propertyCSVConverter(final String key) {
        // Fails when the key is absent; the IfPresent variant writes "NA" instead.
        return (v) -> String.valueOf((Object) v.value(key));
    }
    
    public static Function<Vertex, String> propertyCSVConverterIfPresent(final String key) {
        return (v) -> {
            VertexProperty<Object> property = v.property(key);
            return property.isPresent() ? String.valueOf(property.value()) : "NA";
        };
    }
    
    @SafeVarargs
    public static String vertexToCSVWithConverter(final Vertex v, final Function<Vertex,String>...propertyCSVConverters) {
        LinkedList<String> columns = new LinkedList<String>();
        long id = getNativeId(v);
        // The Long element id is always the first column, followed by one column per converter in
        // argument order.
        columns.add(String.valueOf(id));
        for (Function<Vertex, String> propertyCSVConverter : propertyCSVConverters)
            columns.add(propertyCSVConverter.apply(v));

        return String.join(",", columns);
    }
    
    
    
    // ----------------------------------------------------------- comparators ----------------------------------------------------------
    public static final Comparator<Vertex> VERTEX_COMPARATOR = new Comparator<Vertex>() {
        public int compare(Vertex v0, Vertex v1) {
            // Textual comparison of "node_id" strings, not numeric, so "10" sorts before "9".
            return getVertexId(v0).compareTo(getVertexId(v1));
        }
    };
    
    public static final Comparator<KeyValue<Object,?>> KEYVALUE_COMPARATOR = new Comparator<KeyValue<Object,?>>() {
        public int compare(KeyValue<Object,?> v0, KeyValue<Object,?> v1) {
            // Keys must be Long or the cast fails; ordering is numeric.
            return Long.compare((Long)v0.getKey(), (Long)v1.getKey());
        }
    };
    
    
    public static boolean contentLessThanOrEqualTo(File file1, File file2) {
        // Checks that file1's lines occur in file2 in the same order, with other lines allowed in
        // between. For example, file1 a,c against file2 a,b,c is true, but c,a against it is
        // false.
        try (BufferedReader reader1 = new BufferedReader(new FileReader(file1))) {
            try (BufferedReader reader2 = new BufferedReader(new FileReader(file2))) {
                String line1 = null;
                while ((line1 = reader1.readLine()) != null) {
                    String line2 = null;
                    while (true) {
                        // file2 is only read forward; once it runs out before a match, the result
                        // is false.
                        line2 = reader2.readLine();
                        if (line2 == null)
                            return false;
                         
                        if (line1.equals(line2)) {
                            // search next line
                            break;
                        }
                    }
                }
            }
        }
        catch(IOException e) {
            // Read errors are printed and reported as false rather than thrown.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean sortAndContentLessThanOrEqualTo(Path path1, Path path2) {
        try (Stream<String> stream1 = Files.lines(path1)) {
            try (Stream<String> stream2 = Files.lines(path2)) {
                // Both files are sorted first, so order no longer matters. Duplicate lines in
                // file1 still need as many copies in file2.
                Iterator<String> iter1 = stream1.sorted().iterator();
                Iterator<String> iter2 = stream2.sorted().iterator();
                
                while (iter1.hasNext()) {
                    String line1 = iter1.next();
                    boolean match = false;
                    loop2: while (true) {
                        // Skips file2 lines until one equals line1; if file2 runs out first, match
                        // stays false and the method returns false.
                        if (iter2.hasNext()) {
                            String line2 = iter2.next();
                            if (line1.equals(line2))
                                match = true;
                            else
                                continue loop2;
                        }
                        if (match)
                            break loop2;
                        else 
                            return false;
                                 
                    }
                }
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    
    
    /**
     * Comapre contents of two CSV files containing long ids in 1st and double values in ohter columns. 
     * 
     * @param file1         Source file
     * @param file2         Derived file to compare with
     * @param delta         Numerical delta in value comparison
     * @return {@code true} if file is equal, otherwise {@code false}
     */
    public static boolean contentEqualsCSVLongDouble(File file1, File file2, final double delta) {
        try (BufferedReader reader1 = new BufferedReader(new FileReader(file1))) {
            try (BufferedReader reader2 = new BufferedReader(new FileReader(file2))) {
                String 
                line1 = null,
                line2 = null;

                while ((line1 = reader1.readLine()) != null) {
                    // The files are compared line by line, so file2 having fewer lines fails here.
                    if ((line2 = reader2.readLine()) == null)
                        return false;
                    String[] idvalue1 = line1.split(",");
                    // The first column must parse as a long and every other column as a double; a
                    // parse failure throws NumberFormatException, which is not caught.
                    long id1 = Long.parseLong(idvalue1[0]);
                    double[] values1 = new double[idvalue1.length - 1];
                    for (int i = 1; i < idvalue1.length; i++)
                        values1[i-1] = Double.parseDouble(idvalue1[i]);
                    
                    String[] idvalue2 = line2.split(",");
                    long id2 = Long.parseLong(idvalue2[0]);
                    double[] values2 = new double[idvalue2.length - 1];
                    for (int i = 1; i < idvalue2.length; i++)
                        values2[i-1] = Double.parseDouble(idvalue2[i]);

                    if (id1 != id2)
                        return false;
                    // Only the first as many value columns as the shorter row has are compared.
                    for (int j = 0; j < Math.min(values1.length, values2.length); j++) {
                        final double 
                        value1 = values1[j],
                        value2 = values2[j];
                        // Double.compare treats two NaNs as equal. Otherwise values must be within
                        // delta: 1.0 and 1.05 pass with delta 0.1, while a NaN against a number
                        // fails because the difference is NaN.
                        if (Double.compare(value1, value2) != 0
                                && !(Math.abs(value1 - value2) <= delta)
                                ) {
                            return false;
                        }
                    }
                }

                // file2 having extra lines after file1 ends makes the files unequal.
                line2 = reader2.readLine();
                if (line2 != null)
                    return false;
                
                return true;
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    interface WithSarMapVertexProgram<M> extends VertexProgram<M> {
        
        /**
         * The default throws, so only implementations that override this can provide the SAR map.
         */
        default Long2BooleanMap sarMap() {
            throw new UnsupportedOperationException();
        }
    }



    public static double getDoubleOrElse(Vertex vertex, String key, double otherValue) {
        // The stored value must be a Double or the cast fails. An absent property or a NaN value
        // both give otherValue.
        double value = (double) vertex.property(key).orElse(otherValue);
        if (Double.isNaN(value)) value = otherValue;
        return value;
    }



    public static float getFloatOrElse(Vertex vertex, String key, float otherValue) {
        // Same rule as getDoubleOrElse, but the stored value must be a Float.
        float value = (float) vertex.property(key).orElse(otherValue);
        if (Float.isNaN(value)) value = otherValue;
        return value;
    }


}
