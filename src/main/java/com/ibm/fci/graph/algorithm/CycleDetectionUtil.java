/*
 * Shared constants and helpers for a bounded cycle search run as a TinkerPop vertex program over
 * JanusGraph. Property, memory and configuration key names live here. So do schema setup,
 * per-vertex initialization, the stop rule, and the SAR-based filters (toReport, toPropagate,
 * canonicalize) that the vertex program applies to each received path. Cycles travel as fastutil
 * long lists. Methods ending in J handle cycles stored on the vertex as long[] elements, and the
 * others handle list elements. The sarMap read by the filters is filled by createVertexMap.
 */
package com.ibm.fci.graph.algorithm;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.process.computer.Memory;
import org.apache.tinkerpop.gremlin.process.computer.MemoryComputeKey;
import org.apache.tinkerpop.gremlin.process.computer.VertexComputeKey;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.JanusGraphVertex;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;

/**
 * This class implements utility functions to support cycle detection.
 */
public class CycleDetectionUtil {
    public static final boolean DEBUG = false;
    public static final boolean USE_INACTIVE = false;
    public static final boolean USE_INACTIVE_COUNT = (USE_INACTIVE && false);
    /**
     * When true, defineSchema also calls GraphUtil.defineSar; isSAR reads the "sar" property
     * whatever this flag is.
     */
    public static final boolean USE_SAR = true;

    // Vertex
    public static final String VERTEX_LABEL = "cycledetection_vertexlabel_vertex";
    /**
     * Set to true in iteration 1 on vertices with no outgoing EDGE_LABEL edge, so later iterations
     * still receive paths there but never extend them.
     */
    public static final String NO_PROPAGATE = "cycledetection_vertex_noPropagate";
    public static final String INACTIVE = "cycledetection_vertex_inactive";
    /**
     * Vertex property holding a list of cycles: reportCycles stores LongArrayList elements and
     * reportCyclesJ stores long[] elements, and only the matching addVertexToSet variant reads
     * each form back correctly.
     */
    public static final String VERTEX_CYCLES = "cycledetection_vertex_cycles";

    // Default value
    public static final boolean DEFAULT_NO_PROPAGATE = false;
    public static final boolean DEFAULT_INACTIVE = false;
    /**
     * Returns a new mutable list on each call because reportCycles and reportCyclesJ append to the
     * returned list and store it on the vertex; one shared instance would mix the cycles of
     * different vertices.
     */
    public static final <S> List<S> DEFAULT_VERTEX_CYCLES() {
        return new ArrayList<>();
    }
    /**
     * Read-only empty fallback, used only when printing a vertex that has no cycles property.
     */
    public static final <S> List<S> DEFAULT_IMMUTABLE_VERTEX_CYCLES() {
        return Collections.emptyList();
    }

    // Edge
    public static final String EDGE_LABEL = "cycledetection_edgelabel_edge";

    // Memory
    public static final String INACTIVE_COUNT = "cycledetection_memory_inactiveCount";
    public static final String MEMORY_CYCLES = "cycledetection_memory_cycles";

    // VertexProgram configuration
    public static final String NUM_OF_WORKERS = "cycledetection_configuration_numOfWorkers";
    public static final String NUM_OF_VERTICES = "cycledetection_configuration_numOfVertices";
    public static final String MAX_LENGTH = "cycledetection_configuration_maxLength";
    public static final String NUM_OF_ROUNDS = "cycledetection_configuration_numOfRounds";
    public static final String ROUND = "cycledetection_configuration_round";

    // Default value
    public static final int DEFAULT_NUM_OF_WORKERS = 1;
    public static final int DEFAULT_NUM_OF_VERTICES = 0;
    public static final int DEFAULT_MAX_LENGTH = 5;
    public static final int DEFAULT_NUM_OF_ROUNDS = 1;

    /**
     * Each property key is created only when it is missing, so the call can be repeated on the
     * same schema. VERTEX_CYCLES is defined only for a vertex program that keeps cycles on
     * vertices (noMemory) rather than in Memory.
     */
    public static void defineSchema(JanusGraphManagement mgmt, boolean isVertexProgram, boolean noMemory) {
        GraphUtil.defineLabels(mgmt, VERTEX_LABEL, EDGE_LABEL);
        GraphUtil.defineVertexId(mgmt);
        if (USE_SAR) {
          GraphUtil.defineSar(mgmt);
        }
        if (isVertexProgram) {
            if (!mgmt.containsPropertyKey(NO_PROPAGATE)) {
                mgmt.makePropertyKey(NO_PROPAGATE).dataType(Boolean.class).cardinality(Cardinality.SINGLE).make();
            }
            if (noMemory) {
                if (!mgmt.containsPropertyKey(VERTEX_CYCLES)) {
                    mgmt.makePropertyKey(VERTEX_CYCLES).dataType(Object.class).cardinality(Cardinality.SINGLE).make();
                }
            }
        }
    }

