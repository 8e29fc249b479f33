/*
 * Computes nothing itself; supports counting, for each vertex, how many distinct ids lie within
 * one to five hops. defineSchema creates the five neighbourhood set properties that hold those
 * ids. The add methods merge per-vertex sets, taken from vertex properties or from key-value
 * results, into a caller-owned map from id to five LongSets indexed by hop minus one. The convert
 * and save methods read that map, or arrays of five precomputed counts, and emit JSON objects or
 * write the counts onto matching vertices. The save methods never commit, so the caller commits
 * after them, while initializeVertices clears the set properties and commits on its own.
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Collection;
import java.util.Iterator;

import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Helpers for counting the vertices reachable from each vertex within 1 to 5 hops:
 * schema definition, conversion of neighbourhood properties, JSON output and
 * storing the "neighbourhoodN_num" counts back into the graph.
 */
public class CountNeighbourhoodUtil {

    public static final boolean USE_MAP_REDUCE = true;
    public static final boolean SHOW_RAW_RESULT = false;

    /**
     * Selects the stored form of a neighbourhood property: a plain long[] or a collection of Long;
     * neighbourhoodToJavaArray(Object) casts to match.
     */
    public static enum PropertyType {
        JAVAARRAY,
        TREESET
    };

    /**
     * Fixed at TREESET, so property values are read as Collection<Long> and the dummy value below
     * is LongSets.EMPTY_SET; switching to JAVAARRAY makes both use the long[] form, and stored
     * values must then be long[] or the cast throws ClassCastException.
     */
    public static final CountNeighbourhoodUtil.PropertyType PROPERTY_TYPE = CountNeighbourhoodUtil.PropertyType.TREESET;

    // label (schema)
    public static final String VERTEX_LABEL = "neighbourhood_vertexlabel_vertex";
    /**
     * Names of the five set-valued properties; NEIGHBOURHOOD1 to NEIGHBOURHOOD5 map to indexes 0
     * to 4 of each LongSet[] held in the neighbourhood map.
     */
    public static final String NEIGHBOURHOOD1 = "neighbourhood1";
    public static final String NEIGHBOURHOOD2 = "neighbourhood2";
    public static final String NEIGHBOURHOOD3 = "neighbourhood3";
    public static final String NEIGHBOURHOOD4 = "neighbourhood4";
    public static final String NEIGHBOURHOOD5 = "neighbourhood5";
    /**
     * Count names, used both as the JSON keys in convertToJSONObject and as the vertex properties
     * written by saveSummaryToGraph.
     */
    public static final String NEIGHBOURHOOD1_NUM = "neighbourhood1_num";
    public static final String NEIGHBOURHOOD2_NUM = "neighbourhood2_num";
    public static final String NEIGHBOURHOOD3_NUM = "neighbourhood3_num";
    public static final String NEIGHBOURHOOD4_NUM = "neighbourhood4_num";
    public static final String NEIGHBOURHOOD5_NUM = "neighbourhood5_num";
    /**
     * An empty value in the form PROPERTY_TYPE selects; the four constants after it alias this
     * same object, so all five share one instance.
     */
    public static final Object DUMMY_NEIGHBOURHOOD1 = PROPERTY_TYPE == PropertyType.JAVAARRAY ? LongArrays.EMPTY_ARRAY : PROPERTY_TYPE == PropertyType.TREESET ? LongSets.EMPTY_SET : null;
    public static final Object DUMMY_NEIGHBOURHOOD2 = DUMMY_NEIGHBOURHOOD1;
    public static final Object DUMMY_NEIGHBOURHOOD3 = DUMMY_NEIGHBOURHOOD2;
    public static final Object DUMMY_NEIGHBOURHOOD4 = DUMMY_NEIGHBOURHOOD3;
    public static final Object DUMMY_NEIGHBOURHOOD5 = DUMMY_NEIGHBOURHOOD4;

    /**
     * Registered together with VERTEX_LABEL through GraphUtil.defineLabels in defineSchema.
     */
    public static final String EDGE_LABEL = "neighbourhood_edgelabel_edge";

