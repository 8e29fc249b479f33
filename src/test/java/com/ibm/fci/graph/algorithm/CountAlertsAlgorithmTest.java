/*
 * Tests the CountAlerts algorithm on a three-account chain, rebuilt for each test in an in-memory
 * JanusGraph, where a1 and a3 each link to a2 and carry one and two alert edges. Counts are read
 * back two ways: from the AnalyticsResults singleton, which setUp clears because it outlives each
 * test, and from the JSON array the run returns. The last test also expects the counts to reach a
 * separate FCI graph keyed by node_id, and a failed write there to fail the whole run.
 */
package com.ibm.fci.graph.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.fci.graph.controller.AnalyticsResults;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Alerts reached within 1..n hops of each vertex. */
public class CountAlertsAlgorithmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private JanusGraph graph;
	/**
	 * Ids of the two accounts with alerts, kept so tests can look up their results after the run.
	 */
	private long a1, a3;

	@Before
	public void setUp() throws Exception {
		AnalyticsResults.getInstance().getResultMap().clear();
		graph = GraphTestSupport.inMemoryGraph(tmp.getRoot());
		// a1 - a2 - a3; a1 has one alert, a3 two
		Vertex v1 = graph.addVertex("account"), v2 = graph.addVertex("account"), v3 = graph.addVertex("account");
		v1.addEdge(CountAlertsUtil.EDGE_LABEL, v2);
		// v3 points at v2 rather than away from it, yet a1's two-hop count includes a3's alerts,
		// so hops follow these edges in either direction.
		v3.addEdge(CountAlertsUtil.EDGE_LABEL, v2);
		v1.addEdge(GraphUtil.ALERT_EDGE, graph.addVertex("alert"));
		v3.addEdge(GraphUtil.ALERT_EDGE, graph.addVertex("alert"));
		v3.addEdge(GraphUtil.ALERT_EDGE, graph.addVertex("alert"));
		graph.tx().commit();
		a1 = (Long) v1.id();
		a3 = (Long) v3.id();
	}

	@After
	public void tearDown() {
		graph.close();
	}

	/**
	 * Builds the run settings: rounds and hops as strings, JSON output on, and the FCI graph
	 * config pointed at a fresh in-memory copy in the temporary folder.
	 */
	private Config config(int rounds, int hops) throws Exception {
		Config config = new Config();
		config.getConfigParams().put(CountAlertsUtil.NUM_OF_ROUNDS, String.valueOf(rounds));
		config.getConfigParams().put("number_of_hops", String.valueOf(hops));
		config.getConfigParams().put(CountAlertsAlgorithm.RETURN_JSON, "true");
		config.getConfigParams().put(GraphUtil.FCI_GRAPH_CONFIG, GraphTestSupport.graphConfig(tmp.getRoot(), "fci-graph-inmemory.properties"));
		return config;
	}

	@Test
	public void countsAlertsPerHop() throws Exception {
		FCIGraphAlgorithmFactory.getInstance("CountAlerts").runAlgorithm(graph, config(1, 2));

		// a1's one-hop count holds only its own alert because a2 has none. At two hops a3 is
		// reached, giving 1 + 2 = 3. No alerts3_num exists because only two hops were asked for.
		Map<String, Object> a1Counts = AnalyticsResults.getInstance().getResultMap().get(a1).getPropertyMap();
		assertEquals(1, a1Counts.get("alerts1_num"));
		assertEquals(3, a1Counts.get("alerts2_num"));
		assertEquals(null, a1Counts.get("alerts3_num"));
		assertEquals(2, AnalyticsResults.getInstance().getResultMap().get(a3).getPropertyMap().get("alerts1_num"));
	}

	@Test
	public void severalRoundsGiveTheSameCounts() throws Exception {
		// Two rounds of three hops must give the same one- and two-hop counts as a single round.
		// Nothing new is reachable at three hops, so that count stays 3.
		Map<String, Object> result = FCIGraphAlgorithmFactory.getInstance("CountAlerts").runAlgorithm(graph, config(2, 3));

		JSONObject counts = GraphTestSupport.jsonEntry(result, CountAlertsAlgorithm.JSON, a1);
		assertEquals(1, counts.getInt("alerts1_num"));
		assertEquals(3, counts.getInt("alerts2_num"));
		assertEquals(3, counts.getInt("alerts3_num"));
	}

	@Test
	public void countsReachTheFciGraphAndAFailedWriteFailsTheRun() throws Exception {
		// A persistent FCI graph in the temporary folder, seeded with one account whose node_id is
		// a1's id as a string. The run is expected to set alerts3_num on that account.
		String fci = GraphTestSupport.graphConfig(tmp.getRoot(), "fci-graph.properties");
		JanusGraph fciGraph = JanusGraphFactory.open(fci);
		fciGraph.addVertex("account").property("node_id", String.valueOf(a1));
		fciGraph.tx().commit();
		fciGraph.close();
		Config config = config(2, 3);
		config.getConfigParams().put(GraphUtil.FCI_GRAPH_CONFIG, fci);
		FCIGraphAlgorithmFactory.getInstance("CountAlerts").runAlgorithm(graph, config);
		fciGraph = JanusGraphFactory.open(fci);
		assertEquals(3, (int) fciGraph.traversal().V().hasLabel("account").next().value(CountAlertsUtil.ALERTS3_NUM));
		fciGraph.close();

		// the same run on the FCI graph opened read-only: its account cannot take the counts
		Files.write(Paths.get(fci), "\nstorage.read-only=true\n".getBytes(), StandardOpenOption.APPEND);
		// The catch takes any RuntimeException. fail throws an AssertionError, which is an Error,
		// so a run that wrongly succeeds is not swallowed here.
		try {
			FCIGraphAlgorithmFactory.getInstance("CountAlerts").runAlgorithm(graph, config);
			fail("counts not written, yet the run succeeded");
		} catch (RuntimeException expected) {
		}
	}
}