    public static Set<VertexComputeKey> vertexComputeKeys(VertexComputeKey... keys) {
        ImmutableSet.Builder<VertexComputeKey> builder = ImmutableSet.builder();
        // NO_PROPAGATE is registered in every returned set and marked transient, so the graph
        // computer treats it as scratch state of the run rather than a result.
        builder.add(VertexComputeKey.of(NO_PROPAGATE, true));
        // A null varargs array adds nothing, and duplicate keys collapse in the immutable set.
        if (keys != null) {
            builder.add(keys);
        }
        return builder.build();
    }

    public static Set<MemoryComputeKey> memoryComputeKeys(MemoryComputeKey... keys) {
        ImmutableSet.Builder<MemoryComputeKey> builder = ImmutableSet.builder();
        if (keys != null) {
            builder.add(keys);
        }
        return builder.build();
    }

    public static void setupProgram(final Memory memory) {
        // Nothing to set up while inactivity counting is disabled
    }

    /**
     * Acts only on vertices that already carry NO_PROPAGATE from an earlier run: it resets the
     * flag to false, or deletes it when byRemove is true; vertices without the property are left
     * untouched.
     */
    public static void initializeVertex(final Vertex v, final boolean byRemove) {
        // Initialize as propagatable
        if (v.property(NO_PROPAGATE).isPresent()) {
            if (!byRemove) { v.property(NO_PROPAGATE, Boolean.valueOf(DEFAULT_NO_PROPAGATE)); } else { v.property(NO_PROPAGATE).remove(); }
        }
    }

    public static void initializeVertex(final Vertex v) {
        initializeVertex(v, false);
    }

    /**
     * Removes NO_PROPAGATE from every vertex, then commits the graph transaction once after the
     * whole scan.
     */
    public static void initializeVertices(final Graph graph) {
        graph.vertices().forEachRemaining(v -> initializeVertex(v, true));
        graph.tx().commit();
    }

    public static boolean getInactive(Vertex vertex) {
        return false;
    }
    public static void deactivateVertex(Vertex vertex, Memory memory) {
        // Inactivity tracking is disabled
    }
    public static void reactivateVertex(Vertex vertex, Memory memory) {
        // Inactivity tracking is disabled
    }

    /**
     * Stops once the iteration number exceeds maxLength; numOfVertices is not consulted. With the
     * default maxLength 5 the check is false through iteration 5 and true in iteration 6. In that
     * iteration the vertex program still reports returning paths of 5 vertices but extends none.
     */
    public static boolean terminateProgram(final Memory memory, final long numOfVertices, final int maxLength) {
        return (maxLength < memory.getIteration());
    }

    /**
     * A path starts as a one-element array holding the start vertex id.
     */
    public static long[] initialPath(final long id) {
        return new long[] { id };
    }

    public static void addVertexToSet(Vertex v, Collection<LongList> cycles) {
        // Adds nothing when VERTEX_CYCLES is absent; otherwise appends the stored list elements as
        // they are.
        v.<Collection<LongList>>property(VERTEX_CYCLES).ifPresent(cycles::addAll);
    }

    public static void addKeyValueToSet(KeyValue<Object, List<LongList>> kv, Collection<LongList> cycles) {
        final List<LongList> value = kv.getValue();
        cycles.addAll(value);
    }

    public static void addVertexToSetJ(Vertex v, Collection<LongList> cycles) {
        // Each stored long[] is wrapped, not copied, so the LongList added shares its array with
        // the vertex property.
        v.<List<long[]>>property(VERTEX_CYCLES).ifPresent((vertexCycles) -> vertexCycles.forEach((cycle) -> cycles.add(LongArrayList.wrap(cycle))));
    }

    /**
     * Same wrapping as addVertexToSetJ, applied to the value list of a key-value pair.
     */
    public static void addKeyValueToSetJ(KeyValue<Object, List<long[]>> kv, Collection<LongList> cycles) {
        final List<long[]> value = kv.getValue();
        value.forEach((cycle) -> cycles.add(LongArrayList.wrap(cycle)));
    }

