/*
 * Runs cycle detection as a sequence of GraphComputer jobs on an in-memory JanusGraph and copies
 * the cycles found into a separate graph. runAlgorithm reads its settings from Config and defines
 * the schema. For each round it then submits a CycleDetectionVertexProgram and adds the cycles
 * from that round's memory to a sorted set kept on the instance. The set, and optionally a JSON
 * string of it, go into the returned map, after which writeResults replaces all vertices of the
 * target graph with these paths.
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CycleDetectionAlgorithm implements IFCIGraphAlgorithm{
    public static final String RETURN_JSON = "cycle_returnJson";
    
    public static final boolean DEFAULT_RETURN_JSON = false;
    
    public static final String JSON = "json";
    
    public static final String CYCLES = "cycles";
    
    /**
     * A TreeSet, so a cycle reported in more than one round is kept once and cycles come out
     * sorted. It lives on the instance and is never cleared, so a second runAlgorithm call on the
     * same object also returns and writes the earlier cycles.
     */
    private Collection<LongList> cycles = new TreeSet<>();
    private static Logger logger = LoggerFactory.getLogger(CycleDetectionAlgorithm.class);
    
    @Override
    public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
        Map<String, Object> resultMap = new HashMap<>();
        // A malformed number in the config, or any later failure, is printed and rethrown as a
        // RuntimeException.
        try {
            Map<String, String> configMap = configParams.getConfigParams();
            int numOfWorkers = Integer.parseInt(configMap.getOrDefault("cycledetection_configuration_numOfWorkers", String.valueOf(CycleDetectionUtil.DEFAULT_NUM_OF_WORKERS)));;
            long numOfVertices = Long.parseLong(configMap.getOrDefault("cycledetection_configuration_numOfVertices", String.valueOf(CycleDetectionUtil.DEFAULT_NUM_OF_VERTICES)));
            // A configured vertex count of 0 means the count is taken from the graph itself.
            if (numOfVertices == 0)
              numOfVertices = GraphUtil.getNumOfVertices(inMemoryGraph);
            int maxLength = Integer.parseInt(configMap.getOrDefault("cycledetection_configuration_maxLength", String.valueOf(CycleDetectionUtil.DEFAULT_MAX_LENGTH)));
            int numOfRounds = Integer.parseInt(configMap.getOrDefault("cycledetection_configuration_numOfRounds", String.valueOf(CycleDetectionUtil.DEFAULT_NUM_OF_ROUNDS)));
            boolean returnJson = Boolean.parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));
            
            logger.info("cycle algorithm config");
            logger.info("cycledetection_configuration_numOfWorkers" + "=" + numOfWorkers);
            logger.info("cycledetection_configuration_numOfVertices" + "=" + numOfVertices);
            logger.info("cycledetection_configuration_maxLength" + "=" + maxLength);
            logger.info("cycledetection_configuration_numOfRounds" + "=" + numOfRounds);
            logger.info(RETURN_JSON + "=" + returnJson);
            
            // Schema changes go in through a management transaction that is committed before the
            // first job is submitted.
            JanusGraphManagement mgmt = inMemoryGraph.openManagement();
            CycleDetectionUtil.defineSchema(mgmt, true, false);
            mgmt.commit();
            for (int round = 0; round<numOfRounds; round++){
                // Each round builds a fresh computer and program, passing the round index and the
                // total number of rounds along with the other settings.
                GraphComputer computer = inMemoryGraph.compute();
                computer.workers(numOfWorkers);
                computer.program(
                        CycleDetectionVertexProgram.build()
                            .numOfVertices(numOfVertices)
                            .maxLength(maxLength)
                            .numOfRounds(numOfRounds)
                            .round(round)
                            .create(inMemoryGraph));
                ComputerResult result = computer.submit().get();
                cycles.addAll(result.memory().get("cycledetection_memory_cycles"));
                // The cycles are copied out of the result's memory before the result is closed.
                result.close();
            }
            if (returnJson) {
                JSONArray jsonArray = new JSONArray();
                cycles.forEach(cycle -> CycleDetectionUtil.addPathToJSONArray(cycle, jsonArray));
                resultMap.put(JSON, jsonArray.toString());
            }
            // The map holds the field itself, not a copy, so later runs on this instance change
            // what a caller already holds.
            resultMap.put(CYCLES, cycles);
            writeResults(inMemoryGraph, configParams);
        }catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return resultMap;
    }
    
    public void writeResults(JanusGraph inMemory, Config configParams) {
      String fciGraphConfigFile = configParams.getConfigParams().get("fci_graph_insights_config");
      // The target graph is opened from the file named by fci_graph_insights_config and closed in
      // finally, even if writing fails.
      JanusGraph fciGraph = JanusGraphFactory.open(fciGraphConfigFile);
      try {
        // clean existing vertices
        fciGraph.traversal().V().forEachRemaining(v -> v.remove());
        // The deletion is committed on its own before any cycle is added, so a failure while
        // adding cycles still leaves the old vertices deleted.
        fciGraph.tx().commit();
        cycles.forEach(cycle -> CycleDetectionUtil.addPathToGraph(cycle, fciGraph));
        fciGraph.tx().commit();
      } finally {
        fciGraph.close();
      }
    }

}
