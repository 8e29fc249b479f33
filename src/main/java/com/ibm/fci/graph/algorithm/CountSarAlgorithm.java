/*
 * Runs a TinkerPop graph-computer job over an in-memory JanusGraph that reads the properties ego1
 * to ego5 left on vertices by CountSarSimpleVertexProgram and relates them to SAR values built
 * from alerts. When numOfRounds is 1, the vertex program runs once and
 * CountSarSimpleSummaryMapReduce turns each vertex's ego values into five counts. Those counts go
 * into the shared AnalyticsResults result map. For any other round count, the vertex program runs
 * once per round. Each round's CountSarSimpleMapReduce output is merged into egonetsMap, which is
 * then saved to a second graph opened from the fci_graph_config setting. The schema is committed
 * before either path starts a computer.
 */
package com.ibm.fci.graph.algorithm;

import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.controller.AnalyticsResults;
import com.ibm.fci.graph.controller.ResultObject;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;
import org.slf4j.LoggerFactory;

/**
 * Implements egonetwork algorithm to extract all vertices at distance 1 to 5
 * from each vertex in the input graph.
 * 
 */
public class CountSarAlgorithm implements IFCIGraphAlgorithm {

	/**
	 * Config key for the JSON output; only when its value parses as true does the returned map
	 * gain a JSON entry.
	 */
	public static final String RETURN_JSON = "egonet_returnJson";
	public static final boolean DEFAULT_RETURN_JSON = false;

	public static final String JSON = "json";
	public static final String EGONETS = "egonets";
	/**
	 * Set by runAlgorithm and read by both writeResults overloads, so they depend on runAlgorithm
	 * having run first on this instance.
	 */
	private int numOfRounds;
	private int numberOfHops;

	/**
	 * Filled round by round through CountSarUtil.addKeyValueToMap; its entries stay between calls
	 * of runAlgorithm on the same instance.
	 */
	private Long2ObjectMap<LongSet[]> egonetsMap = new Long2ObjectOpenHashMap<LongSet[]>();
	/**
	 * Both paths replace this with the map built from alerts. The multi-round path only passes it
	 * to the first round.
	 */
	private Long2IntMap sarMap = new Long2IntOpenHashMap();
	
	/**
	 * The cast to the logback Logger needs logback to be the SLF4J binding, otherwise it throws
	 * ClassCastException when the class is initialised.
	 */
	private static Logger logger = (Logger) LoggerFactory.getLogger(CountSarAlgorithm.class);