    public static void addPathToJSONArray(Collection<?> path, JSONArray jsonArray) {
        // The whole path becomes one nested JSON array entry.
        jsonArray.put(path.toArray());
    }

    /**
     * Stores one path as a new vertex labelled "cycle" in its own transaction, which is committed
     * and closed before returning.
     */
    public static void addPathToGraph(Collection<?> path, JanusGraph graph) {
        JanusGraphTransaction txn = graph.newTransaction();
        JanusGraphVertex v = txn.addVertex("cycle");
        v.property("name", "cycle");

        LongArrayList members_ = new LongArrayList();
        // Only Long members are kept and other element types are skipped, so the stored members
        // array can be shorter than the path.
        for (final Object member : path) {
          if (member instanceof Long) {
            members_.add(((Long)member).longValue());
          }
        };
        long[] members = members_.toLongArray();

        v.property("members", members);
        txn.commit();
        txn.close();
    }

    @SuppressWarnings("unchecked")
    public static <S extends LongList> String msgToString (Collection<S> msg) {
        // Formats a message as {path,path,...}, with each path rendered by GraphUtil.idsToString.
        StringJoiner sj = new StringJoiner(",", "{", "}");
        msg.forEach((path) -> sj.add(GraphUtil.idsToString((LongCollection)path)));
        return sj.toString();
    }
    public static String msgToStringJ (Collection<long[]> msg) {
        StringJoiner sj = new StringJoiner(",", "{", "}");
        msg.forEach((path) -> sj.add(GraphUtil.idsToString(path)));
        return sj.toString();
    }

    public static String vertexToStringM(Vertex v, boolean adjacents) {
      ArrayList<Function<Vertex,String>> propertyConverters = new ArrayList<>();
      propertyConverters.add(GraphUtil.propertyConverterIfPresent(NO_PROPAGATE));
      return GraphUtil.vertexToStringWithConverter(v, adjacents, propertyConverters.toArray(new Function[0]));
    }

    public static void showVertexM(Vertex v, boolean adjacents) {
        System.out.println(">>> " + vertexToStringM(v, adjacents));
    }

    public static String vertexToString(Vertex v, boolean adjacents) {
        ArrayList<Function<Vertex,String>> propertyConverters = new ArrayList<>();
        propertyConverters.add(GraphUtil.propertyConverterIfPresent(NO_PROPAGATE));
        // An absent cycles property prints as an empty set instead of failing.
        propertyConverters.add((vv) -> ", " + VERTEX_CYCLES + "=" + msgToString((Collection<LongArrayList>) vv.property(VERTEX_CYCLES).orElseGet(() -> DEFAULT_IMMUTABLE_VERTEX_CYCLES())));
        return GraphUtil.vertexToStringWithConverter(v, adjacents, propertyConverters.toArray(new Function[0]));
    }

    public static void showVertex(Vertex v, boolean adjacents) {
        System.out.println(">>> " + vertexToString(v, adjacents));
    }

    /**
     * Reads the current cycles list or a fresh one, appends the new cycles and writes the list
     * back. The write-back is what stores a newly created list. Earlier entries are kept, so
     * repeated reports of the same cycle pile up.
     */
    public static void reportCycles(Vertex vertex, Set<LongArrayList> cyclesReport) {
        List<LongArrayList> cyclesNext = (List<LongArrayList>) vertex.property(VERTEX_CYCLES).orElseGet(() -> DEFAULT_VERTEX_CYCLES());
        cyclesNext.addAll(cyclesReport);
        vertex.property(VERTEX_CYCLES, cyclesNext);
    }

    public static String vertexToStringJ(Vertex v, boolean adjacents) {
        ArrayList<Function<Vertex,String>> propertyConverters = new ArrayList<>();
        propertyConverters.add(GraphUtil.propertyConverterIfPresent(NO_PROPAGATE));
        propertyConverters.add((vv) -> ", " + VERTEX_CYCLES + "=" + msgToStringJ((Collection<long[]>) vv.property(VERTEX_CYCLES).orElseGet(() -> DEFAULT_IMMUTABLE_VERTEX_CYCLES())));
        return GraphUtil.vertexToStringWithConverter(v, adjacents, propertyConverters.toArray(new Function[0]));
    }

    public static void showVertexJ(Vertex v, boolean adjacents) {
        System.out.println(">>> " + vertexToStringJ(v, adjacents));
    }

