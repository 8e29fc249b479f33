/*
 * Counts vertex neighbourhoods on an in-memory JanusGraph by running
 * CountNeighbourhoodSimpleVertexProgram through GraphComputer, then stores the per-vertex results.
 * runAlgorithm reads the config, commits the schema and then branches on the round count. With one
 * round it runs a single job, and its summary MapReduce yields count arrays for the shared
 * AnalyticsResults map. With any other count it runs one job per round, merges the raw values into
 * neighbourhoodMap and saves that map to a second graph. Both writeResults overloads read fields
 * that runAlgorithm sets, so they must run after it.
 */
package com.ibm.fci.graph.algorithm;

import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.controller.AnalyticsResults;
import com.ibm.fci.graph.controller.ResultObject;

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

public class CountNeighbourhoodAlgorithm implements IFCIGraphAlgorithm {

    /**
     * RETURN_JSON is the config key for the flag, JSON is the key of the string in the returned
     * map, and NEIGHBOURHOOD is the prefix of the vertex properties neighbourhood1 to
     * neighbourhood5.
     */
    public final static String RETURN_JSON = "neighbourhood_returnJson";
    public final static boolean DEFAULT_RETURN_JSON = false;
    public final static String JSON = "json";
    public final static String NEIGHBOURHOOD = "neighbourhood";
    private int numOfRounds;
    /**
     * Passed to the vertex program as its terminating round, and used by the three-argument
     * writeResults to pick how many of the five counts to store.
     */
    private int numberOfHops;
    /**
     * Keyed by vertex id and filled only on the multi-round path; runAlgorithm itself does not
     * clear it between calls.
     */
    private Long2ObjectMap<LongSet[]> neighbourhoodMap = new Long2ObjectOpenHashMap<>();

    private static Logger logger = (Logger) LoggerFactory.getLogger(CountNeighbourhoodAlgorithm.class);

