/*
 * Runs alert counting over an in-memory JanusGraph as one or more TinkerPop GraphComputer jobs and
 * turns their output into results. runAlgorithm reads the worker, round and hop settings from the
 * Config map, commits the schema, and rebuilds alertsCountMap from the graph. With one round, a
 * summary map-reduce emits per-vertex count arrays that go into the shared AnalyticsResults map.
 * Otherwise each round's raw alert properties are merged into alertsMap, which is then saved to a
 * second graph opened from fci_graph_config. The fields are set by runAlgorithm and read by
 * writeResults, so writeResults relies on runAlgorithm having run first.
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

public class CountAlertsAlgorithm implements IFCIGraphAlgorithm {
	/**
	 * Config key for JSON output; only when it parses as true does the returned map get a JSON
	 * entry.
	 */
	public static final String RETURN_JSON = "alert_returnJson";
	public static final boolean DEFAULT_RETURN_JSON = false;
	public static final String JSON = "json";
	public static final String ALERTS = "alerts";
	private int numOfRounds;
	private int numberOfHops;
	/**
	 * Filled only in the multi-round branch, by CountAlertsUtil.addKeyValueToMap from every
	 * round's map-reduce output, then read by convertMapToJSONArray and saveMapToGraph.
	 */
	private Long2ObjectMap<LongSet[]> alertsMap = new Long2ObjectOpenHashMap<>();
	/**
	 * Replaced on each runAlgorithm call by GraphUtil.createAlertsMap of the in-memory graph,
	 * before any job is submitted.
	 */
	private Long2IntMap alertsCountMap = new Long2IntOpenHashMap();

	/**
	 * The cast assumes logback is the SLF4J binding; with any other binding it throws
	 * ClassCastException when the class is initialised.
	 */
	private static Logger logger = (Logger) LoggerFactory.getLogger(CountAlertsAlgorithm.class);

	@Override
	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
		// Stays empty unless returnJson is true, so callers get an empty map by default.
		Map<String, Object> resultMap = new HashMap<>();
		try {

			// A non-numeric value makes parseInt throw. The catch below then prints it and
			// rethrows it as a RuntimeException.
			Map<String, String> configMap = configParams.getConfigParams();
			// Read countalerts_configuration_numOfWorkers or fall back to a default.
			int numOfWorkers = Integer.parseInt(
					configMap.getOrDefault("countalerts_configuration_numOfWorkers", String.valueOf(CountAlertsUtil.DEFAULT_NUM_OF_WORKERS)));

			// Read countalerts_configuration_numOfRounds or fall back to a default.
			numOfRounds = Integer.parseInt(
					configMap.getOrDefault("countalerts_configuration_numOfRounds", String.valueOf(CountAlertsUtil.DEFAULT_NUM_OF_ROUNDS)));

			// Read number_of_hops or fall back to a default.
			numberOfHops = Integer.parseInt(configMap.getOrDefault("number_of_hops", String.valueOf(CountAlertsUtil.DEFAULT_TERMINATING_ROUND)));

			// Boolean.parseBoolean is true only for "true" in any letter case; any other text,
			// including a misspelling, means false.
			boolean returnJson = Boolean
					.parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));

			logger.info("count alert algorithm config");
			logger.info("countalerts_configuration_numOfWorkers=" + numOfWorkers);
			logger.info("alert_returnJson=" + returnJson);
			logger.info("countalerts_configuration_numOfRounds=" + numOfRounds);

			// The schema change is committed before any GraphComputer is created, so every job
			// runs after it.
			JanusGraphManagement mgmt = inMemoryGraph.openManagement();
			CountAlertsUtil.defineSchema(mgmt, Object.class);
			mgmt.commit();

			// Only exactly 1 takes this branch; 0 or a negative value falls to the loop below,
			// which then submits no job at all.
			if (numOfRounds == 1) {
				// special case when numOfRounds == 1
				int round = 0;
				// Each branch fills alertsCountMap from the alert edges before counting.
				alertsCountMap = GraphUtil.createAlertsMap(inMemoryGraph);
				GraphComputer computer = inMemoryGraph.compute();
				computer.workers(numOfWorkers);
				computer.program(
						CountAlertsSimpleVertexProgram.build().numOfRounds(numOfRounds).round(round)
								.terminatingRound(numberOfHops).create(inMemoryGraph));
				// The map set here is replaced in loadState, which rebuilds it from the graph the
				// job runs on.
				CountAlertsSimpleSummaryMapReduce mapReduce = CountAlertsSimpleSummaryMapReduce.build()
						.alertsCountMap(alertsCountMap).create();
				computer.mapReduce(mapReduce);

				// get() blocks until the job finishes; a failed job surfaces as an
				// ExecutionException, which the outer catch wraps.
				ComputerResult result = computer.submit().get();
				// read once: the memory holds a one-pass iterator, and both the JSON and the results need it
				List<KeyValue<Object, double[]>> keyValues = IteratorUtils.list(result.memory().get(mapReduce.getMemoryKey()));

				if (returnJson) {
					JSONArray jsonArray = CountAlertsUtil.convertKeyValuesToJSONArray(keyValues.iterator(), 0);
					resultMap.put(JSON, jsonArray.toString());
				}

				logger.info("Count Alerts algorithm completed...");

				logger.info("writing results to results object");
				long writeStartTime = System.currentTimeMillis();
				// Only this branch fills AnalyticsResults; the multi-round branch writes to a
				// second graph instead.
				writeResults(inMemoryGraph, configParams, keyValues.iterator(), alertsCountMap);
				long writeEndTime = System.currentTimeMillis();
				// Converts milliseconds to seconds, e.g. 2500 ms gives 2.5.
				double writeTime = writeEndTime - writeStartTime;
				writeTime = writeTime / (1000);
				logger.info("total time to persist results = " + writeTime + " in seconds");

				result.close();
			} else {
				// general case
				alertsCountMap = GraphUtil.createAlertsMap(inMemoryGraph);
				// Every round gets a new computer with identical settings except the round index,
				// and each round's output is merged into the same alertsMap.
				for (int round = 0; round < numOfRounds; round++) {
					GraphComputer computer = inMemoryGraph.compute();
					computer.workers(numOfWorkers);
					computer.program(
							CountAlertsSimpleVertexProgram.build().numOfRounds(numOfRounds).round(round)
									.terminatingRound(numberOfHops).create(inMemoryGraph));
					CountAlertsSimpleMapReduce mapReduce = CountAlertsSimpleMapReduce.build().create();
					computer.mapReduce(mapReduce);

					ComputerResult result = computer.submit().get();
					// The iterator is drained into alertsMap before the result is closed.
					Iterator<KeyValue<Object, Object[]>> keyValues = result.memory().get(mapReduce.getMemoryKey());
					keyValues.forEachRemaining(kv -> CountAlertsUtil.addKeyValueToMap(kv, alertsMap));
					result.close();
				}

				if (returnJson) {
					JSONArray jsonArray = CountAlertsUtil.convertMapToJSONArray(alertsMap, alertsCountMap, 0);

					resultMap.put(JSON, jsonArray.toString());
				}

				// Runs after the last round, so the saved map holds the output of every round.
				writeResults(inMemoryGraph, configParams);
			}

		} catch (Exception e) {
			// Any failure, including a NumberFormatException from the settings, is printed and
			// then rethrown unchecked, so no partial result map is returned.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return resultMap;
	}

	/**
	 * Persists the collected alerts to the graph opened from the
	 * fci_graph_config file.
	 */
	public void writeResults(JanusGraph inMemory, Config configParams) {
		// Map.get returns null when the key is absent; the value is passed to
		// JanusGraphFactory.open unchecked.
		String fciGraphConfigFile = configParams.getConfigParams().get("fci_graph_config");
		JanusGraph fciGraph = JanusGraphFactory.open(fciGraphConfigFile);
		// The finally block closes the graph even when saving or committing throws.
		try {
			CountAlertsUtil.saveMapToGraph(fciGraph, alertsMap, alertsCountMap, numberOfHops);
			fciGraph.tx().commit();
		} finally {
			fciGraph.close();
		}
	}

	/**
	 * writes results to result map
	 * 
	 * @param inMemory
	 * @param configParams
	 * @param keyValues
	 * @param alertsCountMap
	 */
	public void writeResults(JanusGraph inMemory, Config configParams, Iterator<KeyValue<Object, double[]>> keyValues,
			Long2IntMap alertsCountMap) {

		try {
			while (keyValues.hasNext()) {
				KeyValue<Object, double[]> kv = keyValues.next();
				// The unboxing cast needs a Long key; any other key type throws
				// ClassCastException, which the catch below prints.
				long id = (long) kv.getKey();
				double[] alerts = kv.getValue();
				// Index i holds the count for alerts(i+1); a value of -1 marks a property the
				// vertex did not have.
				int alert1_num = (int) alerts[0];
				int alert2_num = (int) alerts[1];
				int alert3_num = (int) alerts[2];
				int alert4_num = (int) alerts[3];
				int alert5_num = (int) alerts[4];

				// Shared singleton map; reusing an existing entry keeps properties already stored
				// on it.
				Long2ObjectMap<ResultObject> resultMap = AnalyticsResults.getInstance().getResultMap();
				ResultObject obj = resultMap.get(id);
				if (obj == null) {
					obj = new ResultObject();
					obj.setVertexId(id);
				}
				// Only the first numberOfHops counts are stored; e.g. numberOfHops 3 writes
				// alerts1_num to alerts3_num and drops the other two values.
				if (numberOfHops >= 1) {
					obj.getPropertyMap().put("alerts1_num", alert1_num);
				}
				if (numberOfHops >= 2) {
					obj.getPropertyMap().put("alerts2_num", alert2_num);
				}
				if (numberOfHops >= 3) {
					obj.getPropertyMap().put("alerts3_num", alert3_num);
				}
				if (numberOfHops >= 4) {
					obj.getPropertyMap().put("alerts4_num", alert4_num);
				}
				if (numberOfHops >= 5) {
					obj.getPropertyMap().put("alerts5_num", alert5_num);
				}
				// Adds new objects to the map; re-putting an existing one leaves the map
				// unchanged.
				resultMap.put(id, obj);

			}

		} catch (Exception e) {
			// Errors are printed and swallowed; entries written before the failure stay in the
			// result map.
			e.printStackTrace();
		}

	}

	/**
	 * Resets the alert properties present on each vertex of the graph to
	 * dummy values.
	 */
	public void initializeGraph(JanusGraph inMemory, Config configParams) {
		// overwrite existing alert properties
		inMemory.vertices().forEachRemaining(v -> initializeProperty(v));
		// One commit after every vertex has been visited.
		inMemory.tx().commit();
	}

	/**
	 * Only properties the vertex already has are overwritten; missing ones are not created.
	 */
	private void initializeProperty(Vertex v) {

		if (v.property("alerts1").isPresent())
			v.property("alerts1", CountAlertsUtil.DUMMY_ALERTS1);

		if (v.property("alerts2").isPresent())
			v.property("alerts2", CountAlertsUtil.DUMMY_ALERTS2);

		if (v.property("alerts3").isPresent())
			v.property("alerts3", CountAlertsUtil.DUMMY_ALERTS3);

		if (v.property("alerts4").isPresent())
			v.property("alerts4", CountAlertsUtil.DUMMY_ALERTS4);

		if (v.property("alerts5").isPresent())
			v.property("alerts5", CountAlertsUtil.DUMMY_ALERTS5);
	}

}
