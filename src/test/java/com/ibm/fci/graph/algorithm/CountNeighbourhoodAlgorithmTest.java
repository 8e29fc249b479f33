/*
 * Tests CountNeighbourhood on a five-account graph. It runs once with three hops and reads a1's
 * sizes from AnalyticsResults, then runs again with two rounds and JSON output, whose entry for a1
 * must give the same sizes. The shared results map is cleared first because the singleton outlives
 * each test.
 */
package com.ibm.fci.graph.algorithm;

import static org.junit.Assert.assertEquals;

import com.ibm.fci.graph.controller.AnalyticsResults;

import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Size of each vertex's 1..n hop neighbourhood. */
public class CountNeighbourhoodAlgorithmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sizesNeighbourhoods() throws Exception {
		AnalyticsResults.getInstance().getResultMap().clear();
		JanusGraph graph = GraphTestSupport.inMemoryGraph(tmp.getRoot());
		// a1 - a2 - a3 - a4, and a1 - a5
		Vertex[] a = new Vertex[6];
		for (int i = 1; i <= 5; i++)
			a[i] = graph.addVertex("account");
		a[1].addEdge(CountNeighbourhoodUtil.EDGE_LABEL, a[2]);
		a[2].addEdge(CountNeighbourhoodUtil.EDGE_LABEL, a[3]);
		// a4 and a5 point toward the chain rather than away from it, and both are still counted
		// from a1, so neighbourhoods follow edges either way.
		a[4].addEdge(CountNeighbourhoodUtil.EDGE_LABEL, a[3]);
		a[5].addEdge(CountNeighbourhoodUtil.EDGE_LABEL, a[1]);
		graph.tx().commit();
		Config config = new Config();
		config.getConfigParams().put("number_of_hops", "3");

		FCIGraphAlgorithmFactory.getInstance("CountNeighbourhood").runAlgorithm(graph, config);
		// the same sizes from two rounds
		config.getConfigParams().put(CountNeighbourhoodUtil.NUM_OF_ROUNDS, "2");
		config.getConfigParams().put(CountNeighbourhoodAlgorithm.RETURN_JSON, "true");
		config.getConfigParams().put(GraphUtil.FCI_GRAPH_CONFIG, GraphTestSupport.graphConfig(tmp.getRoot(), "fci-graph-inmemory.properties"));
		JSONObject rounds = GraphTestSupport.jsonEntry(FCIGraphAlgorithmFactory.getInstance("CountNeighbourhood").runAlgorithm(graph, config),
				CountNeighbourhoodAlgorithm.JSON, (Long) a[1].id());
		graph.close();

		Map<String, Object> a1Sizes = AnalyticsResults.getInstance().getResultMap().get((long) (Long) a[1].id()).getPropertyMap();
		// From a1: one hop reaches a2 and a5 (2), two hops add a3 (3), and three add a4 (4). There
		// is no fourth entry because only three hops were asked for.
		assertEquals(2, a1Sizes.get("neighbourhood1_num"));
		assertEquals(3, a1Sizes.get("neighbourhood2_num"));
		assertEquals(4, a1Sizes.get("neighbourhood3_num"));
		assertEquals(null, a1Sizes.get("neighbourhood4_num"));
		assertEquals(2, rounds.getInt("neighbourhood1_num"));
		assertEquals(3, rounds.getInt("neighbourhood2_num"));
		assertEquals(4, rounds.getInt("neighbourhood3_num"));
	}
}
