/*
 * Computes each vertex's 1- and 2-hop ego networks with CountSarSimpleVertexProgram and
 * CountSarSimpleMapReduce, and scores how many members carry the SAR flag. The work is split into
 * numOfRounds graph-computer jobs, each spreading only one residue class of ids. The sets from
 * each round are merged into egonetsMap, while sarMap records each vertex's flag. After the last
 * round, writeResults turns the merged sets into counts and proportions in AnalyticsResults, and
 * the optional JSON is built from the same two maps.
 */
package com.ibm.fci.graph.algorithm;

import com.ibm.fci.graph.controller.AnalyticsResults;
import com.ibm.fci.graph.controller.ResultObject;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts each vertex's 1- and 2-hop ego network (itself included) over EgoNetworkUtil.EDGE_LABEL edges
 * and stores how many SAR vertices each holds ("ego1_num", "ego2_num") and their share ("ego1_prop",
 * "ego2_prop") in AnalyticsResults; optionally returns them as JSON under JSON.
 */
public class EgoNetworkAlgorithm implements IFCIGraphAlgorithm {

	public static final String RETURN_JSON = "egonet_returnJson";
	public static final boolean DEFAULT_RETURN_JSON = false;
	public static final String JSON = "json";

	/**
	 * Per-vertex hop sets, with index 0 for the 1-hop set and 1 for the 2-hop set, filled by
	 * EgoNetworkUtil.addKeyValueToMap. Both maps are instance state shared by every round of a
	 * run.
	 */
	private Long2ObjectMap<LongSet[]> egonetsMap = new Long2ObjectOpenHashMap<>();
	private Long2BooleanMap sarMap = new Long2BooleanOpenHashMap();

	private static Logger logger = LoggerFactory.getLogger(EgoNetworkAlgorithm.class);

	@Override
	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
		Map<String, Object> resultMap = new HashMap<>();
		try {
			Map<String, String> configMap = configParams.getConfigParams();
			int numOfWorkers = Integer.parseInt(configMap.getOrDefault(EgoNetworkUtil.NUM_OF_WORKERS, String.valueOf(EgoNetworkUtil.DEFAULT_NUM_OF_WORKERS)));
			int numOfRounds = Integer.parseInt(configMap.getOrDefault(EgoNetworkUtil.NUM_OF_ROUNDS, String.valueOf(EgoNetworkUtil.DEFAULT_NUM_OF_ROUNDS)));
			boolean returnJson = Boolean.parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));
			logger.info("egonetwork algorithm config");
			logger.info(EgoNetworkUtil.NUM_OF_WORKERS + "=" + numOfWorkers);
			logger.info(EgoNetworkUtil.NUM_OF_ROUNDS + "=" + numOfRounds);
			logger.info(RETURN_JSON + "=" + returnJson);

			JanusGraphManagement mgmt = inMemoryGraph.openManagement();
			EgoNetworkUtil.defineSchema(mgmt, Object.class);
			mgmt.commit();

			// Round r seeds only the vertices with id % numOfRounds == r, so a vertex's full ego
			// network is known only once every round has been merged. With 3 rounds, a vertex with
			// id 7 is seeded in round 1 only.
			for (int round = 0; round < numOfRounds; round++) {
				GraphComputer computer = inMemoryGraph.compute();
				computer.workers(numOfWorkers);
				// terminatingRound(2) stops the program after two hops, so only the first two hop
				// keys hold computed sets.
				computer.program(CountSarSimpleVertexProgram.build().numOfRounds(numOfRounds).round(round).terminatingRound(2)
						.create(inMemoryGraph));
				CountSarSimpleMapReduce mapReduce = CountSarSimpleMapReduce.build().create();
				computer.mapReduce(mapReduce);
				// Blocks until the vertex program and its map-reduce are done; an interruption
				// lands in the catch below.
				ComputerResult result = computer.submit().get();
				Iterator<KeyValue<Object, Object[]>> keyValues = result.memory().get(mapReduce.getMemoryKey());
				// the map-reduce gives ego1..ego5 and then the SAR flag; the 2-hop ego network is in the first two
				keyValues.forEachRemaining(kv -> EgoNetworkUtil.addKeyValueToMap(
						new KeyValue<>(kv.getKey(), new Object[] { kv.getValue()[0], kv.getValue()[1], kv.getValue()[5] }),
						egonetsMap, sarMap));
				result.close();
			}

			if (returnJson) {
				resultMap.put(JSON, EgoNetworkUtil.convertMapToJSONArray(egonetsMap, sarMap, 0).toString());
			}
			writeResults();
			logger.info("Egonetwork algorithm completed...");
		} catch (Exception e) {
			// Catching InterruptedException cleared the thread's interrupt flag, so it is set
			// again before the failure is wrapped.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			logger.error("Egonetwork algorithm failed", e);
			throw new RuntimeException("Egonetwork algorithm failed", e);
		}
		return resultMap;
	}

	private void writeResults() {
		Long2ObjectMap<ResultObject> results = AnalyticsResults.getInstance().getResultMap();
		for (Long2ObjectMap.Entry<LongSet[]> idAndEgonets : egonetsMap.long2ObjectEntrySet()) {
			long id = idAndEgonets.getLongKey();
			long[] egonet1 = idAndEgonets.getValue()[0].toLongArray();
			long[] egonet2 = idAndEgonets.getValue()[1].toLongArray();
			// Each proportion divides the SAR count by the set size. For example, a 2-hop ego
			// network of 8 vertices with 2 SAR vertices gives ego2_num 2 and ego2_prop 0.25.
			int egonet1_num = GraphUtil.trueCount(egonet1, sarMap);
			int egonet2_num = GraphUtil.trueCount(egonet2, sarMap);
			// Reuses an existing result entry, so properties written by other algorithms stay.
			ResultObject obj = results.get(id);
			if (obj == null) {
				obj = new ResultObject();
				obj.setVertexId(id);
			}
			obj.getPropertyMap().put(EgoNetworkUtil.EGONET1_NUM, egonet1_num);
			obj.getPropertyMap().put(EgoNetworkUtil.EGONET1_PROP, (double) egonet1_num / egonet1.length);
			obj.getPropertyMap().put(EgoNetworkUtil.EGONET2_NUM, egonet2_num);
			obj.getPropertyMap().put(EgoNetworkUtil.EGONET2_PROP, (double) egonet2_num / egonet2.length);
			results.put(id, obj);
		}
	}
}
