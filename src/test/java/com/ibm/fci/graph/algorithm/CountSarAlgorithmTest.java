/*
 * Tests CountSar on a chain a1 - a2 - a3 in which only an alert whose status is SAR filed counts.
 * It runs once with two hops and checks both the AnalyticsResults map and the returned JSON text.
 * It then runs with two rounds of three hops and reads a1's entry from that run's JSON.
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

/** SAR alerts within 1..n hops of each vertex (ego network). */
public class CountSarAlgorithmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsSarAlertsPerHop() throws Exception {
		AnalyticsResults.getInstance().getResultMap().clear();
		JanusGraph graph = GraphTestSupport.inMemoryGraph(tmp.getRoot());
		// a1 - a2 - a3; a3 has a SAR alert, a2 a waived one (not counted)
		Vertex a1 = graph.addVertex("account"), a2 = graph.addVertex("account"), a3 = graph.addVertex("account");
		a1.addEdge(CountSarUtil.EDGE_LABEL, a2);
		a2.addEdge(CountSarUtil.EDGE_LABEL, a3);
		// The status sits on the alert edge, not on the alert vertex. a2's Waived alert is
		// expected to stay out of every count.
		a3.addEdge(GraphUtil.ALERT_EDGE, graph.addVertex("alert")).property(GraphUtil.ALERT_STATUS, "SAR filed");
		a2.addEdge(GraphUtil.ALERT_EDGE, graph.addVertex("alert")).property(GraphUtil.ALERT_STATUS, "Waived");
		graph.tx().commit();
		Config config = new Config();
		config.getConfigParams().put("number_of_hops", "2");
		config.getConfigParams().put(CountSarAlgorithm.RETURN_JSON, "true");

		Map<String, Object> result = FCIGraphAlgorithmFactory.getInstance("CountSar").runAlgorithm(graph, config);
		// the same counts from two rounds of three hops
		config.getConfigParams().put(CountSarUtil.NUM_OF_ROUNDS, "2");
		config.getConfigParams().put("number_of_hops", "3");
		config.getConfigParams().put(GraphUtil.FCI_GRAPH_CONFIG, GraphTestSupport.graphConfig(tmp.getRoot(), "fci-graph-inmemory.properties"));
		JSONObject rounds = GraphTestSupport.jsonEntry(FCIGraphAlgorithmFactory.getInstance("CountSar").runAlgorithm(graph, config),
				CountSarAlgorithm.JSON, (Long) a1.id());
		graph.close();

		Map<String, Object> a1Counts = AnalyticsResults.getInstance().getResultMap().get((long) (Long) a1.id()).getPropertyMap();
		// Neither a1 nor a2 has a SAR alert, so a1's one-hop count is 0. a3 is two hops away,
		// giving 1. a3 counts its own alert at one hop.
		assertEquals(0, a1Counts.get("ego1_num"));
		assertEquals(1, a1Counts.get("ego2_num"));
		assertEquals(1, AnalyticsResults.getInstance().getResultMap().get((long) (Long) a3.id()).getPropertyMap().get("ego1_num"));
		// The first run's JSON is matched as raw text, so the key and value must appear with no
		// space around the colon.
		assertEquals(true, result.get(CountSarAlgorithm.JSON).toString().contains("\"ego2_num\":1"));
		// Three hops reach nothing beyond a3, so ego3 stays at 1.
		assertEquals(0, rounds.getInt("ego1_num"));
		assertEquals(1, rounds.getInt("ego2_num"));
		assertEquals(1, rounds.getInt("ego3_num"));
	}
}
