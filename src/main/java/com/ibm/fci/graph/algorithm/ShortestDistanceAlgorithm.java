/*
 * Computes hop counts by a level-by-level breadth-first search seeded with every SAR vertex at
 * once, so the level at which a vertex is first reached is its distance to the nearest SAR vertex.
 * The local distance map is then merged into the shared AnalyticsResults map and, when requested,
 * into a JSON array. Any failure, including an unparsable configuration value, is rethrown as a
 * RuntimeException.
 */
package com.ibm.fci.graph.algorithm;

import com.ibm.fci.graph.controller.AnalyticsResults;
import com.ibm.fci.graph.controller.ResultObject;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds for each vertex the number of hops to the nearest SAR vertex (0 for a SAR vertex), following
 * edges in both directions up to maxDistance hops, and stores it as "sar_distance" in AnalyticsResults;
 * vertices farther away get no entry. Optionally returns the distances as JSON under JSON.
 */
public class ShortestDistanceAlgorithm implements IFCIGraphAlgorithm {

	public static final String RETURN_JSON = "shortestdistance_returnJson";
	public static final boolean DEFAULT_RETURN_JSON = false;
	public static final String JSON = "json";
	public static final String SAR_DISTANCE = "sar_distance";
	public static final String MAX_DISTANCE = "shortestdistance_configuration_maxDistance";
	public static final int DEFAULT_MAX_DISTANCE = 5;

	private static Logger logger = LoggerFactory.getLogger(ShortestDistanceAlgorithm.class);

	/**
	 * Returns an empty map unless returnJson is set; the distances themselves are delivered
	 * through AnalyticsResults.
	 */
	@Override
	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
		Map<String, Object> resultMap = new HashMap<>();
		try {
			Map<String, String> configMap = configParams.getConfigParams();
			// A maxDistance of 0 or less skips the search loop, so only SAR vertices get an entry,
			// each with distance 0.
			int maxDistance = Integer.parseInt(configMap.getOrDefault(MAX_DISTANCE, String.valueOf(DEFAULT_MAX_DISTANCE)));
			boolean returnJson = Boolean.parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));
			logger.info(MAX_DISTANCE + "=" + maxDistance);
			logger.info(RETURN_JSON + "=" + returnJson);

			// breadth-first search from all SAR vertices at once
			Long2IntMap distances = new Long2IntOpenHashMap();
			List<Vertex> frontier = new ArrayList<>();
			inMemoryGraph.vertices().forEachRemaining(v -> {
				if (GraphUtil.getSar(v)) {
					distances.put(GraphUtil.getNativeId(v), 0);
					frontier.add(v);
				}
			});
			// Stops early once a level adds no new vertices. Example: with SAR vertex A, path
			// A-B-C and maxDistance 1, A gets 0, B gets 1 and C gets no entry.
			for (int distance = 1; distance <= maxDistance && !frontier.isEmpty(); distance++) {
				// Copy of the loop counter, which the lambda below cannot capture because it
				// changes.
				final int hop = distance;
				List<Vertex> next = new ArrayList<>();
				for (Vertex v : frontier) {
					v.vertices(Direction.BOTH).forEachRemaining(w -> {
						long id = GraphUtil.getNativeId(w);
						// A vertex already in the map was reached at an equal or smaller level, so
						// keeping its first distance keeps the shortest; this also stops cycles
						// from revisiting vertices.
						if (!distances.containsKey(id)) {
							distances.put(id, hop);
							next.add(w);
						}
					});
				}
				frontier.clear();
				frontier.addAll(next);
			}

			JSONArray jsonArray = new JSONArray();
			Long2ObjectMap<ResultObject> results = AnalyticsResults.getInstance().getResultMap();
			for (Long2IntMap.Entry entry : distances.long2IntEntrySet()) {
				long vertexId = entry.getLongKey();
				ResultObject obj = results.get(vertexId);
				// Reusing an existing entry keeps the properties other algorithms wrote for this
				// vertex.
				if (obj == null) {
					obj = new ResultObject();
					obj.setVertexId(vertexId);
				}
				obj.getPropertyMap().put(SAR_DISTANCE, entry.getIntValue());
				results.put(vertexId, obj);
				if (returnJson) {
					JSONObject vv = new JSONObject();
					vv.put("node_id", vertexId);
					vv.put(SAR_DISTANCE, entry.getIntValue());
					jsonArray.put(vv);
				}
			}
			if (returnJson) {
				resultMap.put(JSON, jsonArray.toString());
			}
			logger.info("Shortest distance algorithm completed...");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Shortest distance algorithm failed", e);
		}
		return resultMap;
	}
}
