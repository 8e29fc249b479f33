/*
 * Runs a temporal cycle search over an in-memory JanusGraph as one or more GraphComputer rounds
 * and gathers the cycles found. runAlgorithm reads its settings from the config map, falling back
 * to TemporalCycleDetectionUtil defaults, and prepares the schema. It then submits one vertex
 * program per round and merges each round's MEMORY_CYCLES into the shared cycles set. That set is
 * optionally rendered as JSON, put in the result map and copied by writeResults into a second
 * graph opened from a configuration path.
 */
package com.ibm.fci.graph.algorithm;

import java.util.ArrayList;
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

public class TemporalCycleDetectionAlgorithm implements IFCIGraphAlgorithm {
    
    public static final String RETURN_JSON = "tcycle_returnJson";
    public static final boolean DEFAULT_RETURN_JSON = false;
    public static final String JSON = "json";
    public static final String CYCLES = "cycles";
    
    /**
     * Holds edge-id paths in a TreeSet ordered by PATH_COMPARATOR, so a cycle reported by several
     * rounds is kept once. It is created only in the constructor and never cleared, so repeated
     * runAlgorithm calls on one instance add to earlier results.
     */
    private Collection<ArrayList<String>> cycles;
    
    private static Logger logger = LoggerFactory.getLogger(TemporalCycleDetectionAlgorithm.class);
    
    public TemporalCycleDetectionAlgorithm() {
        this.cycles = new TreeSet<>(TemporalCycleDetectionUtil.PATH_COMPARATOR);
    }
    
    @Override
    public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            Map<String, String> configMap = configParams.getConfigParams();
            // Settings arrive as strings; a malformed number throws NumberFormatException, which
            // the catch below rethrows wrapped in a RuntimeException.
            int numOfWorkers = Integer.parseInt(configMap.getOrDefault(
                    TemporalCycleDetectionUtil.NUM_OF_WORKERS, String.valueOf(TemporalCycleDetectionUtil.DEFAULT_NUM_OF_WORKERS)));
            long numOfVertices = Long.parseLong(configMap.getOrDefault(
                    TemporalCycleDetectionUtil.NUM_OF_VERTICES, String.valueOf(TemporalCycleDetectionUtil.DEFAULT_NUM_OF_VERTICES)));
            // 0, which is also the default, means the count is taken from the graph instead of the
            // configuration.
            if(numOfVertices==0) {
               numOfVertices = GraphUtil.getNumOfVertices(inMemoryGraph);
            }
            int maxLength = Integer.parseInt(configMap.getOrDefault(
                    TemporalCycleDetectionUtil.MAX_LENGTH, String.valueOf(TemporalCycleDetectionUtil.DEFAULT_MAX_LENGTH)));
            long maxDuration = Long.parseLong(configMap.getOrDefault(
                    TemporalCycleDetectionUtil.MAX_DURATION, String.valueOf(TemporalCycleDetectionUtil.DEFAULT_MAX_DURATION)));
            int numOfRounds = Integer.parseInt(configMap.getOrDefault(
                    TemporalCycleDetectionUtil.NUM_OF_ROUNDS, String.valueOf(TemporalCycleDetectionUtil.DEFAULT_NUM_OF_ROUNDS)));
            boolean returnJson = Boolean.parseBoolean(configMap.getOrDefault(
                    TemporalCycleDetectionAlgorithm.RETURN_JSON, String.valueOf(TemporalCycleDetectionAlgorithm.DEFAULT_RETURN_JSON)));

            logger.info("temporal cycle algorithm config");
            logger.info("{}={}", TemporalCycleDetectionUtil.NUM_OF_WORKERS, numOfWorkers);
            logger.info("{}={}", TemporalCycleDetectionUtil.NUM_OF_VERTICES, numOfVertices);
            logger.info("{}={}", TemporalCycleDetectionUtil.MAX_LENGTH, maxLength);
            logger.info("{}={}", TemporalCycleDetectionUtil.MAX_DURATION, maxDuration);
            logger.info("{}={}", TemporalCycleDetectionUtil.NUM_OF_ROUNDS, numOfRounds);
            logger.info("{}={}", TemporalCycleDetectionAlgorithm.RETURN_JSON, returnJson);
            logger.info("running...");
            
            // With isVertexProgram true the schema gains the propagation flag, edge id and
            // timestamp keys; noMemory false leaves out VERTEX_CYCLES.
            JanusGraphManagement mgmt = inMemoryGraph.openManagement();
            TemporalCycleDetectionUtil.defineSchema(mgmt, true, false);
            mgmt.commit();

            // Each round gets a fresh GraphComputer and is told both its index and the total; the
            // blocking get() below makes rounds run one after another.
            for (int round = 0; round < numOfRounds; round++) {
                GraphComputer computer = inMemoryGraph.compute();
                computer.workers(numOfWorkers);
                computer.program(TemporalCycleDetectionVertexProgram.build()
                                                .numOfVertices(numOfVertices)
                                                .maxLength(maxLength)
                                                .maxDuration(maxDuration)
                                                .numOfRounds(numOfRounds)
                                                .round(round)
                                                .create(inMemoryGraph));
                ComputerResult result = computer.submit().get();
                // Copies the round's cycles before the result is closed; paths equal under
                // PATH_COMPARATOR to ones already held are dropped.
                cycles.addAll(result.memory().get(TemporalCycleDetectionUtil.MEMORY_CYCLES));
                result.close();
            }

            if (returnJson) {
                JSONArray jsonArray = new JSONArray();
                this.cycles.forEach(cycle -> 
                    TemporalCycleDetectionUtil.addPathToJSONArray(cycle, jsonArray)
                );
                resultMap.put(TemporalCycleDetectionAlgorithm.JSON, jsonArray.toString());
            }
            
            // Stores the live set, not a copy, so later additions on this instance show through
            // the returned map.
            resultMap.put(TemporalCycleDetectionAlgorithm.CYCLES, this.cycles);
            
            writeResults(inMemoryGraph, configParams);
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Temporal cycle detection algorithm failed", e);
        }
        return resultMap;
    }

    /**
     * Replaces the content of the graph named by fci_graph_insights_config with one vertex per
     * cycle. Every existing vertex is removed and committed before any cycle is written, so a
     * failure while adding cycles leaves that graph empty. The graph is closed whether or not
     * writing succeeds.
     */
    public void writeResults(JanusGraph inMemory, Config configParams) {
        String fciGraphConfigFile = configParams.getConfigParams().get("fci_graph_insights_config");
        JanusGraph fciGraph = JanusGraphFactory.open(fciGraphConfigFile);
        try {
        fciGraph.traversal().V().forEachRemaining(v -> {
            v.remove();
        });
        fciGraph.tx().commit();
        cycles.forEach(cycle -> {
            TemporalCycleDetectionUtil.addPathToGraph(cycle, fciGraph);
        });
        fciGraph.tx().commit();
        } finally {
            fciGraph.close();
        }
    }
}
