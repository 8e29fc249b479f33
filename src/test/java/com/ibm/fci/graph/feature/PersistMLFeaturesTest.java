/*
 * Writes a score file keyed by vertex id, runs PersistMLFeatures, and reads network_score back
 * from a scored account, an unscored account and a party.
 */
package com.ibm.fci.graph.feature;

import static org.junit.Assert.assertEquals;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The scores of the ML model become network_score on the accounts; accounts without a score get 0. */
public class PersistMLFeaturesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesScores() throws Exception {
		File folder = tmp.getRoot();
		String fci = GraphTestSupport.graphConfig(folder, "fci-graph.properties");
		JanusGraph graph = JanusGraphFactory.open(fci);
		long scored = (Long) graph.addVertex("account").id(), unscored = (Long) graph.addVertex("account").id();
		long party = (Long) graph.addVertex("party").id();
		graph.tx().commit();
		graph.close();
		File scores = new File(folder, "scores.csv");
		// One row: the vertex id, then two numbers. The last one, 0.87, is the value stored.
		Files.write(scores.toPath(), List.of(scored + ",0.2,0.87"));

		PersistMLFeatures.main(new String[] { fci, scores.getPath() });

		graph = JanusGraphFactory.open(fci);
		try {
			assertEquals(0.87, (double) graph.vertices(scored).next().value("network_score"), 0.0);
			assertEquals(0.0, (double) graph.vertices(unscored).next().value("network_score"), 0.0);
			// The party gets no network_score at all, so the 0 default applies only to accounts.
			assertEquals(false, graph.vertices(party).next().property("network_score").isPresent());
		} finally {
			graph.close();
		}
	}
}
