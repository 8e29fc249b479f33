/*
 * Holds the shared schema names, value conversions and result writers for the ego-network
 * computation. Per-vertex ego1/ego2 id sets come either from graph vertices or from key-value
 * pairs, and are merged into a map from native id to a pair of LongSets. Next to it, a second map
 * records which ids carry a true sar flag. From the merged map, or from precomputed four-number
 * summaries, each entry becomes a count and a proportion per set, which is emitted as JSON objects
 * or written back onto account vertices. How ego1/ego2 values are stored is fixed by
 * PROPERTY_TYPE, and each conversion of a stored value branches on it.
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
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

public class EgoNetworkUtil {

	static public final boolean USE_MAP_REDUCE = true;
	static public final boolean SHOW_RAW_RESULT = false;
	
	static public enum PropertyType {
		JAVAARRAY,
		TREESET
	}
	/**
	 * Selects how ego1/ego2 values are held; the Object overload of egonetToJavaArray and the
	 * DUMMY_EGONET constants both branch on it, and with TREESET a stored value is treated as a
	 * Collection<Long>.
	 */
	static public final PropertyType PROPERTY_TYPE = PropertyType.TREESET;
	
	static public final String VERTEX_LABEL = "egonetwork_vertexlabel_vertex";
	
	static public final String EGONET1 = "ego1";
	static public final String EGONET2 = "ego2";
	static public final String EGONET1_NUM = "ego1_num";
	static public final String EGONET2_NUM = "ego2_num";
	static public final String EGONET1_PROP = "ego1_prop";
	static public final String EGONET2_PROP = "ego2_prop";
	
	/**
	 * An empty value in the selected representation; with TREESET this is the shared empty
	 * LongSet, and DUMMY_EGONET2 refers to the same object.
	 */
	static public final Object DUMMY_EGONET1 = (EgoNetworkUtil.PROPERTY_TYPE == PropertyType.JAVAARRAY) ? LongArrays.EMPTY_ARRAY :
		(EgoNetworkUtil.PROPERTY_TYPE == PropertyType.TREESET) ? LongSets.EMPTY_SET : null;
	static public final Object DUMMY_EGONET2 = DUMMY_EGONET1;
	
	static public final String EDGE_LABEL = "egonetwork_edgelabel_edge";
	
	static public final String NUM_OF_WORKERS = "egonetwork_configuration_numOfWorkers";
	static public final String NUM_OF_ROUNDS = "egonetwork_configuration_numOfRounds";
	static public final String ROUND = "egonetwork_configuration_round";
	
	static public final int DEFAULT_NUM_OF_WORKERS = 1;
	static public final int DEFAULT_NUM_OF_ROUNDS = 1;
	
	/**
	 * Adds the labels and the vertex id and sar keys through GraphUtil, then the six ego-network
	 * keys, each single-valued. A key is made only when missing, so a repeat call leaves existing
	 * keys as they are. egonetDataType sets the type of ego1/ego2, while counts are Integer and
	 * proportions Double. Nothing is committed here.
	 */
	static public void defineSchema(JanusGraphManagement mgmt, Class<?> egonetDataType) {
		GraphUtil.defineLabels(mgmt, VERTEX_LABEL, EDGE_LABEL);
		GraphUtil.defineVertexId(mgmt);
		GraphUtil.defineSar(mgmt);

		if (!mgmt.containsPropertyKey(EGONET1))
			mgmt.makePropertyKey(EGONET1).dataType(egonetDataType).cardinality(Cardinality.SINGLE).make();
		if (!mgmt.containsPropertyKey(EGONET2))
			mgmt.makePropertyKey(EGONET2).dataType(egonetDataType).cardinality(Cardinality.SINGLE).make();

		if (!mgmt.containsPropertyKey(EGONET1_NUM))
			mgmt.makePropertyKey(EGONET1_NUM).dataType(Integer.class).cardinality(Cardinality.SINGLE).make();
		if (!mgmt.containsPropertyKey(EGONET2_NUM))
			mgmt.makePropertyKey(EGONET2_NUM).dataType(Integer.class).cardinality(Cardinality.SINGLE).make();
		
		if (!mgmt.containsPropertyKey(EGONET1_PROP))
			mgmt.makePropertyKey(EGONET1_PROP).dataType(Double.class).cardinality(Cardinality.SINGLE).make();
		if (!mgmt.containsPropertyKey(EGONET2_PROP))
			mgmt.makePropertyKey(EGONET2_PROP).dataType(Double.class).cardinality(Cardinality.SINGLE).make();
		
	}
	
	static public long[] egonetToJavaArray(long[] egonet) {
		return egonet;
	}
	
	static public long[] egonetToJavaArray(Collection<Long> egonet) {
		return egonet.stream().mapToLong(v -> v).toArray();
	}
	
	/**
	 * Dispatches on PROPERTY_TYPE, not on the runtime type of egonet, so under TREESET the
	 * argument must be a Collection<Long> or the cast throws ClassCastException; a set {7, 3}
	 * becomes a two-element long[] in the set's iteration order.
	 */
	static public long[] egonetToJavaArray(Object egonet) {
		if (PropertyType.JAVAARRAY == PROPERTY_TYPE)
			return egonetToJavaArray((long[])egonet);
		else if (PropertyType.TREESET == PROPERTY_TYPE)
			return egonetToJavaArray((Collection<Long>)egonet);
		else
			return new long[] {};
	}
	
	/**
	 * Merges one vertex's ego1 and ego2 into the entry for its native id, creating two empty hash
	 * sets the first time the id is seen. The sets act as unions, so adding {1,2} and later {2,3}
	 * for the same id leaves {1,2,3}. A null sarMap skips sar collection.
	 */
	static public void addVertexToMap(Vertex v, Long2ObjectMap<LongSet[]> egonetsMap, Long2BooleanMap sarMap) {
		long id = GraphUtil.getNativeId(v);
		
		LongSet[] egonets = egonetsMap.get(id);
		if (egonets == null) {
			egonets = new LongSet[2];
			for (int i = 0; i < egonets.length; i++) {
				egonets[i] = new LongOpenHashSet();
			}
			egonetsMap.put(id, egonets);
		}
		
		LongSet egonet1 = egonets[0];
		// Casting to Object selects the dispatching overload for the generic value() result.
		long[] egonet1Add = egonetToJavaArray((Object)v.value(EGONET1));
		egonet1.addAll(LongArrayList.wrap(egonet1Add));

		LongSet egonet2 = egonets[1];
		long[] egonet2Add = egonetToJavaArray((Object)v.value(EGONET2));
		egonet2.addAll(LongArrayList.wrap(egonet2Add));

		if (sarMap != null) {
			// A missing sar property counts as false, and only true flags are put, so sarMap lists
			// just the flagged ids and an earlier true entry is never replaced by false.
			boolean sar = (Boolean)v.property("sar").orElse(false);
			if (sar) {
				sarMap.put(id, sar);
			}
		}
	}
	
	/**
	 * Same merge as addVertexToMap for pairs whose key is the native id as a Long and whose value
	 * is laid out as [ego1, ego2, sar]; value[2] must be a Boolean whenever sarMap is non-null, or
	 * the cast fails.
	 */
	static public void addKeyValueToMap(KeyValue<Object, Object[]> kv, Long2ObjectMap<LongSet[]> egonetsMap, Long2BooleanMap sarMap) {
		long id = (long)kv.getKey();
		
		LongSet[] egonets = egonetsMap.get(id);
		if (egonets == null) {
			egonets = new LongSet[2];
			for (int i = 0; i < egonets.length; i++) {
				egonets[i] = new LongOpenHashSet();
			}
			egonetsMap.put(id, egonets);
		}
		
		Object[] value = kv.getValue();
		LongSet egonet1 = egonets[0];
		long[] egonet1Add = egonetToJavaArray(value[0]);
		egonet1.addAll(LongArrayList.wrap(egonet1Add));

		LongSet egonet2 = egonets[1];
		long[] egonet2Add = egonetToJavaArray(value[1]);
		egonet2.addAll(LongArrayList.wrap(egonet2Add));

		if (sarMap != null) {
			boolean sar = (boolean)value[2];
			if (sar) {
				sarMap.put(id, sar);
			}
		}
	}

	// key is a node_id value
	static public void addKeyValueToSummaryMap(KeyValue<Object, double[]> kv, Long2ObjectMap<double[]> egonetsMap) {
		// Stores the summary array as is, replacing any earlier entry for the same id rather than
		// merging with it.
		long id = (long)kv.getKey();
			
		double[] value = kv.getValue();
		egonetsMap.put(id, value);
	}
	
	/**
	 * Builds one output object from node_id and the four summary keys. An empty set yields a
	 * proportion of 0/0 = NaN, which is written as JSON null because org.json refuses non-finite
	 * numbers.
	 */
	static public JSONObject convertToJSONObject(long id, int egonet1_num, double egonet1_prop, int egonet2_num, double egonet2_prop,
		long[] ... egonets) throws JSONException {
		JSONObject vv = new JSONObject();

		vv.put("node_id", id);
		vv.put(EGONET1_NUM, egonet1_num);
		vv.put(EGONET1_PROP, Double.isNaN(egonet1_prop) ? JSONObject.NULL : egonet1_prop);
		vv.put(EGONET2_NUM, egonet2_num);
		vv.put(EGONET2_PROP, Double.isNaN(egonet2_prop) ? JSONObject.NULL : egonet2_prop);
		
		return vv;
	}
	
	/**
	 * Emits one object per map entry in the map's iteration order. Each count comes from
	 * GraphUtil.trueCount over the set and sarMap, and the proportion divides it by the set size,
	 * so 2 of 8 gives 0.25. An exception ends the loop but keeps the objects already added.
	 */
	static public JSONArray convertMapToJSONArray(Long2ObjectMap<LongSet[]> egonetsMap, Long2BooleanMap sarMap, int maxCount) {
		JSONArray jsonArray = new JSONArray();
		try {
			int count = 0;
			for (Long2ObjectMap.Entry<LongSet[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
				long id = idAndEgonets.getLongKey();
				LongSet[] egonets = idAndEgonets.getValue();
				
				long[] egonet1 = egonets[0].toLongArray();
				int egonet1_num = GraphUtil.trueCount(egonet1, sarMap);
				double egonet1_prop = (double)egonet1_num / egonet1.length;
				
				long[] egonet2 = egonets[1].toLongArray();
				int egonet2_num = GraphUtil.trueCount(egonet2, sarMap);
				double egonet2_prop = (double)egonet2_num / egonet2.length;
						
				JSONObject vv = convertToJSONObject(id, egonet1_num, egonet1_prop, egonet2_num, egonet2_prop, egonet1, egonet2);
				jsonArray.put(vv);
				
				// maxCount <= 0 means no limit; otherwise count grows after each add, so with
				// maxCount 2 the first pass leaves 1 and continues and the second reaches 2 and
				// breaks.
				if (maxCount <= 0 || ++count < maxCount)
					continue;
				else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}
	
	/**
	 * Same output as convertMapToJSONArray, from precomputed arrays laid out as [ego1 count, ego1
	 * proportion, ego2 count, ego2 proportion].
	 */
	static public JSONArray convertSummaryMapToJSONArray(Long2ObjectMap<double[]> egonetsMap, int maxCount) {
		JSONArray jsonArray = new JSONArray();
		try {
			int count = 0;
			for (Long2ObjectMap.Entry<double[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
				long id = idAndEgonets.getLongKey();
				double[] egonets = idAndEgonets.getValue();
				
				// Counts travel as doubles and are truncated back to int, so 3.0 becomes 3.
				int egonet1_num = (int)egonets[0];
				double egonet1_prop = egonets[1];				
				int egonet2_num = (int)egonets[2];
				double egonet2_prop = egonets[3];
						
				JSONObject vv = convertToJSONObject(id, egonet1_num, egonet1_prop, egonet2_num, egonet2_prop);
				jsonArray.put(vv);
				
				if (maxCount <= 0 || ++count < maxCount)
					continue;
				else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}
	
	/**
	 * Reads summary pairs straight from the iterator, consuming at most maxCount of them when
	 * maxCount is positive; pairs past the limit stay unread in the iterator.
	 */
	static public JSONArray convertKeyValuesToJSONArray(Iterator<KeyValue<Object, double[]>> keyValues, int maxCount) {
		JSONArray jsonArray = new JSONArray();
		try {
			int count = 0;
			do {
				if (!keyValues.hasNext())
					break;
				
				KeyValue<Object, double[]> kv = keyValues.next();
				long id = (long)kv.getKey();
				double[] egonets = kv.getValue();
				
				int egonet1_num = (int)egonets[0];
				double egonet1_prop = egonets[1];				
				int egonet2_num = (int)egonets[2];
				double egonet2_prop = egonets[3];
						
				JSONObject vv = convertToJSONObject(id, egonet1_num, egonet1_prop, egonet2_num, egonet2_prop);
				jsonArray.put(vv);
				
				if (maxCount <= 0 || ++count < maxCount)
					continue;
				else
					break;
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}
	
	static public void saveSummaryToGraph(JanusGraph graph, long id, int egonet1_num, double egonet1_prop, int egonet2_num, double egonet2_prop) {
		try {
			// Only vertices labelled "account" are searched. next() throws if no vertex has this
			// node_id; that failure is printed here, so the callers go on with the next entry.
			// Nothing is committed here.
			Vertex targetVertex = graph.traversal().V().hasLabel("account").has("node_id", id).next();

			// These keys are single-valued in defineSchema, so each write replaces the vertex's
			// previous value instead of adding another.
			targetVertex.property(EGONET1_NUM, egonet1_num);
			targetVertex.property(EGONET1_PROP, egonet1_prop);
			targetVertex.property(EGONET2_NUM, egonet2_num);
			targetVertex.property(EGONET2_PROP, egonet2_prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each entry costs one vertex lookup. An id that is not found is skipped, and nothing is
	 * committed.
	 */
	static public void saveMapToGraph(JanusGraph graph, Long2ObjectMap<LongSet[]> egonetsMap, Long2BooleanMap sarMap) {
		try {
			for (Long2ObjectMap.Entry<LongSet[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
				long id = idAndEgonets.getLongKey();
				LongSet[] egonets = idAndEgonets.getValue();
				
				long[] egonet1 = egonets[0].toLongArray();
				int egonet1_num = GraphUtil.trueCount(egonet1, sarMap);
				// An empty set gives 0/0 = NaN, which is stored on the vertex as is, unlike the
				// JSON path that turns it into null.
				double egonet1_prop = (double)egonet1_num / egonet1.length;
				
				long[] egonet2 = egonets[1].toLongArray();
				int egonet2_num = GraphUtil.trueCount(egonet2, sarMap);
				double egonet2_prop = (double)egonet2_num / egonet2.length;
						
				saveSummaryToGraph(graph, id, egonet1_num, egonet1_prop, egonet2_num, egonet2_prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes precomputed arrays, laid out as in convertSummaryMapToJSONArray, with one vertex
	 * lookup per entry.
	 */
	static public void saveSummaryMapToGraph(JanusGraph graph, Long2ObjectMap<double[]> egonetsMap) {
		try {
			for (Long2ObjectMap.Entry<double[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
				long id = idAndEgonets.getLongKey();
				double[] egonets = idAndEgonets.getValue();
				
				int egonet1_num = (int)egonets[0];
				double egonet1_prop = egonets[1];				
				int egonet2_num = (int)egonets[2];
				double egonet2_prop = egonets[3];
						
				saveSummaryToGraph(graph, id, egonet1_num, egonet1_prop, egonet2_num, egonet2_prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drains the whole iterator, since a failed lookup is caught inside saveSummaryToGraph and
	 * does not end the loop.
	 */
	static public void saveKeyValuesToGraph(JanusGraph graph, Iterator<KeyValue<Object, double[]>> keyValues) {
		try {
			do {
				if (!keyValues.hasNext())
					break;
				
				KeyValue<Object, double[]> kv = keyValues.next();
				long id = (long)kv.getKey();
				double[] egonets = kv.getValue();
				
				int egonet1_num = (int)egonets[0];
				double egonet1_prop = egonets[1];				
				int egonet2_num = (int)egonets[2];
				double egonet2_prop = egonets[3];
						
				saveSummaryToGraph(graph, id, egonet1_num, egonet1_prop, egonet2_num, egonet2_prop);
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes ego1 and ego2 only when byRemove is true; with false, as the one-argument overload
	 * passes, the vertex stays unchanged.
	 */
	static public void initializeVertex(Vertex v, boolean byRemove) {
		if (v.property(EGONET1).isPresent() && byRemove)
			v.property(EGONET1).remove();
		if (v.property(EGONET2).isPresent() && byRemove)
			v.property(EGONET2).remove();
	}
	
	static public void initializeVertex(Vertex v) {
		initializeVertex(v, false);
	}
	
	/**
	 * Clears ego1 and ego2 on every vertex and then commits once, so all removals land in a single
	 * transaction.
	 */
	static public void initializeVertices(Graph graph) {
		graph.vertices().forEachRemaining(v -> {initializeVertex(v, true);});
		graph.tx().commit();
	}
}
