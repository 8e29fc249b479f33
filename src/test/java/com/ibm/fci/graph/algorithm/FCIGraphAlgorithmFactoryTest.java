/*
 * Checks FCIGraphAlgorithmFactory's name lookup and runs several algorithms on a small
 * five-account graph rebuilt before each test. run turns alternating key and value strings into a
 * Config and calls runAlgorithm. result reads one vertex property from the AnalyticsResults
 * singleton, which setUp clears so results of earlier tests leave nothing behind. Edge labels
 * decide which algorithm sees which edges, and the sar property marks b and e.
 */
package com.ibm.fci.graph.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.graph.controller.AnalyticsResults;

import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The factory hands out the algorithms by name, and each runs on an in-memory JanusGraph; page rank too.
 * Graph: a -> b, b -> a, c -> a (page rank edges), c -> c (transaction), b SAR; d -> e (ego network edge), e SAR.
 */
public class FCIGraphAlgorithmFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private JanusGraph graph;
	private long a, b, c, d, e;

	@Before
	public void setUp() throws Exception {
		AnalyticsResults.getInstance().getResultMap().clear();
		graph = GraphTestSupport.inMemoryGraph(tmp.getRoot());
		Vertex va = graph.addVertex("account"), vb = graph.addVertex("account"), vc = graph.addVertex("account");
		Vertex vd = graph.addVertex("account"), ve = graph.addVertex("account");
		va.addEdge(PageRankXUtil.EDGE_LABEL, vb);
		vb.addEdge(PageRankXUtil.EDGE_LABEL, va);
		vc.addEdge(PageRankXUtil.EDGE_LABEL, va);
		vc.addEdge(GraphUtil.TRANSACTION_EDGE_LABEL, vc);
		vd.addEdge(EgoNetworkUtil.EDGE_LABEL, ve);
		vb.property("sar", true);
		ve.property("sar", true);
		graph.tx().commit();
		a = (Long) va.id();
		b = (Long) vb.id();
		c = (Long) vc.id();
		d = (Long) vd.id();
		e = (Long) ve.id();
	}

	@After
	public void tearDown() {
		graph.close();
	}

	private Object result(long vertexId, String property) {
		return AnalyticsResults.getInstance().getResultMap().get(vertexId).getPropertyMap().get(property);
	}

	/**
	 * keyValues must have an even length. An odd count throws ArrayIndexOutOfBoundsException at
	 * keyValues[i + 1].
	 */
	private Map<String, Object> run(String name, String... keyValues) {
		Config config = new Config();
		for (int i = 0; i < keyValues.length; i += 2)
			config.getConfigParams().put(keyValues[i], keyValues[i + 1]);
		return FCIGraphAlgorithmFactory.getInstance(name).runAlgorithm(graph, config);
	}

	@Test
	public void namesSelectAlgorithms() {
		assertTrue(FCIGraphAlgorithmFactory.getInstance("PageRank") instanceof PageRankXAlgorithm);
		assertTrue(FCIGraphAlgorithmFactory.getInstance("PageRankOrig") instanceof PageRankAlgorithm);
		// Lookup is case-sensitive: lower-case pagerank gives null, while a null name throws, as
		// the next test shows.
		assertNull(FCIGraphAlgorithmFactory.getInstance("pagerank"));
		assertEquals("[]", run("Example", ExampleAlgorithm.RETURN_JSON, "true").get(ExampleAlgorithm.JSON));
	}

	@Test(expected = NullPointerException.class)
	public void noNameIsRefused() {
		FCIGraphAlgorithmFactory.getInstance(null);
	}

	@Test
	public void pageRankX() {
		Map<String, Object> json = run("PageRankX", PageRankXAlgorithm.RETURN_JSON, "true");

		// teleport 0.15 / 5 vertices each; d's and e's ranks partly teleport (e has no out-edge)
		double sum = 0;
		// The ranks of all five vertices must sum to 1 within 1e-6. a has in-edges from b and c
		// and so outranks b, which has only a's. c has no in-edge on the page rank label, because
		// its self-loop is a transaction edge.
		for (long v : new long[] { a, b, c, d, e })
			sum += (Double) result(v, "pr");
		assertEquals(1.0, sum, 1e-6);
		assertTrue((Double) result(a, "pr") > (Double) result(b, "pr"));
		assertTrue((Double) result(b, "pr") > (Double) result(c, "pr"));
		// The JSON is matched as text, so node_id must be followed by the id with no space after
		// the colon.
		assertTrue(json.get(PageRankXAlgorithm.JSON).toString().contains("\"node_id\":" + a));
	}

	@Test
	public void pageRankOrig() {
		run("PageRankOrig", PageRankUtil.NUM_OF_ITERATIONS, "100", PageRankUtil.NUM_OF_VERTICES, "3");

		// a = 0.05 + 0.85 (b + c), b = 0.05 + 0.85 a, c = 0.05
		assertEquals(0.135 / 0.2775, (Double) result(a, "pr"), 1e-6);
		assertEquals(0.05 + 0.85 * 0.135 / 0.2775, (Double) result(b, "pr"), 1e-6);
		assertEquals(0.05, (Double) result(c, "pr"), 1e-6);
	}

	@Test
	public void degree() {
		run("Degree");

		// a has in-edges from b and c and one out-edge to b. d's in-degree is 0 even though it has
		// an outgoing ego network edge.
		assertEquals(2, result(a, "deg_in"));
		assertEquals(1, result(a, "deg_out"));
		assertEquals(0, result(d, "deg_in"));
	}

	@Test
	public void egoNetwork() {
		run("EgoNetwork");

		// d's one-hop ego network is d and e, and e is marked sar: 1 SAR vertex out of 2 gives
		// ego1_prop 0.5. b is SAR too, but it is tied to a by page rank edges, not the ego network
		// label, so a counts 0 even at two hops.
		assertEquals(1, result(d, "ego1_num"));
		assertEquals(0.5, result(d, "ego1_prop"));
		assertEquals(0, result(a, "ego2_num"));
	}

	@Test
	public void labelPropagation() {
		run("LabelPropagation", LabelPropagationAlgorithm.MAX_ITERATIONS, "10");

		// d and e settle on one label; a and b swap labels with each other on every round
		assertEquals(result(d, "lp"), result(e, "lp"));
		assertNotEquals(result(a, "lp"), result(d, "lp"));
	}

	@Test
	public void malformedSettingFailsTheRun() {
		// Each pair names an algorithm and one of its numeric settings. Giving that setting "ten"
		// must make the run throw a RuntimeException, and the algorithm's name serves as the
		// failure message.
		String[][] namesAndKeys = { { "EgoNetwork", EgoNetworkUtil.NUM_OF_WORKERS }, { "LabelPropagation", LabelPropagationAlgorithm.MAX_ITERATIONS },
				{ "PageRankOrig", PageRankUtil.NUM_OF_ITERATIONS }, { "PageRankX", PageRankXUtil.NUM_OF_ITERATIONS },
				{ "ShortestDistance", ShortestDistanceAlgorithm.MAX_DISTANCE }, { "CountNeighbourhood", "number_of_hops" } };
		for (String[] nameAndKey : namesAndKeys)
			assertThrows(nameAndKey[0], RuntimeException.class, () -> run(nameAndKey[0], nameAndKey[1], "ten"));
	}

	@Test
	public void shortestDistanceToSar() {
		run("ShortestDistance");

		// b is itself SAR, so its distance is 0. c reaches b through a in two hops. d reaches e in
		// one hop over the ego network edge, so distances follow more than one edge label.
		assertEquals(0, result(b, "sar_distance"));
		assertEquals(2, result(c, "sar_distance"));
		assertEquals(1, result(d, "sar_distance"));
	}
}