    /**
     * Configuration key names; TERMINATING_ROUND is stored under "number_of_hops", the same
     * quantity the save methods take as numberOfHops.
     */
    public static final String NUM_OF_WORKERS = "neighbourhood_configuration_numOfWorkers";
    public static final String NUM_OF_ROUNDS = "neighbourhood_configuration_numOfRounds";
    public static final String ROUND = "neighbourhood_configuration_round";
    public static final String TERMINATING_ROUND = "number_of_hops";
    /**
     * Defaults of one worker, one round and five hops; five matches the five sets kept per vertex,
     * the most any save method writes.
     */
    public static final int DEFAULT_NUM_OF_WORKERS = 1;
    public static final int DEFAULT_NUM_OF_ROUNDS = 1;
    public static final int DEFAULT_TERMINATING_ROUND = 5;

    /**
     * Creates each of the five property keys only when it is absent, so a second run on an
     * existing schema does not fail on duplicates, and keys that already exist keep their earlier
     * data type even if neighbourhoodDataType differs. SINGLE cardinality means each write
     * replaces the previous value instead of adding another.
     */
    public static void defineSchema(JanusGraphManagement mgmt, Class<?> neighbourhoodDataType) {
        // labels
        GraphUtil.defineLabels(mgmt, VERTEX_LABEL, EDGE_LABEL);
        // vertex id
        GraphUtil.defineVertexId(mgmt);
        // "neighbourhood1"
        if (!mgmt.containsPropertyKey(NEIGHBOURHOOD1))
            mgmt.makePropertyKey(NEIGHBOURHOOD1).dataType(neighbourhoodDataType).cardinality(Cardinality.SINGLE).make();
        // "neighbourhood2"
        if (!mgmt.containsPropertyKey(NEIGHBOURHOOD2))
            mgmt.makePropertyKey(NEIGHBOURHOOD2).dataType(neighbourhoodDataType).cardinality(Cardinality.SINGLE).make();
        // "neighbourhood3"
        if (!mgmt.containsPropertyKey(NEIGHBOURHOOD3))
            mgmt.makePropertyKey(NEIGHBOURHOOD3).dataType(neighbourhoodDataType).cardinality(Cardinality.SINGLE).make();
        // "neighbourhood4"
        if (!mgmt.containsPropertyKey(NEIGHBOURHOOD4))
            mgmt.makePropertyKey(NEIGHBOURHOOD4).dataType(neighbourhoodDataType).cardinality(Cardinality.SINGLE).make();
        // "neighbourhood5"
        if (!mgmt.containsPropertyKey(NEIGHBOURHOOD5))
            mgmt.makePropertyKey(NEIGHBOURHOOD5).dataType(neighbourhoodDataType).cardinality(Cardinality.SINGLE).make();
    }

    /**
     * Returns the same array, not a copy, so changing the result changes the value passed in.
     */
    public static long[] neighbourhoodToJavaArray(final long[] neighbourhood) {
        return neighbourhood;
    }

    /**
     * Unboxes each element in the collection's iteration order into a new array; a null element
     * throws NullPointerException on unboxing.
     */
    public static long[] neighbourhoodToJavaArray(final Collection<Long> neighbourhood) {
        return neighbourhood.stream().mapToLong(v -> v).toArray(); // TIP: using stream, not parallelStream
    }

    // TODO: need to handling null values
    public static long[] neighbourhoodToJavaArray(final Object neighbourhood) {
        // The static type here is Object, so the explicit casts are what select the long[] or
        // Collection overload instead of this method again; a value in the other form throws
        // ClassCastException.
        if (CountNeighbourhoodUtil.PropertyType.JAVAARRAY == PROPERTY_TYPE) return neighbourhoodToJavaArray((long[]) neighbourhood);
        else if (CountNeighbourhoodUtil.PropertyType.TREESET == PROPERTY_TYPE) return neighbourhoodToJavaArray((Collection<Long>) neighbourhood);
        // Reached only if PROPERTY_TYPE matches neither constant.
        return new long[0];
    }

