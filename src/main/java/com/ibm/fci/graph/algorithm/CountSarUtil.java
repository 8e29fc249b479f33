/*
 * Collects, summarizes and stores per-account egonet data for a graph algorithm. Five egonet
 * levels per vertex id are read from vertex properties or from map-reduce key-values and unioned
 * into five LongSets per id in a shared Long2ObjectMap. Each set is then turned into a count with
 * GraphUtil.trueAlertsCount against sarMap; summary inputs arrive already as five double counts.
 * The counts are either emitted as JSON objects with node_id and the five *_num keys, or written
 * onto the matching account vertex, limited by the number of hops. defineSchema must run before
 * egonet properties are written, and initializeVertices clears them again and commits.
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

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

public class CountSarUtil {

    public static final boolean USE_MAP_REDUCE = true;
    public static final boolean SHOW_RAW_RESULT = false;

    /**
     * Selects how an egonet property value is held and cast back when read: a raw long[]
     * (JAVAARRAY) or a collection of longs (TREESET).
     */
    public static enum PropertyType {
        JAVAARRAY,
        TREESET
    }

    /**
     * Fixed at TREESET, so egonetToJavaArray(Object) always takes the Collection branch and the
     * dummy egonets below are the empty LongSet; changing it changes the cast applied to every
     * stored and map-reduce egonet value.
     */
    public static final CountSarUtil.PropertyType PROPERTY_TYPE = CountSarUtil.PropertyType.TREESET;

    // vertex label
    public static final String VERTEX_LABEL = "egonetwork_vertexlabel_vertex";
    // vertex properties
    public static final String EGONET1 = "ego1";
    public static final String EGONET2 = "ego2";
    public static final String EGONET3 = "ego3";
    public static final String EGONET4 = "ego4";
    public static final String EGONET5 = "ego5";
    public static final String EGONET1_NUM = "ego1_num";
    public static final String EGONET2_NUM = "ego2_num";
    public static final String EGONET3_NUM = "ego3_num";
    public static final String EGONET4_NUM = "ego4_num";
    public static final String EGONET5_NUM = "ego5_num";
    /**
     * Empty placeholder in the chosen representation; all five dummies are this same shared
     * object, and with no matching type it would be null.
     */
    public static final Object DUMMY_EGONET1 = PROPERTY_TYPE == CountSarUtil.PropertyType.JAVAARRAY ? LongArrays.EMPTY_ARRAY : PROPERTY_TYPE == CountSarUtil.PropertyType.TREESET ? LongSets.EMPTY_SET : null;
    public static final Object DUMMY_EGONET2 = DUMMY_EGONET1;
    public static final Object DUMMY_EGONET3 = DUMMY_EGONET2;
    public static final Object DUMMY_EGONET4 = DUMMY_EGONET3;
    public static final Object DUMMY_EGONET5 = DUMMY_EGONET4;
    // edge label
    public static final String EDGE_LABEL = "egonetwork_edgelabel_edge";
    // config parameters
    public static final String NUM_OF_WORKERS = "egonetwork_configuration_numOfWorkers";
    public static final String NUM_OF_ROUNDS = "egonetwork_configuration_numOfRounds";
    public static final String ROUND = "egonetwork_configuration_round";
    /**
     * Config key for the hop count, whose default of 5 matches the five egonet levels;
     * saveSummaryToGraph writes only the levels up to this value.
     */
    public static final String TERMINATING_ROUND = "number_of_hops";
    public static final int DEFAULT_NUM_OF_WORKERS = 1;
    public static final int DEFAULT_NUM_OF_ROUNDS = 1;
    public static final int DEFAULT_TERMINATING_ROUND = 5;

    /**
     * Registers the labels, the vertex id and the sar keys through GraphUtil, then the five egonet
     * keys with egonetDataType, which must fit the representation chosen by PROPERTY_TYPE because
     * stored values are cast to it when read.
     */
    public static void defineSchema(
            final JanusGraphManagement mgmt,
            final Class<?> egonetDataType) {
        GraphUtil.defineLabels(mgmt, VERTEX_LABEL, EDGE_LABEL);
        GraphUtil.defineVertexId(mgmt);
        GraphUtil.defineSar(mgmt);
        // Each key is made only if absent, so a second call adds nothing, and a key already
        // defined with another data type keeps that type. SINGLE cardinality makes a later write
        // replace the earlier value. Nothing is committed here; the caller commits mgmt.
        if (!mgmt.containsPropertyKey(EGONET1))
            mgmt.makePropertyKey(EGONET1)
                    .dataType(egonetDataType)
                    .cardinality(Cardinality.SINGLE)
                    .make();
        if (!mgmt.containsPropertyKey(EGONET2))
            mgmt.makePropertyKey(EGONET2)
                    .dataType(egonetDataType)
                    .cardinality(Cardinality.SINGLE)
                    .make();
        if (!mgmt.containsPropertyKey(EGONET3))
            mgmt.makePropertyKey(EGONET3)
                    .dataType(egonetDataType)
                    .cardinality(Cardinality.SINGLE)
                    .make();
        if (!mgmt.containsPropertyKey(EGONET4))
            mgmt.makePropertyKey(EGONET4)
                    .dataType(egonetDataType)
                    .cardinality(Cardinality.SINGLE)
                    .make();
        if (!mgmt.containsPropertyKey(EGONET5))
            mgmt.makePropertyKey(EGONET5)
                    .dataType(egonetDataType)
                    .cardinality(Cardinality.SINGLE)
                    .make();
    }

    public static long[] egonetToJavaArray(final long[] egonet) {
        return egonet;
    }

    /**
     * Unboxes each element, so a null element throws NullPointerException. Example: a set {4, 9}
     * becomes a long[] of length 2 in the collection's iteration order.
     */
    public static long[] egonetToJavaArray(final Collection<Long> egonet) {
        return egonet.stream().mapToLong(v -> v).toArray();
    }

    /**
     * Dispatches on PROPERTY_TYPE rather than on the value's runtime class, so a value in the
     * other representation fails with ClassCastException; with TREESET it must be a Collection of
     * Long.
     */
    public static long[] egonetToJavaArray(final Object egonet) {
        if (PropertyType.JAVAARRAY == PROPERTY_TYPE)
            return egonetToJavaArray((long[])egonet);
        else if (PropertyType.TREESET == PROPERTY_TYPE)
            return egonetToJavaArray((Collection<Long>)egonet);
        else
            return new long[0];
    }

    /**
     * Merges the five egonet properties of v into the entry for its native id, creating five empty
     * sets the first time that id is seen. Entries are unions, so repeated calls for the same id
     * accumulate without duplicates. Example: ego1 holding {3, 7} and later {7, 9} leaves {3, 7,
     * 9}. All five properties must be present on v, since reading an absent one with value()
     * throws.
     */
    public static void addVertexToMap(
            final Vertex v,
            final Long2ObjectMap<LongSet[]> egonetsMap,
            final Long2IntMap sarMap) {
        long id = GraphUtil.getNativeId(v);
        LongSet[] egonets = egonetsMap.get(id);
        if (null == egonets) {
            egonets = new LongSet[5];
            for (int i = 0; i < egonets.length; i++)
                egonets[i] = new LongOpenHashSet();
            egonetsMap.put(id, egonets);
        }
        LongSet egonet1 = egonets[0];
        long[] egonet1Add = egonetToJavaArray((Object)v.value(EGONET1));
        egonet1.addAll(LongArrayList.wrap(egonet1Add));
        LongSet egonet2 = egonets[1];
        long[] egonet2Add = egonetToJavaArray((Object)v.value(EGONET2));
        egonet2.addAll(LongArrayList.wrap(egonet2Add));
        LongSet egonet3 = egonets[2];
        long[] egonet3Add = egonetToJavaArray((Object)v.value(EGONET3));
        egonet3.addAll(LongArrayList.wrap(egonet3Add));
        LongSet egonet4 = egonets[3];
        long[] egonet4Add = egonetToJavaArray((Object)v.value(EGONET4));
        egonet4.addAll(LongArrayList.wrap(egonet4Add));
        LongSet egonet5 = egonets[4];
        long[] egonet5Add = egonetToJavaArray((Object)v.value(EGONET5));
        egonet5.addAll(LongArrayList.wrap(egonet5Add));
    }

    /**
     * Same merge as addVertexToMap, fed from a map-reduce pair. The key must be a boxed Long,
     * because another boxed type fails the cast to long. The value must hold at least five egonets
     * at indexes 0 to 4, each in the PROPERTY_TYPE representation.
     */
    public static void addKeyValueToMap(
            final KeyValue<Object, Object[]> kv,
            final Long2ObjectMap<LongSet[]> egonetsMap,
            final Long2IntMap sarMap) {
        long id = (long)kv.getKey();
        LongSet[] egonets = egonetsMap.get(id);
        if (null == egonets) {
            egonets = new LongSet[5];
            for (int i = 0; i < egonets.length; i++)
                egonets[i] = new LongOpenHashSet();
            egonetsMap.put(id, egonets);
        }
        Object[] value = kv.getValue();
        LongSet egonet1 = egonets[0];
        long[] egonet1Add = egonetToJavaArray(value[0]);
        egonet1.addAll(LongArrayList.wrap(egonet1Add));
        LongSet egonet2 = egonets[1];
        long[] egonet2Add = egonetToJavaArray(value[1]);
        egonet2.addAll(LongArrayList.wrap(egonet2Add));
        LongSet egonet3 = egonets[2];
        long[] egonet3Add = egonetToJavaArray(value[2]);
        egonet3.addAll(LongArrayList.wrap(egonet3Add));
        LongSet egonet4 = egonets[3];
        long[] egonet4Add = egonetToJavaArray(value[3]);
        egonet4.addAll(LongArrayList.wrap(egonet4Add));
        LongSet egonet5 = egonets[4];
        long[] egonet5Add = egonetToJavaArray(value[4]);
        egonet5.addAll(LongArrayList.wrap(egonet5Add));
    }

    /**
     * Stores the five precomputed counts as given; unlike the egonet map nothing is merged, so a
     * repeated id keeps only the last array.
     */
    public static void addKeyValueToSummaryMap(
            final KeyValue<Object, double[]> kv,
            final Long2ObjectMap<double[]> egonetsMap) {
        long id = (long)kv.getKey();
        double[] value = kv.getValue();
        egonetsMap.put(id, value);
    }

    /**
     * Builds one result object holding node_id and the five *_num counts; the trailing egonets
     * arguments are not written into it, so callers may leave them out.
     */
    public static JSONObject convertToJSONObject(
            final long id,
            final int egonet1_num,
            final int egonet2_num,
            final int egonet3_num,
            final int egonet4_num,
            final int egonet5_num,
            final long[]... egonets) throws JSONException {
        JSONObject vv = new JSONObject();
        vv.put("node_id", id);
        vv.put(EGONET1_NUM, egonet1_num);
        vv.put(EGONET2_NUM, egonet2_num);
        vv.put(EGONET3_NUM, egonet3_num);
        vv.put(EGONET4_NUM, egonet4_num);
        vv.put(EGONET5_NUM, egonet5_num);
        return vv;
    }

    /**
     * Turns each id's five egonet sets into counts with GraphUtil.trueAlertsCount against sarMap
     * and adds one JSON object per id, in the map's iteration order. A maxCount of zero or less
     * means no limit. Any exception is printed and the array built so far is returned.
     */
    public static JSONArray convertMapToJSONArray(
            final Long2ObjectMap<LongSet[]> egonetsMap,
            final Long2IntMap sarMap,
            final int maxCount) {
        JSONArray jsonArray = new JSONArray();
        try {
            int count = 0;
            for (Long2ObjectMap.Entry<LongSet[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
                long id = idAndEgonets.getLongKey();
                LongSet[] egonets = idAndEgonets.getValue();
                long[] egonet1 = egonets[0].toLongArray();
                int egonet1_num = GraphUtil.trueAlertsCount(egonet1, sarMap);
                long[] egonet2 = egonets[1].toLongArray();
                int egonet2_num = GraphUtil.trueAlertsCount(egonet2, sarMap);
                long[] egonet3 = egonets[2].toLongArray();
                int egonet3_num = GraphUtil.trueAlertsCount(egonet3, sarMap);
                long[] egonet4 = egonets[3].toLongArray();
                int egonet4_num = GraphUtil.trueAlertsCount(egonet4, sarMap);
                long[] egonet5 = egonets[4].toLongArray();
                int egonet5_num = GraphUtil.trueAlertsCount(egonet5, sarMap);
                JSONObject vv = convertToJSONObject(
                        id,
                        egonet1_num, egonet2_num, egonet3_num, egonet4_num, egonet5_num,
                        egonet1, egonet2, egonet3, egonet4, egonet5);
                jsonArray.put(vv);
                // count only advances when a limit is set; with maxCount 2 the loop breaks right
                // after the second object is added.
                if (maxCount > 0 && ++count >= maxCount) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Same output as convertMapToJSONArray, but the counts are already computed, so each value
     * array must have at least five entries.
     */
    public static JSONArray convertSummaryMapToJSONArray(
            final Long2ObjectMap<double[]> egonetsMap,
            final int maxCount) {
        JSONArray jsonArray = new JSONArray();
        try {
            int count = 0;
            for (Long2ObjectMap.Entry<double[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
                long id = idAndEgonets.getLongKey();
                double[] egonets = idAndEgonets.getValue();
                // The cast truncates toward zero: 2.9 becomes 2 and NaN becomes 0, while values
                // beyond the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
                int egonet1_num = (int)egonets[0];
                int egonet2_num = (int)egonets[1];
                int egonet3_num = (int)egonets[2];
                int egonet4_num = (int)egonets[3];
                int egonet5_num = (int)egonets[4];
                JSONObject vv = convertToJSONObject(
                        id,
                        egonet1_num, egonet2_num, egonet3_num, egonet4_num, egonet5_num);
                jsonArray.put(vv);
                if (maxCount > 0 && ++count >= maxCount) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Consumes the iterator; after a break at maxCount the remaining pairs stay unread. Each key
     * must be a boxed Long.
     */
    public static JSONArray convertKeyValuesToJSONArray(
            final Iterator<KeyValue<Object, double[]>> keyValues,
            final int maxCount) {
        JSONArray jsonArray = new JSONArray();
        try {
            int count = 0;
            while (keyValues.hasNext()) {
                KeyValue<Object, double[]> kv = keyValues.next();
                long id = (long)kv.getKey();
                double[] egonets = kv.getValue();
                int egonet1_num = (int)egonets[0];
                int egonet2_num = (int)egonets[1];
                int egonet3_num = (int)egonets[2];
                int egonet4_num = (int)egonets[3];
                int egonet5_num = (int)egonets[4];
                JSONObject vv = convertToJSONObject(
                        id,
                        egonet1_num, egonet2_num, egonet3_num, egonet4_num, egonet5_num);
                jsonArray.put(vv);
                if (maxCount > 0 && ++count >= maxCount) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    public static void saveSummaryToGraph(
            final JanusGraph graph,
            final long id,
            final int egonet1_num,
            final int egonet2_num,
            final int egonet3_num,
            final int egonet4_num,
            final int egonet5_num,
            final int numberOfHops) {
        try {
            // next() throws NoSuchElementException when no account vertex has this node_id; that
            // failure is printed here, so the callers go on with the next entry. With several
            // matches, only the first is updated. Nothing is committed here.
            Vertex targetVertex = graph.traversal().V()
                    .hasLabel("account")
                    .has("node_id", id)
                    .next();
            // Only levels up to numberOfHops are written: with 3, ego1_num to ego3_num are set and
            // ego4_num and ego5_num are left untouched; 0 or less writes nothing, and anything
            // above 5 writes all five.
            if (numberOfHops >= 1) targetVertex.property(EGONET1_NUM, egonet1_num);
            if (numberOfHops >= 2) targetVertex.property(EGONET2_NUM, egonet2_num);
            if (numberOfHops >= 3) targetVertex.property(EGONET3_NUM, egonet3_num);
            if (numberOfHops >= 4) targetVertex.property(EGONET4_NUM, egonet4_num);
            if (numberOfHops >= 5) targetVertex.property(EGONET5_NUM, egonet5_num);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveMapToGraph(
            final JanusGraph graph,
            final Long2ObjectMap<LongSet[]> egonetsMap,
            final Long2IntMap sarMap,
            final int numberOfHops) {
        // An id with no account vertex is printed and skipped; later entries are still saved.
        // The caller commits.
        try {
            // A failure while computing counts, rather than inside saveSummaryToGraph, reaches the
            // outer catch and ends the loop, so the ids after it are not saved.
            for (Long2ObjectMap.Entry<LongSet[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
                long id = idAndEgonets.getLongKey();
                LongSet[] egonets = idAndEgonets.getValue();
                long[] egonet1 = egonets[0].toLongArray();
                int egonet1_num = GraphUtil.trueAlertsCount(egonet1, sarMap);
                long[] egonet2 = egonets[1].toLongArray();
                int egonet2_num = GraphUtil.trueAlertsCount(egonet2, sarMap);
                long[] egonet3 = egonets[2].toLongArray();
                int egonet3_num = GraphUtil.trueAlertsCount(egonet3, sarMap);
                long[] egonet4 = egonets[3].toLongArray();
                int egonet4_num = GraphUtil.trueAlertsCount(egonet4, sarMap);
                long[] egonet5 = egonets[4].toLongArray();
                int egonet5_num = GraphUtil.trueAlertsCount(egonet5, sarMap);
                saveSummaryToGraph(graph, id,
                        egonet1_num, egonet2_num, egonet3_num, egonet4_num, egonet5_num,
                        numberOfHops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves counts that are already computed. Each entry goes through saveSummaryToGraph, so a
     * missing account vertex only skips that id, while a value array shorter than five stops the
     * whole loop. Nothing is committed.
     */
    public static void saveSummaryMapToGraph(
            final JanusGraph graph,
            final Long2ObjectMap<double[]> egonetsMap,
            final int numberOfHops) {
        try {
            for (Long2ObjectMap.Entry<double[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
                long id = idAndEgonets.getLongKey();
                double[] egonets = idAndEgonets.getValue();
                int egonet1_num = (int)egonets[0];
                int egonet2_num = (int)egonets[1];
                int egonet3_num = (int)egonets[2];
                int egonet4_num = (int)egonets[3];
                int egonet5_num = (int)egonets[4];
                saveSummaryToGraph(graph, id,
                        egonet1_num, egonet2_num, egonet3_num, egonet4_num, egonet5_num,
                        numberOfHops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drains the iterator into the graph in the same way as saveSummaryMapToGraph; unless a
     * failure stops the loop, the iterator is left exhausted. The caller commits.
     */
    public static void saveKeyValuesToGraph(
            final JanusGraph graph,
            final Iterator<KeyValue<Object, double[]>> keyValues,
            final int numberOfHops) {
        try {
            while (keyValues.hasNext()) {
                KeyValue<Object, double[]> kv = keyValues.next();
                long id = (long)kv.getKey();
                double[] egonets = kv.getValue();
                int egonet1_num = (int)egonets[0];
                int egonet2_num = (int)egonets[1];
                int egonet3_num = (int)egonets[2];
                int egonet4_num = (int)egonets[3];
                int egonet5_num = (int)egonets[4];
                saveSummaryToGraph(graph, id,
                        egonet1_num, egonet2_num, egonet3_num, egonet4_num, egonet5_num,
                        numberOfHops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes an egonet property only when byRemove is true and the property exists; with byRemove
     * false the vertex is left unchanged.
     */
    public static void initializeVertex(
            final Vertex v,
            final boolean byRemove) {
        if (v.property(EGONET1).isPresent() && byRemove)
            v.property(EGONET1).remove();
        if (v.property(EGONET2).isPresent() && byRemove)
            v.property(EGONET2).remove();
        if (v.property(EGONET3).isPresent() && byRemove)
            v.property(EGONET3).remove();
        if (v.property(EGONET4).isPresent() && byRemove)
            v.property(EGONET4).remove();
        if (v.property(EGONET5).isPresent() && byRemove)
            v.property(EGONET5).remove();
    }

    public static void initializeVertex(final Vertex v) {
        initializeVertex(v, false);
    }

    /**
     * Strips the five egonet properties from every vertex, then commits once, so all removals land
     * in a single transaction.
     */
    public static void initializeVertices(final Graph graph) {
        graph.vertices().forEachRemaining(v -> initializeVertex(v, true));
        graph.tx().commit();
    }

}
