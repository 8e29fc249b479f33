/*
 * Reads the rank settings from the config, defines the rank schema, and runs PageRankVertexProgram
 * together with PageRankXMapReduce in one graph-computer job. The map-reduce returns key-value
 * pairs, one per ranked vertex, keyed by native id. Each pair is merged into AnalyticsResults as
 * the rank property. When JSON output is on, each pair is also appended to an array through
 * PageRankUtil, and the array is returned under JSON.
 */
package com.ibm.fci.graph.algorithm;

import com.ibm.fci.graph.controller.AnalyticsResults;
import com.ibm.fci.graph.controller.ResultObject;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs PageRankVertexProgram (fixed number of iterations) and stores each vertex's rank as "pr" in
 * AnalyticsResults; optionally returns the ranks as JSON under JSON.
 */
public class PageRankAlgorithm implements IFCIGraphAlgorithm {

	public static final String RETURN_JSON = "pagerank_returnJson";
	public static final boolean DEFAULT_RETURN_JSON = false;
	public static final String JSON = "json";

	private static Logger logger = LoggerFactory.getLogger(PageRankAlgorithm.class);

	@Override
	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
		Map<String, Object> resultMap = new HashMap<>();
		try {
			Map<String, String> configMap = configParams.getConfigParams();
			int numOfWorkers = Integer.parseInt(configMap.getOrDefault(PageRankUtil.NUM_OF_WORKERS, String.valueOf(PageRankUtil.DEFAULT_NUM_OF_WORKERS)));
			long numOfVertices = Long.parseLong(configMap.getOrDefault(PageRankUtil.NUM_OF_VERTICES, String.valueOf(PageRankUtil.DEFAULT_NUM_OF_VERTICES)));
			// A configured count of 0 is replaced by the number of vertices actually in the graph
			// before it is handed to the program.
			if (numOfVertices == 0L) {
				numOfVertices = GraphUtil.getNumOfVertices(inMemoryGraph);
			}
			int numOfIterations = Integer.parseInt(configMap.getOrDefault(PageRankUtil.NUM_OF_ITERATIONS, String.valueOf(PageRankUtil.DEFAULT_NUM_OF_ITERATIONS)));
			double dampingFactor = Double.parseDouble(configMap.getOrDefault(PageRankUtil.DAMPING_FACTOR, String.valueOf(PageRankUtil.DEFAULT_DAMPING_FACTOR)));
			boolean returnJson = Boolean.parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));
			logger.info("Pagerank algorithm config");
			logger.info(PageRankUtil.NUM_OF_WORKERS + "=" + numOfWorkers);
			logger.info(PageRankUtil.NUM_OF_VERTICES + "=" + numOfVertices);
			logger.info(PageRankUtil.NUM_OF_ITERATIONS + "=" + numOfIterations);
			logger.info(PageRankUtil.DAMPING_FACTOR + "=" + dampingFactor);
			logger.info(RETURN_JSON + "=" + returnJson);

			JanusGraphManagement mgmt = inMemoryGraph.openManagement();
			PageRankUtil.defineSchema(mgmt);
			// The schema is committed before the job is submitted, so the job starts with it in
			// place.
			mgmt.commit();

			GraphComputer computer = inMemoryGraph.compute();
			computer.workers(numOfWorkers);
			computer.program(PageRankVertexProgram.build().numOfVertices(numOfVertices).numOfIterations(numOfIterations)
					.dampingFactor(dampingFactor).create(inMemoryGraph));
			PageRankXMapReduce mapReduce = PageRankXMapReduce.build().create();
			computer.mapReduce(mapReduce);
			// Blocks until both the program and the map-reduce are done. Any failure, including an
			// interruption, reaches the catch below and comes back as an IllegalStateException.
			ComputerResult result = computer.submit().get();

			logger.info("Pagerank algorithm completed...writing results to memory");
			JSONArray jsonArray = new JSONArray();
			Long2ObjectMap<ResultObject> results = AnalyticsResults.getInstance().getResultMap();
			// The map step emits native ids as keys, which is why each key is cast to Long below.
			Iterator<KeyValue<Object, Double>> keyValues = result.memory().get(mapReduce.getMemoryKey());
			keyValues.forEachRemaining(kv -> {
				long vertexId = (Long) kv.getKey();
				// Reuses an existing result entry, so properties from other algorithms stay and
				// only the rank is replaced.
				ResultObject obj = results.get(vertexId);
				if (obj == null) {
					obj = new ResultObject();
					obj.setVertexId(vertexId);
				}
				obj.getPropertyMap().put(PageRankUtil.PAGE_RANK, kv.getValue().doubleValue());
				results.put(vertexId, obj);
				if (returnJson) {
					PageRankUtil.addKeyValueToJSONArray(kv, jsonArray);
				}
			});
			if (returnJson) {
				resultMap.put(JSON, jsonArray.toString());
			}
			// Closed only after the iterator has been drained into the results.
			result.close();
		} catch (Exception e) {
			logger.error("Pagerank algorithm failed", e);
			throw new IllegalStateException("Pagerank algorithm failed", e);
		}
		return resultMap;
	}
}
