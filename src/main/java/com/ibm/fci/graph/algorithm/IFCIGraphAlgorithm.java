package com.ibm.fci.graph.algorithm;

import java.util.Map;

import org.janusgraph.core.JanusGraph;

/**
 * A graph algorithm that FCIGraphAlgorithmFactory hands out by name. It runs on the given graph with the
 * settings in configParams and returns what it was asked to return (e.g. the "json" entry).
 */
public interface IFCIGraphAlgorithm {

	public Map<String, Object> runAlgorithm(JanusGraph inMemoryGraph, Config configParams);
}