    /**
     * The returned map holds only the JSON string when the flag is set and is empty otherwise; the
     * results themselves go to AnalyticsResults or to the second graph. Any exception is printed
     * and rethrown as a RuntimeException.
     */
    @Override
    public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams) {
        Map<String, Object>resultMap = new HashMap<>();
        try {
            Map<String, String> configMap = configParams.getConfigParams();
            // Defaults are one worker, one round and five hops. A value that is not a number
            // throws NumberFormatException, which the catch below prints and rethrows as a
            // RuntimeException.
            int numOfWorkers = Integer.parseInt(configMap.getOrDefault("neighbourhood_configuration_numOfWorkers", String.valueOf(CountNeighbourhoodUtil.DEFAULT_NUM_OF_WORKERS)));
            numOfRounds = Integer.parseInt(configMap.getOrDefault("neighbourhood_configuration_numOfRounds", String.valueOf(CountNeighbourhoodUtil.DEFAULT_NUM_OF_ROUNDS)));
            numberOfHops = Integer.parseInt(configMap.getOrDefault("number_of_hops", String.valueOf(CountNeighbourhoodUtil.DEFAULT_TERMINATING_ROUND))); 
            // parseBoolean never throws: only "true", in any letter case, gives true, and all
            // other text gives false.
            boolean returnJson = Boolean.parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));
            
            logger.info("count neighbourhood algorithm config");
            logger.info("neighbourhood_configuration_numOfWorkers" + "=" + numOfWorkers);
            logger.info(RETURN_JSON + "=" + returnJson);
            logger.info("neighbourhood_configuration_numOfRounds" + "=" + numOfRounds);

            // The schema change is committed before any GraphComputer is built, so the jobs below
            // start against the committed schema.
            JanusGraphManagement mgmt = inMemoryGraph.openManagement();
            CountNeighbourhoodUtil.defineSchema(mgmt, Object.class);
            mgmt.commit();

            // Only exactly 1 takes this path. A count of 0 or less falls to the loop, which then
            // runs no job but still writes neighbourhoodMap to the second graph.
            if (numOfRounds == 1) {
                int round = 0;
                GraphComputer computer = inMemoryGraph.compute();
                computer.workers(numOfWorkers);

                computer.program(CountNeighbourhoodSimpleVertexProgram.build()
                	.numOfRounds(numOfRounds)
                	.round(round)
                	.terminatingRound(numberOfHops)
					.create(inMemoryGraph));
                CountNeighbourhoodSimpleSummaryMapReduce mapReduce = CountNeighbourhoodSimpleSummaryMapReduce.build().create();
                computer.mapReduce(mapReduce);

                // get() blocks until the job ends; a failed or interrupted job throws into the
                // catch below.
                ComputerResult result = computer.submit().get();
                // read once: the memory holds a one-pass iterator, and both the JSON and the results need it
                List<KeyValue<Object, double[]>> keyValues = IteratorUtils.list(result.memory().get(mapReduce.getMemoryKey()));
                
                if (returnJson) {
                    JSONArray jsonArray = CountNeighbourhoodUtil.convertKeyValuesToJSONArray(keyValues.iterator(), 0);
                    resultMap.put(JSON, jsonArray.toString());
                }

                logger.info("Count Neighbourhood algorithm completed...");

                logger.info("writing results to results object");
                long writeStartTime = System.currentTimeMillis();
                writeResults(inMemoryGraph, configParams, keyValues.iterator());
                long writeEndTime = System.currentTimeMillis();
                double writeTime = (writeEndTime - writeStartTime);
                writeTime = writeTime / 1000;
                logger.info("total time to persist results = " + writeTime + " in seconds");

                result.close();
            }
            else {
                // Each round is its own job on a new computer with its own round index, and each
                // round's output is merged into neighbourhoodMap.
                for (int round = 0; round < numOfRounds; round++) {
                    GraphComputer computer = inMemoryGraph.compute();
                    computer.workers(numOfWorkers);

                    computer.program(CountNeighbourhoodSimpleVertexProgram.build()
                    	.numOfRounds(numOfRounds)
                    	.round(round)
                    	.terminatingRound(numberOfHops)
						.create(inMemoryGraph));
                    CountNeighbourhoodSimpleMapReduce mapReduce = CountNeighbourhoodSimpleMapReduce.build().create();
                    computer.mapReduce(mapReduce);

                    ComputerResult result = computer.submit().get();
                    // The memory holds a one-pass iterator, so it is drained into neighbourhoodMap
                    // on the next line, before the result is closed.
                    Iterator<KeyValue<Object, Object[]>> keyValues = result.memory().get(mapReduce.getMemoryKey());

                    keyValues.forEachRemaining(kv-> CountNeighbourhoodUtil.addKeyValueToMap(kv, neighbourhoodMap));

                    result.close();
                }

                if (returnJson) {
                    JSONArray jsonArray = CountNeighbourhoodUtil.convertMapToJSONArray(neighbourhoodMap, 0);
                    resultMap.put(JSON, jsonArray.toString());
                }

                writeResults(inMemoryGraph, configParams);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return resultMap;
    }

    /**
     * Saves neighbourhoodMap with numberOfHops to the graph at the fci_graph_config path and
     * commits. The finally block closes that graph even when saving or committing throws, and that
     * exception then reaches the caller.
     */
    public void writeResults(JanusGraph inMemory, Config configParams) {
        String fciGraphConfigFile = configParams.getConfigParams().get("fci_graph_config");
        JanusGraph fciGraph = JanusGraphFactory.open(fciGraphConfigFile);
        try {
            CountNeighbourhoodUtil.saveMapToGraph(fciGraph, neighbourhoodMap, numberOfHops);
            fciGraph.tx().commit();
        } finally {
            fciGraph.close();
        }
    }

    /**
     * Merges each vertex's counts into the shared AnalyticsResults map, reusing an existing
     * ResultObject so properties already on it are kept. Each key must be a Long and each value
     * must have at least five entries. Doubles are truncated to int, so a -1 from the summary
     * MapReduce is stored as -1.
     */
    public void writeResults(JanusGraph inMemory, Config configParams, Iterator<KeyValue<Object, double[]>> keyValues) {

        try {
            while (keyValues.hasNext()) {
                KeyValue<Object, double[]> kv = keyValues.next();

                long id = (long) kv.getKey();
                double[] neighbourhood = kv.getValue();
                int neighbourhood1_num = (int) neighbourhood[0];
                int neighbourhood2_num = (int) neighbourhood[1];
                int neighbourhood3_num = (int) neighbourhood[2];
                int neighbourhood4_num = (int) neighbourhood[3];
                int neighbourhood5_num = (int) neighbourhood[4];

                Long2ObjectMap<ResultObject> resultMap = AnalyticsResults.getInstance().getResultMap();
                ResultObject obj = resultMap.get(id);
                if (obj == null) {
                    obj = new ResultObject();
                    obj.setVertexId(id);
                }

                // For 3 hops only neighbourhood1_num to neighbourhood3_num are put; 5 or more
                // stores all five, and 0 or less stores none.
                if (numberOfHops >= 1)
                    obj.getPropertyMap().put("neighbourhood1_num", neighbourhood1_num);
                if (numberOfHops >= 2)
                    obj.getPropertyMap().put("neighbourhood2_num", neighbourhood2_num);
                if (numberOfHops >= 3)
                    obj.getPropertyMap().put("neighbourhood3_num", neighbourhood3_num);
                if (numberOfHops >= 4)
                    obj.getPropertyMap().put("neighbourhood4_num", neighbourhood4_num);
                if (numberOfHops >= 5)
                    obj.getPropertyMap().put("neighbourhood5_num", neighbourhood5_num);
    
                resultMap.put(id, obj);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void initializeGraph(JanusGraph inMemory, Config configParams) {

        inMemory.vertices().forEachRemaining(v-> initializeProperty(v));

        inMemory.tx().commit();
    }

    /**
     * Only properties that already exist are overwritten with the dummy values. A missing one
     * stays missing, so the MapReduce isPresent checks still treat it as absent.
     */
    private void initializeProperty(Vertex v) {
        if (v.property(NEIGHBOURHOOD+"1").isPresent())
            v.property(NEIGHBOURHOOD+"1", CountNeighbourhoodUtil.DUMMY_NEIGHBOURHOOD1);
        if (v.property(NEIGHBOURHOOD+"2").isPresent())
            v.property(NEIGHBOURHOOD+"2", CountNeighbourhoodUtil.DUMMY_NEIGHBOURHOOD2);
        if (v.property(NEIGHBOURHOOD+"3").isPresent())
            v.property(NEIGHBOURHOOD+"3", CountNeighbourhoodUtil.DUMMY_NEIGHBOURHOOD3);
        if (v.property(NEIGHBOURHOOD+"4").isPresent())
            v.property(NEIGHBOURHOOD+"4", CountNeighbourhoodUtil.DUMMY_NEIGHBOURHOOD4);
        if (v.property(NEIGHBOURHOOD+"5").isPresent())
            v.property(NEIGHBOURHOOD+"5", CountNeighbourhoodUtil.DUMMY_NEIGHBOURHOOD5);
    }
}