    public static void reportCyclesJ(Vertex vertex, Set<LongArrayList> cyclesReport) {
        List<long[]> cyclesNext = (List<long[]>) vertex.property(VERTEX_CYCLES).orElseGet(() -> DEFAULT_VERTEX_CYCLES());
        // Each cycle is copied into a new long[] before it is stored, so later changes to the
        // reported lists do not reach the property.
        cyclesReport.forEach((cycleReport) -> cyclesNext.add(cycleReport.toLongArray()));
        vertex.property(VERTEX_CYCLES, cyclesNext);
    }

    /**
     * Orders cycles by length first, then element by element with GraphUtil.VERTEX_COMPARATOR; for
     * example, any 2-vertex cycle sorts before any 3-vertex cycle.
     */
    public static final Comparator<List<Vertex>> CYCLE_COMPARATOR = new Comparator<List<Vertex>>() {
        @Override
        public int compare(final List<Vertex> first, final List<Vertex> second) {
            final int size = first.size();
            final int sizeCompare = Integer.compare(size, second.size());
            if (sizeCompare != 0) {
                return sizeCompare;
            }
            for (int i = 0; i < size; i++) {
                final int elementCompare = GraphUtil.VERTEX_COMPARATOR.compare(first.get(i), second.get(i));
                if (elementCompare != 0) {
                    return elementCompare;
                }
            }
            return 0;
        }
    };

    public static boolean isSAR(final Vertex vertex) {
      // A vertex without a "sar" property counts as not SAR.
      return ((Boolean)vertex.property("sar").orElse(Boolean.valueOf(false))).booleanValue();
    }

    /**
     * Decides whether the start vertex, given by id, reports a path that has come back to it. The
     * cycle is dropped if it contains a SAR vertex with a smaller id, because that vertex reports
     * the same cycle. For cycle 3 → 7 → 5 with SAR vertices 3 and 5, [5,3,7] returning to 5 is
     * dropped since 3 < 5, while [3,7,5] returning to 3 is reported. A null map reports every
     * path.
     */
    public static boolean toReport(final long id, final LongArrayList path, final Long2BooleanMap sarMap) {

      boolean report = true;
      for (final long v: path.elements()) {
        if (sarMap != null && sarMap.get(v) && (v < id)) {
          report = false;
          break;
        }
      }

      return report;
    }

    // lean version
    public static boolean toReport(final long id, final LongList path, final Long2BooleanMap sarMap) {

      // Same rule as the LongArrayList overload, walking the list through its iterator.
      boolean report = true;
      for (final LongIterator iterator = path.iterator(); iterator.hasNext() ; ) {
        final long v = iterator.nextLong();
        if (sarMap != null && sarMap.get(v) && (v < id)) {
          report = false;
          break;
        }
      }

      return report;
    }
    /**
     * A path is extended at this vertex if the vertex is not SAR, or if the path's start id is not
     * larger than this id. A path started at 9 that reaches SAR vertex 4 stops there, leaving
     * cycles through 4 to the search started at 4. With a null map, only the id comparison
     * decides.
     */
    public static boolean toPropagate(final long id, final LongList path, final Long2BooleanMap sarMap) {
      return ((sarMap != null && !sarMap.get(id)) || path.getLong(0) <= id);
    }

    /**
     * Rotates a cycle so its smallest id comes first, so the same cycle found from different
     * starts compares equal in hash sets. The input is copied before rotating, leaving the
     * caller's list as it was; if the minimum is already first, the same list is returned.
     * Example: [7,3,5] has its minimum at index 1, and rotating by -1 gives [3,5,7].
     */
    public static LongArrayList canonicalize(LongArrayList cycle) {
      boolean cloned = false;
      final int minIndex = cycle.indexOf(FastCollections.min(cycle));
      if (minIndex != 0) {
        if (!cloned) {
          cycle = new LongArrayList(cycle);
          cloned = true;
        }
        FastCollections.rotate(cycle, -minIndex);
      }
      return cycle;
    }

    /**
     * Scans every vertex and records its native id against its SAR flag; with a null map the scan
     * still runs but stores nothing. Ids missing from the map later read as false through the
     * map's default return value.
     */
    public static void createVertexMap (final Graph graph, final Long2BooleanMap sarMap) {
      final Iterator<Vertex> iter = graph.vertices();
      while (iter.hasNext()) {
        final Vertex v = iter.next();
        final long vertexId = GraphUtil.getNativeId(v);
        final boolean sar = isSAR(v);
        if (sarMap != null) {
          sarMap.put(vertexId, sar);
        }
      }
    }

}
