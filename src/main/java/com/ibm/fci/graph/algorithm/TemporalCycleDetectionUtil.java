/*
 * Constants and static helpers for a temporal cycle vertex program: property, memory and
 * configuration key names with their defaults, schema creation, compute key sets, the termination
 * test and conversion of timestamps to epoch milliseconds. Paths are lists of edge-id strings;
 * createEdgeMap builds maps from edge id to out-vertex id and timestamp, and indexOf,
 * unsafe_canonicalize, isFutureEdge and isTemporalCycle read paths through those maps.
 * PATH_COMPARATOR orders paths so sets can drop repeats. addPathToJSONArray and addPathToGraph
 * turn finished paths into output.
 */
package com.ibm.fci.graph.algorithm;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.process.computer.Memory;
import org.apache.tinkerpop.gremlin.process.computer.MemoryComputeKey;
import org.apache.tinkerpop.gremlin.process.computer.VertexComputeKey;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.JanusGraphVertex;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;

public class TemporalCycleDetectionUtil {
    
    public final static boolean DEBUG = false;
    
    public final static boolean USE_INACTIVE = false; // use inactive flag control
    public final static boolean USE_INACTIVE_COUNT = false; // use inactive count control
    public final static boolean USE_SAR = true; // limit to SAR vertex
        
    /**
     *  Vertex Properties
     *    noPropagate (boolean): control visit to vertex
     *    inactive (boolean)
     *    cycles (Object): cycles a vertex forms (memory version only)
     *    
     *  Memory Keys
     *    inactiveCount (long)
     */    
    public final static String VERTEX_LABEL = "tcycledetection_vertexlabel_vertex"; 
    public final static String NO_PROPAGATE = "tcycledetection_vertex_noPropagate";
    public final static String INACTIVE = "tcycledetection_vertex_inactive";
    public final static String VERTEX_CYCLES = "tcycledetection_vertex_cycles";
    public final static boolean DEFAULT_NO_PROPAGATE = false;
    public final static boolean DEFAULT_INACTIVE = false;
    
    /**
     * Returns a new mutable list on each call, so one caller's additions are not seen by another.
     */
    public static final <S> List<S> DEFAULT_VERTEX_CYCLES() {
        return new ArrayList<S>();
    }
    
    /**
     * Returns one shared immutable empty list; adding to it throws UnsupportedOperationException.
     */
    public static final <S> List<S> DEFAULT_IMMUTABLE_VERTEX_CYCLES() {
        return Collections.<S>emptyList();
    }
    
    public final static String EDGE_LABEL = "tcycledetection_edgelabel_edge";
    public final static String EDGE_ID = "transaction_id";
    public final static String TIMESTAMP = "transaction_datetime"; // must be long or java.util.Date!
    public final static Class<?> TIMESTAMP_TYPE = Date.class; // Long.class or Date.class    
    
    public final static String INACTIVE_COUNT = "tcycledetection_memory_inactiveCount";
    /**
     * Memory key from which runAlgorithm reads each round's cycles.
     */
    public final static String MEMORY_CYCLES = "tcycledetection_memory_cycles";    
    
    public final static String NUM_OF_WORKERS = "tcycledetection_configuration_numOfWorkers";
    public final static String NUM_OF_VERTICES = "tcycledetection_configuration_numOfVertices";    
    public final static String MAX_LENGTH = "tcycledetection_configuration_maxLength";    
    public final static String MAX_DURATION = "tcycledetection_configuration_maxDuration";
    public final static String NUM_OF_ROUNDS = "tcycledetection_configuration_numOfRounds";    
    public final static String ROUND = "tcycledetection_configuration_round";    
        
    public final static int DEFAULT_NUM_OF_WORKERS = 1;
    public final static int DEFAULT_NUM_OF_VERTICES = 0;    
    public final static int DEFAULT_MAX_LENGTH = 5;
    /**
     * With Long.MAX_VALUE the span test in isFutureEdge accepts any span that fits in a long.
     */
    public final static long DEFAULT_MAX_DURATION = Long.MAX_VALUE;
    public final static int DEFAULT_NUM_OF_ROUNDS = 1;        
    
