/*
 * Reads the worker count, the iteration limit and the JSON flag from the config, then runs
 * TinkerPop's PeerPressureVertexProgram once. It then walks the result graph and merges each
 * vertex's cluster value into its AnalyticsResults entry as lp. When JSON is requested, the same
 * values are collected as node_id/lp objects and returned under JSON.
 */
package com.ibm.fci.graph.algorithm;

import com.ibm.fci.graph.controller.AnalyticsResults;
import com.ibm.fci.graph.controller.ResultObject;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.clustering.peerpressure.PeerPressureVertexProgram;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.janusgraph.core.JanusGraph;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Label propagation (TinkerPop's peer pressure clustering) over the edges in both directions: each vertex
 * takes the label most of its neighbours hold until the labels settle. The label, the id of a vertex of
 * the community, is stored as "lp" in AnalyticsResults; optionally returned as JSON under JSON.
 */
public class LabelPropagationAlgorithm implements IFCIGraphAlgorithm {

	public static final String RETURN_JSON = "labelpropagation_returnJson";
	public static final boolean DEFAULT_RETURN_JSON = false;
	public static final String JSON = "json";
	public static final String LABEL = "lp";
	/**
	 * Missing keys fall back to 1 worker and 30 iterations. A non-integer value makes parseInt
	 * throw, and the catch turns that into a RuntimeException.
	 */
	public static final String NUM_OF_WORKERS = "labelpropagation_configuration_numOfWorkers";
	public static final String MAX_ITERATIONS = "labelpropagation_configuration_maxIterations";
	public static final int DEFAULT_NUM_OF_WORKERS = 1;
	public static final int DEFAULT_MAX_ITERATIONS = 30;

	private static Logger logger = LoggerFactory.getLogger(LabelPropagationAlgorithm.class);

	@Override
	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
		Map<String, Object> resultMap = new HashMap<>();
		try {
			Map<String, String> configMap = configParams.getConfigParams();
			int numOfWorkers = Integer.parseInt(configMap.getOrDefault(NUM_OF_WORKERS, String.valueOf(DEFAULT_NUM_OF_WORKERS)));
			int maxIterations = Integer.parseInt(configMap.getOrDefault(MAX_ITERATIONS, String.valueOf(DEFAULT_MAX_ITERATIONS)));
			boolean returnJson = Boolean.parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));
			logger.info("label propagation algorithm config");
			logger.info(NUM_OF_WORKERS + "=" + numOfWorkers);
			logger.info(MAX_ITERATIONS + "=" + maxIterations);
			logger.info(RETURN_JSON + "=" + returnJson);

			GraphComputer computer = inMemoryGraph.compute();
			computer.workers(numOfWorkers);
			// bothE() lets votes flow along edges of every label in both directions, and
			// maxIterations caps the run if the labels keep changing.
			computer.program(PeerPressureVertexProgram.build().edges(__.bothE().asAdmin()).maxIterations(maxIterations)
					.create(inMemoryGraph));
			ComputerResult result = computer.submit().get();

			JSONArray jsonArray = new JSONArray();
			Long2ObjectMap<ResultObject> results = AnalyticsResults.getInstance().getResultMap();
			// The cluster values are read from the graph the computer returns, not from
			// inMemoryGraph.
			result.graph().vertices().forEachRemaining(v -> {
				long vertexId = GraphUtil.getNativeId(v);
				Object label = v.value(PeerPressureVertexProgram.CLUSTER);
				// Reuses an existing result entry, so properties from other algorithms stay and
				// only lp is replaced.
				ResultObject obj = results.get(vertexId);
				if (obj == null) {
					obj = new ResultObject();
					obj.setVertexId(vertexId);
				}
				obj.getPropertyMap().put(LABEL, label);
				results.put(vertexId, obj);
				if (returnJson) {
					JSONObject vv = new JSONObject();
					vv.put("node_id", vertexId);
					vv.put(LABEL, label);
					jsonArray.put(vv);
				}
			});
			if (returnJson) {
				resultMap.put(JSON, jsonArray.toString());
			}
			// Closed only after every vertex has been read, because the values come from the
			// result graph.
			result.close();
			logger.info("Label propagation algorithm completed...");
		} catch (Exception e) {
			logger.error("Label propagation algorithm failed", e);
			throw new RuntimeException("Label propagation algorithm failed", e);
		}
		return resultMap;
	}
}
