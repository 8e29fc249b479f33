/*
 * Tests CycleDetection on two directed cycles, of which only a1 -> a2 -> a3 -> a1 passes a vertex
 * marked sar. The result must list just that cycle. The config points the run at a persistent
 * insights graph in the temporary folder. After the run the test reopens that graph and expects a
 * cycle vertex whose members property holds the same ids.
 */
package com.ibm.fci.graph.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Collection;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Directed cycles through SAR vertices, written to the insights graph. */
public class CycleDetectionAlgorithmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsCyclesThroughSarVertices() throws Exception {
		JanusGraph graph = GraphTestSupport.inMemoryGraph(tmp.getRoot());
		// a1 -> a2 -> a3 -> a1 with a1 SAR; b1 -> b2 -> b1 without SAR is not reported
		Vertex a1 = graph.addVertex("account"), a2 = graph.addVertex("account"), a3 = graph.addVertex("account");
		a1.property("sar", true);
		a1.addEdge(CycleDetectionUtil.EDGE_LABEL, a2);
		a2.addEdge(CycleDetectionUtil.EDGE_LABEL, a3);
		a3.addEdge(CycleDetectionUtil.EDGE_LABEL, a1);
		Vertex b1 = graph.addVertex("account"), b2 = graph.addVertex("account");
		b1.addEdge(CycleDetectionUtil.EDGE_LABEL, b2);
		b2.addEdge(CycleDetectionUtil.EDGE_LABEL, b1);
		graph.tx().commit();
		Config config = new Config();
		String insights = GraphTestSupport.graphConfig(tmp.getRoot(), "fci-graph-insights.properties");
		config.getConfigParams().put(GraphUtil.FCI_INSIGHTS_CONFIG, insights);

		Map<String, Object> result = FCIGraphAlgorithmFactory.getInstance("CycleDetection").runAlgorithm(graph, config);
		graph.close();

		Collection<?> cycles = (Collection<?>) result.get(CycleDetectionAlgorithm.CYCLES);
		assertEquals(1, cycles.size());
		// the cycle comes with its smallest id first
		long[] expected = CycleDetectionUtil.canonicalize(LongArrayList.wrap(new long[] { (Long) a1.id(), (Long) a2.id(), (Long) a3.id() })).toLongArray();
		assertArrayEquals(expected, ((LongArrayList) cycles.iterator().next()).toLongArray());
		JanusGraph insightsGraph = JanusGraphFactory.open(insights);
		try {
			// members is read back as a long array, in the same order as the reported cycle.
			assertArrayEquals(expected, (long[]) insightsGraph.traversal().V().hasLabel("cycle").next().value("members"));
		} finally {
			insightsGraph.close();
		}
	}
}