    /**
     * Orders paths by length first and then element by element: [a,b] sorts before [a,b,c], and
     * [a,b] before [a,c]. Paths with the same elements in the same order compare as 0, which a
     * TreeSet treats as one entry; rotations of one cycle are different lists and stay distinct.
     */
    public static final Comparator<List<? extends Comparable>> PATH_COMPARATOR =
    		new Comparator<List<? extends Comparable>>() {
        @Override
        public int compare( final List<? extends Comparable> path1, final List<? extends Comparable> path2 ){
            final int size = path1.size();
            final int sizeCompare = Integer.compare(size, path2.size());
            if( sizeCompare != 0 ) { return sizeCompare; }
            for( int i = 0 ; i < size ; i++ ){
                final int elementCompare = path1.get(i).compareTo(path2.get(i));
                if( elementCompare != 0 ) { return elementCompare; }
            }
            return 0;
        }
    };
    
    /**
     * -------------------------------------------
     * Schema
     * -------------------------------------------
     */
        
    public static void defineSchema( JanusGraphManagement mgmt, 
            boolean isVertexProgram,
            boolean noMemory ) {
        // required
        GraphUtil.defineLabels(mgmt, VERTEX_LABEL, EDGE_LABEL);
        // Creates only what is missing: labels, vertex id and sar always; for a vertex program
        // also NO_PROPAGATE, the edge id as String and the timestamp as TIMESTAMP_TYPE, plus
        // VERTEX_CYCLES only when noMemory is true. Each key here is checked with
        // containsPropertyKey first, so a rerun does not recreate it; the caller commits.
        GraphUtil.defineVertexId(mgmt);
        GraphUtil.defineSar(mgmt);

        // additional
        if( isVertexProgram ) {
            if( !mgmt.containsPropertyKey(NO_PROPAGATE) ) 
                mgmt.makePropertyKey(NO_PROPAGATE)
                    .dataType(Boolean.class)
                    .cardinality(Cardinality.SINGLE).make();

            if( noMemory && !mgmt.containsPropertyKey(VERTEX_CYCLES) ) 
                mgmt.makePropertyKey(VERTEX_CYCLES)
                    .dataType(Object.class)
                    .cardinality(Cardinality.SINGLE).make();

            if( !mgmt.containsPropertyKey(EDGE_ID)) 
                mgmt.makePropertyKey(EDGE_ID)
                    .dataType(String.class)
                    .cardinality(Cardinality.SINGLE).make();
            
            if( !mgmt.containsPropertyKey(TIMESTAMP)) 
                mgmt.makePropertyKey(TIMESTAMP)
                    .dataType(TIMESTAMP_TYPE)
                    .cardinality(Cardinality.SINGLE).make();
        }
    }
    
    public static Set<VertexComputeKey> vertexComputeKeys( VertexComputeKey ... keys ) {
        final ImmutableSet.Builder<VertexComputeKey> builder = ImmutableSet.builder();
        // NO_PROPAGATE is always included and marked transient, so the computer does not keep it
        // on the result graph; a null varargs array adds nothing.
        builder.add(VertexComputeKey.of(NO_PROPAGATE, true));
        if( keys != null ) builder.add(keys);                
        return builder.build();
    }
    
    public static Set<MemoryComputeKey> memoryComputeKeys( MemoryComputeKey ... keys ) {
        final ImmutableSet.Builder<MemoryComputeKey> builder = ImmutableSet.builder();
        if( keys != null ) builder.add(keys);
        return builder.build();
    }

    /**
     * -------------------------------------------
     * Initializers
     * -------------------------------------------
     */
    
    public static void setupProgram (
            Memory memory
    ) {
    }
           
    public static void initializeVertex(
            Vertex v, 
            boolean byRemove 
    ) {
        // noPropagate
        if(v.property(NO_PROPAGATE).isPresent()) {
            // Only vertices that already have NO_PROPAGATE are touched: it is reset to false, or
            // removed when byRemove is true.
            if( !byRemove ) v.property(NO_PROPAGATE, TemporalCycleDetectionUtil.DEFAULT_NO_PROPAGATE);
            else v.property(NO_PROPAGATE).remove();
        }
    }
    
    public static void initializeVertex(
            Vertex v
    ) {
        initializeVertex(v, false);
    }
    
    public static void initializeVertices(
            Graph graph 
    ) {
        // Removes NO_PROPAGATE from every vertex and commits all removals in one transaction.
        graph.vertices().forEachRemaining(v -> {
            initializeVertex(v, true);
        });
        graph.tx().commit();
    }

    /**
     * -------------------------------------------
     * Vertex Properties
     * -------------------------------------------
     */
        
    public static boolean getInactive(
            Vertex vertex 
    ) { 
        // Reads nothing from the vertex and returns false for every vertex.
        return DEFAULT_INACTIVE;
    }
    