    /**
     * Unions a vertex's five stored neighbourhood properties into the map entry under its native
     * id, creating the entry on first sight; repeated calls for the same id keep adding, and
     * repeated ids within a set collapse. Each v.value call throws if that property is missing on
     * the vertex.
     */
    public static void addVertexToMap(final Vertex v, final Long2ObjectMap<LongSet[]> neighbourhoodMap) {
        final long id = GraphUtil.getNativeId(v);
        LongSet[] neighbourhood = neighbourhoodMap.get(id); // key (node id) -> value (neighbourhood)
        if (neighbourhood == null) {
            // One set per hop count, index i holding ids reachable within i+1 hops.
            neighbourhood = new LongSet[5];
            for (int i = 0; i < neighbourhood.length; i++) neighbourhood[i] = new LongOpenHashSet();
            // Later merges mutate these sets in place, so the entry never needs a second put.
            neighbourhoodMap.put(id, neighbourhood); // keep a reference to the updated object
        }
        {
            final LongSet neighbourhood1 = neighbourhood[0];
            // The (Object) cast sends the generic property value through the PROPERTY_TYPE
            // dispatch rather than a directly typed overload.
            final long[] neighbourhood1_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray((Object) v.value(CountNeighbourhoodUtil.NEIGHBOURHOOD1));
            // LongArrayList.wrap views the array without copying, and addAll on the hash set skips
            // ids already present; for example {3, 7} merged with [7, 9] becomes {3, 7, 9}.
            neighbourhood1.addAll(LongArrayList.wrap(neighbourhood1_add));
        }
        {
            final LongSet neighbourhood2 = neighbourhood[1];
            final long[] neighbourhood2_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray((Object) v.value(CountNeighbourhoodUtil.NEIGHBOURHOOD2));
            neighbourhood2.addAll(LongArrayList.wrap(neighbourhood2_add));
        }
        {
            final LongSet neighbourhood3 = neighbourhood[2];
            final long[] neighbourhood3_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray((Object) v.value(CountNeighbourhoodUtil.NEIGHBOURHOOD3));
            neighbourhood3.addAll(LongArrayList.wrap(neighbourhood3_add));
        }
        {
            final LongSet neighbourhood4 = neighbourhood[3];
            final long[] neighbourhood4_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray((Object) v.value(CountNeighbourhoodUtil.NEIGHBOURHOOD4));
            neighbourhood4.addAll(LongArrayList.wrap(neighbourhood4_add));
        }
        {
            final LongSet neighbourhood5 = neighbourhood[4];
            final long[] neighbourhood5_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray((Object) v.value(CountNeighbourhoodUtil.NEIGHBOURHOOD5));
            neighbourhood5.addAll(LongArrayList.wrap(neighbourhood5_add));
        }
    }

    /**
     * Same merge as addVertexToMap but from a key-value pair: the key must be a Long, since the
     * unboxing cast throws ClassCastException on other types, and the value array must hold at
     * least five neighbourhood values in hop order, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void addKeyValueToMap(final KeyValue<Object, Object[]> kv, final Long2ObjectMap<LongSet[]> neighbourhoodMap) {
        final long id = (long) kv.getKey();
        LongSet[] neighbourhood = neighbourhoodMap.get(id); // key (node id) -> value (neighbourhood)
        if (neighbourhood == null) {
            neighbourhood = new LongSet[5];
            for (int i = 0; i < neighbourhood.length; i++) neighbourhood[i] = new LongOpenHashSet();
            neighbourhoodMap.put(id, neighbourhood); // keep a reference to the updated object
        }
        final Object neighbourhoods[] = kv.getValue();
        {
            final LongSet neighbourhood1 = neighbourhood[0];
            final long[] neighbourhood1_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray(neighbourhoods[0]);
            neighbourhood1.addAll(LongArrayList.wrap(neighbourhood1_add));
        }
        {
            final LongSet neighbourhood2 = neighbourhood[1];
            final long[] neighbourhood2_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray(neighbourhoods[1]);
            neighbourhood2.addAll(LongArrayList.wrap(neighbourhood2_add));
        }
        {
            final LongSet neighbourhood3 = neighbourhood[2];
            final long[] neighbourhood3_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray(neighbourhoods[2]);
            neighbourhood3.addAll(LongArrayList.wrap(neighbourhood3_add));
        }
        {
            final LongSet neighbourhood4 = neighbourhood[3];
            final long[] neighbourhood4_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray(neighbourhoods[3]);
            neighbourhood4.addAll(LongArrayList.wrap(neighbourhood4_add));
        }
        {
            final LongSet neighbourhood5 = neighbourhood[4];
            final long[] neighbourhood5_add = CountNeighbourhoodUtil.neighbourhoodToJavaArray(neighbourhoods[4]);
            neighbourhood5.addAll(LongArrayList.wrap(neighbourhood5_add));
        }
    }

    /**
     * Stores the count array by reference, replacing any earlier array for the same id rather than
     * merging with it.
     */
    public static void addKeyValueToSummaryMap(final KeyValue<Object, double[]> kv, final Long2ObjectMap<double[]> neighbourhoodMap) {
        final long id = (long) kv.getKey();
        final double[] value = kv.getValue();
        neighbourhoodMap.put(id, value);
    }

