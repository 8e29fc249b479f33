/*
 * Walks every vertex of the graph once, counts its incoming and outgoing edges through GraphUtil
 * and merges both counts into the vertex's entry of the shared AnalyticsResults map. When the JSON
 * setting is true, it also builds one node_id/deg_in/deg_out object per vertex and returns the
 * array under JSON; otherwise the returned map is empty.
 */
package com.ibm.fci.graph.algorithm;

import com.ibm.fci.graph.controller.AnalyticsResults;
import com.ibm.fci.graph.controller.ResultObject;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.janusgraph.core.JanusGraph;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the incoming and outgoing edges of each vertex and stores them as "deg_in" and "deg_out" in
 * AnalyticsResults; optionally returns them as JSON under JSON.
 */
public class DegreeAlgorithm implements IFCIGraphAlgorithm {

	public static final String RETURN_JSON = "degree_returnJson";
	public static final boolean DEFAULT_RETURN_JSON = false;
	public static final String JSON = "json";
	public static final String DEG_IN = "deg_in";
	public static final String DEG_OUT = "deg_out";

	private static Logger logger = LoggerFactory.getLogger(DegreeAlgorithm.class);

	@Override
	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
		Map<String, Object> resultMap = new HashMap<>();
		try {
			// Any value other than a case-insensitive "true" turns JSON output off, and a missing
			// key falls back to "false".
			boolean returnJson = Boolean.parseBoolean(configParams.getConfigParams().getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));
			logger.info(RETURN_JSON + "=" + returnJson);
			JSONArray jsonArray = new JSONArray();
			Long2ObjectMap<ResultObject> results = AnalyticsResults.getInstance().getResultMap();
			inMemoryGraph.vertices().forEachRemaining(v -> {
				long vertexId = GraphUtil.getNativeId(v);
				int inDegree = GraphUtil._getDegree(v, Direction.IN);
				int outDegree = GraphUtil._getDegree(v, Direction.OUT);
				// An entry already written by another algorithm is reused, so its other properties
				// stay and only deg_in and deg_out are overwritten.
				ResultObject obj = results.get(vertexId);
				if (obj == null) {
					obj = new ResultObject();
					obj.setVertexId(vertexId);
				}
				obj.getPropertyMap().put(DEG_IN, inDegree);
				obj.getPropertyMap().put(DEG_OUT, outDegree);
				results.put(vertexId, obj);
				if (returnJson) {
					JSONObject vv = new JSONObject();
					vv.put("node_id", vertexId);
					vv.put(DEG_IN, inDegree);
					vv.put(DEG_OUT, outDegree);
					jsonArray.put(vv);
				}
			});
			if (returnJson) {
				resultMap.put(JSON, jsonArray.toString());
			}
			logger.info("Degree algorithm completed...");
		} catch (Exception e) {
			logger.error("Degree algorithm failed", e);
			throw new IllegalStateException("Degree algorithm failed", e);
		}
		return resultMap;
	}
}