    public static void deactivateVertex(
            Vertex vertex, 
            Memory memory 
    ) {
    }
    
    public static void reactivateVertex(
            Vertex vertex, 
            Memory memory 
    ) {
    }
    
    /**
     * -------------------------------------------
     * Master Termination
     * -------------------------------------------
     */

    public static boolean terminateProgram (
        Memory memory, 
        long numOfVertices,
        int maxLength
    ) {
        // True once the iteration counter passes maxLength; with the default 5, iterations 0 to 5
        // return false and iteration 6 returns true.
        return maxLength < memory.getIteration();
    }
    
    /**
     * -------------------------------------------
     * Utilities
     * -------------------------------------------
     */
    
    public static int indexOf(ArrayList<String> path, long vertexId, Object2LongMap<String> edgeOutVertexMap) {
        // Scans edge ids in order and returns the position of the first whose out-vertex id equals
        // vertexId, or -1. An edge id absent from the map yields the map's default return value.
        for(int i = 0; i < path.size(); i++) {
            if(edgeOutVertexMap.getLong(path.get(i))==vertexId) return i;
        }
        return -1;
    }

    public static void addPathToJSONArray(Collection<?> path, JSONArray jsonArray) {
        // Appends the whole path as one element, giving one entry per cycle.
        jsonArray.put(path.toArray());
    }
    
    public static void addPathToGraph(Collection<?> path, JanusGraph graph) {
        // Each path gets its own transaction with one "tcycle" vertex, committed and closed here.
        final JanusGraphTransaction txn = graph.newTransaction();
        JanusGraphVertex v = txn.addVertex("tcycle");
        v.property("name", "tcycle");
        ArrayList<String> members_ = new ArrayList<>();
        for(final Object member : path) {
            // Members that are not Strings are left out of the stored array.
            if(member instanceof String) {
                members_.add((String)member);
            }
        }
        String[] members = members_.toArray(new String[]{});
        v.property("members", members);
        txn.commit();
        txn.close();
    }

    public static <S extends Collection<?>> String msgToStringC(Collection<S> msg) {
        // Two paths render as "{p1,p2}", each p being GraphUtil.idsToString of that path; an empty
        // msg gives "{}".
        final StringJoiner sj = new StringJoiner(",", "{", "}");
        msg.forEach(path -> sj.add(GraphUtil.idsToString(path)));
        return sj.toString();
    }

    /**
     * -------------------------------------------
     * Display Methods
     * -------------------------------------------
     */
    
    public static String vertexToStringM(Vertex v, boolean adjacents) {
        final ArrayList<Function<Vertex,String>> propertyConverters = new ArrayList<>();
        
        // convert properties
        propertyConverters.add(GraphUtil.propertyConverterIfPresent(NO_PROPAGATE));
        
        return GraphUtil.vertexToStringWithConverter(v, adjacents, propertyConverters.<Function<Vertex,String>>toArray(new Function[]{}));
    }
    
    public static void showVertexM(Vertex v, boolean adjacents) {
        System.out.println(">>> " + vertexToStringM(v, adjacents)); 
    }
    
    public static boolean isSAR(Vertex vertex) {
        // A vertex with no "sar" property counts as false; a present value that is not a Boolean
        // makes the cast throw ClassCastException.
        return ((Boolean) vertex.property("sar").orElse(false));
    }
    
    /**
     * -------------------------------------------
     * Temporal Logic
     * -------------------------------------------
     */
    
    public static ArrayList<String> unsafe_canonicalize(ArrayList<String> cycle, Object2LongMap<String> edgeTimestampMap) {
        // Rotates the list in place so the edge with the earliest timestamp comes first and
        // returns that same list. For [e2,e3,e1] at times 20,30,10, e1 sits at index 2 and
        // rotating by -2 gives [e1,e2,e3]. On ties the first minimal edge wins; an empty cycle
        // makes Collections.min throw NoSuchElementException.
        int minIndex = cycle.indexOf(Collections.<String> min(cycle, new Comparator<String>() {
            @Override
            public int compare(String first, String second){
                return Long.compare(edgeTimestampMap.getLong(first), edgeTimestampMap.getLong(second));
            }
        }));
        
        if (minIndex != 0) Collections.rotate(cycle, -minIndex);
        return cycle;
    }    
           
    public static String getEdgeId(Edge e) {
        return (String)e.value(TemporalCycleDetectionUtil.EDGE_ID);
    }

    public static String getInternalEdgeId(Edge e) {
        return (String)e.value(TemporalCycleDetectionUtil.EDGE_ID);       
    }
    
