/*
 * Tests TemporalCycleDetection on a three-account cycle whose transfers t1, t2 and t3 are one
 * second apart. run builds the graph fresh on each call, applies the given maximum duration and
 * insights config, and closes the graph even if the algorithm throws. With a limit of 60000 the
 * cycle is found in time order and written to the insights graph as a tcycle vertex. With 1500 it
 * is dropped.
 */
package com.ibm.fci.graph.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Time-ordered money cycles through SAR vertices, written to the insights graph. */
public class TemporalCycleDetectionAlgorithmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<String, Object> run(String maxDuration, String insights) throws Exception {
		JanusGraph graph = GraphTestSupport.inMemoryGraph(tmp.getRoot());
		// a1 -t1-> a2 -t2-> a3 -t3-> a1, one second apart, a1 SAR
		Vertex a1 = graph.addVertex("account"), a2 = graph.addVertex("account"), a3 = graph.addVertex("account");
		a1.property("sar", true);
		// The edges are added out of time order, so the reported t1, t2, t3 order must come from
		// the timestamps and not from insertion.
		a3.addEdge(TemporalCycleDetectionUtil.EDGE_LABEL, a1, TemporalCycleDetectionUtil.EDGE_ID, "t3", TemporalCycleDetectionUtil.TIMESTAMP, new Date(3000));
		a1.addEdge(TemporalCycleDetectionUtil.EDGE_LABEL, a2, TemporalCycleDetectionUtil.EDGE_ID, "t1", TemporalCycleDetectionUtil.TIMESTAMP, new Date(1000));
		a2.addEdge(TemporalCycleDetectionUtil.EDGE_LABEL, a3, TemporalCycleDetectionUtil.EDGE_ID, "t2", TemporalCycleDetectionUtil.TIMESTAMP, new Date(2000));
		graph.tx().commit();
		Config config = new Config();
		config.getConfigParams().put(TemporalCycleDetectionUtil.MAX_DURATION, maxDuration);
		config.getConfigParams().put(GraphUtil.FCI_INSIGHTS_CONFIG, insights);
		try {
			return FCIGraphAlgorithmFactory.getInstance("TemporalCycleDetection").runAlgorithm(graph, config);
		} finally {
			graph.close();
		}
	}

	@Test
	public void findsTimeOrderedCycle() throws Exception {
		String insights = GraphTestSupport.graphConfig(tmp.getRoot(), "fci-graph-insights.properties");
		Collection<?> cycles = (Collection<?>) run("60000", insights).get(TemporalCycleDetectionAlgorithm.CYCLES);

		assertEquals(1, cycles.size());
		assertEquals(List.of("t1", "t2", "t3"), cycles.iterator().next());
		JanusGraph insightsGraph = JanusGraphFactory.open(insights);
		try {
			// members is read back as a String array of edge ids, in time order.
			assertArrayEquals(new String[] { "t1", "t2", "t3" }, (String[]) insightsGraph.traversal().V().hasLabel("tcycle").next().value("members"));
		} finally {
			insightsGraph.close();
		}
	}

	@Test
	public void cycleLongerThanMaxDurationIsNotReported() throws Exception {
		String insights = GraphTestSupport.graphConfig(tmp.getRoot(), "fci-graph-insights.properties");
		// The cycle's transfers run from 1000 to 3000 ms, which fits within 60000 but not within
		// 1500.
		assertEquals(0, ((Collection<?>) run("1500", insights).get(TemporalCycleDetectionAlgorithm.CYCLES)).size());
	}
}
