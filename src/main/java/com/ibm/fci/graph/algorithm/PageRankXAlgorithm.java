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
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs PageRankXVertexProgram with a MapReduce, optionally returns the ranks as JSON under JSON,
 * and stores each rank in AnalyticsResults.
 */
public class PageRankXAlgorithm implements IFCIGraphAlgorithm { 
	
	public static final String RETURN_JSON = "pagerank_returnJson";
	public static final boolean DEFAULT_RETURN_JSON = false;
	public static final String JSON = "json";
	
	private PageRankXMapReduce mapReduce;
	private ComputerResult result;
	private static Logger logger = LoggerFactory.getLogger(PageRankXAlgorithm.class);
	@Override
	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {

		Map<String, Object> resultMap = new HashMap<>();
		try {
			Map<String, String> configMap = configParams.getConfigParams();
			// A malformed number in the configuration throws here and lands in the catch at the
			// end, which rethrows it.
			int numOfWorkers = Integer.parseInt(configMap.getOrDefault(PageRankXUtil.NUM_OF_WORKERS, String.valueOf(PageRankXUtil.DEFAULT_NUM_OF_WORKERS)));
			long numOfVertices = Long.parseLong(configMap.getOrDefault(PageRankXUtil.NUM_OF_VERTICES, String.valueOf(PageRankXUtil.DEFAULT_NUM_OF_VERTICES)));
			// 0, the default, means the count is taken from the graph instead.
			if (numOfVertices == 0L) {
				// get number of vertices (directly or indirectly)
				numOfVertices = GraphUtil.getNumOfVertices(inMemoryGraph);
			}
			int numOfIterations = Integer.parseInt(configMap.getOrDefault(PageRankXUtil.NUM_OF_ITERATIONS, String.valueOf(PageRankXUtil.DEFAULT_NUM_OF_ITERATIONS)));
			double dampingFactor = Double.parseDouble(configMap.getOrDefault(PageRankXUtil.DAMPING_FACTOR, String.valueOf(PageRankXUtil.DEFAULT_DAMPING_FACTOR)));
			double errorTolerance = Double.parseDouble(configMap.getOrDefault(PageRankXUtil.ERROR_TOLERANCE, String.valueOf(PageRankXUtil.DEFAULT_ERROR_TOLERANCE)));
			boolean returnJson = Boolean.parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));
			logger.info("Pagerankx algorithm config");
			logger.info(PageRankXUtil.NUM_OF_WORKERS + "=" + numOfWorkers);
			logger.info(PageRankXUtil.NUM_OF_VERTICES + "=" + numOfVertices);
			logger.info(PageRankXUtil.NUM_OF_ITERATIONS + "=" + numOfIterations);
			logger.info(PageRankXUtil.ERROR_TOLERANCE + "=" + errorTolerance);
			logger.info(PageRankXUtil.DAMPING_FACTOR + "=" + dampingFactor);
			logger.info(RETURN_JSON + "=" + returnJson);
			// define schema
			JanusGraphManagement mgmt = inMemoryGraph.openManagement();
			// Committed before compute() so the computation runs against a schema that already has
			// the rank and out-degree keys.
			PageRankXUtil.defineSchema(mgmt);
			mgmt.commit();

			// options at graph level
			// numOfWorkers, numOfThreads, random seed
			GraphComputer computer = inMemoryGraph.compute();
			computer.workers(numOfWorkers);

			// number of vertices can be simply set to the number of vertices in graph
			// or using the count of vertices which is obtained via a separate MapReduce
			// program
			computer.program(PageRankXVertexProgram.build().numOfVertices(numOfVertices).numOfIterations(numOfIterations)
					.dampingFactor(dampingFactor)
					.errorTolerance(errorTolerance).create(inMemoryGraph));

			// MapReduce works as a vertex filter to generate the required result.
			if (PageRankXUtil.USE_MAP_REDUCE) {
				mapReduce = PageRankXMapReduce.build().create();
				computer.mapReduce(mapReduce);

				// get() blocks until both the vertex program and the MapReduce have finished.
				result = computer.submit().get();
				
				if (returnJson) {
					Iterator<KeyValue<Object, Double>> keyValues = result.memory().get(mapReduce.getMemoryKey());
					JSONArray jsonArray = new JSONArray();
					// the memory holds a one-pass iterator, so the ranks are stored while the JSON is built
					keyValues.forEachRemaining(kv -> {
						PageRankXUtil.addKeyValueToJSONArray(kv, jsonArray);
						writeToResults(kv);
					});
					resultMap.put(JSON, jsonArray.toString());
				} 
				logger.info("Pagerank algorithm completed...writing results to memory");
				long writeStartTime = System.currentTimeMillis();
				// Reads the result and mapReduce fields set above, so it only works after a
				// submitted run in this instance.
				writeResults(inMemoryGraph, configParams);
				long writeEndTime = System.currentTimeMillis();
				double writeTime = writeEndTime - writeStartTime;
				// Milliseconds to seconds, e.g. 2500 ms logs as 2.5.
				writeTime = writeTime/1000;
				logger.info("total time to persist results = " + writeTime + " in seconds");
				// no need to directly modify the graph on FCI.
				// Vertex objects in the memory are not guaranteed to be the same in the graph,
				// we need to write the results into the graph explicitly.

				result.close();
			}
		} catch (Exception e) {
			logger.error("Pagerankx algorithm failed", e);
			throw new IllegalStateException("Pagerankx algorithm failed", e);
		} 
		
		return resultMap;
	}
	
	public void writeResults(JanusGraph inMemory, Config configParams) {
		// store the page rank of each vertex in the shared analytics results
		Iterator<KeyValue<Object, Double>> keyValues = result.memory().get(mapReduce.getMemoryKey());
		keyValues.forEachRemaining(kv -> writeToResults(kv));
	}
	
	/**
	 * Merges into an existing ResultObject so properties stored by other algorithms for this
	 * vertex are kept; the "pr" key matches PAGE_RANK.
	 */
	private void writeToResults(KeyValue<Object, Double> kv) {
		try {
			long vertexId = (Long) kv.getKey();
			Long2ObjectMap<ResultObject> resultMap = AnalyticsResults.getInstance().getResultMap();
			ResultObject obj = resultMap.get(vertexId);
			if(obj==null) {
				obj = new ResultObject();
				obj.setVertexId(vertexId);
			}
			obj.getPropertyMap().put("pr", kv.getValue().doubleValue());
			resultMap.put(vertexId, obj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initializeProperty(Vertex v) {
		v.property(PageRankXUtil.PAGE_RANK, 0.0);
		v.property(PageRankXUtil.OUT_DEGREE, 0);
	}
	
}