    public static long getTimestamp(Edge e) {
        return toPathTimestamp(e.value(TemporalCycleDetectionUtil.TIMESTAMP));
    }
    
    public static long toPathTimestamp(Object timestamp) {
        // As TIMESTAMP_TYPE is Date.class, the stored Date gives epoch milliseconds; a value of
        // another type throws ClassCastException.
        return (TemporalCycleDetectionUtil.TIMESTAMP_TYPE.equals(Date.class)) ? ((Date) timestamp).getTime() : ((Long) timestamp);
    }
    
    public static Object toTimestampProperty(long timestamp) {
        // Turns epoch milliseconds back into the property form that toPathTimestamp reads.
        return (TemporalCycleDetectionUtil.TIMESTAMP_TYPE.equals(Date.class)) ? new Date(timestamp) : timestamp;
    }
    
    public static void createEdgeMap(Graph graph, Object2LongMap<String> edgeOutVertexMap, Object2LongMap<String> edgeTimestampMap) {
        // Fills whichever map is non-null, keyed by EDGE_ID; when two edges share an id, the one
        // iterated last sets the values.
        Iterator<Edge> iter = graph.edges();
        while(iter.hasNext()) {
            Edge e = iter.next();
            String edgeId = TemporalCycleDetectionUtil.getEdgeId(e);
            if(edgeOutVertexMap!=null) edgeOutVertexMap.put(edgeId, GraphUtil.getNativeId(e.outVertex()));
            if(edgeTimestampMap!=null) edgeTimestampMap.put(edgeId, TemporalCycleDetectionUtil.getTimestamp(e));
        }
    }
                
    /**
     * Tells whether appending e keeps origPath temporal. Each step whose timestamp does not rise,
     * equal included, is a past edge and only one is allowed; the span from earliest to latest
     * must also stay within maxDuration. With path times [10,20,15], e at 25 passes with one past
     * edge and span 15, while e at 12 is a second past edge and fails. An empty path accepts any
     * edge.
     */
    public static boolean isFutureEdge(Edge e, ArrayList<String> origPath, Object2LongMap<String> edgeTimestampMap, long maxDuration) {
        final int origSize = origPath.size();
        if( origSize == 0 ) return true;
        int numPastEdges = 0;
        long prevTimestamp = edgeTimestampMap.getLong(origPath.get(0));
        long minTimestamp = prevTimestamp;
        long maxTimestamp = prevTimestamp;        
        for( int i = 1; i < origSize; i++ ){
            final long timestamp = edgeTimestampMap.getLong(origPath.get(i));            
            if( prevTimestamp >= timestamp ) if( ++numPastEdges >= 2 ) return false; // delay by one
            minTimestamp = Math.min(minTimestamp, timestamp);
            maxTimestamp = Math.max(maxTimestamp, timestamp);
            if( maxTimestamp - minTimestamp > maxDuration ) return false;
            prevTimestamp = timestamp;            
        }
        {
            // The new edge's time is read from the edge itself, so e need not be in
            // edgeTimestampMap.
            final long timestamp = getTimestamp(e);            
            if( prevTimestamp >= timestamp ) if( ++numPastEdges >= 2 ) return false; // delay by one
            minTimestamp = Math.min(minTimestamp, timestamp);
            maxTimestamp = Math.max(maxTimestamp, timestamp);
            if( maxTimestamp - minTimestamp > maxDuration ) return false;
        }
        return true;   
    }
    
    /**
     * Uses the same one-past-edge rule around the closed loop, counting the step from the last
     * edge back to the first. Times [10,20,30] pass because only the closing step goes back;
     * [10,30,20] fails since 30 to 20 and the closing 20 to 10 both go back. Paths of zero or one
     * edge pass.
     */
    public static boolean isTemporalCycle(ArrayList<String> path, Object2LongMap<String> edgeTimestampMap) {
        final int length = path.size();
        if( length <= 1 ) return true;
        int numPastEdges = 0;
        final long timestamp0 = edgeTimestampMap.getLong(path.get(0));        
        long prevTimestamp = timestamp0;
        for( int i = 1; i < length; i++ ){
            final long timestamp = edgeTimestampMap.getLong(path.get(i));
            if( prevTimestamp >= timestamp ) if( ++numPastEdges >= 2 ) return false; // delay by one
            prevTimestamp = timestamp; 
        }
        if( prevTimestamp >= timestamp0 ) if( ++numPastEdges >= 2 ) return false; // delay by one
        return true;
    }
}
