/*
 * Serves as a template IFCIGraphAlgorithm: it reads one boolean option from the configuration and,
 * when it is true, returns an empty JSON array as text under the "json" key; otherwise the result
 * map is empty.
 */
package com.ibm.fci.graph.algorithm;

import java.util.HashMap;
import java.util.Map;

import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.janusgraph.core.JanusGraph;
import org.json.JSONArray;

public class ExampleAlgorithm implements IFCIGraphAlgorithm
{
    static final public String RETURN_JSON = "example_returnJson";
    static final public boolean DEFAULT_RETURN_JSON = false;

    static final public String JSON = "json";

    @Override
    public Map<String, Object> runAlgorithm(JanusGraph inmemoryGraph, Config configParams)
    {
        Map<String, Object> resultMap = new HashMap<>();
        Map<String, String> configMap = configParams.getConfigParams();
        // A missing key falls back to false, and parseBoolean reads any text other than a
        // case-insensitive "true" as false.
        boolean returnJson = Boolean
                .parseBoolean(configMap.getOrDefault(RETURN_JSON, String.valueOf(DEFAULT_RETURN_JSON)));

        ComputerResult result = null;
        if (returnJson)
        {
            JSONArray jsonArray = new JSONArray();
            
            resultMap.put(JSON, jsonArray.toString());
        }

        return resultMap;
    }
}
