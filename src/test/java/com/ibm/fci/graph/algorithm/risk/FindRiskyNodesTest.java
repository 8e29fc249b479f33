/*
 * Runs FindRiskyNodes on the risk graph for two iterations, using a vertex map written beforehand
 * by VertexMapCreator. It then checks the path file and the association_score written back to the
 * parties. Party 2 is two hops from the SAR party, over the shared account.
 */
package com.ibm.fci.graph.algorithm.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Paths from the SAR party, one hop per iteration, give party 2 its association score. */
public class FindRiskyNodesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scoresPartiesOnPathsFromSar() throws Exception {
		File folder = tmp.getRoot();
		RiskTestGraph data = new RiskTestGraph(folder);
		data.createVertexMap(folder);

		FindRiskyNodes.main(new String[] { data.config, GraphTestSupport.toolConfig(folder, "frn.properties", "DATA_FOLDER", folder.getPath(),
				"VERTEXMAP_FILE_PREFIX", "vertexmap_", "NUM_FILES", "1", "NUM_ITERATION", "2", "NUM_THREADS", "1", "BATCH_SIZE", "10", "POOL_SIZE", "1000") });

		// The single path line begins at the SAR party and ends at party 2, with each party entry
		// written as P:<vertex id> and the parts joined by colons.
		String insights = new String(Files.readAllBytes(new File(folder, "rba_insights_2.csv").toPath())).trim();
		assertTrue(insights, insights.startsWith("P:" + data.p1 + ":") && insights.endsWith(":P:" + data.p2));
		JanusGraph graph = JanusGraphFactory.open(data.config);
		try {
			// The SAR party keeps 1.0, and party 2, reached over the account both parties hold,
			// gets 0.99.
			assertEquals(1.0f, graph.vertices(data.p1).next().value("association_score"), 0.0001f);
			assertEquals(0.99f, graph.vertices(data.p2).next().value("association_score"), 0.0001f);
		} finally {
			graph.close();
		}
	}
}