    /**
     * Builds one object with node_id and the five counts under the NEIGHBOURHOODn_NUM keys.
     */
    public static JSONObject convertToJSONObject(long id, int neighbourhood1_num, int neighbourhood2_num, int neighbourhood3_num, int neighbourhood4_num, int neighbourhood5_num, final long[]... neighbourhood) throws JSONException {
        final JSONObject vv = new JSONObject();
        vv.put("node_id", id);
        vv.put(NEIGHBOURHOOD1_NUM, neighbourhood1_num);
        vv.put(NEIGHBOURHOOD2_NUM, neighbourhood2_num);
        vv.put(NEIGHBOURHOOD3_NUM, neighbourhood3_num);
        vv.put(NEIGHBOURHOOD4_NUM, neighbourhood4_num);
        vv.put(NEIGHBOURHOOD5_NUM, neighbourhood5_num);
        return vv;
    }

    /**
     * Each count is the size of a set less the vertex itself (its distinct neighbours). Output order follows the
     * hash map's iteration order. If an exception occurs, it is printed and the entries built so
     * far are returned.
     */
    public static JSONArray convertMapToJSONArray(final Long2ObjectMap<LongSet[]> neighbourhoodMap, final int maxCount) {
        final JSONArray jsonArray = new JSONArray();
        try {
            int count = 0;
            for (final Iterator<Long2ObjectMap.Entry<LongSet[]>> itr =  neighbourhoodMap.long2ObjectEntrySet().iterator(); itr.hasNext();) {
                final Long2ObjectMap.Entry<LongSet[]> idAndNeighbourhood = itr.next();
                final long id = idAndNeighbourhood.getLongKey(); // id of vertex
                final LongSet[] neighbourhood = idAndNeighbourhood.getValue(); // an array of egonets
                // 1 hop
                final long[] neighbourhood1 = neighbourhood[0].toLongArray();
                // For vertex 42 whose set is {42, 5, 8}, three ids give a count of 3 - 1 = 2; an
                // empty set gives -1.
                final int neighbourhood1_num = neighbourhood1.length - 1;
                // 2 hops
                final long[] neighbourhood2 = neighbourhood[1].toLongArray();
                final int neighbourhood2_num = neighbourhood2.length - 1;
                // 3 hops
                final long[] neighbourhood3 = neighbourhood[2].toLongArray();
                final int neighbourhood3_num = neighbourhood3.length - 1;
                // 4 hops
                final long[] neighbourhood4 = neighbourhood[3].toLongArray();
                final int neighbourhood4_num = neighbourhood4.length - 1;
                // 5 hops
                final long[] neighbourhood5 = neighbourhood[4].toLongArray();
                final int neighbourhood5_num = neighbourhood5.length - 1;
                final JSONObject vv = convertToJSONObject(id, neighbourhood1_num, neighbourhood2_num, neighbourhood3_num, neighbourhood4_num, neighbourhood5_num, neighbourhood1, neighbourhood2, neighbourhood3, neighbourhood4, neighbourhood5);
                jsonArray.put(vv);
                // A maxCount of zero or less means no limit, because the short-circuit keeps count
                // from even being incremented; with maxCount 2 the loop breaks right after the
                // second object is added.
                if (maxCount > 0 && ++count >= maxCount) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Each value array already holds the five counts in hop order, so, unlike the set-based
     * version, nothing is subtracted; the int casts truncate toward zero, turning 2.9 into 2. The
     * same maxCount rule applies, and an exception ends the loop with the entries built so far
     * returned.
     */
    public static JSONArray convertSummaryMapToJSONArray(final Long2ObjectMap<double[]> neighbourhoodMap, final int maxCount) {
        final JSONArray jsonArray = new JSONArray();
        try {
            int count = 0;
            for (final Iterator<Long2ObjectMap.Entry<double[]>> itr =  neighbourhoodMap.long2ObjectEntrySet().iterator(); itr.hasNext();) {
                final Long2ObjectMap.Entry<double[]> idAndNeighbourhood = itr.next();
                final long id = idAndNeighbourhood.getLongKey(); // id of vertex
                final double[] neighbourhood = idAndNeighbourhood.getValue();
                final int neighbourhood1_num = (int) neighbourhood[0];
                final int neighbourhood2_num = (int) neighbourhood[1];
                final int neighbourhood3_num = (int) neighbourhood[2];
                final int neighbourhood4_num = (int) neighbourhood[3];
                final int neighbourhood5_num = (int) neighbourhood[4];
                final JSONObject vv = convertToJSONObject(id, neighbourhood1_num, neighbourhood2_num, neighbourhood3_num, neighbourhood4_num, neighbourhood5_num);
                jsonArray.put(vv);
                if (maxCount > 0 && ++count >= maxCount) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Reads the iterator only until maxCount entries are added, leaving any later pairs unread;
     * each key must be a Long and each value must hold at least five counts.
     */
    public static JSONArray convertKeyValuesToJSONArray(final Iterator<KeyValue<Object, double[]>> keyValues, final int maxCount) {
        final JSONArray jsonArray = new JSONArray();
        try {
            int count = 0;
            while (keyValues.hasNext()) {
                final KeyValue<Object, double[]> kv = keyValues.next();
                final long id = (long) kv.getKey();
                final double[] neighbourhood = kv.getValue();
                final int neighbourhood1_num = (int) neighbourhood[0];
                final int neighbourhood2_num = (int) neighbourhood[1];
                final int neighbourhood3_num = (int) neighbourhood[2];
                final int neighbourhood4_num = (int) neighbourhood[3];
                final int neighbourhood5_num = (int) neighbourhood[4];
                final JSONObject vv = convertToJSONObject(id, neighbourhood1_num, neighbourhood2_num, neighbourhood3_num, neighbourhood4_num, neighbourhood5_num);
                jsonArray.put(vv);
                if (maxCount > 0 && ++count >= maxCount) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Only the first numberOfHops counts are written: with numberOfHops 3, neighbourhood1_num to
     * neighbourhood3_num are set and the last two are left as they were; zero or less writes none,
     * and anything above five writes all five. If several vertices match, next() takes the first.
     */
    public static void saveSummaryToGraph(final JanusGraph graph, long id, int neighbourhood1_num, int neighbourhood2_num, int neighbourhood3_num, int neighbourhood4_num, int neighbourhood5_num, final int numberOfHops) {
        try {
            // The vertex is found by label "account" and a "node_id" property equal to id. If none
            // matches, next() throws; that failure is printed here, so the loops below go on with
            // the next entry. Nothing here commits the transaction.
            final Vertex targetVertex = graph.traversal().V().hasLabel("account").has("node_id", id).next();
            if (numberOfHops >= 1) targetVertex.property(NEIGHBOURHOOD1_NUM, neighbourhood1_num);
            if (numberOfHops >= 2) targetVertex.property(NEIGHBOURHOOD2_NUM, neighbourhood2_num);
            if (numberOfHops >= 3) targetVertex.property(NEIGHBOURHOOD3_NUM, neighbourhood3_num);
            if (numberOfHops >= 4) targetVertex.property(NEIGHBOURHOOD4_NUM, neighbourhood4_num);
            if (numberOfHops >= 5) targetVertex.property(NEIGHBOURHOOD5_NUM, neighbourhood5_num);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the distinct-id count of each stored set, less the vertex itself, for every entry. An entry without a
     * matching vertex is skipped. The caller must commit.
     */
    public static void saveMapToGraph(final JanusGraph graph, final Long2ObjectMap<LongSet[]> neighbourhoodMap, final int numberOfHops) {
        try {
            for (final Iterator<Long2ObjectMap.Entry<LongSet[]>> itr =  neighbourhoodMap.long2ObjectEntrySet().iterator(); itr.hasNext();) {
                final Long2ObjectMap.Entry<LongSet[]> idAndNeighbourhood = itr.next();
                final long id = idAndNeighbourhood.getLongKey(); // id of vertex
                final LongSet[] neighbourhood = idAndNeighbourhood.getValue(); // an array of egonets
                // 1 hop
                final long[] neighbourhood1 = neighbourhood[0].toLongArray();
                // All five counts are computed even when numberOfHops is smaller;
                // saveSummaryToGraph then writes only those within the limit.
                final int neighbourhood1_num = neighbourhood1.length - 1;
                // 2 hops
                final long[] neighbourhood2 = neighbourhood[1].toLongArray();
                final int neighbourhood2_num = neighbourhood2.length - 1;
                // 3 hops
                final long[] neighbourhood3 = neighbourhood[2].toLongArray();
                final int neighbourhood3_num = neighbourhood3.length - 1;
                // 4 hops
                final long[] neighbourhood4 = neighbourhood[3].toLongArray();
                final int neighbourhood4_num = neighbourhood4.length - 1;
                // 5 hops
                final long[] neighbourhood5 = neighbourhood[4].toLongArray();
                final int neighbourhood5_num = neighbourhood5.length - 1;
                // A failed vertex lookup is caught inside saveSummaryToGraph, so only an error
                // while reading an entry, such as a value array with fewer than five sets, stops
                // this loop and skips the remaining entries.
                saveSummaryToGraph(graph, id, neighbourhood1_num, neighbourhood2_num, neighbourhood3_num, neighbourhood4_num, neighbourhood5_num, numberOfHops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the precomputed counts in each array, truncated to int, through saveSummaryToGraph;
     * the caller must commit. Entries without a matching vertex are skipped, and only an error
     * reading an entry, such as an array shorter than five, ends the loop early.
     */
    public static void saveSummaryMapToGraph(final JanusGraph graph, final Long2ObjectMap<double[]> neighbourhoodMap, final int numberOfHops) {
        try {
            for (final Iterator<Long2ObjectMap.Entry<double[]>> itr =  neighbourhoodMap.long2ObjectEntrySet().iterator(); itr.hasNext();) {
                final Long2ObjectMap.Entry<double[]> idAndNeighbourhood = itr.next();
                final long id = idAndNeighbourhood.getLongKey(); // id of vertex
                final double[] neighbourhood = idAndNeighbourhood.getValue();
                final int neighbourhood1_num = (int) neighbourhood[0];
                final int neighbourhood2_num = (int) neighbourhood[1];
                final int neighbourhood3_num = (int) neighbourhood[2];
                final int neighbourhood4_num = (int) neighbourhood[3];
                final int neighbourhood5_num = (int) neighbourhood[4];
                saveSummaryToGraph(graph, id, neighbourhood1_num, neighbourhood2_num, neighbourhood3_num, neighbourhood4_num, neighbourhood5_num, numberOfHops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the whole iterator; an entry without a matching vertex is skipped. The caller must
     * commit.
     */
    public static void saveKeyValuesToGraph(final JanusGraph graph, final Iterator<KeyValue<Object, double[]>> keyValues, final int numberOfHops) {
        try {
            while (keyValues.hasNext()) {
                final KeyValue<Object, double[]> kv = keyValues.next();
                // The key must be a Long; another key type throws ClassCastException, which ends
                // the loop with the remaining pairs unsaved.
                final long id = (long) kv.getKey();
                final double[] neighbourhood = kv.getValue();
                final int neighbourhood1_num = (int) neighbourhood[0];
                final int neighbourhood2_num = (int) neighbourhood[1];
                final int neighbourhood3_num = (int) neighbourhood[2];
                final int neighbourhood4_num = (int) neighbourhood[3];
                final int neighbourhood5_num = (int) neighbourhood[4];
                saveSummaryToGraph(graph, id, neighbourhood1_num, neighbourhood2_num, neighbourhood3_num, neighbourhood4_num, neighbourhood5_num, numberOfHops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes each of the five set properties only when byRemove is true and the property is
     * present, so an absent property is never touched; the NEIGHBOURHOODn_NUM count properties are
     * left in place.
     */
    public static void initializeVertex(final Vertex v, final boolean byRemove) {
        if (v.property(NEIGHBOURHOOD1).isPresent() && byRemove) v.property(NEIGHBOURHOOD1).remove();;
        if (v.property(NEIGHBOURHOOD2).isPresent() && byRemove) v.property(NEIGHBOURHOOD2).remove();;
        if (v.property(NEIGHBOURHOOD3).isPresent() && byRemove) v.property(NEIGHBOURHOOD3).remove();;
        if (v.property(NEIGHBOURHOOD4).isPresent() && byRemove) v.property(NEIGHBOURHOOD4).remove();;
        if (v.property(NEIGHBOURHOOD5).isPresent() && byRemove) v.property(NEIGHBOURHOOD5).remove();;
    }

    /**
     * Passes byRemove as false, under which no property is removed.
     */
    public static void initializeVertex(final Vertex v) {
        initializeVertex(v, false);
    }

    /**
     * Visits every vertex in the graph's current transaction and commits once at the end, so all
     * removals become visible together; an exception before the commit leaves none of them
     * committed by this method.
     */
    public static void initializeVertices(final Graph graph) {
        graph.vertices().forEachRemaining(v -> initializeVertex(v, true));
        graph.tx().commit();
    }

}