	@Override
	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph,
			Config configParams) {

		// It holds a JSON entry only when returnJson is set.
		Map<String, Object> resultMap = new HashMap<>();

		try {
			Map<String, String> configMap = configParams.getConfigParams();
			// A value that is not a number throws NumberFormatException. The outer catch prints
			// it and rethrows it as a RuntimeException.
			int numOfWorkers = Integer.parseInt(configMap.getOrDefault(
					"egonetwork_configuration_numOfWorkers",
					String.valueOf(CountSarUtil.DEFAULT_NUM_OF_WORKERS)));

			// A value of exactly 1 selects the single-pass summary path; any other value takes the
			// loop, which for 0 or a negative number runs no rounds at all.
			numOfRounds = Integer.parseInt(configMap.getOrDefault(
					"egonetwork_configuration_numOfRounds",
					String.valueOf(CountSarUtil.DEFAULT_NUM_OF_ROUNDS)));
			
			// Passed to the vertex program as its terminating round and also gates which counts
			// writeResults stores, e.g. 3 stores ego1_num through ego3_num only.
			numberOfHops = Integer.parseInt(configMap.getOrDefault("number_of_hops",
					String.valueOf(CountSarUtil.DEFAULT_TERMINATING_ROUND)));			

			// Boolean.parseBoolean returns false for anything other than "true" in any case, so a
			// misspelled value turns the JSON output off rather than failing.
			boolean returnJson = Boolean
					.parseBoolean(configMap.getOrDefault(RETURN_JSON,
							String.valueOf(DEFAULT_RETURN_JSON)));

			logger.info("egonet algorithm config");
			logger.info("egonetwork_configuration_numOfWorkers" + "=" + numOfWorkers);
			logger.info(RETURN_JSON + "=" + returnJson);
			logger.info("egonetwork_configuration_numOfRounds" + "="
					+ numOfRounds);
			
			// Define schema
			JanusGraphManagement mgmt = inMemoryGraph.openManagement();
			CountSarUtil.defineSchema(mgmt, Object.class);
			mgmt.commit();

			if (numOfRounds == 1) {
				
				// Round 0 is given both to the vertex program and to the JSON conversion, so they
				// describe the same pass.
				int round = 0;
				// 	get the sar information and put in a map
				sarMap = GraphUtil.createSarMapFromAlerts(inMemoryGraph);

				GraphComputer computer = inMemoryGraph.compute();
				computer.workers(numOfWorkers);
				computer.program(
						CountSarSimpleVertexProgram.build().numOfRounds(numOfRounds).terminatingRound(numberOfHops).round(round)
								.create(inMemoryGraph));

				// The map is handed over through the builder; when the job is restored from
				// configuration, loadState rebuilds it from the graph instead.
				CountSarSimpleSummaryMapReduce mapReduce = CountSarSimpleSummaryMapReduce
						.build().sarMap(sarMap)
						.create();

				computer.mapReduce(mapReduce);
				// submit().get() blocks until the vertex program and the map-reduce have both
				// finished; a failure arrives as an ExecutionException and is rethrown by the
				// outer catch.
				ComputerResult result = computer.submit().get();
				// read once: the memory holds a one-pass iterator, and both the JSON and the results need it
				List<KeyValue<Object, double[]>> keyValues = IteratorUtils.list(result
						.memory().get(mapReduce.getMemoryKey()));

				if (returnJson) {
					JSONArray jsonArray = CountSarUtil
							.convertKeyValuesToJSONArray(keyValues.iterator(), round);
					resultMap.put(JSON, jsonArray.toString());
				}

				logger.info("Egonet algorithm completed...");

				logger.info("writing results to results object");
				long writeStartTime = System.currentTimeMillis();
				writeResults(inMemoryGraph, configParams, keyValues.iterator(), sarMap);
				long writeEndTime = System.currentTimeMillis();
				// Milliseconds are turned into seconds in a double, e.g. 2500 ms logs as 2.5.
				double writeTime = writeEndTime - writeStartTime;
				writeTime = writeTime / 1000;
				logger.info("total time to persist results = " + writeTime
						+ " in seconds");

				// Closed only after the key-values have been copied into the list and written out.
				result.close();

			} else {
				// Built once before the loop, so every round and the final save use the same map.
				sarMap = GraphUtil.createSarMapFromAlerts(inMemoryGraph);
				for (int round = 0; round < numOfRounds; round++) {

					// SAR information is only passed on in the first round
					Long2IntMap sarMap_ = round == 0 ? sarMap : null;

					GraphComputer computer = inMemoryGraph.compute();
					computer.workers(numOfWorkers);
					// A new computer and vertex program are created for each round, each carrying
					// its own round index.
					computer.program(CountSarSimpleVertexProgram.build().numOfRounds(numOfRounds).round(round).terminatingRound(numberOfHops)
							.create(inMemoryGraph));

					CountSarSimpleMapReduce mapReduce = CountSarSimpleMapReduce
							.build().create();

					computer.mapReduce(mapReduce);
					ComputerResult result = computer.submit().get();
					// This iterator is drained once by forEachRemaining, before the result is
					// closed.
					Iterator<KeyValue<Object, Object[]>> keyValues = result
							.memory().get(mapReduce.getMemoryKey());

					keyValues.forEachRemaining(kv -> CountSarUtil
							.addKeyValueToMap(kv, egonetsMap,
									sarMap_));

					result.close();
				}

				if (returnJson) {
					// The full SAR map is used here, not the per-round copy that is null after
					// round 0.
					JSONArray jsonArray = CountSarUtil.convertMapToJSONArray(
							egonetsMap, sarMap, 0);
					resultMap.put(JSON, jsonArray.toString());
				}

				// This overload writes to a separate persistent graph rather than to
				// AnalyticsResults.
				writeResults(inMemoryGraph, configParams);

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return resultMap;

	}

	/**
	 * Opens a JanusGraph from the file path under fci_graph_config and saves egonetsMap, sarMap
	 * and numberOfHops into it. After committing, the finally block closes the graph even if the
	 * save throws.
	 */
	public void writeResults(JanusGraph inMemory, Config configParams) {
		// open a graph to serialize results to
		String fciGraphConfigFile = configParams.getConfigParams()
				.get("fci_graph_config");
		JanusGraph fciGraph = JanusGraphFactory.open(fciGraphConfigFile);

		try {
			CountSarUtil.saveMapToGraph(fciGraph, egonetsMap, sarMap, numberOfHops);
			fciGraph.tx().commit();
		} finally {
			fciGraph.close();
		}
	}

	/**
	 * Copies each vertex's five counts into the AnalyticsResults singleton map keyed by vertex id.
	 * It reuses an existing ResultObject, so properties that are already stored on it are kept.
	 */
	public void writeResults(JanusGraph inMemory, Config configParams,
			Iterator<KeyValue<Object, double[]>> keyValues, Long2IntMap sarMap) {

		try {

			while (keyValues.hasNext()) {
				KeyValue<Object, double[]> kv = keyValues.next();
				// The key must be a Long for this unboxing cast; any other type throws
				// ClassCastException.
				long id = (long) kv.getKey();
				double[] egonets = kv.getValue();
				// The value array needs at least five entries; -1 here means the matching ego
				// property was absent on the vertex.
				int egonet1_num = (int) egonets[0];
				int egonet2_num = (int) egonets[1];
				int egonet3_num = (int) egonets[2];
				int egonet4_num = (int) egonets[3];
				int egonet5_num = (int) egonets[4];

				Long2ObjectMap<ResultObject> resultMap = AnalyticsResults
						.getInstance().getResultMap();

				ResultObject obj = resultMap.get(id);
				if (obj == null) {
					obj = new ResultObject();
					obj.setVertexId(id);
				}

				if (numberOfHops>=1) obj.getPropertyMap().put("ego1_num", egonet1_num);
				if (numberOfHops>=2) obj.getPropertyMap().put("ego2_num", egonet2_num);
				if (numberOfHops>=3) obj.getPropertyMap().put("ego3_num", egonet3_num);
				if (numberOfHops>=4) obj.getPropertyMap().put("ego4_num", egonet4_num);
				if (numberOfHops>=5) obj.getPropertyMap().put("ego5_num", egonet5_num);

				// Putting the object back registers it when it was created just above.
				resultMap.put(id, obj);
			}

		} catch (Exception e) {
			// The exception is only printed, so the entries after the failing one are not written
			// and the caller is not told.
			e.printStackTrace();
		}

	}

	// reset existing egonet properties to dummy values
	public void initializeGraph(JanusGraph inMemory, Config configParams) {
		
		// Overwrites only ego properties that already exist with dummy values, then commits once
		// after all vertices are visited.
		inMemory.vertices().forEachRemaining(v -> {
			initializeProperty(v);
		});
		inMemory.tx().commit();
	}

	private void initializeProperty(Vertex v) {

		if (v.property("ego1").isPresent())
			v.property("ego1",
					CountSarUtil.DUMMY_EGONET1);
		if (v.property("ego2").isPresent())
			v.property("ego2",
					CountSarUtil.DUMMY_EGONET2);
		if (v.property("ego3").isPresent())
			v.property("ego3",
					CountSarUtil.DUMMY_EGONET3);
		if (v.property("ego4").isPresent())
			v.property("ego4",
					CountSarUtil.DUMMY_EGONET4);
		if (v.property("ego5").isPresent())
			v.property("ego5",
					CountSarUtil.DUMMY_EGONET5);

	}

}
