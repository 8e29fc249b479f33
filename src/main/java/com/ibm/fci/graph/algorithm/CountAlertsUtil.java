/*
 * Gathers, for each vertex, five tiers of alert-id sets stored as the vertex properties alerts1 to
 * alerts5, and writes the per-tier counts back to "account" vertices. defineSchema creates the
 * property keys. addVertexToMap and addKeyValueToMap fold vertex properties or TinkerPop KeyValue
 * pairs into a shared map from a long id to five LongSets, and a repeated id unions its sets. The
 * convert methods turn that map, a map of five doubles, or an iterator of key-values into a JSON
 * array of node_id plus five counts. The save methods write those counts to the graph up to the
 * hop count, and initializeVertices strips the five properties from every vertex and commits.
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountAlertsUtil
{

    public static final boolean USE_MAP_REDUCE = true;
    public static final boolean SHOW_RAW_RESULT = false;
    public static enum PropertyType {
		JAVAARRAY,
    	TREESET,
    }
    /**
     * Selects how alert properties are stored and read back, as a long[] or as a collection of
     * Long; alertToJavaArray and the DUMMY_ALERTS values both follow it.
     */
    public static final PropertyType PROPERTY_TYPE = PropertyType.TREESET;
    
    public static final String VERTEX_LABEL = "countalerts_vertexlabel_vertex", 
    						   ALERTS1 = "alerts1",
    						   ALERTS2 = "alerts2",
    						   ALERTS3 = "alerts3",
    						   ALERTS4 = "alerts4",
    						   ALERTS5 = "alerts5",
    						   ALERTS1_NUM = "alerts1_num",
    						   ALERTS2_NUM = "alerts2_num",
    						   ALERTS3_NUM = "alerts3_num",
    						   ALERTS4_NUM = "alerts4_num",
    						   ALERTS5_NUM = "alerts5_num";
	
    /**
     * Empty property value in the chosen storage form. With TREESET, all five dummies are the same
     * LongSets.EMPTY_SET instance.
     */
    public static final Object DUMMY_ALERTS1 = PROPERTY_TYPE == PropertyType.JAVAARRAY?
    		LongArrays.EMPTY_ARRAY: (PROPERTY_TYPE == PropertyType.TREESET? LongSets.EMPTY_SET: null);
    public static final Object DUMMY_ALERTS2 = DUMMY_ALERTS1;
    public static final Object DUMMY_ALERTS3 = DUMMY_ALERTS2;
    public static final Object DUMMY_ALERTS4 = DUMMY_ALERTS3;
    public static final Object DUMMY_ALERTS5 = DUMMY_ALERTS4;
	
	public static final String EDGE_LABEL = "countalerts_edgelabel_edge";
	
	public static final String NUM_OF_WORKERS = "countalerts_configuration_numOfWorkers",
			NUM_OF_ROUNDS = "countalerts_configuration_numOfRounds",
			ROUND = "countalerts_configuration_round",
			TERMINATING_ROUND = "number_of_hops";
	
	/**
	 * Defaults that pair with the configuration keys above: 1 worker, 1 round and 5 hops.
	 */
	public static final int DEFAULT_NUM_OF_WORKERS = 1,
			DEFAULT_NUM_OF_ROUNDS = 1,
			DEFAULT_TERMINATING_ROUND = 5;
	
    /**
     * Each alert key is created only when missing, so a second call adds nothing, and an existing
     * key keeps its data type even if alertDataType differs. alertDataType must match
     * PROPERTY_TYPE, because alertToJavaArray casts stored values to long[] or to
     * Collection<Long>.
     */
    public static void defineSchema(JanusGraphManagement mgmt, Class<?> alertDataType) {
    	GraphUtil.defineLabels(mgmt, VERTEX_LABEL, EDGE_LABEL);
		GraphUtil.defineVertexId(mgmt);
		GraphUtil.defineSar(mgmt);
		
		if (!mgmt.containsPropertyKey(ALERTS1)) {
			mgmt.makePropertyKey(ALERTS1).dataType(alertDataType).cardinality(Cardinality.SINGLE).make();
		}
    	
		if (!mgmt.containsPropertyKey(ALERTS2)) {
			mgmt.makePropertyKey(ALERTS2).dataType(alertDataType).cardinality(Cardinality.SINGLE).make();
		}
		
		if (!mgmt.containsPropertyKey(ALERTS3)) {
			mgmt.makePropertyKey(ALERTS3).dataType(alertDataType).cardinality(Cardinality.SINGLE).make();
		}
		
		if (!mgmt.containsPropertyKey(ALERTS4)) {
			mgmt.makePropertyKey(ALERTS4).dataType(alertDataType).cardinality(Cardinality.SINGLE).make();
		}
		
		if (!mgmt.containsPropertyKey(ALERTS5)) {
			mgmt.makePropertyKey(ALERTS5).dataType(alertDataType).cardinality(Cardinality.SINGLE).make();
		}
    }
    
    public static long[] alertToJavaArray(long[] alert) {
    	return alert;
    }
    /**
     * Unboxes each element, so a null element throws NullPointerException.
     */
    public static long[] alertToJavaArray(Collection<Long> alert) {
    	return alert.stream().mapToLong(v -> v).toArray();
    }
    /**
     * Chooses the branch from PROPERTY_TYPE, not from the runtime class, so a value stored in the
     * other form fails with ClassCastException. Callers cast their argument to Object so that this
     * overload is picked. For example, with TREESET a set {7, 3} becomes a long[] in that set's
     * iteration order.
     */
    public static long[] alertToJavaArray(Object alert) {
    	if (PropertyType.JAVAARRAY == PROPERTY_TYPE)
    		return alertToJavaArray((long[])alert);
    	else if (PropertyType.TREESET == PROPERTY_TYPE)
    		return alertToJavaArray((Collection<Long>)alert);
    	return new long[0];
    }
    
    /**
     * Merges one vertex's five alert properties into the entry for its native id, creating five
     * empty sets the first time the id is seen. A later call for the same id unions into the same
     * sets, so duplicate alert ids collapse. All five properties must be present, since
     * Vertex.value throws for a missing property.
     */
    public static void addVertexToMap(Vertex v, Long2ObjectMap<LongSet[]> alertsMap) {
    	long id = GraphUtil.getNativeId(v);
    	LongSet[] alerts = alertsMap.get(id);
    	if (alerts == null) {
    		// Slot i holds the alerts of property ALERTS(i+1); every reader in this class indexes
    		// 0 to 4 in this order.
    		alerts = new LongSet[5];
    		for (int i = 0; i < alerts.length; ++i)
    			alerts[i] = new LongOpenHashSet();
    		alertsMap.put(id, alerts);
    	}
    	LongSet alert1 = alerts[0];
		long[] alert1Add = alertToJavaArray((Object)v.value(CountAlertsUtil.ALERTS1));
		// LongArrayList.wrap gives addAll a list view over the array without copying it first.
		alert1.addAll(LongArrayList.wrap(alert1Add));
    	LongSet alert2 = alerts[1];
    	long[] alert2Add = alertToJavaArray((Object)v.value(CountAlertsUtil.ALERTS2));
		alert2.addAll(LongArrayList.wrap(alert2Add));
    	LongSet alert3 = alerts[2];
    	long[] alert3Add = alertToJavaArray((Object)v.value(CountAlertsUtil.ALERTS3));
		alert3.addAll(LongArrayList.wrap(alert3Add));
    	LongSet alert4 = alerts[3];
    	long[] alert4Add = alertToJavaArray((Object)v.value(CountAlertsUtil.ALERTS4));
		alert4.addAll(LongArrayList.wrap(alert4Add));
    	LongSet alert5 = alerts[4];
    	long[] alert5Add = alertToJavaArray((Object)v.value(CountAlertsUtil.ALERTS5));
		alert5.addAll(LongArrayList.wrap(alert5Add));
    }
    
    /**
     * Performs the same merge as addVertexToMap, but from a key-value pair. The key must be a
     * boxed Long, which the cast unboxes, and the value must hold at least five alert values in
     * tier order, each in PROPERTY_TYPE form.
     */
    public static void addKeyValueToMap(KeyValue<Object, Object[]> kv, Long2ObjectMap<LongSet[]> alertsMap) {
    	long id = (long)kv.getKey();
    	LongSet[] alerts = alertsMap.get(id);
    	if (alerts == null) {
    		alerts = new LongSet[5];
    		for (int i = 0; i < alerts.length; ++i)
    			alerts[i] = new LongOpenHashSet();
    		alertsMap.put(id, alerts);
    	}
    	Object[] value = kv.getValue();
    	LongSet alert1 = alerts[0];
		long[] alert1Add = alertToJavaArray(value[0]);
		alert1.addAll(LongArrayList.wrap(alert1Add));
    	LongSet alert2 = alerts[1];
    	long[] alert2Add = alertToJavaArray(value[1]);
		alert2.addAll(LongArrayList.wrap(alert2Add));
    	LongSet alert3 = alerts[2];
    	long[] alert3Add = alertToJavaArray(value[2]);
		alert3.addAll(LongArrayList.wrap(alert3Add));
    	LongSet alert4 = alerts[3];
    	long[] alert4Add = alertToJavaArray(value[3]);
		alert4.addAll(LongArrayList.wrap(alert4Add));
    	LongSet alert5 = alerts[4];
    	long[] alert5Add = alertToJavaArray(value[4]);
		alert5.addAll(LongArrayList.wrap(alert5Add));
    }
    
    /**
     * Keeps one summary per id: a later pair with the same key replaces the earlier array instead
     * of adding to it.
     */
    public static void addKeyValueToSummaryMap(KeyValue<Object, double[]> kv, Long2ObjectMap<double[]> alertsMap)
    {
		long id = (long)kv.getKey();
    	double[] value = kv.getValue();
    	alertsMap.put(id, value);
    }

    /**
     * Produces an object with node_id and the five ALERTS*_NUM keys holding the given counts.
     */
    public static JSONObject convertToJSONObject(
    		long id, 
    		int alert1_num, 
    		int alert2_num, 
    		int alert3_num, 
    		int alert4_num, 
    		int alert5_num, 
    		long[]... alerts) throws JSONException
    {
		JSONObject vv = new JSONObject();
		vv.put("node_id", id);
		vv.put(ALERTS1_NUM, alert1_num);
		vv.put(ALERTS2_NUM, alert2_num);
		vv.put(ALERTS3_NUM, alert3_num);
		vv.put(ALERTS4_NUM, alert4_num);
		vv.put(ALERTS5_NUM, alert5_num);
		return vv;
    }
    
    /**
     * Iterates in the map's own order, turns each tier's set into an array and counts it through
     * GraphUtil.trueAlertsCount with alertsCountMap. A maxCount above zero caps the output: with
     * 10 entries and maxCount 3, three objects come back, while zero or less returns all of them.
     * Any exception is printed, and the array built so far is returned.
     */
    public static JSONArray convertMapToJSONArray(Long2ObjectMap<LongSet[]> alertsMap, Long2IntMap alertsCountMap, int maxCount) {
		JSONArray jsonArray = new JSONArray();
		try {
			int count = 0;
			for (Long2ObjectMap.Entry<LongSet[]> idAndAlerts : alertsMap.long2ObjectEntrySet()) {
				long id = idAndAlerts.getLongKey();
				LongSet[] alerts = idAndAlerts.getValue();
				long[] alert1 = alerts[0].toLongArray();
				int alert1_num = GraphUtil.trueAlertsCount(alert1, alertsCountMap);
				long[] alert2 = alerts[1].toLongArray();
				int alert2_num = GraphUtil.trueAlertsCount(alert2, alertsCountMap);
				long[] alert3 = alerts[2].toLongArray();
				int alert3_num = GraphUtil.trueAlertsCount(alert3, alertsCountMap);
				long[] alert4 = alerts[3].toLongArray();
				int alert4_num = GraphUtil.trueAlertsCount(alert4, alertsCountMap);
				long[] alert5 = alerts[4].toLongArray();
				int alert5_num = GraphUtil.trueAlertsCount(alert5, alertsCountMap);
				JSONObject vv = 
						convertToJSONObject(id, alert1_num, alert2_num, alert3_num, alert4_num, alert5_num, 
								alert1, alert2, alert3, alert4, alert5);
				jsonArray.put(vv);
				// The cap is tested after the put, so the entry that reaches maxCount is still
				// included.
				if (maxCount > 0)
					if (++count >= maxCount)
						break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
    
    /**
     * Takes the counts from the stored doubles instead of counting sets, with the same maxCount
     * rule and error handling as convertMapToJSONArray.
     */
    public static JSONArray convertSummaryMapToJSONArray(Long2ObjectMap<double[]> alertsMap, int maxCount) {
		JSONArray jsonArray = new JSONArray();
		try {
			int count = 0;
			for (Long2ObjectMap.Entry<double[]> idAndAlerts : alertsMap.long2ObjectEntrySet()) {
				long id = idAndAlerts.getLongKey();
				double[] alerts = idAndAlerts.getValue();
				// The narrowing cast truncates toward zero: 4.9 becomes 4, NaN becomes 0, and
				// values beyond the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
				int alert1_num = (int)alerts[0];
				int alert2_num = (int)alerts[1];
				int alert3_num = (int)alerts[2];
				int alert4_num = (int)alerts[3];
				int alert5_num = (int)alerts[4];
				JSONObject vv = 
						convertToJSONObject(id, alert1_num, alert2_num, alert3_num, alert4_num, alert5_num);
				jsonArray.put(vv);
				if (maxCount > 0)
					if (++count >= maxCount)
						break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Consumes the iterator, and when maxCount stops the loop early the remaining pairs stay
	 * unread. Keys must be boxed Longs, and each value needs five entries.
	 */
	public static JSONArray convertKeyValuesToJSONArray(Iterator<KeyValue<Object, double[]>> keyValues, int maxCount)
	{
		JSONArray jsonArray = new JSONArray();
		try {
			int count = 0;
			for (Iterator<KeyValue<Object, double[]>> iterator = keyValues; iterator.hasNext();) {
				KeyValue<Object, double[]> kv = iterator.next();
				long id = (long)kv.getKey();
				double[] alerts = kv.getValue();
				int alert1_num = (int)alerts[0];
				int alert2_num = (int)alerts[1];
				int alert3_num = (int)alerts[2];
				int alert4_num = (int)alerts[3];
				int alert5_num = (int)alerts[4];
				JSONObject vv = 
						convertToJSONObject(id, alert1_num, alert2_num, alert3_num, alert4_num, alert5_num);
				jsonArray.put(vv);
				if (maxCount > 0)
					if (++count >= maxCount)
						break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	public static void saveSummaryToGraph(JanusGraph graph, long id, int alert1_num, 
			int alert2_num, int alert3_num, int alert4_num, int alert5_num, int numberOfHops)
	{
		try {
			// The target is the "account" vertex with a matching node_id. next() throws if none
			// exists (the maps also hold the ids of non-account vertices); that is printed here, so
			// the callers go on with the next entry. A failed write reaches the caller.
			Vertex targetVertex = graph.traversal().V().hasLabel("account").has("node_id", id).next();
			// Only the first numberOfHops tiers are written. With 3 hops, alerts1_num to
			// alerts3_num are set and the other two keep their old values; 0 or less writes
			// nothing, and anything above 5 acts as 5. Nothing is committed here.
			if (numberOfHops >= 1)
				targetVertex.property(ALERTS1_NUM, alert1_num);
			if (numberOfHops >= 2)
				targetVertex.property(ALERTS2_NUM, alert2_num);
			if (numberOfHops >= 3)
				targetVertex.property(ALERTS3_NUM, alert3_num);
			if (numberOfHops >= 4)
				targetVertex.property(ALERTS4_NUM, alert4_num);
			if (numberOfHops >= 5)
				targetVertex.property(ALERTS5_NUM, alert5_num);
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts each tier as convertMapToJSONArray does, then writes the counts through
	 * saveSummaryToGraph. A missing vertex is printed and skipped inside that call. Any other
	 * exception ends the loop and is rethrown as a RuntimeException, and the entries already
	 * written stay in the current transaction until the caller commits.
	 */
	public static void saveMapToGraph(JanusGraph graph, Long2ObjectMap<LongSet[]> alertsMap, Long2IntMap alertsCountMap, int numberOfHops)
	{
		try {
			for (Long2ObjectMap.Entry<LongSet[]> idAndAlerts : alertsMap.long2ObjectEntrySet()) {
				long id = idAndAlerts.getLongKey();
				LongSet[] alerts = idAndAlerts.getValue();
				long[] alert1 = alerts[0].toLongArray();
				int alert1_num = GraphUtil.trueAlertsCount(alert1, alertsCountMap);
				long[] alert2 = alerts[1].toLongArray();
				int alert2_num = GraphUtil.trueAlertsCount(alert2, alertsCountMap);
				long[] alert3 = alerts[2].toLongArray();
				int alert3_num = GraphUtil.trueAlertsCount(alert3, alertsCountMap);
				long[] alert4 = alerts[3].toLongArray();
				int alert4_num = GraphUtil.trueAlertsCount(alert4, alertsCountMap);
				long[] alert5 = alerts[4].toLongArray();
				int alert5_num = GraphUtil.trueAlertsCount(alert5, alertsCountMap);
				saveSummaryToGraph(graph, id, 
						alert1_num, alert2_num, alert3_num, alert4_num, alert5_num, numberOfHops);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Works like saveMapToGraph, but truncates the stored doubles to int counts; failure handling
	 * is the same, and it does not commit.
	 */
	public static void saveSummaryMapToGraph(JanusGraph graph, Long2ObjectMap<double[]> alertsMap, int numberOfHops)
	{
		try {
			for (Long2ObjectMap.Entry<double[]> idAndAlerts : alertsMap.long2ObjectEntrySet()) {
				long id = idAndAlerts.getLongKey();
				double[] alerts = idAndAlerts.getValue();
				int alert1_num = (int)alerts[0];
				int alert2_num = (int)alerts[1];
				int alert3_num = (int)alerts[2];
				int alert4_num = (int)alerts[3];
				int alert5_num = (int)alerts[4];
				saveSummaryToGraph(graph, id, 
						alert1_num, alert2_num, alert3_num, alert4_num, alert5_num, numberOfHops);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Streams key-value pairs straight to the graph without building a map, so the iterator is
	 * fully consumed unless an exception stops it.
	 */
	public static void saveKeyValuesToGraph(JanusGraph graph, Iterator<KeyValue<Object, double[]>> keyValues, int numberOfHops)
	{
		try {
			for (Iterator<KeyValue<Object, double[]>> iterator = keyValues; iterator.hasNext();) {
				KeyValue<Object, double[]> kv = iterator.next();
				long id = (long)kv.getKey();
				double[] alerts = kv.getValue();
				int alert1_num = (int)alerts[0];
				int alert2_num = (int)alerts[1];
				int alert3_num = (int)alerts[2];
				int alert4_num = (int)alerts[3];
				int alert5_num = (int)alerts[4];
				saveSummaryToGraph(graph, id, 
						alert1_num, alert2_num, alert3_num, alert4_num, alert5_num, numberOfHops);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes each of the five alert properties that is present, and only when byRemove is true.
	 * With false, the vertex is left untouched.
	 */
	public static void initializeVertex(Vertex v, boolean byRemove)
	{
		if (v.property(ALERTS1).isPresent() && byRemove)
			v.property(ALERTS1).remove();
		if (v.property(ALERTS2).isPresent() && byRemove)
			v.property(ALERTS2).remove();
		if (v.property(ALERTS3).isPresent() && byRemove)
			v.property(ALERTS3).remove();
		if (v.property(ALERTS4).isPresent() && byRemove)
			v.property(ALERTS4).remove();
		if (v.property(ALERTS5).isPresent() && byRemove)
			v.property(ALERTS5).remove();
	}
	/**
	 * Passes false, so no property is removed.
	 */
	public static void initializeVertex(Vertex v) {
		initializeVertex(v, false);
	}
	
	/**
	 * Visits every vertex and then commits once, so all removals land in a single transaction. If
	 * a removal throws midway, the commit is never reached and the changes stay uncommitted.
	 */
	public static void initializeVertices(Graph graph)
	{
		graph.vertices().forEachRemaining(v -> CountAlertsUtil.initializeVertex(v, true));
		graph.tx().commit();
	}
}
