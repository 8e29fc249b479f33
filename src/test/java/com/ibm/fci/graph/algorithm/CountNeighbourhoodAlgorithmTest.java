package com.ibm.fci.graph.algorithm;

import static org.junit.Assert.assertEquals;

import com.ibm.fci.graph.controller.AnalyticsResults;

import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J102: size of each vertex's 1..n hop neighbourhood. */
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
		a[4].addEdge(CountNeighbourhoodUtil.EDGE_LABEL, a[3]);
		a[5].addEdge(CountNeighbourhoodUtil.EDGE_LABEL, a[1]);
		graph.tx().commit();
		Config config = new Config();
		config.getConfigParams().put("number_of_hops", "3");

		FCIGraphAlgorithmFactory.getInstance("CountNeighbourhood").runAlgorithm(graph, config);
		graph.close();

		Map<String, Object> a1Sizes = AnalyticsResults.getInstance().getResultMap().get((long) (Long) a[1].id()).getPropertyMap();
		assertEquals(2, a1Sizes.get("neighbourhood1_num"));
		assertEquals(3, a1Sizes.get("neighbourhood2_num"));
		assertEquals(4, a1Sizes.get("neighbourhood3_num"));
		assertEquals(null, a1Sizes.get("neighbourhood4_num"));
	}
}
